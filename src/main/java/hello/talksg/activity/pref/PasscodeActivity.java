/*
 * Lets the user turn a stored passcode on or off and change it, through two preferences and two
 * dialogs that edit the passcode value of TalkSGPref_. initPreferences builds both dialogs and
 * wires the preferences. It runs from onPostCreate in single-pane layout, and otherwise from
 * PasscodePreferenceFragment through the static passcodeActivity set in onCreate. Turning off and
 * changing first go through the existing-passcode dialog, which checks the stored value; turning
 * on goes straight to the new-passcode dialog in set mode. Two mode fields decide what each
 * dialog's OK button does, and the toggle's title itself records whether a passcode is on.
 */
package hello.talksg.activity.pref;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hello.talksg.R;
import hello.talksg.activity.base.BaseUnifiedSherlockPreferenceActivity;
import hello.talksg.util.TalkSGUtil;

import net.saik0.android.unifiedpreference.UnifiedPreferenceFragment;

import org.androidannotations.annotations.EActivity;

@EActivity
public class PasscodeActivity extends BaseUnifiedSherlockPreferenceActivity {
	/**
	 * Mode values held in newPasscodeDialogMode and existingPasscodeDialogMode and compared with
	 * equals in the OK handlers; the last two are also set as the existing-passcode dialog's
	 * title.
	 */
	private static final String DIALOG_MODE_SET_PASSCODE = "Set passcode";
	private static final String DIALOG_MODE_TURN_PASSCODE_OFF = "Enter current passcode to remove passcode";
	private static final String DIALOG_MODE_CHANGE_PASSCODE = "Enter current passcode to change passcode";
	public static PasscodeActivity passcodeActivity;
	/**
	 * Failed entries in the existing-passcode dialog; reset to 0 each time that dialog is opened
	 * from either preference, so the message counts only the current run of attempts.
	 */
	private int count = 0;
	private TalkSGPref_ mPref;
	private Preference passcodeTogglePref, passcodeChangePref;
	private EditText newPasscode1, newPasscode2;
	private TextView newPasscodeErrorMsg;
	private AlertDialog newPasscodeDialog;
	private final DialogInterface.OnClickListener listener = null;
	/**
	 * Both mode fields must be set before their dialog is shown, since the OK handlers call equals
	 * on them.
	 */
	private String newPasscodeDialogMode = null;
	private String existingPasscodeDialogMode = null;
	private Button newPasscodeDialogOkButton = null;
	private Button existingPasscodeDialogOkButton = null;
	private EditText existingPasscode;
	private TextView existingPasscodeErrorMsg;
	private AlertDialog existingPasscodeDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate creates any views; the header resource
		// is likewise handed over before the base class runs its own onCreate.
		this.setTheme(R.style.Theme_TokTok);
		TalkSGUtil.i("PasscodeActivity");
		setHeaderRes(R.xml.pref_headers_passcode);
		super.onCreate(savedInstanceState);
		// Kept in a static so PasscodePreferenceFragment can reach this activity and call
		// initPreferences in two-pane layout.
		this.passcodeActivity = this;
	}

	protected void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		// In single pane findPreference on the activity is used right here; in two-pane layout the
		// fragment calls initPreferences from onActivityCreated instead.
		if(this.isSinglePane()) {
			TalkSGUtil.i("PasscodeActivity onPostCreate");
			initPreferences();
		} else {
			TalkSGUtil.i("PasscodeActivity NOT SINGLE PANE!");
		}
	}

	private void initPreferences() {
		mPref = new TalkSGPref_(this);

		// Read once only to pick the initial toggle title and enabled state; the OK handlers read
		// the stored value again when clicked.
		String passcode = mPref.passcode().getOr(null);
		passcodeTogglePref = this.findPreference("passcodeTogglePref");
		passcodeChangePref = this.findPreference("passcodeChangePref");
		/* Create new passcode dialog */
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layoutView = inflater.inflate(R.layout.pref_new_passcode_dialog, (ViewGroup) findViewById(R.id.passcode_dialog_new));
		newPasscode1 = (EditText) layoutView.findViewById(R.id.passcodeEditText1);
		// Both fields re-run validatePasswords on each edit (the first from onTextChanged, the
		// second from afterTextChanged), so the OK button follows whether the two entries match.
		newPasscode1.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				validatePasswords();
			}
		});
		newPasscode2 = (EditText) layoutView.findViewById(R.id.passcodeEditText2);
		newPasscode2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				validatePasswords();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});
		newPasscodeErrorMsg = (TextView) layoutView.findViewById(R.id.passcodeTextViewProblem);
		AlertDialog.Builder builder = new AlertDialog.Builder(PasscodeActivity.this);
		builder.setTitle("Enter Password");
		builder.setView(layoutView);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				newPasscodeDialog.dismiss();
			}
		});
		newPasscodeDialog = builder.create();

		// The null listener only creates the positive button; its real handler is attached to the
		// button view in onShow, so a click does not dismiss the dialog by itself and it stays
		// open until the entries are accepted.
		newPasscodeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", listener);
		newPasscodeDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				// The button exists only once the dialog is shown, so it is fetched here, and it
				// must be assigned before the fields are cleared below, because clearing goes
				// through the text watchers and validatePasswords enables or disables this button.
				newPasscodeDialogOkButton = newPasscodeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				newPasscodeDialogOkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						/* Check whether the two passwords match */
						TalkSGUtil.i("Ok clicked: " + newPasscodeDialogMode);
						String pass1 = newPasscode1.getText().toString();
						String pass2 = newPasscode2.getText().toString();
						// In set mode a match saves the passcode and flips the UI to the on state;
						// in change mode a match only saves it. Without a match nothing happens
						// and the dialog stays open.
						if(newPasscodeDialogMode.equals(DIALOG_MODE_SET_PASSCODE)) {
							if(pass1.equals(pass2)) {
								TalkSGUtil.postToastMessage(PasscodeActivity.this, "Passcode turned on", Toast.LENGTH_SHORT);
								mPref.passcode().put(pass2);
								TalkSGUtil.i("XXX PasscodeActivity passcode saved");
								passcodeTogglePref.setTitle(R.string.pref_passcode_turn_off_title);
								passcodeChangePref.setEnabled(true);
								newPasscodeDialog.dismiss();
							}
						} else if(newPasscodeDialogMode.equals(DIALOG_MODE_CHANGE_PASSCODE)) {
							if(pass1.equals(pass2)) {
								TalkSGUtil.postToastMessage(PasscodeActivity.this, "Passcode changed", Toast.LENGTH_SHORT);
								mPref.passcode().put(pass2);
								TalkSGUtil.i("XXX PasscodeActivity passcode saved");
								newPasscodeDialog.dismiss();
							}
						}
					}
				});

				// Each showing starts from empty fields and a blank message, and focus goes to the
				// first field.
				newPasscode1.setText(null);
				newPasscode2.setText(null);
				newPasscodeErrorMsg.setText(null);
				newPasscode1.requestFocus();
			}
		});

		/* Existing passcode dialog */
		View existingPasscodeDialogLayoutView = inflater.inflate(R.layout.pref_existing_passcode_dialog, (ViewGroup) findViewById(R.id.passcode_dialog_existing));
		existingPasscode = (EditText) existingPasscodeDialogLayoutView.findViewById(R.id.existingPasscodeEditText1);
		existingPasscodeErrorMsg = (TextView) existingPasscodeDialogLayoutView.findViewById(R.id.existingPasscodeTextViewProblem);
		AlertDialog.Builder builder2 = new AlertDialog.Builder(PasscodeActivity.this);
		builder2.setTitle(DIALOG_MODE_TURN_PASSCODE_OFF);
		builder2.setView(existingPasscodeDialogLayoutView);
		builder2.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				existingPasscodeDialog.dismiss();
			}
		});
		existingPasscodeDialog = builder2.create();

		// Same pattern as the new-passcode dialog: the OK click is handled on the button view in
		// onShow, so a wrong entry leaves this dialog open.
		existingPasscodeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", listener);
		existingPasscodeDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				existingPasscodeDialogOkButton = existingPasscodeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				existingPasscodeDialogOkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String pass = mPref.passcode().getOr(null);
						String enteredPass = existingPasscode.getText().toString();
						// A missing stored passcode counts as a failed attempt. On a match,
						// turn-off mode removes the value and flips the UI to the off state, while
						// change mode closes this dialog and opens the new-passcode dialog in
						// change mode.
						if((pass!=null)&&pass.equals(enteredPass)) {
							if(existingPasscodeDialogMode.equals(DIALOG_MODE_TURN_PASSCODE_OFF)) {
								mPref.passcode().remove();
								passcodeTogglePref.setTitle(R.string.pref_passcode_turn_on_title);
								passcodeChangePref.setEnabled(false);
								TalkSGUtil.postToastMessage(PasscodeActivity.this, "Passcode turned off", Toast.LENGTH_SHORT);
								existingPasscodeDialog.dismiss();
							} else if(existingPasscodeDialogMode.equals(DIALOG_MODE_CHANGE_PASSCODE)) {
								existingPasscodeDialog.dismiss();
								newPasscodeDialogMode = DIALOG_MODE_CHANGE_PASSCODE;
								newPasscodeDialog.show();
							}
						} else {
							// Example: the first miss shows "1 failed attempt. Try again." and the
							// second "2 failed attempts. Try again.".
							count++;
							if(count>1) {
								existingPasscodeErrorMsg.setText(count+ " failed attempts. Try again.");
							} else {
								existingPasscodeErrorMsg.setText(count+ " failed attempt. Try again.");
							}
						}
					}
				});

				existingPasscode.setText(null);
				existingPasscodeErrorMsg.setText(null);
			}
		});

		// The change preference is usable only while a passcode is stored; the toggle title names
		// the action a click will take.
		if(passcode != null) {
			passcodeTogglePref.setTitle(R.string.pref_passcode_turn_off_title);
			passcodeChangePref.setEnabled(true);
		} else {
			passcodeTogglePref.setTitle(R.string.pref_passcode_turn_on_title);
			passcodeChangePref.setEnabled(false);
		}

		passcodeTogglePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The current title serves as the on/off state: the turn-off title means a
				// passcode is set, so the current one is asked for first; any other title opens
				// the new-passcode dialog in set mode.
				String title = (String) passcodeTogglePref.getTitle();
				if(title.equals(getResources().getString(R.string.pref_passcode_turn_off_title))) {
					count = 0;
					existingPasscodeDialog.setTitle(DIALOG_MODE_TURN_PASSCODE_OFF);
					existingPasscodeDialogMode = DIALOG_MODE_TURN_PASSCODE_OFF;
					existingPasscodeDialog.show();
				} else {
					newPasscodeDialogMode = DIALOG_MODE_SET_PASSCODE;
					newPasscodeDialog.show();
				}
				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs.
				return false;
			}
		});

		passcodeChangePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Changing always starts by checking the current passcode; the new-passcode dialog
				// opens only after a match.
				count = 0;
				existingPasscodeDialog.setTitle(DIALOG_MODE_CHANGE_PASSCODE);
				existingPasscodeDialogMode = DIALOG_MODE_CHANGE_PASSCODE;
				existingPasscodeDialog.show();
				return false;
			}
		});
	}

	/** Looks to see if the passwords match. */
	private void validatePasswords() {
		// Both entries must be equal and non-empty: "1234" and "1234" shows the match message and
		// enables OK, while "1234" and "123", or two empty fields, disable it. It needs
		// newPasscodeDialogOkButton, which is set only once the dialog has been shown.
		String pass1 = newPasscode1.getText().toString();
		String pass2 = newPasscode2.getText().toString();

		if (pass1.equals(pass2) && (!pass1.equals(""))) {
			newPasscodeErrorMsg.setText(R.string.pref_passcode_msg_match);
			newPasscodeDialogOkButton.setEnabled(true);
		} else {
			newPasscodeErrorMsg.setText(R.string.pref_passcode_msg_not_match);
			newPasscodeDialogOkButton.setEnabled(false);
		}
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only PasscodePreferenceFragment may be loaded by name into this activity; any other
		// fragment name is refused.
		return PasscodePreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * This fragment shows the passcode preferences. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	public static class PasscodePreferenceFragment extends UnifiedPreferenceFragment {

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Set-up runs on the activity stored by PasscodeActivity.onCreate, so that onCreate
			// must have run before this fragment's activity is created.
			PasscodeActivity.passcodeActivity.initPreferences();
		}

	}
}
