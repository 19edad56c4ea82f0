package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Looks up the user owning the given verified contact ids (comma list).
 */
public class GetUserInfoMessage extends TalkSGMessage {

    private String contactIds;

    public GetUserInfoMessage() {
        setCommand("get_user_info");
    }

    public void setContactIds(String contactIds) {
        this.contactIds = contactIds;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("contact_ids", contactIds));
        return list;
    }
}
