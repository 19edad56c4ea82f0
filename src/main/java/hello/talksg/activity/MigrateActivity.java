package hello.talksg.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import hello.talksg.R;
import hello.talksg.activity.base.BaseActivity;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * First start after an upgrade from the legacy app, whose account lives in the "talksgPref"
 * preferences. That account cannot be carried over, so its mobile number is kept to prefill the
 * new registration, the legacy preferences are dropped and the launcher routes again.
 */
@EActivity(R.layout.toktok_main)
public class MigrateActivity extends BaseActivity {

	private static final String LEGACY_PREF = "talksgPref";
	private static final String LEGACY_MOBILE = "talksg.mobile";

	@Pref
	protected TalkSGPref_ mPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_TokTokWithoutActionBar);
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void initViews() {
		migrate();
	}

	@Background
	void migrate() {
		SharedPreferences legacy = getSharedPreferences(LEGACY_PREF, MODE_PRIVATE);
		String mobile = legacy.getString(LEGACY_MOBILE, null);
		TalkSGUtil.i("MigrateActivity legacy mobile found=" + (mobile != null));
		if (mobile != null && mPref.mobileNumber().getOr("").isEmpty()) {
			mPref.edit().mobileNumber().put(mobile).apply();
		}
		legacy.edit().clear().commit();
		// Marks the first run as done, so the launcher no longer asks for a migration.
		mPref.edit().lastVersion().put(getResources().getString(R.string.VERSION_NAME)).apply();
		routeAgain();
	}

	@UiThread
	void routeAgain() {
		startActivity(TalkSGActivity_.intent(this).get());
		finish();
	}
}
