/*
 * Request for chg_sub, which renames a personal thread. The setters collect the thread, the other
 * members, the new subject and the contact fields, and getPairList appends them after the
 * inherited pairs.
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Personal counterpart of EnChangeSubjectMessage; recip is everyone in the thread but me.
 */
public class ChangeSubjectMessage extends TalkSGMessage {

    private String threadId;
    private String recip;
    private String newSubject;
    private String contactId;
    private int cType;

    public ChangeSubjectMessage() {
        setCommand("chg_sub");
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setRecip(String recip) {
        this.recip = recip;
    }

    public void setNewSubject(String newSubject) {
        this.newSubject = newSubject;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("contactId", contactId));
        list.add(new Pair("cid", threadId));
        // cType goes out as its decimal string, so an unset value sends "0". The thread id travels
        // under cid, and the subject under newsub rather than sub.
        list.add(new Pair("c_type", String.valueOf(cType)));
        list.add(new Pair("recip", recip));
        list.add(new Pair("newsub", newSubject));
        return list;
    }
}
