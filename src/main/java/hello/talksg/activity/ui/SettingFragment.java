/*
 * The Setting tab has no settings screen of its own. When the tab is selected, and when its page
 * is tapped, it starts UnifiedPreferenceActivity. The action mode callbacks refuse to start an
 * action mode.
 */
package hello.talksg.activity.ui;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.pref.UnifiedPreferenceActivity_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.SingleHandlerThread;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * The Setting tab. Settings live in UnifiedPreferenceActivity, which this tab opens each time it is
 * shown and again when its page is tapped.
 */
@EFragment(R.layout.sample_setting_fragment_layout)
public class SettingFragment extends BaseTabsPagerChildFragment {

	/**
	 * AndroidAnnotations fills this field and the two beans below when the fragment is created.
	 */
	@Pref
	protected TalkSGPref_ mPref;

	@Bean
	protected MessagingEngine engine;

	@Bean
	protected SingleHandlerThread shThread;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The listener sits on the root view, so a tap anywhere on the page opens the settings
		// again.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});
	}

	/**
	 * HomeActivity calls this when the tab is selected.
	 */
	@Override
	public void updateUI(Object obj) {
		openSettings();
	}

	private void openSettings() {
		// Each call starts a new activity.
		startActivity(UnifiedPreferenceActivity_.intent(context).get());
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
