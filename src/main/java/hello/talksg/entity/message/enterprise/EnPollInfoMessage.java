/*
 * Builds the en_poll_info request. The constructor sets the command, the four setters hold the
 * poll's reference, creator, type and sender, and getPairList adds them as pairs after the base
 * class's own pairs.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Fetches the full state of an enterprise poll (EnPollInfoHandler).
 */
public class EnPollInfoMessage extends EnTalkSGMessage {

    private String refId;
    private String creator;
    private int type;
    private String sender;

    public EnPollInfoMessage() {
        setCommand("en_poll_info");
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public List<Pair> getPairList() {
        // The super call's return value is dropped; the pairs below go onto the inherited list
        // field, and that same list is returned.
        super.getPairList();
        list.add(new Pair("ref_id", refId));
        list.add(new Pair("p_creator", creator));
        // type is an int, so a type that was never set goes out as "0", while an unset string
        // field is added with a null value.
        list.add(new Pair("p_type", String.valueOf(type)));
        list.add(new Pair("sender", sender));
        return list;
    }
}
