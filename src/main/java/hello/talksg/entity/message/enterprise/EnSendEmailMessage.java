/*
 * Packs an en_send_email command: sender, timestamp, recip and to come first, then one pair per
 * attachment whose value is the Base64 text of the file bytes, and finally an attachments pair
 * naming them. Attachment data and names come from the same map, so the order of the pairs follows
 * the map's iteration order.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Base64;
import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;
import hello.talksg.util.TalkSGUtil;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class EnSendEmailMessage extends EnTalkSGMessage {
    private String sender;
    private String recip;
    private Date timestamp;
    private String to;
    private Map<String, byte[]> attachments;

    public EnSendEmailMessage() {
        setCommand("en_send_email");
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("sender", sender));
        // Sent as epoch milliseconds; timestamp must be set, since getTime on null throws.
        list.add(new Pair("timestamp", Long.toString(timestamp.getTime())));
        list.add(new Pair("recip", recip));
        list.add(new Pair("to", to));

	    /*
	     * Process attachments:
	     *   1. Base 64 encode the attachment
	     *   2. Put the attachment in the list of Pairs as the filename/attachment name pair
	     *   3. Include the list of attachment names (names only, not the actual files!) against the
	     *      key "attachments"
	     */

        String attNameList = null;

        // attachments must be non-null; an empty map adds no file pairs and leaves the attachments
        // value null.
        for (String attName : attachments.keySet()) {
            attNameList = TalkSGUtil.appendString(attNameList, attName);

            try {
                // NO_WRAP keeps the Base64 text on one line; every three bytes become four
                // characters, so 3 KB of data becomes 4 KB of text.
                String b64 = new String(Base64.encode(attachments.get(attName), Base64.NO_WRAP), "UTF-8");
                list.add(new Pair(attName, b64));
            }
            catch (UnsupportedEncodingException ex) {
                TalkSGUtil.e("Unable to base64 data in " + this.getClass().getName(), ex);
            }
        }

        list.add(new Pair("attachments", attNameList));
        return list;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRecip() {
        return recip;
    }

    public void setRecip(String recip) {
        this.recip = recip;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Map<String, byte[]> getAttachments() {
        return attachments;
    }

    public void setAttachments(Map<String, byte[]> attachments) {
        this.attachments = attachments;
    }
}
