package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Checks a comma list of recipient ids; the reply names the ones no longer valid.
 */
public class EnGetRecipInfoMessage extends EnTalkSGMessage {

    private String sender;
    private String recip;

    public EnGetRecipInfoMessage() {
        setCommand("en_get_recip_info");
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setRecip(String recip) {
        this.recip = recip;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("sender", sender));
        list.add(new Pair("recip", recip));
        return list;
    }
}
