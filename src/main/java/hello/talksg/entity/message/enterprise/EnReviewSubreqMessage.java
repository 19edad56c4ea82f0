/*
 * Carries the en_review_subreq command. getPairList adds state, req_ids, name and gdname to the
 * parent's pair list, plus a delete flag only when one is requested.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnReviewSubreqMessage extends EnTalkSGMessage {
    private int			state;
    private String		reqIds;
    private String		name;
    private String		gdname;
    private boolean     delete;

    public EnReviewSubreqMessage() {
        setCommand("en_review_subreq");
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getReqIds() {
        return reqIds;
    }

    public void setReqIds(String reqIds) {
        this.reqIds = reqIds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGdname() {
        return gdname;
    }

    public void setGdname(String gdname) {
        this.gdname = gdname;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    @Override
    public List<Pair> getPairList() {
        // Runs for its effect on the inherited list that the lines below extend.
        super.getPairList();

        // state goes in as an int; the other three values are strings and may be null.
        list.add(new Pair("state", state));
        list.add(new Pair("req_ids", reqIds));
        list.add(new Pair("name", name));
        list.add(new Pair("gdname", gdname));
        // The flag is sent only as delete=y; when false the key is left out rather than sent with
        // another value.
        if (isDelete())
            list.add(new Pair("delete", "y"));
        return list;
    }

}
