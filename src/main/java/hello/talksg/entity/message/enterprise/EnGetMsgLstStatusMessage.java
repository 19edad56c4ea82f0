/*
 * Builds the "en_get_msglst_status" request from the thread id, the requester and the message id
 * list. The list is one string passed through as set, so the caller does the joining. getPairList
 * appends cid, sender and msg_ids, in that order, after the base class's pairs.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Fetches my read status of the listed messages of a thread (msg_ids is a comma list).
 */
public class EnGetMsgLstStatusMessage extends EnTalkSGMessage {

    private String cid;
    private String sender;
    private String msgIds;

    public EnGetMsgLstStatusMessage() {
        setCommand("en_get_msglst_status");
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setMsgIds(String msgIds) {
        this.msgIds = msgIds;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("cid", cid));
        list.add(new Pair("sender", sender));
        list.add(new Pair("msg_ids", msgIds));
        return list;
    }
}
