/*
 * Sets up an OTP handler for email verification by storing the address in the inherited email
 * field.
 */
package hello.talksg.activity.handler;

import android.content.Context;

public class VerifyEmailOtpHandler extends AbstractOtpHandler {
    
	public VerifyEmailOtpHandler(Context context, String email) {
		super(context);
		this.email = email;
	}
	
	public static void skipEmailRegistration(final Context context, String email) {
	}
}
