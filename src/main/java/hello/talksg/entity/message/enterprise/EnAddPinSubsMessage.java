package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Submits, or updates, the request to join a group with a subscription PIN: the name to show in
 * the group and the additional information for the admin. A second request with the same PIN
 * replaces the first. EnAddPinSubsHandler reads the reply.
 */
public class EnAddPinSubsMessage extends EnTalkSGMessage {
    private String pin;
    private String gdname;
    private String remark;

    public EnAddPinSubsMessage() {
        setCommand("en_add_pin_subs");
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setGdname(String gdname) {
        this.gdname = gdname;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("pin", pin));
        list.add(new Pair("gdname", gdname));
        if (remark != null)
            list.add(new Pair("remark", remark));
        return list;
    }
}
