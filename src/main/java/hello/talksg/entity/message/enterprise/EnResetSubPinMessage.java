/*
 * Builds the en_reset_sub_pin request for a group and a role. getPairList appends grp_id, then pin
 * only when one is set, then role, all after the base class's pairs.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Creates or renews the PIN of a group role; without a pin the server makes one.
 */
public class EnResetSubPinMessage extends EnTalkSGMessage {

    private String grpId;
    private String pin;
    private String role;

    public EnResetSubPinMessage() {
        setCommand("en_reset_sub_pin");
    }

    public void setGrpId(String grpId) {
        this.grpId = grpId;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("grp_id", grpId));
        // A null or empty pin is left out entirely, so such a request carries only grp_id and
        // role.
        if (pin != null && pin.length() > 0)
            list.add(new Pair("pin", pin));
        list.add(new Pair("role", role));
        return list;
    }
}
