/*
 * Builds the "poll_info" request for one poll. After the base class's pairs it sends the poll's
 * ref id, its creator and the type. The type goes out as a decimal string, which is "0" when
 * setType was never called.
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Fetches the full state of a personal poll (PollInfoHandler).
 */
public class PollInfoMessage extends TalkSGMessage {

    private String refId;
    private String creator;
    private int type;

    public PollInfoMessage() {
        setCommand("poll_info");
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Poll type, 0 for a personal poll.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("ref_id", refId));
        list.add(new Pair("p_creator", creator));
        list.add(new Pair("p_type", String.valueOf(type)));
        return list;
    }
}
