package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Lists subscription requests one page at a time: the user's own (type 1), or those waiting for
 * an admin's review in a group of the namespace (type 0). EnGetSubreqHandler reads the reply.
 */
public class EnGetSubreqMessage extends EnTalkSGMessage {
    private String sender;
    private int type;
    private String grpId;
    private int page;

    public EnGetSubreqMessage() {
        setCommand("en_get_subreq");
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setGrpId(String grpId) {
        this.grpId = grpId;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        if (sender != null)
            list.add(new Pair("sender", sender));
        list.add(new Pair("type", String.valueOf(type)));
        if (grpId != null)
            list.add(new Pair("grp_id", grpId));
        list.add(new Pair("page", String.valueOf(page)));
        return list;
    }
}
