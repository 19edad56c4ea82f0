/*
 * Handles alarm broadcasts. While the app is in the foreground it only logs. Otherwise it restarts
 * the service if that service is not running, then fetches unacknowledged messages with a
 * late-arrival check, but only when the cache holds a user.
 */
package hello.talksg.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil_;

/**
 * Broadcast Receiver which receives Alarm Signals and runs a background
 * update when the app is not on foreground.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		TalkSGUtil.d("AlarmReceiver Alarm is running " + context + "," + intent);

		if (TalkSGUtil.isAppOnForeground(context)) {
			TalkSGUtil.d("AlarmReceiver App is on foreground skipped alarm.");
		} else {
			// The service is restarted before the fetch, whether or not a user is cached.
			if (!TalkSGUtil.isMyServiceRunning(context)) {
				TalkSGUtil.restartService(context);
			}

			TalkSGUtil
					.d("AlarmReceiver App is on background. Execute background update.");
			// When no user is cached, only the service check runs.
			if(TsCacheHelper_.getInstance_(context)
				    .getUser() != null){
				TokTokUtil_.getInstance_(context)
					.getUnackWithCheckLateArrival(context, false);
			}
		}
	}
}
