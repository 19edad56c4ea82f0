/*
 * Builds the "send_email" request from the sender, recipient, destination address, timestamp and
 * attachment map set beforehand. getPairList writes the plain fields first, then one pair per
 * attachment, and last the joined list of names. Every attachment pair therefore comes before the
 * pair that names them.
 */
package hello.talksg.entity.message;

import android.util.Base64;
import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Personal chat export by email, laid out like EnSendEmailMessage: one pair per attachment holding
 * its Base64 bytes, and the attachment names joined under "attachments".
 */
public class SendEmailMessage extends TalkSGMessage {

    private String sender;
    private String recip;
    private Date timestamp;
    private String to;
    private Map<String, byte[]> attachments;

    public SendEmailMessage() {
        setCommand("send_email");
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setRecip(String recip) {
        this.recip = recip;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setAttachments(Map<String, byte[]> attachments) {
        this.attachments = attachments;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("sender", sender));
        // timestamp and attachments must both be set before this runs, since both are
        // dereferenced. The time goes out as epoch milliseconds.
        list.add(new Pair("timestamp", Long.toString(timestamp.getTime())));
        list.add(new Pair("recip", recip));
        list.add(new Pair("to", to));

        String attNameList = null;
        for (Map.Entry<String, byte[]> att : attachments.entrySet()) {
            attNameList = TalkSGUtil.appendString(attNameList, att.getKey());
            // NO_WRAP keeps the Base64 text on one line. An empty map leaves attNameList null, and
            // "attachments" is then sent with a null value.
            list.add(new Pair(att.getKey(), Base64.encodeToString(att.getValue(), Base64.NO_WRAP)));
        }
        list.add(new Pair("attachments", attNameList));
        return list;
    }
}
