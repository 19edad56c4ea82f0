/*
 * Carries the en_update_chat command, sending a thread id as cid together with recip, reply and
 * the inherited cmdver after the parent's pairs.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnUpdateChatMessage extends EnTalkSGMessage {
    private String		threadId;
    private String		recip;
    private String		reply;

    public EnUpdateChatMessage() {
        setCommand("en_update_chat");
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

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    @Override
    public List<Pair> getPairList() {
        // Called for its effect on the inherited list extended below.
        super.getPairList();

        // threadId must be set before this runs, because toString on a null threadId throws
        // NullPointerException; a null recip or reply is added as is.
        list.add(new Pair("cid", threadId.toString()));
        list.add(new Pair("recip", recip));
        list.add(new Pair("reply", reply));
        list.add(new Pair("cmdver", cmdver));

        return list;
    }
}
