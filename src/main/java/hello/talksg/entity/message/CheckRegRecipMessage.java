package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Asks which of the given phone numbers (comma list) are registered. mode 0 is the full address
 * book, 2 numbers added and 3 numbers deleted since the last sync.
 */
public class CheckRegRecipMessage extends TalkSGMessage {

    private String numbers;
    private int mode;
    private String phoneNumber;
    private String countryCode;

    public CheckRegRecipMessage() {
        setCommand("chk_reg_recip");
    }

    public void setNumbers(String numbers) {
        this.numbers = numbers;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("numbers", numbers));
        // A full sync sends no mode.
        if (mode != 0)
            list.add(new Pair("mode", String.valueOf(mode)));
        list.add(new Pair("phone_number", phoneNumber));
        list.add(new Pair("country_code", countryCode));
        return list;
    }
}
