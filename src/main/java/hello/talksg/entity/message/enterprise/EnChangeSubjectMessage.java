/*
 * Builds the "en_chg_sub" request that changes a conversation's subject. The fields and key order
 * match the persistent-duration request, except that the new subject is sent as "newsub" and the
 * inherited cmdver is appended at the end.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnChangeSubjectMessage extends EnTalkSGMessage {

    private String threadId;
    private String recip;
    private String newSubject;
    private String contactId;
    private int cType;
    /**
     * Identifies the user making the change and is sent under the key "sender".
     */
    private String myid;

    public EnChangeSubjectMessage() {
        setCommand("en_chg_sub");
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

    public String getNewSubject() {
        return newSubject;
    }

    public void setNewSubject(String newSubject) {
        this.newSubject = newSubject;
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
     * Appends to the inherited list after super.getPairList(). threadId is the only field
     * dereferenced, so only it must be non-null, and it is sent as "cid". cType is always sent, so
     * an unset value becomes "0".
     */
    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("contactId", contactId));
        list.add(new Pair("sender", myid));
        list.add(new Pair("cid", threadId.toString()));
        list.add(new Pair("c_type", String.valueOf(cType)));
        list.add(new Pair("recip", recip));
        list.add(new Pair("newsub", newSubject));
        list.add(new Pair("cmdver", cmdver));

        return list;
    }
}
