/*
 * Runs a timed quiz round in which the player picks one of four answers for an image. startGame
 * creates a DataResource, starts an AsyncGameLoader on its own thread, then calls newTurn. newTurn
 * takes the next item if one is ready; otherwise it sets the resource waiting, and onNewGameLoaded
 * later calls newTurn again on the UI thread. An item is either a message, shown in the message
 * block, or a question, which setGame puts on the buttons before starting the countdown. A right
 * pick or a skip adds to count and asks for the next turn; a wrong pick, timeout, close button or
 * onPause calls endGame, which stops the loader and saves the score.
 */
package hotgame.gg;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class Game extends AppCompatActivity implements View.OnClickListener,
        SoundPool.OnLoadCompleteListener,  DataResource.newGameLoadedListener
{

    String[] game;
    /**
     * True from startGame until the first endGame; both endGame methods return early when it is
     * false, so a later call (such as onPause after a loss) neither overwrites the end message nor
     * saves a second row.
     */
    boolean isGame = false;
    /**
     * Score of the current round: one point per right answer or skip. startGame resets it, newTurn
     * shows it and endGame stores it.
     */
    int count = 0;
    int buttonNum = 4;
    /**
     * Seconds allowed per question. The timer is built from it once in onCreate, so changing it
     * later alters only the number setGame shows, not the timer's length.
     */
    int timeToChoose = 15;
    CountDownTimer countDownTimer;
    AsyncGameLoader asyncGameLoader;
    DataResource dataResource;
    TextView timerTextView;
    TextView countTextView;
    CardView endGameBlock;
    Button[] buttons;

    Button nextButton;
    Button halfButton;
    Button xButton;
    TextView textViewResultNum;
    Button buttonRestart;
    Button buttonExit;
    ImageView imageView;
    CardView loadProblemBlock;
    Button buttonReload;
    View progressBar;
    CardView messageBlock;
    Button buttonMessageClose;
    TextView messageTextView;
    ImageView imageMessage;

    Thread thread;

    DB db;

    Bitmap bitmap;

    SoundPool sp;
    private InterstitialAd mInterstitialAd;
    int soundIdWin;
    int soundIdLoose;
    int soundIdTap;
    int soundIdTic;

    final String LOG_TAG = "myLogs";

    /**
     * Cap on load attempts: newTurn(int) shows the reload block once its attempt number reaches
     * this value.
     */
    int tries_to_reload = 5;
    // The attempt that newTurn(int) was at when it left a retry waiting for the loader.
    int reload_try = 0;


    @Override
    public void onNewGameLoaded(DataResource.newGameLoadedEvent event) {
        Log.d(LOG_TAG, "onNewGameLoaded");
        // The loader fires this from its own thread (setWaiting from the UI thread, where this runs at
        // once); views may only be touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                newTurn();
            }
        });
    }

    /**
     * buttonReload hides this block and starts over with newTurn().
     */
    private void loadProblem(){
        loadProblemBlock.setVisibility(View.VISIBLE);
    }

    /**
     * Retry path for a not-ok load: while the loader has nothing yet it sets waiting and returns, so
     * onNewGameLoaded goes on in newTurn() from this attempt; after tries_to_reload attempts it
     * shows the reload block instead of recursing further.
     */
    private void newTurn(int i){
        if (i < tries_to_reload) {
            if (!dataResource.is_ready()) {reload_try = i; dataResource.setWaiting(); return;}
            if (dataResource.is_ok()) {
                bitmap = dataResource.get_bitmap();
                if (dataResource.is_message()) {
                    Log.d(LOG_TAG, "Got message");
                    String message = dataResource.get_message();
                    // Cleared once the item is taken, so the next newTurn sees is_ready false and
                    // waits for the loader instead of showing this item again.
                    dataResource.disable_ready_flag();
                    showMessage(message);
                } else {
                    game = dataResource.get_data();
                    dataResource.disable_ready_flag();
                    Log.d(LOG_TAG, "Got new game. Answer: " + game[4]);
                    setGame();
                }
            } else {
                dataResource.disable_ready_flag();
                Log.d(LOG_TAG, "Reload is_not_ok, trying to reload" + i);
                // Each bad item moves the chain one attempt further; with tries_to_reload 5,
                // attempts 1 to 4 run here and attempt 5 shows the reload block.
                newTurn(i + 1);
            }
        }
        else {
            loadProblem();
        }
    }

    /**
     * Uses the bitmap newTurn just took. No countdown runs while the block shows, and the spinner
     * is still visible, so the half and next buttons ignore taps; buttonMessageClose hides the
     * block and asks for the next turn.
     */
    private void showMessage(String message){

        messageTextView.setText(message);
        imageMessage.setImageBitmap(bitmap);
        messageBlock.setVisibility(View.VISIBLE);
        Log.d(LOG_TAG, "Message: " + message);
    }

    private void newTurn(){
        Log.d(LOG_TAG, "new Turn");
        // A retry left waiting goes on from its attempt; any other turn starts a new count.
        int tries = reload_try;
        reload_try = 0;

        // The spinner stays up until setGame hides it; the half and next handlers check it to
        // ignore taps while no question is live.
        progressBar.setVisibility(View.VISIBLE);
        countTextView.setText("" + count);
        if (!dataResource.is_ready()){
            dataResource.setWaiting();
            Log.d(LOG_TAG, "set waiting");
        }else if (dataResource.is_ok()) {
            bitmap = dataResource.get_bitmap();
            if (dataResource.is_message()) {
                Log.d(LOG_TAG, "Got message");
                String message = dataResource.get_message();
                dataResource.disable_ready_flag();
                showMessage(message);

            } else {
                game = dataResource.get_data();
                dataResource.disable_ready_flag();
                Log.d(LOG_TAG, "Got new game. Answer: " + game[4]);
                setGame();
            }
        }else{
            dataResource.disable_ready_flag();
            Log.d(LOG_TAG, "Got is_not_ok, trying to reload");
            // Goes on with the retry chain (at 1 when it starts), so together with this first
            // attempt at most tries_to_reload tries are made.
            newTurn(tries + 1);
        }
    }

    /**
     * Called from onCreate and from buttonRestart. Each round gets a new DataResource and loader
     * thread, and the old loader was stopped by endGame. This call restores the skip and half
     * buttons that use during the last round hid and disabled.
     */
    private void startGame(){

        progressBar.setVisibility(View.VISIBLE);

        count = 0;

        endGameBlock.setVisibility(View.GONE);
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        halfButton.setEnabled(true);
        halfButton.setVisibility(View.VISIBLE);

        dataResource = new DataResource(this);

        dataResource.addNewGameLoadedListener(this);

        asyncGameLoader = new AsyncGameLoader(Game.this, dataResource);
        thread = new Thread(asyncGameLoader);
        thread.start();
        isGame = true;

        newTurn();
    }

    /**
     * res is a string resource id; setText(int) looks it up. The guard keeps the message of the
     * first ending when several endings happen together.
     */
    private void endGame(int res){
        if (!isGame)return;
        ((TextView)findViewById(R.id.textViewEndMessage)).setText(res);
        endGame();
    }

    /**
     * Stops the loader, then stores one row of the current time in milliseconds and the score;
     * Table turns that time back into a date. After that it locks every control, shows an ad if
     * one is loaded and reveals the result block.
     */
    private void endGame(){
        if (!isGame)return;
        isGame = false;
        sp.play(soundIdLoose, 1, 1, 0, 0, 1);
        long current = System.currentTimeMillis();

        asyncGameLoader.stop();

        db = new DB(this);
        db.addLine(current, count);
        db.closeDB();
        for (int i = 0; i < buttonNum; i++) {
            buttons[i].setEnabled(false);
        }
        nextButton.setEnabled(false);
        halfButton.setEnabled(false);
        showAd();
        textViewResultNum.setText("" +  count);
        endGameBlock.setVisibility(View.VISIBLE);
    }

    /**
     * game[0] to game[3] become the four button texts; game[4] is the text that counts as right in
     * onClick and that the half button keeps.
     */
    private void setGame(){
        Log.d(LOG_TAG, "Setting game");
        for (int i = 0; i < buttonNum; i++) {
            buttons[i].setText(game[i]);
            buttons[i].setEnabled(false);
        }
        imageView.setImageBitmap(bitmap);
        for (int i = 0; i < buttonNum; i++) {
            buttons[i].setEnabled(true);
            // Also brings back any button that the half button hid on the last question.
            buttons[i].setVisibility(View.VISIBLE);
        }
        timerTextView.setText("" + timeToChoose);
        // start() runs the countdown again from the full timeToChoose.
        countDownTimer.start();
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        Log.d(LOG_TAG, "start");

        countDownTimer = new CountDownTimer(timeToChoose * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds are rounded down; for example, 3400 ms left gives 3, which is
                // under 4, so the text turns red and the tic sound plays.
                int time = (int) (millisUntilFinished / 1000);
                timerTextView.setText("" + time);
                if (time < 4) {
                    timerTextView.setTextColor(getResources().getColor(R.color.colorRed));
                    sp.play(soundIdTic, 1, 1, 0, 0, 1);
                } else {
                    timerTextView.setTextColor(getResources().getColor(R.color.colorBlack));
                }
            }

            @Override
            public void onFinish() {
                // Running out of time ends the round; the score stays as it was.
                timerTextView.setText("0");
                countTextView.setText("" + count);
                endGame(R.string.ended_by_time);
            }
        };
        Log.d(LOG_TAG, "GameLoader and Counter are inied");
        // All four answer buttons share this activity's onClick.
        buttons = new Button[buttonNum];
        buttons[0] = findViewById(R.id.button);
        buttons[1] = findViewById(R.id.button2);
        buttons[2] = findViewById(R.id.button3);
        buttons[3] = findViewById(R.id.button4);
        for (int i = 0; i < buttonNum; i++) {
            buttons[i].setOnClickListener(this);
        }

        timerTextView = findViewById(R.id.timerTextView);
        // Placeholder until setGame writes timeToChoose.
        timerTextView.setText("10");
        countTextView = findViewById(R.id.countTextView);
        countTextView.setText("" + count);

        endGameBlock = findViewById(R.id.endGameBlock);
        endGameBlock.setVisibility(View.GONE);

        halfButton = findViewById(R.id.halfButton);
        halfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner shows until setGame; till then no answer is live to hide.
                if (progressBar.getVisibility() == View.VISIBLE) return;
                sp.play(soundIdTap, 1, 1, 0, 0, 1);
                countDownTimer.cancel();
                v.setEnabled(false);
                v.setVisibility(View.INVISIBLE);
                // Hides buttonNum / 2 = 2 answers picked at random. A pick counts only if that
                // button is still enabled and is not the right answer, so the loop keeps drawing
                // until two wrong answers are gone; the right one and one wrong one stay.
                // Cancelling before and starting after restarts the countdown from full.
                for (int i = 0; i < buttonNum / 2; ) {
                    int t = (int) (Math.random() * buttonNum);
                    if (buttons[t].isEnabled() && !buttons[t].getText().toString().equals(game[4])) {
                        buttons[t].setEnabled(false);
                        buttons[t].setVisibility(View.INVISIBLE);
                        i++;
                    }
                }
                countDownTimer.start();
            }
        });
        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As for the half button: there is no question to skip until setGame.
                if (progressBar.getVisibility() == View.VISIBLE) return;
                sp.play(soundIdWin, 1, 1, 0, 0, 1);
                // Locks the skipped question's answers, as onClick does for a pick.
                for (int i = 0; i < buttonNum; i++) {
                    buttons[i].setEnabled(false);
                }
                countDownTimer.cancel();
                v.setEnabled(false);
                v.setVisibility(View.INVISIBLE);
                // A skip scores a point just like a right answer.
                count++;
                newTurn();
            }
        });
        xButton = findViewById(R.id.xButton);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endGame(R.string.ended_by_user);
            }
        });
        textViewResultNum = findViewById(R.id.textViewResultNum);

        buttonRestart = findViewById(R.id.buttonRestart);
        buttonRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGame();
            }
        });

        buttonExit = findViewById(R.id.buttonExit);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageView = findViewById(R.id.imageView2);

        loadProblemBlock = findViewById(R.id.loadProblemBlock);
        loadProblemBlock.setVisibility(View.GONE);

        buttonReload = findViewById(R.id.buttonReload);
        buttonReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadProblemBlock.setVisibility(View.GONE);
                newTurn();
            }
        });

        progressBar = findViewById(R.id.progressBarConstrait);

        messageBlock = findViewById(R.id.messageBlock);
        messageBlock.setVisibility(View.GONE);

        buttonMessageClose = findViewById(R.id.buttonMessageClose);
        buttonMessageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageBlock.setVisibility(View.GONE);
                newTurn();
            }
        });
        messageTextView = findViewById(R.id.MessageTextView);
        imageMessage = findViewById(R.id.imageMessage);

        // At most one sound plays at a time.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Слушаем, когда все звуки загрузятся
        sp.setOnLoadCompleteListener(this);
        // The ids are used by the play calls; onLoadComplete only logs, and nothing waits for it
        // before playing.
        soundIdLoose = sp.load(this, R.raw.loose, 1);
        soundIdWin = sp.load(this, R.raw.win, 1);
        soundIdTap = sp.load(this, R.raw.tap, 1);
        soundIdTic = sp.load(this, R.raw.tic, 1);

        MobileAds.initialize(this, getResources().getString(R.string.add_id));
        // One interstitial is loaded here and reloaded after each close, so endGame has one to
        // show; showAd skips it when none is loaded.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.endgame_add_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        Log.d(LOG_TAG, "Prepared ");

        // Runs last because startGame and newTurn use the views found above.
        startGame();
    }

    /**
     * Handles taps on the four answer buttons. All answers are locked and the timer is cancelled
     * before the check, so the same question takes no further taps and cannot time out. A match
     * with game[4] scores and asks for the next turn; any other text ends the round.
     */
    @Override
    public void onClick(View v) {
        for (int i = 0; i < buttonNum; i++) {
            buttons[i].setEnabled(false);
        }
        countDownTimer.cancel();

        TextView tv = (TextView) v;
        if (tv.getText().toString().equals(game[4])){
            sp.play(soundIdWin, 1, 1, 0, 0, 1);
            count++;
            newTurn();
        }
        else {
            Log.d(LOG_TAG, "False: " + game[4] + " not " + tv.getText().toString());
            endGame(R.string.ended_by_loosing);
        }

    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        Log.d(LOG_TAG, "onLoadCompleted music, sampleId = "
                + sampleId +
                ", status = " + status);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Hides the navigation bar; the sticky flag keeps it hidden again after a swipe shows it.
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Leaving the screen ends the round, which records the score and stops the loader.
        countDownTimer.cancel();
        endGame(R.string.ended_by_pausing);
        Log.d(LOG_TAG, "Send interruption onPause");

        try{
            // Blocks the UI thread until the loader thread's run returns.
            thread.join();
            Log.d(LOG_TAG, "Thread joined onPause");
        }catch(InterruptedException ex){
            Log.d(LOG_TAG, "Has been interrupted onPause");
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Frees the sounds loaded in onCreate.
        sp.release();
    }

    private void showAd(){
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        else{
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }
}
