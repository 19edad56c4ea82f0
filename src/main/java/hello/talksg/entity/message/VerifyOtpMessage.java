/*
 * Builds the "verify_otp" request. After the base class's pairs it sends the OTP, the contact id
 * and the type, the type as a decimal string that is "0" when setType is not called. getContactId
 * lets the contact id be read back once it is set.
 */
package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Sends the OTP typed by the user for contactId (country code and number joined).
 */
public class VerifyOtpMessage extends TalkSGMessage {

    private String otp;
    private String contactId;
    private int type;

    public VerifyOtpMessage() {
        setCommand("verify_otp");
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("otp", otp));
        list.add(new Pair("contact_id", contactId));
        list.add(new Pair("type", String.valueOf(type)));
        return list;
    }
}
