/*
 * Guards each activity with a stored passcode. One shared instance is rebound to the current
 * activity on every getInstance call. onStart sets or clears FLAG_SECURE on the window, then shows
 * a non-cancellable passcode dialog if a passcode exists and either more than one second has
 * passed since the stored last-login time or an earlier dialog was never unlocked. onStop stamps
 * the current time into preferences, so a quick return skips the prompt. The dialog's Ok button
 * compares the entry with the stored passcode and dismisses only on a match; otherwise it counts
 * the failure.
 */
package hello.talksg.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.Date;

public class LoginHandler {
	
	/**
	 * Shared across activities, so count, isShowingDialog and the current dialog carry over while
	 * context, activity and mPref are replaced on each getInstance call.
	 */
	private static LoginHandler singleton = null;
	private final DialogInterface.OnClickListener listener = null;

	// UI for existing passcode dialog
	private Button existingPasscodeDialogOkButton = null;
	private EditText existingPasscode;
	private TextView existingPasscodeErrorMsg;
	public AlertDialog existingPasscodeDialog;
	/**
	 * Failed-attempt counter on the shared instance; only this class's click handler changes it,
	 * so it keeps counting across dialogs and activities.
	 */
	private int count=0;

	private Context context;
	private Activity activity;
	private TalkSGPref_ mPref;
	/**
	 * Set by showDialog and cleared only by a correct entry, so while it is true onStart prompts
	 * again however little time has passed.
	 */
	private boolean isShowingDialog=false;
	
	public static LoginHandler getInstance(Context context) {
		if (singleton == null) {
			singleton = new LoginHandler();
		}
	    singleton.context = context;
		// The context must be an Activity; any other Context fails this cast with a
		// ClassCastException.
		singleton.activity = (Activity) context;
	    singleton.mPref = new TalkSGPref_(context);
		return singleton;
	}

	public void onStart() {
		TalkSGUtil.d("Set Flag !!!!!");
		String passcode = mPref.passcode().getOr(null);
		if (passcode != null && !passcode.isEmpty()) {
			// FLAG_SECURE keeps the window out of screenshots and non-secure displays while a
			// passcode is set.
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			TalkSGCommonConstants.passCodeOn = true;
		} else {
			if (activity.getWindow() != null) {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
			TalkSGCommonConstants.passCodeOn = false;
		}

		long lastLoginTime = mPref.lastLogin().getOr(0l);
		Date now = new Date();
		// Zero means no time has been stored yet; backdating by two minutes gives an elapsed time
		// of 120000 ms, above the 1000 ms threshold, so the first start prompts.
		if (lastLoginTime == 0) {
			lastLoginTime = now.getTime() - 2*60*1000;
		}

		TalkSGUtil.i("LoginHandler " + activity.getClass().getName() + " onStart: " + (now.getTime() - lastLoginTime));

		// Example: onStop stores 10000 and onStart runs at 10500, so 500 ms have elapsed and no
		// prompt appears unless isShowingDialog is set; at 12000 the 2000 ms gap triggers the
		// dialog.
		if (passcode != null && !passcode.isEmpty() && (isShowingDialog || (now.getTime() - lastLoginTime) > 1000)) {
			// show pass code dialog.
			mPref.lastLogin().put(now.getTime());
			LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View existingPasscodeDialogView = factory.inflate(R.layout.pref_existing_passcode_dialog,
					(ViewGroup) activity.findViewById(R.id.passcode_dialog_existing));
			existingPasscode = (EditText) existingPasscodeDialogView.findViewById(R.id.existingPasscodeEditText1);
			existingPasscodeErrorMsg = (TextView) existingPasscodeDialogView
					.findViewById(R.id.existingPasscodeTextViewProblem);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

			// inflate the dialog with custom view
			dialogBuilder.setTitle("Passcode Login");
			dialogBuilder.setView(existingPasscodeDialogView);
			// Dismisses a dialog still on screen before it is replaced, so two prompts never
			// stack.
			if (existingPasscodeDialog != null && existingPasscodeDialog.isShowing()) {
				existingPasscodeDialog.dismiss();
				existingPasscodeDialog = null;
			}
			existingPasscodeDialog = dialogBuilder.create();
			existingPasscodeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			existingPasscodeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// A dim amount of 1.0 blacks out the activity behind the prompt.
				existingPasscodeDialog.getWindow().setDimAmount(1.0f);
			}
			 
			existingPasscodeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", listener);

			// Set the Dialog Show listener to set the click listener of the ok button
			
			existingPasscodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {

					// The positive button exists only once the dialog is shown, so the handler is
					// attached here. Replacing its click listener stops the default
					// dismiss-on-click, so a wrong entry leaves the dialog open.
					existingPasscodeDialogOkButton = existingPasscodeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					existingPasscodeDialogOkButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							String storedPasscode = mPref.passcode().getOr(null);
							String enteredPasscode = existingPasscode.getText().toString();
							if (storedPasscode != null && storedPasscode.equals(enteredPasscode)) {
								existingPasscodeDialog.dismiss();
								isShowingDialog=false;
							} else {
								
								count++;
								if(count>1){
									existingPasscodeErrorMsg.setText(count+" failed attempts. Try again.");
								} else{
									existingPasscodeErrorMsg.setText(count+" failed attempt. Try again.");
								}
							}

						}
					});
					// Clears any earlier entry each time the dialog appears.
					existingPasscode.setText(null);
					
				}
			});

			// Not cancellable, so Back or an outside touch cannot skip the prompt.
			existingPasscodeDialog.setCancelable(false);
			showDialog();
		}
	}

	public void onStop() {
		// This timestamp is the lastLoginTime that the next onStart compares against.
		mPref.lastLogin().put((new Date()).getTime());
	}
	
	public void showDialog() {
		TalkSGUtil.d("Parent show dialog.");
		existingPasscodeDialog.show();
		isShowingDialog=true;
	}
	
}
