/*
 * Builds the en_set_msglst_status request from a thread id, a sender, a status and a message-id
 * string. getPairList appends the four values after the base class's pairs. msgIds is the only
 * field that can also be read back, through its getter.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Marks the listed messages of a thread as read or acknowledged (status "read" or "ack").
 */
public class EnSetMsgLstStatusMessage extends EnTalkSGMessage {

    private String cid;
    private String sender;
    private String status;
    private String msgIds;

    public EnSetMsgLstStatusMessage() {
        setCommand("en_set_msglst_status");
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsgIds() {
        return msgIds;
    }

    public void setMsgIds(String msgIds) {
        this.msgIds = msgIds;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("cid", cid));
        list.add(new Pair("sender", sender));
        list.add(new Pair("status", status));
        // msgIds goes out as one string under msg_ids; nothing here splits, counts or checks it,
        // and the status value is not checked either.
        list.add(new Pair("msg_ids", msgIds));
        return list;
    }
}
