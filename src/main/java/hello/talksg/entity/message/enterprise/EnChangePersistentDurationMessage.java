/*
 * Builds the "en_chg_persistent_expire" request that sets a new persistent duration for a
 * conversation. Setters fill six fields, and getPairList sends them after the superclass pairs
 * under the wire keys contactId, sender, cid, c_type, recip and new_persist_expire.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnChangePersistentDurationMessage extends EnTalkSGMessage {

    private String threadId;
    private String recip;
    /**
     * Sent as "new_persist_expire" in decimal; this class does not set its unit.
     */
    private long newPersistentDuration;
    private String contactId;
    private int cType;
    private String myid;

    public EnChangePersistentDurationMessage() {
        setCommand("en_chg_persistent_expire");
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getRecip() {
        return recip;
    }

    public void setRecip(String recip) {
        this.recip = recip;
    }

    public long getNewPersistentDuration() {
        return newPersistentDuration;
    }

    public void setNewPersistentDuration(long newPersistentDuration) {
        this.newPersistentDuration = newPersistentDuration;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public int getcType() {
        return cType;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }

    public String getMyid() {
        return myid;
    }

    public void setMyid(String myid) {
        this.myid = myid;
    }

    /**
     * Unlike the subject-change request, this adds no cmdver pair. threadId must be non-null
     * because of its toString() call, while the other string fields go out as they are, null
     * included. Numeric fields are converted with String.valueOf, so a cType of 2 becomes "2".
     */
    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("contactId", contactId));
        list.add(new Pair("sender", myid));
        list.add(new Pair("cid", threadId.toString()));
        list.add(new Pair("c_type", String.valueOf(cType)));
        list.add(new Pair("recip", recip));
        list.add(new Pair("new_persist_expire", String.valueOf(newPersistentDuration)));

        return list;
    }
}
