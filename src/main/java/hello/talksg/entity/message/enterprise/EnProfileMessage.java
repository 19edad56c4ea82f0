/*
 * Builds the en_profile request, whose only field beyond the base class's is the sender;
 * getPairList appends it to the inherited list after the base class's pairs.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Fetches the profile flags of the namespace.
 */
public class EnProfileMessage extends EnTalkSGMessage {

    private String sender;

    public EnProfileMessage() {
        setCommand("en_profile");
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
