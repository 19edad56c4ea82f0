/*
 * Retrofit interface that posts a prepared request body to the face pair verification endpoint and
 * returns the raw response body.
 */
package hello.talksg.service;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ImageAPI {
    @POST("recognition/face_pair_verification")
    Call<ResponseBody> compareImages(@Body RequestBody faceCompareInput);
}
