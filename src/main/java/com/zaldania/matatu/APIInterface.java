/*
 * Retrofit endpoint declarations for leaderboard, points and profile requests, each returning an
 * unexecuted Call<String> that the caller must run.
 */
package com.zaldania.matatu;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface APIInterface {

    @GET("players/{leaderboard}")
    Call<String> getLeaderboard(@Path("leaderboard") String leaderboard);

    /**
     * Both POST endpoints send their whole payload as one form field named data.
     */
    @FormUrlEncoded
    @POST("players/updatePoints")
    Call<String> updatePoints(@Field("data") String data);

    @FormUrlEncoded
    @POST("players/emails")
    Call<String> getProfile(@Field("data") String data);
}
