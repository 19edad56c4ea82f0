package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Asks for the call SDK token of a user; the reply's "token" goes to GetRongTokenHandler. Without
 * a user id the server takes the caller's own (the user_id sent with every request).
 */
public class GetRongTokenMessage extends TalkSGMessage {

    private String userId;

    public GetRongTokenMessage() {
        setCommand("get_rong_token");
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        if (userId != null)
            list.add(new Pair("user_id", userId));
        return list;
    }
}
