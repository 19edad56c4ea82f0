/*
 * Builds the "en_set_mute" request that sets a mute deadline on a conversation. It sends sender,
 * cid and mute_until after the superclass pairs.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnChangeMuteMessage extends EnTalkSGMessage {

    private String threadId;
    private String myid;
    /**
     * Sent as its decimal string; an unset value is 0 and goes out as "0". This class does not fix
     * its unit.
     */
    private long muteUntil;


    public EnChangeMuteMessage() {
        setCommand("en_set_mute");
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getMyid() {
        return myid;
    }

    public void setMyid(String myid) {
        this.myid = myid;
    }

    public long getMuteUntil() {
        return muteUntil;
    }

    public void setMuteUntil(long muteUntil) {
        this.muteUntil = muteUntil;
    }

    /**
     * threadId is sent under the key "cid" and must be non-null, since toString() is called on it;
     * myid becomes "sender".
     */
    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("sender",myid));
        list.add(new Pair("cid", threadId.toString()));
        list.add(new Pair("mute_until",String.valueOf(muteUntil)));
        return list;
    }
}
