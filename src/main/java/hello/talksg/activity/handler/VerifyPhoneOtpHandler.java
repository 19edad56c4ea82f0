/*
 * Sets up an OTP handler for phone verification, storing the country code and the number in
 * inherited fields.
 */
package hello.talksg.activity.handler;

import android.content.Context;

public class VerifyPhoneOtpHandler extends AbstractOtpHandler {
    
	public VerifyPhoneOtpHandler(Context context, String countryCode, String phoneNumber) {
		super(context);
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
	}

}
