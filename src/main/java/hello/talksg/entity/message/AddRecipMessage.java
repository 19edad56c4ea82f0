/*
 * Request for the add_recip command. The caller sets the thread id, recipient lists, subject and
 * contact fields, and getPairList turns them into form pairs after the base pairs from
 * super.getPairList(). cType is sent as its decimal string, so an unset value goes out as "0".
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Adds people to a personal thread. recip is the new full list without me, addrecip only the
 * numbers added.
 */
public class AddRecipMessage extends TalkSGMessage {

    private String threadId;
    private String recip;
    private String addRecip;
    private String subject;
    private String contactId;
    private int cType;

    public AddRecipMessage() {
        setCommand("add_recip");
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setRecip(String recip) {
        this.recip = recip;
    }

    public void setAddRecip(String addRecip) {
        this.addRecip = addRecip;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }

    @Override
    public List<Pair> getPairList() {
        // The pairs below are appended to the inherited list, so the superclass call must run
        // first to prepare it.
        super.getPairList();
        list.add(new Pair("cid", threadId));
        list.add(new Pair("sub", subject));
        list.add(new Pair("recip", recip));
        list.add(new Pair("addrecip", addRecip));
        list.add(new Pair("contactId", contactId));
        list.add(new Pair("c_type", String.valueOf(cType)));
        return list;
    }
}
