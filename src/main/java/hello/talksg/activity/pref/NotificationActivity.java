/*
 * Settings screen for notification sound and vibration, where each checkbox change is copied into
 * the matching preference value. In single-pane mode the activity attaches these listeners itself
 * after creation. In two-pane mode the preferences are shown by NotificationPreferenceFragment,
 * which reaches the activity through the static singleton field once its activity is created.
 */
package hello.talksg.activity.pref;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import hello.talksg.R;
import hello.talksg.activity.base.BaseUnifiedSherlockPreferenceActivity;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.util.TalkSGUtil;

import net.saik0.android.unifiedpreference.UnifiedPreferenceFragment;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity
public class NotificationActivity extends BaseUnifiedSherlockPreferenceActivity {
    /**
     * Set in onCreate to the most recently created instance; the fragment uses it to call
     * initPreferences.
     */
    private static NotificationActivity singleton = null;

    @Pref
    protected TalkSGPref_ mPref;
    @Bean
    protected MessagingEngine engine;
    @Bean
    protected SingleHandlerThread shThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Apply the TokTok theme here...
	    setTheme(R.style.Theme_TokTok);
		TalkSGUtil.i("NotificationActivity");
		
		// Headers are set before super.onCreate, which builds the screen from them.
		setHeaderRes(R.xml.pref_headers_notifications);
		super.onCreate(savedInstanceState);
		
        singleton = this;
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // In the single-pane layout the listeners are attached here, after the base onPostCreate
        // has run.
        if (isSinglePane()) {
            TalkSGUtil.i("PasscodeActivity onPostCreate");
        	initPreferences();
        } else {
            TalkSGUtil.i("PasscodeActivity NOT SINGLE PANE!");
        	// In two-pane mode the fragment sets up the preferences once its activity is created.
        }
    }

    private void initPreferences() {
        // Bell notification
        final CheckBoxPreference notificationSounds = (CheckBoxPreference) findPreference("notificationSounds");
        notificationSounds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object soundsPref) {
                TalkSGUtil.i("NotificationActivity notificationSounds: " + soundsPref);
                
                // The new value arrives as a Boolean from the checkbox; returning true lets the
                // checkbox keep it.
                mPref.playSound().put((Boolean)soundsPref);
                return true;
            }
        });

        // Vibrate notification
        final CheckBoxPreference notificationVibrate = (CheckBoxPreference) findPreference("notificationVibrate");
        notificationVibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object vibratePref) {
                TalkSGUtil.i("NotificationActivity notificationVibrate: " + vibratePref);
                
                mPref.playVibrate().put((Boolean)vibratePref);
                return true;
            }
        });
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the notification fragment may be loaded by name; any other fragment name is
        // refused.
        return NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows the notification preferences. It is used when the activity is showing a two-pane settings UI.
     */
    public static class NotificationPreferenceFragment extends UnifiedPreferenceFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Delegates to the activity, so both layouts share the same listener setup.
            singleton.initPreferences();
        }
    }
}
