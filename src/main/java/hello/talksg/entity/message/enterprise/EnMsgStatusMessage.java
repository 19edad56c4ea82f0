/*
 * Builds the "en_msg_status" request for a message's status in a conversation, sending cid,
 * sender, msgRef and page after the superclass pairs.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnMsgStatusMessage extends EnTalkSGMessage {
    private String msgRef;
    /**
     * Always sent as its decimal string, so an unset page goes out as "0".
     */
    private int page;
    private String cid;
    private String sender;

    public EnMsgStatusMessage() {
        setCommand("en_msg_status");
    }

    public String getMsgRef() {
        return msgRef;
    }

    public void setMsgRef(String msgRef) {
        this.msgRef = msgRef;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * cid must be non-null because of its toString() call, while sender and msgRef are passed
     * through unchecked. Unlike the export request, this one sends the message reference under the
     * key "msgRef".
     */
    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("cid", cid.toString()));
        list.add(new Pair("sender", sender));
        list.add(new Pair("msgRef", msgRef));
        list.add(new Pair("page", String.valueOf(page)));

        return list;
    }
}
