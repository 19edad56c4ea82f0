/*
 * Builds the "en_chk_reg_recip" request, whose only field beyond the base class's pairs is the
 * sender. If setSender is not called first, "sender" is sent with a null value.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Asks which contacts of the namespace are registered.
 */
public class EnCheckRegRecipMessage extends EnTalkSGMessage {

    private String sender;

    public EnCheckRegRecipMessage() {
        setCommand("en_chk_reg_recip");
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("sender", sender));
        return list;
    }
}
