package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

/**
 * Asks the server to send an OTP to a phone number. force takes the number over from another
 * device (err_code 25 in the reply).
 */
public class RegistrationMessage extends TalkSGMessage {
    public static final String REGISTER_CMD = "register";

    public enum CONTACT_TYPE {
        PRIMARY, MOBILE
    }

    private String countryCode;
    private String phone;
    private boolean force;
    private CONTACT_TYPE contactType;

    public RegistrationMessage() {
        setCommand(REGISTER_CMD);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setContactType(CONTACT_TYPE contactType) {
        this.contactType = contactType;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("country_code", countryCode));
        list.add(new Pair("phone", phone));
        list.add(new Pair("force", TalkSGUtil.getStringFromBool(force)));
        // Left out when no type was chosen.
        if (contactType != null)
            list.add(new Pair("contact_type", contactType.name()));
        return list;
    }
}
