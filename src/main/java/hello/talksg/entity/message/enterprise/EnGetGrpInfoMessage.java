/*
 * Builds the "en_get_grp_info" request for one page of a group. It sends the group id, the
 * requester and the page number, the page as a decimal string. A page that was never set is sent
 * as "0".
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Fetches one page of a directory group; an empty grp_id is the namespace root.
 */
public class EnGetGrpInfoMessage extends EnTalkSGMessage {

    private String grp_id;
    private String sender;
    private int page;

    public EnGetGrpInfoMessage() {
        setCommand("en_get_grp_info");
    }

    public void setGrp_id(String grp_id) {
        this.grp_id = grp_id;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("grp_id", grp_id));
        list.add(new Pair("sender", sender));
        list.add(new Pair("page", String.valueOf(page)));
        return list;
    }
}
