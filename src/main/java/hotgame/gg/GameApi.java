/*
 * Retrofit interface for the game server: a GET or form POST asks for a question by session_id,
 * with the POST also sending user_session, and a form POST logs in with username and password.
 */
package hotgame.gg;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GameApi {
        @GET("game/api.php")
        Call<AsyncGameLoader.JsonResponse> get_question(@Query("session_id") String session_id);
        @FormUrlEncoded
        @POST("game/api.php")
        Call<AsyncGameLoader.JsonResponse> get_question(@Query("session_id") String session_id, @Field("user_session") String user_session);
        @FormUrlEncoded
        @POST("game/auth.php")
        Call<AccountActivity.RespBody> auth(@Field("username") String username,
                                            @Field("password") String password);
}
