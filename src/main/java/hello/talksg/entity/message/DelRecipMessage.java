/*
 * Request for del_recip. The setters collect the thread id, subject and both recipient lists, and
 * getPairList appends them as form pairs after those from super.getPairList().
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Leaves a personal thread: recip is the remaining list, delrecip the numbers leaving.
 */
public class DelRecipMessage extends TalkSGMessage {

    private String threadId;
    private String subject;
    private String recip;
    private String unsubIds;

    public DelRecipMessage() {
        setCommand("del_recip");
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setRecip(String recip) {
        this.recip = recip;
    }

    public void setUnsubIds(String unsubIds) {
        this.unsubIds = unsubIds;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("cid", threadId));
        list.add(new Pair("sub", subject));
        list.add(new Pair("recip", recip));
        // The leaving numbers, held in unsubIds, travel under the key delrecip. Unlike
        // AddRecipMessage, this request sends no contactId or c_type pair.
        list.add(new Pair("delrecip", unsubIds));
        return list;
    }
}
