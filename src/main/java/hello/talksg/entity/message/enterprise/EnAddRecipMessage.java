/*
 * Builds the "en_add_recip" request that adds a recipient to a conversation. It sends cid,
 * addrecip, sender and the inherited cmdver after the superclass pairs.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnAddRecipMessage extends EnTalkSGMessage {
    private String cid;
    private String addrecip;
    private String sender;

    public EnAddRecipMessage() {
        setCommand("en_add_recip");
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getAddrecip() {
        return addrecip;
    }

    public void setAddrecip(String addrecip) {
        this.addrecip = addrecip;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * cid must be non-null because of the toString() call. addrecip and sender are added
     * unchecked, and cmdver comes from the EnTalkSGMessage superclass.
     */
    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        list.add(new Pair("cid", cid.toString()));
        list.add(new Pair("addrecip", addrecip));
        list.add(new Pair("sender", sender));
        list.add(new Pair("cmdver", cmdver));
        return list;
    }
}
