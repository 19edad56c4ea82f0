/*
 * Carries the en_sync_persist_threads command. A sender and a cids string are appended to the
 * parent's pair list along with the inherited cmdver, and toString prints eid, sender and cids.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnSyncPersistThreadsMessage extends EnTalkSGMessage {
    private String sender;
    private String cids;

    public EnSyncPersistThreadsMessage() {
        setCommand("en_sync_persist_threads");
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getCids() {
        return cids;
    }

    public void setCids(String cids) {
        this.cids = cids;
    }

    @Override
    public List<Pair> getPairList() {
        // Runs for its effect on the inherited list that the next lines extend and return.
        super.getPairList();

        list.add(new Pair("sender", sender));
        list.add(new Pair("cids", cids));
        // cmdver is the parent's field and is sent as an int.
        list.add(new Pair("cmdver", cmdver));

        return list;
    }

    @Override
    public String toString() {
        return "EnSyncPersistThreadsMessage{" +
                "eid='" + getEid() + '\'' +
                ", sender='" + sender + '\'' +
                ", cids='" + cids + '\'' +
                '}';
    }
}
