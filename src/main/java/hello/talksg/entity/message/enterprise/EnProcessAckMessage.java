/*
 * Carries an acknowledgement command named en_process_ack. The setters fill four strings, and
 * getPairList appends them to the pair list the parent class builds.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnProcessAckMessage extends EnTalkSGMessage {
    private String cmdSub;
    private String cid;
    private String sender;
    private String msgRef;

    public EnProcessAckMessage() {
        setCommand("en_process_ack");
    }

    public String getCmdSub() {
        return cmdSub;
    }

    public void setCmdSub(String cmdSub) {
        this.cmdSub = cmdSub;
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

    public String getMsgRef() {
        return msgRef;
    }

    public void setMsgRef(String msgRef) {
        this.msgRef = msgRef;
    }

    @Override
    public List<Pair> getPairList() {
        // Called for its effect on the inherited list field, to which the pairs below are
        // appended; its return value is not used.
        super.getPairList();
        list.add(new Pair("cmd_sub", cmdSub));
        // cid must be set first, because toString on a null cid throws NullPointerException.
        list.add(new Pair("cid", cid.toString()));
        list.add(new Pair("sender", sender));
        list.add(new Pair("msgRef", msgRef));
        return list;
    }
}
