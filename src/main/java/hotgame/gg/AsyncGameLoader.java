/*
 * Runs a loop on its own thread that fetches one quiz item per round, downloads its image and
 * hands both to a shared DataResource. Each round, getData makes a blocking Retrofit call carrying
 * the session id from the previous reply. getGame sorts the reply into a text message or a
 * question with game names, an answer and an image URL, and getImage fetches the picture. Handing
 * off blocks while DataResource still holds an unconsumed item, so the loop advances only as fast
 * as the consumer frees the slot. stop() sets a flag and interrupts that wait.
 */
package hotgame.gg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AsyncGameLoader implements Runnable {
    /**
     * Gson fills these nested types by field name from the reply: a top-level response or error,
     * where response holds either a question or a message plus session_id and score.
     */
    public class Question {
        private String img;

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        public ArrayList<String> getGames() {
            return games;
        }

        public void setGames(ArrayList<String> games) {
            this.games = games;
        }

        private String answer;
        private ArrayList<String> games;
    }

    public class Message {
        private String img;
        private String text;

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public class ServerResponse {

        public Question getQuestion() {
            return question;
        }

        public void setQuestion(Question question) {
            this.question = question;
        }

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public String getSession_id() {
            return session_id;
        }

        public void setSession_id(String session_id) {
            this.session_id = session_id;
        }

        private Question question = null;
        private Message message = null;
        private String session_id;
        private int score;

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }
    }

    public class JsonResponse {
        public ServerResponse getResponse() {
            return response;
        }

        public void setResponse(ServerResponse response) {
            this.response = response;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        private ServerResponse response;
        private String error=null;

    }

    final String LOG_TAG = "AsyncGameLoaderLogs";
    private JsonResponse jsonResponse =new JsonResponse();
    /**
     * Slots 0 to 3 hold game names, 4 the answer and 5 the image URL; the same array is reused
     * every round and copied by DataResource.set_data.
     */
    private String data[] = new String[6];
    private String url = "";
    private String message = null;
    /**
     * Read once in the constructor, so a sign-in or sign-out after the loader is built does not
     * change which get_question variant it uses.
     */
    private String userSession = "";

    private volatile boolean toStop = false;
    private volatile Thread loaderThread;
    /**
     * Interrupts the loader's own thread, so that it leaves whichever wait it is in and ends.
     */
    public void stop() {
        toStop = true;
        if (loaderThread != null) loaderThread.interrupt();
    }

    private DataResource data_resource;
    private Context context;



    private GameApi gameApi;
    private String sessionId;

    public AsyncGameLoader(Context c_context, DataResource d_resource){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://quiz-api.example/") //Базовая часть адреса
                .addConverterFactory(GsonConverterFactory.create()) //Конвертер, необходимый для преобразования JSON в объекты
                .build();
        gameApi = retrofit.create(GameApi.class);

        // The first request sends "0"; every later one sends the session_id the server returned in
        // the previous reply.
        sessionId = "0";

        data_resource = d_resource;
        context = c_context;
        userSession = context.getSharedPreferences("User",Context.MODE_PRIVATE).getString("user_session_id","");
    }

    /**
     * Starts from the placeholder drawable and replaces it only on HTTP 200; decodeStream gives
     * null for data it cannot decode, and that null is what gets returned. A URL that is not https
     * fails the cast and throws, as does an empty or malformed one.
     */
    public Bitmap getImage(String s) throws Exception{

        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.no_image_loaded1);
        URL url = new URL(s);
        HttpsURLConnection httpConn = (HttpsURLConnection)url.openConnection();


        try {
            httpConn.connect();
            if (httpConn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream inputStream = httpConn.getInputStream();
                bmp = BitmapFactory.decodeStream(inputStream);
            }
        }
        finally {
            Log.d(LOG_TAG, "httpConn disconnecting");
            httpConn.disconnect();
        }

        return bmp;
    }

    public boolean getGame(){
        message=null;
        Bitmap b;
        boolean is_ok = true;
        try {
            ServerResponse sr = getData();

            if (sr != null) {
                // Taken from every non-null reply before the type check, so both messages and
                // questions advance the session.
                sessionId=sr.getSession_id();
                Message m = sr.getMessage();
                if (m != null) { //это сообщение
                    message = m.getText();
                    url = m.getImg();
                    Log.d(LOG_TAG, "Loader Got new message: " + message);
                } else {
                    Question q = sr.getQuestion();
                    ArrayList<String> games = q.getGames();
                    for (int i = 0; i < games.size(); i++) {
                        data[i] = games.get(i);
                    }
                    // Fewer than four games leave the other buttons blank, not the last question's.
                    for (int i = games.size(); i < 4; i++) data[i] = "";
                    data[4] = q.getAnswer();
                    data[5] = q.getImg();
                    url = q.getImg();
                    Log.d(LOG_TAG, "Loader Got new game: " + data[4]);
                }
            } else {
                // the API answered with an error
                data_resource.set_data_is_not_ok();
                // Returns true so run keeps looping; the consumer sees is_ok false while the
                // stored data stays as it was.
                return true;
            }
        }catch (Exception e){
            // After a fetch exception the image step still runs with last round's url and data.
            // For example, a timeout after a question sends that question again flagged not ok. On
            // the first round url is "", so getImage throws and set_data_is_not_ok is called
            // instead.
            is_ok=false;
            Log.d(LOG_TAG,e.toString()+" Exception during getting data");
        }
        try{
            // Checked on both sides of the download so a stop during it returns false before
            // anything reaches DataResource.
            if(toStop) {Log.d(LOG_TAG,"Got toStop before image loading");return false;}
            b = getImage(url);
            if(toStop) {Log.d(LOG_TAG,"Got toStop after image loading");return false;}

            if (message != null) {
                // set_message and set_data return false only when interrupted while waiting for
                // the slot, which is how stop() ends a loader blocked there.
                if(!data_resource.set_message(b,message,is_ok)) return false;
            } else {
                if(!data_resource.set_data(b, data,is_ok)) return false;
            }
        }catch (Exception e){
            Log.d(LOG_TAG,e.toString()+" Exception during getting image");
            if(toStop) {Log.d(LOG_TAG,"Got toStop in exception image loading");return false;}
            data_resource.set_data_is_not_ok();
        }
        return true;
    }

    public ServerResponse getData() throws Exception {

            Call<JsonResponse> call=null;
            if(!userSession.equals(""))
                call = gameApi.get_question(sessionId,userSession); //Создаем вызов, для выполнения запроса
            else
                call = gameApi.get_question(sessionId);

            // execute is synchronous and blocks the loader thread until the reply or a network
            // exception arrives.
            Response<JsonResponse> response = call.execute();
            if(!response.isSuccessful())
            {
                //failed
                Log.d(LOG_TAG," Exeption. Response is not successful");
                throw new Exception("Response is not successful");
            }
            else {
                // A successful status with an empty body makes jsonResponse null and throws on the
                // next line.
                jsonResponse = response.body();
                if(jsonResponse.getError()!=null)
                {
                    Log.d(LOG_TAG,"Got Error from API");
                    // null tells getGame the API reported an error, as distinct from the exception
                    // thrown for a failed status.
                    return null;
                }
                return jsonResponse.getResponse();
            }


    }

    @Override
    public void run() {
        Log.d(LOG_TAG," Starting Loader");
        // Recorded so stop() can interrupt this thread. If stop() ran before this line there is
        // nothing to interrupt, but toStop is already true, so the loop never starts.
        loaderThread = Thread.currentThread();
        while (!toStop) {
            if(!getGame()) {Log.d(LOG_TAG," Breaking run cycle");break;}
        }
        Log.d(LOG_TAG," Ending Loader");
    }

}
