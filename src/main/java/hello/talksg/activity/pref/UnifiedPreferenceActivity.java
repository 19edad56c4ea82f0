/*
 * Builds the settings screen and wires each preference row to an action, such as restoring
 * prompts, opening web pages or managing the registered face. Users for whom isHelloTechUser
 * returns true get the header set that includes face recognition. A static reference to the latest
 * instance lets the nested fragment call initPreferences. initPreferences also runs in single-pane
 * mode after creation, on every resume and after a face is deleted, so titles and summaries track
 * the passcode, user and face image. A non-null nsAuthNeeded extra brings up an auth dialog half a
 * second after creation.
 */
package hello.talksg.activity.pref;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.FAQWebActivity_;
import hello.talksg.activity.FaceRegistrationActivity_;
import hello.talksg.activity.base.BaseUnifiedSherlockPreferenceActivity;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.helper.TsCacheHelper;
import hello.talksg.entity.NotiToken;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import net.saik0.android.unifiedpreference.UnifiedPreferenceFragment;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity
public class UnifiedPreferenceActivity extends
		BaseUnifiedSherlockPreferenceActivity {

	/**
	 * Shared preferences.
	 */
	@Pref
	protected TalkSGPref_ mPref;

	/**
	 * Set from the intent extra of the same name. When it is non-null, onPostCreate schedules the
	 * auth dialog, and the delayed task clears it after running.
	 */
	@Extra
	protected String nsAuthNeeded;

	/**
	 * Passed to showAuthRequiredDialog; showUpdateFaceRegisterDialog looks up its own local
	 * inflater instead.
	 */
	@SystemService protected LayoutInflater inflater;

	/**
	 * Supplies the current user, whose name fills the account summary and whose image decides the
	 * face-registration action.
	 */
	@Bean protected TsCacheHelper tsCacheHelper;
	@Bean protected MessagingEngine engine; 
	@Bean protected SingleHandlerThread shThread;

	/**
	 * Last created instance, used by the preference fragment.
	 */
	private static UnifiedPreferenceActivity unifiedPreferenceActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate because Android applies a theme only to views
		// created after it is set.
		setTheme(R.style.Theme_TokTok);
		
		TalkSGUtil.i("Hello Pref");
		if (TalkSGUtil.isHelloTechUser(this)) {
			setHeaderRes(R.xml.pref_headers_withfacerecog);
		} else {
			setHeaderRes(R.xml.pref_headers);
		}
		super.onCreate(savedInstanceState);

		// Assigned after super.onCreate. onDestroy clears it only while it still points at this
		// instance, so destroying an older instance does not drop a newer one.
		unifiedPreferenceActivity = this;

		String finalVersionString = String.format(
				getResources().getString(R.string.VERSION_NAME_STRING),
				getResources().getString(R.string.VERSION_NAME));

		// The formatted name gets an underscore and the version code appended; with VERSION_NAME
		// 2.1 and VERSION_CODE 15, the subtitle ends in 2.1_15.
		finalVersionString = finalVersionString
				+ String.format("_%s",
						getResources().getString(R.string.VERSION_CODE));

		getSupportActionBar().setSubtitle(finalVersionString);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only the bare simple name of GeneralPreferenceFragment is accepted; any other string
		// returns false, including the fully qualified class name.
		return GeneralPreferenceFragment.class.getSimpleName().equals(
				fragmentName);
	}

	public static class GeneralPreferenceFragment extends
			UnifiedPreferenceFragment {

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Goes through the static field rather than getActivity, so it depends on onCreate
			// having stored this instance.
			unifiedPreferenceActivity.initPreferences();
		}
	}

	/**
	 * Looks up rows by key and sets their titles, summaries and click listeners. Each call
	 * replaces the listeners set by earlier calls. Every row except face_registration is
	 * dereferenced without a null check, so the loaded header XML must define all of them.
	 */
	private void initPreferences() {

		Preference accountPref = findPreference("contactIdPref");
		accountPref.setTitle("Account");

		if (tsCacheHelper.getUser() != null)
			accountPref.setSummary(tsCacheHelper.getUser().getName());

		Preference lockPref = findPreference("passcodePref");

		// A stored passcode means the lock is on. A missing one reads as null through getOr(null)
		// and shows Off.
		if (mPref.passcode().getOr(null) != null)
			lockPref.setTitle("Passcode Lock:  On");
		else
			lockPref.setTitle("Passcode Lock:  Off");

		Preference notiPref = findPreference("notificationPref");
		notiPref.setSummary(null);

		

		final Preference restorePrompPref = findPreference("restorePrompPref");
		restorePrompPref.setSummary(null);
		restorePrompPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference arg0) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								UnifiedPreferenceActivity.this);

						builder.setMessage("Restore all confirmation dialog/prompts?");

						builder.setPositiveButton("Restore all",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int arg1) {
										// The three prompt flags are set back to true first. A
										// second edit then removes the reply mode, the ng fields
										// and both tokens, so their getters fall back to their
										// defaults.
										mPref.edit().restoreWarnPrompPref()
												.put(true)
										.restoreInfoPrompPref().put(true)
										.promptToMakePhoneCall().put(true)
										.apply();
										
										//put default value
										mPref.edit().defaultReplyMode().remove()
										.last_ng_time().remove()
										.dont_show_ng().remove()
										//delete old tokens
										.rtcToken().remove()
										.rongToken().remove()
										.apply();
										
										dialog.dismiss();

										TalkSGUtil.postToastMessage(
												UnifiedPreferenceActivity.this,
												"All prompts restored.",
												Toast.LENGTH_SHORT);

									}
								});
						builder.setNegativeButton("Cancel", null);
						builder.show();
						return true;
					}
				});
		

		Preference _faqPref = (Preference) findPreference("faqPref");
		_faqPref.setSummary(null);

		_faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent intent = FAQWebActivity_.intent(
						UnifiedPreferenceActivity.this).get();
				startActivity(intent);

				return true;
			}
		});

		String url_terms = mPref.url_terms().getOr("");

		// An empty or unset url_terms preference falls back to the bundled terms URL. The result
		// is copied into a final local so the click listener can capture it.
		if (url_terms.length() == 0)
			url_terms = getResources().getString(R.string.url_pg_tos);

		final String _fianlTerms = url_terms;
		TalkSGUtil.d("url_terms = " + url_terms);

		Preference _tospref = (Preference) findPreference("policy_terms");
		_tospref.setSummary(null);
		_tospref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(_fianlTerms));
						startActivity(i);
						return true;
					}
				});

		// TalkSG: Face Registration
		Preference faceRegiPref = (Preference) findPreference("face_registration");
		// The row may be absent from the loaded header set, so it is configured only when found.
		if (faceRegiPref != null) {	
			faceRegiPref.setEnabled(true);
			// With no cached user or no user image, clicking opens registration directly.
			// Otherwise it offers the update-or-delete dialog.
			if (tsCacheHelper.getUser() == null || tsCacheHelper.getUser().getImage() == null) {
				faceRegiPref.setSummary("Register Face");
				faceRegiPref
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(
									Preference preference) {
								gotoFaceRegisterActivity();
								return true;
							}
						});
			} else {
				faceRegiPref.setSummary("Update Registered Face");
				faceRegiPref
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(
									Preference preference) {
								showUpdateFaceRegisterDialog();
								return true;
							}
						});
			}
		}

		Preference mReportVul = (Preference) findPreference("reportVulnerability");

		final String url_noti_report_vul = getResources().getString(
				R.string.url_noti_report_vul);

		mReportVul
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url_noti_report_vul));
						startActivity(i);

						return true;
					}
				});
	}

	/**
	 * Shows a two-option dialog. Update opens registration. Delete passes null to
	 * updateFaceRegisterInfo and then reruns initPreferences, so the row switches back to Register
	 * Face at once.
	 */
	private void showUpdateFaceRegisterDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.face_register_menu,
				(ViewGroup) findViewById(R.id.ll_face_register_menu));

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(layout);
		final AlertDialog dialog = dialogBuilder.create();

		TextView tvUpdateFace = (TextView) layout.findViewById(R.id.tv_update_face);
		tvUpdateFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				gotoFaceRegisterActivity();
			}
		});
		TextView tvDeleteFace = (TextView) layout.findViewById(R.id.tv_delete_face);
		tvDeleteFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				TalkSGUtil.updateFaceRegisterInfo(UnifiedPreferenceActivity.this, null);
				initPreferences();
				Toast.makeText(UnifiedPreferenceActivity.this, "Disabled Face Recognition", Toast.LENGTH_SHORT).show();
			}
		});

		dialog.show();
	}

	private void gotoFaceRegisterActivity(){
		Intent intent = FaceRegistrationActivity_.intent(UnifiedPreferenceActivity.this).get();
		startActivity(intent);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	
		// In single-pane mode the rows are set up here. Otherwise the fragment's onActivityCreated
		// does it.
		if( isSinglePane() ){
			TalkSGUtil.i("UnifiedPreferenceActivity onPostCreate");
			initPreferences();
		}
		
		if( nsAuthNeeded!=null ) {
			// The task is posted to the main looper with a 500 ms delay. It checks the static
			// reference first because the activity may have been destroyed by the time it runs.
			Handler myHandler = new Handler(Looper.getMainLooper());
			myHandler.postDelayed(new Runnable() { 
				public void run() { 
					if (unifiedPreferenceActivity != null)
						TalkSGUtil.showAuthRequiredDialog(unifiedPreferenceActivity, inflater, nsAuthNeeded); 
					nsAuthNeeded=null;
				} 
			}, 500);
		}
	}

	@Override
	protected void onDestroy() {
		if (unifiedPreferenceActivity == this)
			unifiedPreferenceActivity = null;
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The home/up item acts like back. Every item returns true, so this method consumes all
		// menu selections.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		getCallingActivity();
		// A non-negative global threadType gives the normal back behaviour. A negative value opens
		// the home activity instead.
		if (TalkSGCommonConstants.threadType >= 0) {
			super.onBackPressed();
		}
		else{
			TalkSGUtil.showHomeActivity(this, false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TalkSGUtil.i("UnifiedPreferenceActivity onResume");
		// Runs on every resume so that changes made on other screens, such as passcode or face
		// registration, show up when returning here.
		initPreferences();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled( true);
	}
	
	 // This method will be called when a NotiToken is posted
    public void onEventMainThread(NotiToken ntok) { 
		// Reapplies the same up-button setup that onResume performs.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled( true);
    }
}
