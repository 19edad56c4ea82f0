/*
 * Sends two images to a face-comparison web service through Retrofit and reports the outcome to a
 * caller's Handler. The report is a Message whose data Bundle carries "message", plus "validUser"
 * and "similarity" when the response was checked. compareImages builds a JSON body and enqueues
 * the call asynchronously, and a response is handled by checkResultAndReturn. A network failure,
 * or an exception while setting up the call, sends only a "message" entry. Every handled path ends
 * by sending a single message.
 */
package hello.talksg.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;

import hello.talksg.R;
import hello.talksg.service.FaceCompareInput;
import hello.talksg.service.FaceCompareOutput;
import hello.talksg.service.ImageAPI;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestAPIClient {

    /**
     * Shared builder; each getRetrofit call builds a new client and a new Retrofit from it.
     */
    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    /**
     * A null URL falls back to the base URL held in a string resource.
     */
    private static Retrofit getRetrofit(Context context, String URL) {
        String baseUrl = URL;
        if (baseUrl == null) {
            baseUrl = context.getString(R.string.YITU_FACE_API);
        }

        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build()).build();
    }

    public static void compareImages(Context context, String img1, int imgType1,
                                     String img2, int imgType2, String customTag, final Handler handler) {
        try {
            Map jsonData = FaceCompareInput.getJsonObject(img1, imgType1, img2, imgType2, customTag);
            // The input map is serialized through org.json and sent with a UTF-8 JSON content
            // type.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), (new JSONObject(jsonData)).toString());
            Retrofit retrofit = getRetrofit(context, null);
            ImageAPI auth = retrofit.create(ImageAPI.class);
            // Retrofit runs these callbacks asynchronously, and on Android delivers them on the
            // main thread.
            auth.compareImages(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    checkResultAndReturn(response.body(), handler);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    TalkSGUtil.e("onFailure of callBackCompareImage", t);
                    Bundle b = new Bundle();
                    b.putString("message", "Exception occurred and failed.");
                    Message msg = new Message();
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            TalkSGUtil.e("Exception occurred while calling YITU API", e);
            Bundle b = new Bundle();
            b.putString("message", "Cannot connect to YITU API.");
            Message msg = new Message();
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /**
     * A match needs pair_verify_result 0 and a similarity of at least 75.0. For example, result 0
     * with 80.0 sends validUser true, while 0 with 74.9, or any nonzero result, falls through. A
     * null body or a parse error is logged, and the fallback then reports similarity 0.0.
     */
    private static void checkResultAndReturn(ResponseBody responseBody, Handler handler) {
        FaceCompareOutput faceCompareOutput = null;
        try {
            String responseStr = responseBody.string();
            TalkSGUtil.d("onResponse of callBackCompareImage responseStr=" + responseStr);

            Gson gson = new Gson();
            faceCompareOutput = gson.fromJson(responseStr, FaceCompareOutput.class);

            if (faceCompareOutput.getPair_verify_result() == 0 && faceCompareOutput.getPair_verify_similarity() >= 75.0) {
                Bundle b = new Bundle();
                String similarity = String.valueOf(faceCompareOutput.getPair_verify_similarity());
                b.putBoolean("validUser", true);
                b.putString("similarity", similarity);
                b.putString("message", "Photo include registered user. similarity=" + similarity);
                Message msg = new Message();
                msg.setData(b);
                handler.sendMessage(msg);
                return;
            }
        } catch (Exception e) {
            TalkSGUtil.e("Exception occur while parsing responseString in compareImages", e);
        }

        Bundle b = new Bundle();
        double similarityDouble = faceCompareOutput == null ? 0.0 : faceCompareOutput.getPair_verify_similarity();
        String similarity = String.valueOf(similarityDouble);
        b.putBoolean("validUser", false);
        b.putString("similarity", similarity);

        String errorMessage = "Photo does not include registered user. ";

        // The server's message replaces the default only when it has at least five characters. The
        // similarity is appended either way, giving for example "... similarity=62.5".
        if (faceCompareOutput != null && faceCompareOutput.getMessage() != null && faceCompareOutput.getMessage().length() >= 5) {
            errorMessage = faceCompareOutput.getMessage();
        }

        errorMessage += " similarity=" + similarity;
        TalkSGUtil.d("compareImages errorMessage=" + errorMessage);
        b.putString("message", errorMessage);
        Message msg = new Message();
        msg.setData(b);
        handler.sendMessage(msg);
    }
}
