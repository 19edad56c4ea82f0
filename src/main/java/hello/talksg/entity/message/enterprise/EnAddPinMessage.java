package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Joins a namespace (or asks to) with an invitation or subscription PIN. The namespace comes
 * from the PIN, so no eid is set.
 */
public class EnAddPinMessage extends EnTalkSGMessage {

    private String pin;

    public EnAddPinMessage() {
        setCommand("en_add_pin");
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("pin", pin));
        return list;
    }
}
