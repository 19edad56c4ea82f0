/*
 * Builds the "send" request for a personal chat message. Setters fill the fields, and getPairList
 * then appends, after the base class's pairs: the thread and recipient fields, the vote-reply
 * fields only when refId is set, either the text or the media URL, and then the message reference,
 * command id and message type. Int fields left unset go out as "0".
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Personal chat message; the personal counterpart of EnSendMessage. Media is uploaded first and
 * UploadImageHandler then sets imgUrl before this is queued.
 */
public class SendMessage extends TalkSGMessage {

    private String type;
    private String threadId;
    private String recip;
    private String subject;
    private String contactId;
    private int cType;
    private String refId;
    private int pType;
    private String creator;
    private String imgUrl;
    private String message;
    private int msgType;
    private String messageId;
    /**
     * -1 means no command id; cmdid is sent only once this is set to 0 or more.
     */
    private long cmdId = -1;

    public SendMessage() {
        setCommand("send");
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setRecip(String recip) {
        this.recip = recip;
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

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setpType(int pType) {
        this.pType = pType;
    }

    /**
     * Creator of the vote this message replies to.
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setCmdId(long cmdId) {
        this.cmdId = cmdId;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("type", type));
        list.add(new Pair("cid", threadId));
        list.add(new Pair("sub", subject));
        list.add(new Pair("recip", recip));
        list.add(new Pair("contactId", contactId));
        list.add(new Pair("c_type", String.valueOf(cType)));

        // Vote replies only.
        if (refId != null) {
            // refId alone decides this block. A caller who sets pType or creator without refId
            // gets neither sent.
            list.add(new Pair("ref_id", refId));
            list.add(new Pair("p_type", String.valueOf(pType)));
            list.add(new Pair("p_creator", creator));
        }

        // Text or, once uploaded, the media URL.
        if (imgUrl == null)
            list.add(new Pair("msg", message));
        else
            list.add(new Pair("img_url", imgUrl));

        // When both imgUrl and message are set, only img_url is sent and the text is dropped.
        // msgRef is added in every case, even when messageId is null.
        list.add(new Pair("msgRef", messageId));
        // With the default -1, no cmdid pair is added. setCmdId(0) gives ("cmdid", "0"), and any
        // negative value behaves like unset.
        if (cmdId >= 0)
            list.add(new Pair("cmdid", String.valueOf(cmdId)));
        // msg_type is always the last pair, sent as "0" unless setMsgType was called.
        list.add(new Pair("msg_type", String.valueOf(msgType)));
        return list;
    }
}
