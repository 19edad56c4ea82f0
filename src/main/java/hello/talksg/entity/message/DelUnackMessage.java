package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Acknowledges delivered unack items; msgRef is the comma list of their refs.
 */
public class DelUnackMessage extends TalkSGMessage {

    private String msgRef;

    public DelUnackMessage() {
        setCommand("del_unack");
    }

    public void setMsgRef(String msgRef) {
        this.msgRef = msgRef;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("msgRef", msgRef));
        return list;
    }
}
