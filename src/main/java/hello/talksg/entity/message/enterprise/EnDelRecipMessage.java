/*
 * Builds the "en_del_recip" request that removes a recipient from a conversation. It always sends
 * cid, delrecip and sender, adds del_chat only when that value is non-empty, and ends with the
 * inherited cmdver.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

public class EnDelRecipMessage extends EnTalkSGMessage {
    private String cid;
    private String delrecip;
    /**
     * Optional; null or "" leaves the del_chat pair out. The values it may take are not defined
     * here.
     */
    private String delChat;
    private String sender;

    public EnDelRecipMessage() {
        setCommand("en_del_recip");
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getDelrecip() {
        return delrecip;
    }

    public void setDelrecip(String delrecip) {
        this.delrecip = delrecip;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getDelChat() {
        return delChat;
    }

    public void setDelChat(String delChat) {
        this.delChat = delChat;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();

        // cid must be non-null because of the toString() call.
        list.add(new Pair("cid", cid.toString()));
        list.add(new Pair("delrecip", delrecip));
        list.add(new Pair("sender", sender));

        if (delChat != null && delChat.length() > 0) {
            list.add(new Pair("del_chat", delChat));
        }

        // cmdver is appended last, after the optional del_chat pair.
        list.add(new Pair("cmdver", cmdver));
        return list;
    }
}
