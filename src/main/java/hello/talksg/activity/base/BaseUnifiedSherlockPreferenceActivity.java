/*
 * Base preference activity with an Up button that closes it, a tiled action bar background and the
 * same lifecycle bookkeeping as BaseSherlockFragmentActivity. That bookkeeping covers the shared
 * context, event bus registration, the activity count, a per-resume tag, the login handler and the
 * ResourceMap context, each set in one callback and undone in its partner. On every resume it also
 * asks TalkSGUtil to show its pending alert dialog.
 */
package hello.talksg.activity.base;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.core.FlightRecorder;
import hello.talksg.core.FlightRecorder_;
import hello.talksg.core.ResourceMap;
import hello.talksg.core.RootActivityNotifyObject;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import net.saik0.android.unifiedpreference.UnifiedSherlockPreferenceActivity;

public class BaseUnifiedSherlockPreferenceActivity extends UnifiedSherlockPreferenceActivity {
	private int activityTag;
	protected FlightRecorder fr;
	private LoginHandler loginHandler;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up/Home just finishes the activity, and returning false reports the item as not
			// handled.
			finish();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TalkSGCommonConstants.cContext = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		BitmapDrawable background = (BitmapDrawable) getResources().getDrawable(R.drawable.ab_texture_tile_example);
		background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		getSupportActionBar().setBackgroundDrawable(background);

		// Paired with unregister in onDestroy, so onEventMainThread receives
		// RootActivityNotifyObject events only while the activity exists.
		EventBus.getDefault().register(this);
		fr = FlightRecorder_.getInstance_(this);
		fr.log("Create = " + this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		TalkSGUtil.incActivityCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TalkSGUtil.appLoadToForeground(this);

		activityTag = TalkSGUtil.incActivityTag();
		loginHandler = TalkSGUtil.startLoginHandler(this);
		ResourceMap.getInstance().setContext(this);

		// Asks TalkSGUtil to show its pending alert dialog with this activity as the context.
		TalkSGUtil.showPendingAlertDialog(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// loginHandler is set in onResume, which always precedes onPause.
		loginHandler.onStop();
		ResourceMap.getInstance().setContext(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TalkSGCommonConstants.isAppOnForeground = TalkSGUtil.isAppOnForeground(this);

		TalkSGUtil.decActivityCount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TalkSGUtil.dismissDialog();
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(RootActivityNotifyObject rootActivityNotifyObject) {
		if (TalkSGUtil.isBeforeRootActivity(activityTag)) {
			finish();
		}
	}
}
