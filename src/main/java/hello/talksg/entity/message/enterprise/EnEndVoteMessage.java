/*
 * Builds the "en_end_poll" request, which names the poll by its ref id and creator and adds the
 * sender. The creator rule is not checked here: getPairList appends whatever three values were
 * set, after the base class's pairs.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Ends a poll before its time runs out; only its creator may.
 */
public class EnEndVoteMessage extends EnTalkSGMessage {

    private String refId;
    private String creator;
    private String sender;

    public EnEndVoteMessage() {
        setCommand("en_end_poll");
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("ref_id", refId));
        list.add(new Pair("p_creator", creator));
        list.add(new Pair("sender", sender));
        return list;
    }
}
