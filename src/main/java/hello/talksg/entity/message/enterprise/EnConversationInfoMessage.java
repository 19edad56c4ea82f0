/*
 * Builds the "en_conversation_info" request. The thread id goes out under "cid" and the requester
 * under "sender". Both are appended after the base class's pairs and both are sent even when left
 * null.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Fetches the settings and members of an enterprise thread.
 */
public class EnConversationInfoMessage extends EnTalkSGMessage {

    private String cid;
    private String sender;

    public EnConversationInfoMessage() {
        setCommand("en_conversation_info");
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("cid", cid));
        list.add(new Pair("sender", sender));
        return list;
    }
}
