package hello.talksg.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.ArrayMap;

import java.util.Map;

/**
 * To create a Json for comparing 2 faces in Base64 encoded strings.
 */
public class FaceCompareInput{

    /**
     * A json to compare 2 faces in Base64 format.
     * @param dbBase64ImgContent database image
     * @param dbIM32BaseType image type of database image
     * @param queryImg query image
     * @param queryImType image type of query image
     * @param trRate true negative rate
     * @return the request fields keyed by name
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Map<String, Object> getJsonObject(String dbBase64ImgContent, int dbIM32BaseType,
                                                    String queryImg, int queryImType,
                                                    String trRate) {
        // android.util.ArrayMap exists only from API 19, which is why this method is marked for
        // KitKat.
        Map<String, Object> jsonObject = new ArrayMap<>();
        jsonObject.put("database_image_content", dbBase64ImgContent);
        jsonObject.put("database_image_type", dbIM32BaseType);
        jsonObject.put("query_image_content", queryImg);
        jsonObject.put("query_image_type", queryImType);
        // The rate is stored as a String, so a JSON serializer writes it quoted rather than as a
        // number.
        jsonObject.put("true_negative_rate", trRate);
        return jsonObject;
    }
}
