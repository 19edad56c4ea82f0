package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Tells the server the local copy of the namespace directory was dropped.
 */
public class EnSyncDeleteMessage extends EnTalkSGMessage {

    private String sender;

    public EnSyncDeleteMessage() {
        setCommand("en_sync_delete");
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("sender", sender));
        return list;
    }
}
