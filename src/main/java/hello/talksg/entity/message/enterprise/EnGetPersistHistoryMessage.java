package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Asks for messages of a persistent thread older than timestamp (epoch ms). They come back as a
 * piggy-backed get_unack page; the reply itself only says whether there are more (NO_MORE).
 */
public class EnGetPersistHistoryMessage extends EnTalkSGMessage {

    private String cid;
    private String sender;
    private long timestamp;

    public EnGetPersistHistoryMessage() {
        setCommand("en_get_persist_msgs");
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("cid", cid));
        list.add(new Pair("sender", sender));
        list.add(new Pair("timestamp", String.valueOf(timestamp)));
        return list;
    }
}
