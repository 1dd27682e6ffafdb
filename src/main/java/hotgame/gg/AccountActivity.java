/*
 * Shows either a sign-in form or the stored mail with a sign-out button, chosen by whether the
 * "User" preferences hold a session id. onCreate finds the views, builds the Retrofit client and
 * calls show(). Sign-in checks the fields and enqueues an auth call whose callback either shows an
 * error or saves mail and session and calls show() again. Sign-out blanks both stored values and
 * calls show(). AsyncGameLoader and DB read the same preference keys, so what is stored here
 * decides the session sent with questions and the mail attached to results.
 */
package hotgame.gg;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AccountActivity extends AppCompatActivity implements View.OnClickListener{
    String LOG_TAG = "Account Logs";


    private GameApi gameApi;
    private String mail;

    /**
     * Keys in the "User" preferences. AsyncGameLoader and DB read these same literal strings, so
     * renaming them here cuts those readers off.
     */
    final String USER_MAIL = "user_mail";
    final String USER_SESSION_ID = "user_session_id";

    private ConstraintLayout constraintSignOut;
    private ConstraintLayout constraintSignIn;
    private ConstraintLayout constraintSigningProgressBar;

    TextView textViewEmail;
    Button buttonSignOut;

    EditText editTextEmail;
    EditText editTextPassword;
    Button buttonSignIn;

    SharedPreferences sPref;
    ImageView imageViewLogoSignIn;
    ImageView imageViewLogoSignOut;

    TextView textViewSignMessage;

    /**
     * Hides everything first and then reveals one set, so repeated calls never leave both panels
     * showing. An empty stored session id, including the "" written by signOut, counts as signed
     * out.
     */
    void show(){
        constraintSignIn.setVisibility(View.GONE);
        imageViewLogoSignIn.setVisibility(View.GONE);


        constraintSigningProgressBar.setVisibility(View.INVISIBLE);

        constraintSignOut.setVisibility(View.GONE);
        imageViewLogoSignOut.setVisibility(View.GONE);
        textViewSignMessage.setVisibility(View.GONE);

        sPref = getSharedPreferences("User",MODE_PRIVATE);

        if(!sPref.getString(USER_SESSION_ID,"").equals("")){
            textViewEmail.setText(sPref.getString(USER_MAIL,""));
            constraintSignOut.setVisibility(View.VISIBLE);

            imageViewLogoSignOut.setVisibility(View.VISIBLE);
        }
        else{
            constraintSignIn.setVisibility(View.VISIBLE);
            imageViewLogoSignIn.setVisibility(View.VISIBLE);
            textViewSignMessage.setText(R.string.account_u_can_hgaccount);
            textViewSignMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Button xButton = findViewById(R.id.xButton);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();   }   });

        constraintSignOut = findViewById(R.id.constraintSignOut);

        textViewEmail = findViewById(R.id.textViewEmail);
        buttonSignOut = findViewById(R.id.buttonSignOut);
        buttonSignOut.setOnClickListener(this);
        imageViewLogoSignOut = findViewById(R.id.imageViewLogoSignOut);

        constraintSignIn = findViewById(R.id.constraintSignIn);
        constraintSigningProgressBar = findViewById(R.id.constraintSigningProgressBar);


        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        buttonSignIn = findViewById(R.id.buttonSignIn);
        buttonSignIn.setOnClickListener(this);

        imageViewLogoSignIn = findViewById(R.id.imageViewLogoSignIn);

        textViewSignMessage = findViewById(R.id.textViewSignMessage);


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://quiz-api.example/") //Базовая часть адреса
                .addConverterFactory(GsonConverterFactory.create()) //Конвертер, необходимый для преобразования JSON в объекты
                .build();
        gameApi = retrofit.create(GameApi.class); //Создаем объект, при помощи которого будем выполнять запросы



        // Runs last because it touches the views found above; called earlier, those fields would
        // still be null.
        show();

    }

    @Override
    public void onResume() {
        super.onResume();
        int visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Only the sign-in and sign-out buttons are registered with this listener; the close
        // button has its own anonymous listener that just finishes the activity.
        switch (v.getId()) {
            case R.id.buttonSignIn:
                signIn();
                break;
            case R.id.buttonSignOut:
                signOut();
                break;

        }
    }

    private void signIn(){
        // Kept in a field because saveUser, run later from the network callback, stores this value
        // as the signed-in mail.
        mail = editTextEmail.getText().toString();
        String pass = editTextPassword.getText().toString();
        Log.d(LOG_TAG," Signing in. Mail="+mail);
        // Either field empty shows a prompt and sends nothing; nothing is trimmed, so a single
        // space counts as filled in.
        if(mail.equals("") || pass.equals(""))
        {
            textViewSignMessage.setText(R.string.account_mail_pass_needed);
            textViewSignMessage.setVisibility(View.VISIBLE);
        }
        else
        {
            constraintSigningProgressBar.setVisibility(View.VISIBLE);
            sendSignInRequest(mail,pass);
        }
    }
    /**
     * Generic failure text for transport, status and reply-shape problems; the String overload
     * shows the server's own error text instead. Both hide the spinner.
     */
    private void signInError(){
        textViewSignMessage.setText(R.string.account_error);
        textViewSignMessage.setVisibility(View.VISIBLE);
        constraintSigningProgressBar.setVisibility(View.INVISIBLE);
    }
    private void signInError(String s){
        textViewSignMessage.setText(s);
        textViewSignMessage.setVisibility(View.VISIBLE);
        constraintSigningProgressBar.setVisibility(View.INVISIBLE);
    }
    private void sendSignInRequest(String mail, String pass){
        // Only exceptions thrown while building or enqueueing the call land here; network failures
        // and bad replies arrive later in the callback.
        try{
            getData(mail,pass);
        }catch (Exception e){
            Log.d(LOG_TAG," Exception. Response is not successful");
            signInError();
        }
    }
    public void getData(String mail, String password) throws Exception {
        ReqBody body = new ReqBody(mail,password);
        Call<RespBody> call = gameApi.auth(mail,password);
        Log.d(LOG_TAG,"Req. mail:"+body.username);
        // enqueue returns at once and Retrofit runs the request in the background, delivering
        // onResponse or onFailure on the Android main thread, so the callbacks can update views
        // directly.
        call.enqueue(new Callback<RespBody>() {
            @Override
            public void onResponse(Call<RespBody> call, Response<RespBody> response) {
                // Checks run in order. A non-2xx status, a missing body, or a body with neither
                // error nor response shows the generic message. A non-null error shows its text.
                // Only a body with a response object reaches saveUser. For example, {"error":"x"}
                // shows x even when response is also present.
                if (response.isSuccessful()){
                    RespBody resp = response.body();
                if(resp!=null){
                    if(resp.error!=null){
                        Log.d(LOG_TAG,"Response is error");
                        signInError(resp.error);
                    }
                    else {
                        if(resp.response!=null)
                        {
                            Log.d(LOG_TAG,"Response is successful");
                            // A null user_session still reaches saveUser; putString with null
                            // removes the key, so show() reads "" and keeps the sign-in form.
                            String session = resp.response.user_session;
                            saveUser(session);
                        }else
                        {
                            Log.d(LOG_TAG,"User_session response is null");
                            signInError();
                        }
                    }
                }else{
                    Log.d(LOG_TAG,"Response is null");
                    signInError();
                }
                }else{
                    signInError();
                    Log.d(LOG_TAG,"Response is not successful");
                }
            }

            @Override
            public void onFailure(Call<RespBody> call, Throwable t) {
                Log.d(LOG_TAG,"Failure");
                signInError();
            }
        });
    }
    /**
     * commit writes synchronously before show() re-reads the same preferences, so the sign-out
     * panel appears with the mail just stored.
     */
    private void saveUser(String s_id){
        Log.d(LOG_TAG,"Saving user. mail="+mail);
            sPref = getSharedPreferences("User",MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(USER_MAIL,mail);
            ed.putString(USER_SESSION_ID,s_id);
            ed.commit();
            show();
    }

    private void signOut(){
        sPref = getSharedPreferences("User",MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        // Blank strings rather than removed keys; show() treats the blank session as signed out,
        // and DB.addLine then records results under "".
        ed.putString(USER_MAIL,"");
        ed.putString(USER_SESSION_ID,"");
        ed.commit();
        show();
    }

    class ReqBody{
        public String username="usernameholder";
        public String password="passwordholder";
        ReqBody(String username, String password){
            this.username=username;
            this.password=password;
        }
    }

    class Res{
        public String user_session;
    }

    class RespBody{
        public Res response;
        public String error;
    }



}
