/*
 * Drives the phone-number OTP step of registration: three single-digit boxes are fed from one
 * hidden input, and the full code is sent for verification once three digits are typed. initViews
 * sets up the typing watcher, may offer re-assigning a number registered elsewhere, and then
 * creates the handlers that process verify, resend and register replies from the messaging engine.
 * A successful verify stores whether an old name exists, asks for permissions on Android M and
 * later, and then opens the welcome or enter-name screen as a new root. Resend starts a one-second
 * countdown that re-enables the button, and repeated failures pause the hidden input for 30
 * seconds.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.RegisterHandler;
import hello.talksg.activity.handler.VerifyPhoneOtpHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.ContactLoadingTask;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.message.RegistrationMessage;
import hello.talksg.entity.message.VerifyOtpMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.otp)
public class OtpActivity extends BaseSherlockActivity{

	public static final Object Locker = new Object();
	@Bean protected MessagingEngine engine;
	@Bean protected ContactLoadingTask contactLoadingTask;
	/**
	 * Countdown seconds for the resend button; replaced from resources in initViews, and after
	 * each full countdown by the interval times its multiplier.
	 */
	int resetInterval = 30;
	@ViewById(R.id.et_otp_first) protected EditText firstNo;
	@ViewById(R.id.et_otp_second) protected EditText secondNo;
	@ViewById(R.id.et_otp_third) protected EditText thirdNo;
	@ViewById(R.id.et_otp_fake) protected EditText fakeOtpEt;
	@ViewById(R.id.tv_otp_sms_sent_number) protected TextView tvSmsSentToNumber;
	@ViewById(R.id.b_otp_resend) protected Button btnResend;
	@ViewById(R.id.b_otp_back) protected Button btnBack;
	@ViewById(R.id.fl_otp_interceptor) protected FrameLayout flTouchEventInterceptor;
	private NumberTextWatcher watcher;
	private AbstractHandler verifyOtpHandler ;
	private AbstractHandler resendOtpHandler ;
	private AbstractHandler regHandler ;

	@Extra("mobile") protected String mobile;
	@Extra("status") protected int status;
	@Extra("email") protected String email;
	@Extra("country_code") protected String countryCode;
	/**
	 * Static, so the failed-attempt count is kept across instances of this screen within the
	 * process.
	 */
	private static int errorCount = 0;
	/**
	 * Decides the next screen in getNextClass; set by the verify handler before navigation starts.
	 */
	private boolean hasOldName;

	void initHandlers() {
        verifyOtpHandler = new VerifyPhoneOtpHandler(this, countryCode, mobile) {

            @Override public void onSucceedOtp(final boolean hasOldName) {
				// Stored before checkPermissionAndDoContactSync because on pre-M devices that call
				// navigates at once and getNextClass reads this flag.
				OtpActivity.this.hasOldName = hasOldName;
				checkPermissionAndDoContactSync();
				new TalkSGPref_(context).edit().newRegister().put(true).apply();
                TsCacheHelper_.getInstance_(OtpActivity.this).reloadAllCache();
            }

            @Override public void onFailOtp() {
                errorCount++;
                clearInput();
                // From the fourth failure on, the hidden input stops feeding the digit boxes until
                // enableFakeOtpEtLater re-attaches the watcher 30 seconds later; clearInput above
                // runs first, so the watcher has already reset its count and boxes.
                if (errorCount > 3) {//enable invisible edittext
                    fakeOtpEt.removeTextChangedListener(watcher);
                    enableFakeOtpEtLater();
                }
            }

            @Override public void onPostExecute() {
                TalkSGUtil.dismissDialog();
            }

            @Override public void myHandleFailMessage(final Message msg, boolean b) {
                clearInput();
            }

        };
        resendOtpHandler = new AbstractHandler(Looper.getMainLooper(), this) {
            @Override public void myHandleMessage(final Message msg) {
                clearInput();
            }
        };
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("cmd", RegistrationMessage.REGISTER_CMD);

        regHandler = new RegisterHandler(this, query) {

            @Override public void onRegister(int status) {
				OtpActivity.this.countryCode = OtpActivity.this.countryCode;
				OtpActivity.this.mobile = OtpActivity.this.mobile;
				OtpActivity.this.email = OtpActivity.this.email;
				// Keeps the status returned by the forced registration on this screen.
				OtpActivity.this.status = status;
            }
            @Override public void onPostExecute() {
                TalkSGUtil.dismissDialog();
            }
        };
    }
	private Class getNextClass() {
		// True leads to WelcomeGuideActivity_, false to EnterNameActivity_.
		return hasOldName?  WelcomeGuideActivity_.class: EnterNameActivity_.class;
	}

	private void checkPermissionAndDoContactSync() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Make a call to the request permission here
			requestPermissions(
					new String[][] {
							{"android.permission.READ_EXTERNAL_STORAGE", "READ_EXTERNAL_STORAGE"},
							{"android.permission.RECORD_AUDIO", "REQUEST_MICROPHONE"} },
					9001);

		} else {
			gotoNextActivity();
		}
	}

	@Override
	public void showRequestPermissionsDialog(AlertDialog ad) {
		TalkSGUtil.showDialog(this, ad);
	}

	@Override
	public void doProcessWithGrantedPermissions(int requestCode) {
		if (requestCode == 9001) {
			gotoNextActivity();
		}
	}

	@Override
	public void doProcessWithoutPermissions(int requestCode) {
		if (requestCode == 9001) {
			gotoNextActivity();
		}
	}

	private void gotoNextActivity() {
		TalkSGUtil.markNextActivityAsRoot(this);
		Intent intent;
		intent = new Intent(this, getNextClass());
		// CLEAR_TOP with NEW_TASK, then finish, leaves the OTP screen off the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

    @AfterViews void initViews() {
        resetInterval = getResources().getInteger(R.integer.RESEND_INTERVAL);
        final EditText[] editTexts = {firstNo, secondNo, thirdNo};
        final String cc = countryCode;
        final String mmobile = mobile;
        // Shows the number as <+CC NUMBER>, e.g. countryCode 65 and mobile 91234567 give <+65
        // 91234567>.
        tvSmsSentToNumber.setText("<+" + cc + " " + mmobile + ">");

        watcher = new NumberTextWatcher(editTexts, fakeOtpEt, new Runnable() {
            @Override public void run() {
                if (OtpActivity.this != null && !OtpActivity.this.isFinishing()) {
                    TalkSGUtil.showPd(OtpActivity.this, null, "Verifying..", true, false);
                }
                VerifyOtpMessage output = new VerifyOtpMessage();
                StringBuilder sb = new StringBuilder();
                // The OTP is the three box texts joined in order, e.g. boxes 1, 2, 3 give 123; the
                // contact id is the country code followed by the mobile digits with no separator.
                for (EditText editText : editTexts) {
                    sb.append(editText.getText());
                }
                output.setOtp(sb.toString());
                output.setContactId(countryCode + mobile);
                TalkSGUtil.i("contactId = " + output.getContactId());
                output.setType(0);
                engine.addMessage(output, verifyOtpHandler);
            }
        });
        watcher.init();
        doMigration();
		// Handlers are created last; the verify runnable and the migration dialog's OK button read
		// them only when they fire, by which time they exist.
		initHandlers();
    }



	void doMigration() {
		// 25 marks a number already registered on another device (see the inline note); OK sends a
		// forced primary registration and Cancel closes this screen.
		if (this.status == 25/*MIGRATION*/) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Already registered")
					.setMessage("The phone number (+" + countryCode + mobile + ") is registered with another device. Do you want to assign this device to it instead?")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							RegistrationMessage m = new RegistrationMessage();
							m.setCountryCode(countryCode);
							m.setPhone(mobile);
							m.setForce(true);
							m.setContactType(RegistrationMessage.CONTACT_TYPE.PRIMARY);
							engine.addMessage(m, regHandler);
							dialog.dismiss();
							TalkSGUtil.showPd(OtpActivity.this, null, "Registering..", true, false);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			TalkSGUtil.showDialog(this, builder.create());

		}
	}

	@Click(R.id.b_otp_back)
	void clickBtnBack() {
		finish();
	}

	@Click(R.id.b_otp_resend)
	void clickBtnResend() {
		RegistrationMessage output = new RegistrationMessage();
		output.setCountryCode(countryCode);
		output.setPhone(mobile);
		output.setForce(true);
		output.setContactType(RegistrationMessage.CONTACT_TYPE.PRIMARY);
		engine.addMessage(output, resendOtpHandler);
		// The button stays disabled while the countdown below ticks; the resend reply only clears
		// the input.
		btnResend.setEnabled(false);
		enableBtnResendLater();
	}

	@Background(delay=1000)
	void enableBtnResendLater() {
		if (resetInterval > 0) {
			enableBtnResend(false);
			// Post-decrement: the label shows the current value and the next tick sees one less.
			changeResendBtnLabel(resetInterval--);
			enableBtnResendLater();
		} else {
			enableBtnResend(true);
			resetInterval = getResources().getInteger(R.integer.RESEND_INTERVAL)
					* getResources().getInteger(R.integer.RESEND_INTERVAL_MULTIPLIER);
		}
	}

	@UiThread void enableBtnResend(final boolean enable) {
		btnResend.setEnabled(enable);
		if (enable) {
			// The label is reset only on enabling; while disabled the countdown label stays in
			// place.
			btnResend.setText("Resend");
		}
	}

	@UiThread void changeResendBtnLabel(final int i) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TalkSGUtil.d("enableBtnResendLater(int i=" + i);
				btnResend.setText(Html.fromHtml("Resend <font color='red'>(" + i + ")</font>"));
			}
		});
	}

	@UiThread(delay = 30000)
	void enableFakeOtpEtLater() {
		fakeOtpEt.setText("");
		fakeOtpEt.addTextChangedListener(watcher);
		fakeOtpEt.requestFocus();
	}

	@Touch(R.id.fl_otp_interceptor) boolean touchFlIntereceptor(MotionEvent event) {
		// Only ACTION_DOWN is consumed: it opens the keyboard on the hidden input and clears any
		// partial code, so a tap always restarts entry from the first box.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(fakeOtpEt, 0);
			clearInput();
			return true;
		}
		return false;
	}

	private void clearInput() {
		firstNo.setText("");
		secondNo.setText("");
		thirdNo.setText("");
		fakeOtpEt.setText("");
		// Emptying the hidden input also fires its watcher while attached, which clears the boxes
		// again and resets its count to zero.
		fakeOtpEt.requestFocus();
	}

	/**
	 * Mirrors the hidden input's text into the digit boxes by comparing its new length with the
	 * last seen length in count.
	 */
	public static class NumberTextWatcher implements TextWatcher {

		private EditText[] editTexts;
		private EditText fakeOtpEt;
		private Runnable checkOTPRunnable;

		public NumberTextWatcher(EditText[] editTexts, EditText fakeOtpEt, Runnable callback) {
			this.editTexts = editTexts;
			this.fakeOtpEt = fakeOtpEt;
			checkOTPRunnable = callback;
		}

		public void init() {
			fakeOtpEt.requestFocus();
			// Focus goes to the hidden input so the keyboard types into it and not into the
			// visible boxes.
			fakeOtpEt.addTextChangedListener(this);
		}

		int count = 0;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			int length = s.length();
			// On growth the last character goes into the box at that position, e.g. typing 7 as
			// the second digit sets box index 1 to 7; reaching length 3 runs the verify callback.
			if (length > count) {
				char c = s.charAt(length - 1);
				editTexts[length - 1].setText(String.valueOf(c));
				if(length == 3) {
					checkOTPRunnable.run();
				}
			} else if (length < count) {
				// On shrink every box from the old length down to the new one is emptied, e.g.
				// going from 3 to 1 clears index 2 then index 1.
				for (int i = count - 1; i >= length; i--) {
					editTexts[i].setText("");
				}
			}
			count = length;
		}
	}

}
