/*
 * Builds the "en_export_msg_status" request from the destination address, the thread id, the
 * message's reference and the sender. getPairList appends them in that order after the base
 * class's pairs, using the same "cid" and "msgRef" keys as EnGetMsgStatusMessage. Any unset field
 * is sent as a null value.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Emails the delivery status list of one message to the given address.
 */
public class EnExportMsgStatusMessage extends EnTalkSGMessage {

    private String to;
    private String cid;
    private String msgRef;
    private String sender;

    public EnExportMsgStatusMessage() {
        setCommand("en_export_msg_status");
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setMsgRef(String msgRef) {
        this.msgRef = msgRef;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("to", to));
        list.add(new Pair("cid", cid));
        list.add(new Pair("msgRef", msgRef));
        list.add(new Pair("sender", sender));
        return list;
    }
}
