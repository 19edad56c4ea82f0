/*
 * Builds the "en_get_msg_status" request for one page of one message's members in one status.
 * After the base class's pairs, getPairList appends the thread id, sender and message reference as
 * set. It then adds the ack flag, turned into text by TalkSGUtil.getStringFromBool, followed by
 * the status and page as decimal strings. Fields never set go out as ack false, status "0" and
 * page "0".
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

/**
 * One page of the members of a message in one delivery status: 2 read (acknowledged when ack is
 * set), 1 delivered, 0 not delivered.
 */
public class EnGetMsgStatusMessage extends EnTalkSGMessage {

    private boolean ack;
    private String msgRef;
    private String sender;
    private String cid;
    private int status;
    private int page;

    public EnGetMsgStatusMessage() {
        setCommand("en_get_msg_status");
    }

    public void setAck(boolean ack) {
        this.ack = ack;
    }

    public void setMsgRef(String msgRef) {
        this.msgRef = msgRef;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("cid", cid));
        list.add(new Pair("sender", sender));
        list.add(new Pair("msgRef", msgRef));
        list.add(new Pair("ack", TalkSGUtil.getStringFromBool(ack)));
        list.add(new Pair("status", String.valueOf(status)));
        list.add(new Pair("page", String.valueOf(page)));
        return list;
    }
}
