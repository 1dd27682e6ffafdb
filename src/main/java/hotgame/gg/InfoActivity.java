/*
 * A screen that shows the info layout, closes itself when its X button is tapped, and hides the
 * navigation bar in sticky immersive mode each time it comes to the front.
 */
package hotgame.gg;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells what the game is; its X button closes it.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Button xButton = findViewById(R.id.xButton);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() closes this screen and returns to the one below it.
                finish();
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // These flags are set in onResume rather than onCreate, so the bars are hidden again each
        // time the screen comes back.
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
