// Stand-in for androidx's ConstraintLayout, which no registry here serves: it takes no constraints
// and lays its children out as a LinearLayout does.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Children line up horizontally unless the layout sets android:orientation, which androidx's
 * ConstraintLayout ignores.
 */
public class ConstraintLayout extends LinearLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
