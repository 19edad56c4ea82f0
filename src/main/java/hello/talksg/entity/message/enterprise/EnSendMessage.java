/*
 * Builds the en_send command for a chat message, holding thread, recipient, sender and content
 * fields plus optional settings. getPairList turns these into key/value pairs after the parent's
 * own pairs. It always sends the core keys and adds optional keys only when their values pass the
 * checks below. toString gives a comma-separated summary of a subset of the fields.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnSendMessage extends EnTalkSGMessage {
    public static final String		EN_SEND_MESSAGE_TYPE = "en_msg";

    private String		type;
    private String		threadId;
    private String		recip;
    private String		subject;
    private String		reply;
    private String		myid;
    private String		creator;
    private String		refId;
    private int	pType;
    private String		pCreator;
    private String		imgUrl;
    private String		message;
    private int			msgType;
    private String		messageId;
    /**
     * -1 marks no command id; getPairList sends cmdid only when it is 0 or more.
     */
    private long		cmdId = -1;
    /**
     * Only negative values trigger the nice and nice_expire keys; zero or positive sends neither.
     */
    private int			sticky;
    private long		stickyExpire;
    private long        persistentExpire;
    private String      smsReminder;
    private String		msgMode;
    private String      audioCall;

    public EnSendMessage() {
        setCommand("en_send");
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getMyid() {
        return myid;
    }

    public void setMyid(String myid) {
        this.myid = myid;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public int getpType() {
        return pType;
    }

    public void setpType(int pType) {
        this.pType = pType;
    }

    public String getpCreator() {
        return pCreator;
    }

    public void setpCreator(String pCreator) {
        this.pCreator = pCreator;
    }

    public long getCmdId() {
        return cmdId;
    }

    public void setCmdId(long cmdId) {
        this.cmdId = cmdId;
    }

    public int getSticky() {
        return sticky;
    }

    public void setSticky(int sticky) {
        this.sticky = sticky;
    }

    public long getStickyExpire() {
        return stickyExpire;
    }

    public void setStickyExpire(long stickyExpire) {
        this.stickyExpire = stickyExpire;
    }

    public long getPersistentExpire() {
        return persistentExpire;
    }

    public void setPersistentExpire(long persistentExpire) {
        this.persistentExpire = persistentExpire;
    }

    public String getSmsReminder() {
        return smsReminder;
    }

    public void setSmsReminder(String smsReminder) {
        this.smsReminder = smsReminder;
    }

    public String getMsgMode() {
        return msgMode;
    }

    public void setMsgMode(String msgMode) {
        this.msgMode = msgMode;
    }

    public String getAudioCall() {
        return audioCall;
    }

    public void setAudioCall(String audioCall) {
        this.audioCall = audioCall;
    }

    /**
     * Expose the inherited cmdver field, which getPairList sends under the key cmdver.
     */
    public int getCmdver() {
        return cmdver;
    }

    public void setCmdver(int cmdver) {
        this.cmdver = cmdver;
    }

    @Override
    public List<Pair> getPairList() {
        // Called for its effect on the inherited list, which the rest of this method extends.
        super.getPairList();

        list.add(new Pair("type", type));
        // threadId must be set, because toString on null throws NullPointerException; it is sent
        // under the key cid.
        list.add(new Pair("cid", threadId.toString()));
        list.add(new Pair("sub", subject));
        list.add(new Pair("recip", recip));
        list.add(new Pair("reply", reply));
        // myid goes out under the key sender.
        list.add(new Pair("sender", myid));
        list.add(new Pair("m_creator", creator));

        // The reference fields travel together: with refId set, p_type is sent even when pType is
        // still its default 0, and with refId null all three are left out.
        if (refId != null) {
            list.add(new Pair("ref_id", refId.toString()));
            list.add(new Pair("p_type", String.valueOf(pType)));
            list.add(new Pair("p_creator", pCreator));
        }

        // An image URL replaces the text: when imgUrl is set, message is not sent at all.
        if (getImgUrl() == null)
            list.add(new Pair("msg", message));
        else
            list.add(new Pair("img_url", imgUrl));

        list.add(new Pair("msgRef", messageId));

        if (getCmdId() >= 0)
            list.add(new Pair("cmdid", String.valueOf(cmdId)));

        // Zero or negative means no persistence expiry and leaves the key out.
        if (persistentExpire > 0)
            list.add(new Pair("persist_expire", String.valueOf(persistentExpire)));

        // For example, sticky -1 with stickyExpire 1000 adds nice=-1 and nice_expire=1000, while
        // sticky 0 or 1 sends neither key.
        if (sticky < 0) {
            list.add(new Pair("nice", String.valueOf(sticky)));
            list.add(new Pair("nice_expire", String.valueOf(stickyExpire)));
        }

        // Blank values are skipped: a msgMode of two spaces trims to empty and is not sent.
        if (msgMode != null && !msgMode.trim().isEmpty())
            list.add(new Pair("msg_mode", msgMode));

        if (smsReminder != null && !smsReminder.trim().isEmpty())
            list.add(new Pair("sms_reminder", smsReminder));

        // Unlike the two checks above, this one does not trim, so a value made only of spaces is
        // still sent.
        if (audioCall != null && !audioCall.isEmpty())
            list.add(new Pair("audio_call", audioCall));

        // Both are added as ints and are always sent, whatever their values.
        list.add(new Pair("msg_type", msgType));
        list.add(new Pair("cmdver", cmdver));

        return list;
    }


    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * Joins command, type, thread id, recip, reply, eid, myid, creator, message, msgType,
     * messageId, sticky, stickyExpire, persistentExpire and msgMode with commas. Subject, refId,
     * imgUrl and the reminder fields are not included, and a null threadId throws.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getCommand());
        sb.append(",");
        sb.append(type);
        sb.append(",");
        sb.append(getThreadId().toString());
        sb.append(",");
        sb.append(recip);
        sb.append(",");
        sb.append(reply);
        sb.append(",");
        sb.append(getEid());
        sb.append(",");
        sb.append(myid);
        sb.append(",");
        sb.append(creator);
        sb.append(",");
        sb.append(message);
        sb.append(",");
        sb.append(msgType);
        sb.append(",");
        sb.append(messageId);
        sb.append(",");
        sb.append(sticky);
        sb.append(",");
        sb.append(stickyExpire);
        sb.append(",");
        sb.append(persistentExpire);
        sb.append(",");
        sb.append(msgMode);

        return sb.toString();
    }
}
