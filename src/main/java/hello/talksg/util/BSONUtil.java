/*
 * Turns BSON bytes into a BSONObject, either directly or from the "bsonData" byte array in an
 * Android Message's data Bundle, where any failure is logged and yields null.
 */
package hello.talksg.util;

import android.os.Bundle;
import android.os.Message;

import org.bson.BSON;
import org.bson.BSONObject;

public class BSONUtil {

  public static BSONObject decode(byte[] bytes) {
    return BSON.decode(bytes);
  }

  public static BSONObject decodeBSONData(Message message) {
    try {
      Bundle bundle = message.getData();
      byte[] byteArray = bundle.getByteArray("bsonData");
      return BSONUtil.decode(byteArray);
    } catch (Exception e) {
      TalkSGUtil.e("Exception while decodeBSONData.", e);
    }
    return null;
  }
}
