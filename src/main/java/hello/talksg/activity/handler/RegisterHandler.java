/*
 * Handles the server reply to a registration request on the main thread, and checks registration
 * input before it is sent. A reply of ERROR shows a dialog asking the user to relaunch the app.
 * Any other reply is parsed for err_code and err_msg, which decide between a failure dialog and
 * the onRegister callback that subclasses override. validateInput is static, so callers can run it
 * before any handler exists.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;

import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.util.Country;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;

public  class RegisterHandler extends AbstractHandler {

	public RegisterHandler(Context context, Map<String, Object> params) {
		super(Looper.getMainLooper(), context, params);
	}

	@Override
	public void myHandleMessage(Message msg) {
		// The raw response text is checked before the parsed object is read, so an ERROR reply
		// stops here without err_code ever being looked up.
		if (getResponseData().equalsIgnoreCase("ERROR")) {
			new SecureDialog(context) {
				@Override
				public void setButton() {
					getAlertDialogBuilder().setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
				}
			}.buildAlertDialog("Error",
					"Some error occured. Please exit your app and relaunch it.");
			return;
		}
		
		TalkSGUtil.d("bsonObj for reg = " + getBsonObj());
		int errorCode = TalkSGUtil.getIntegerValue(getBsonObj(), "err_code");
		String errorMsg = TalkSGUtil.getStringValue(getBsonObj(), "err_msg");
		
		// Only code 1 is treated as a failure here; every other value, including 0, reaches
		// onRegister, where the caller decides what to do.
		if (errorCode == 1) {
			new SecureDialog(context) {
				@Override
				public void setButton() {
					getAlertDialogBuilder().setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
				}
			}.buildAlertDialog("Registration failed",errorMsg);
			return;
		}
		
		onRegister(errorCode);
	}

	/**
	 * Empty by default; an anonymous subclass overrides it to continue after a reply that passed
	 * both checks.
	 */
	public void onRegister(int errCode) { }
	
	/**
	 * Returns false only after it has shown a dialog. If either the phone number or the country
	 * code is empty, no check runs and the result is true.
	 */
	public static boolean validateInput(final Context context, String phoneNumber, String countryCode, String countryName) {
		if (phoneNumber.length() > 0 && countryCode.length() > 0) {
			if (!Country.matchCountryCode(countryCode)) {
				new SecureDialog(context) {
					@Override
					public void setButton() {
						getAlertDialogBuilder().setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}
				}.buildAlertDialog("Invalid Country Code","Please enter a valid country code");
				return false;
			}
			
			// Code 65 adds a mobile-number rule of exactly eight digits starting with 8 or 9:
			// 91234567 passes, while 61234567 or 9123456 shows the dialog and returns false.
			if (countryCode.equals("65")) {
				if (!phoneNumber.matches("^[8-9]\\d{7}$")) {
					new SecureDialog(context) {
						@Override
						public void setButton() {
							getAlertDialogBuilder().setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						}
					}.buildAlertDialog("Invalid Mobile Number","Please enter a valid mobile number");
					return false;
				}
			}
		}
		return true;
	}
}
