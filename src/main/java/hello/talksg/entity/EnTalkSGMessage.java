package hello.talksg.entity;

import android.util.Pair;

import java.util.List;

/**
 * Base of the enterprise requests. The namespace id travels as "eid" right after "cmd", so the
 * subclasses add only their own pairs.
 */
public class EnTalkSGMessage extends TalkSGMessage {

    private String eid;

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        if (eid != null)
            list.add(new Pair("eid", eid));
        return list;
    }
}
