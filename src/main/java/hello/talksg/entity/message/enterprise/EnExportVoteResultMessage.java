/*
 * Builds the "en_export_vote" request. After the superclass pairs it sends the destination as
 * "to", the poll's message reference as "ref_id" and the sender, all unchecked.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnExportVoteResultMessage extends EnTalkSGMessage {

    private String to;
    /**
     * Sent under the key "ref_id", not "msgRef".
     */
    private String msgRef;
    private String sender;

    public EnExportVoteResultMessage() {
        setCommand("en_export_vote");
    }

    public String getMsgRef() {
        return msgRef;
    }

    public void setMsgRef(String msgRef) {
        this.msgRef = msgRef;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }


    /**
     * No field is dereferenced, so null values are passed into the pairs instead of causing a
     * failure.
     */
    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("to", to));
        list.add(new Pair("ref_id", msgRef));
        list.add(new Pair("sender", sender));


        return list;


    }
}
