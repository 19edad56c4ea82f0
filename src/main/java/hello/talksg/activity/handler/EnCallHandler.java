/*
 * Pulls the call fields (user id, name, room id and user signature) from the response into fields
 * that callers read through getters. A non-zero error code also shows the server's message in a
 * dialog.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.util.TalkSGUtil;

public class EnCallHandler extends AbstractHandler {

    private String name;
    private String userId;
    private String room_id;
    private String user_sig;

    public EnCallHandler(Looper mainLooper, Context context) {
        super(mainLooper, context);
    }

    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.d("bsonObj EnCallHandler = " + getBsonObj());
        // The fields are assigned before the error check, so they hold whatever the response
        // carried even when the call failed.
        userId = TalkSGUtil.getStringValue(getBsonObj(), "user_id");
        name = TalkSGUtil.getStringValue(getBsonObj(), "name");
        room_id = TalkSGUtil.getStringValue(getBsonObj(), "room_id");
        user_sig = TalkSGUtil.getStringValue(getBsonObj(), "user_sig");
        if (getErrCode() != 0) {
            String errmsg = getErrMsg();
            TalkSGUtil.showSecureDialog(context, errmsg);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public String getUser_sig() {
        return user_sig;
    }

    public void setUser_sig(String user_sig) {
        this.user_sig = user_sig;
    }
}
