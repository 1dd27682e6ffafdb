// Stand-in for androidx's AppCompatActivity, which no registry here serves: the app's screens use
// only what android.app.Activity already has.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike androidx's AppCompatActivity, there is no support action bar or AppCompat theming.
 */
public class AppCompatActivity extends Activity {
}
