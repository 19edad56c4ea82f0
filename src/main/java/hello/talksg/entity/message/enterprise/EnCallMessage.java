/*
 * Builds the "en_call" request. Sender and recipient are always sent, while msg_type, room_id and
 * busy are sent only when set, so callers include just the fields that apply to the call message
 * they are making.
 */
package hello.talksg.entity.message.enterprise;

import android.text.TextUtils;
import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnCallMessage extends EnTalkSGMessage{

    private String extId;
    private String recip;
    private String msg_type;
    private String room_id;
    private String busy;


    public EnCallMessage() {
        setCommand("en_call");
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public String getRecip() {
        return recip;
    }

    public void setRecip(String recip) {
        this.recip = recip;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public String getBusy() {
        return busy;
    }

    public void setBusy(String busy) {
        this.busy = busy;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        // The sender value is taken from extId; the class has no separate sender field.
        list.add(new Pair("sender", extId));
        list.add(new Pair("recip", recip));
        // TextUtils.isEmpty treats null and "" the same, so either one leaves the optional pair
        // out.
        if(!TextUtils.isEmpty(msg_type)) {
            list.add(Pair.create("msg_type",msg_type));
        }
        if (!TextUtils.isEmpty(room_id)) {
            list.add(Pair.create("room_id", room_id));
        }
        if(!TextUtils.isEmpty(busy)) {
            list.add(Pair.create("busy", busy));
        }
        // Sends a fixed cmdver of 4 as a boxed Integer, rather than the inherited cmdver field
        // used by the other enterprise messages.
        list.add(new Pair("cmdver", 4));

        return list;
    }
}
