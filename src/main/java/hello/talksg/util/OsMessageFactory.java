/*
 * Wraps a delivery status in a new Message, stored in its data Bundle under the key deliverStatus.
 */
package hello.talksg.util;

import android.os.Bundle;
import android.os.Message;

public class OsMessageFactory {
    public static Message createMessage(int deliverStatus){
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putInt("deliverStatus", deliverStatus);
        msg.setData(b);
        return msg;
    }
}
