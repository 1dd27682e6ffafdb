/*
 * Start screen whose buttons open the game, info, results table or account screen, or close the
 * app's start screen.
 */
package hotgame.gg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    Button startButton;
    Button infoButton;
    Button exitButton;
    Button resultButton;
    Button accountButton;
    View horizontalSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(this);
        resultButton = findViewById(R.id.resultButton);
        resultButton.setOnClickListener(this);
        infoButton = findViewById(R.id.infoButton);
        infoButton.setOnClickListener(this);
        exitButton = findViewById(R.id.exitButton);
        exitButton.setOnClickListener(this);
        accountButton = findViewById(R.id.accountButton);
        accountButton.setOnClickListener(this);
        horizontalSpinner = findViewById(R.id.horizontalSpinner);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startButton:
                // Shows a spinner while the game screen starts; onResume hides it again when the
                // user comes back.
                horizontalSpinner.setVisibility(View.VISIBLE);
                startActivity(new Intent(this, Game.class));
                break;
            case R.id.exitButton:
                // Closes only this activity.
                finish();
                break;
            case R.id.infoButton:
                startActivity(new Intent(this, InfoActivity.class));
                break;
            case R.id.resultButton:
                startActivity(new Intent(this, Table.class));
                break;
            case R.id.accountButton:
                startActivity(new Intent(this, AccountActivity.class));
                break;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        horizontalSpinner.setVisibility(View.INVISIBLE);
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
