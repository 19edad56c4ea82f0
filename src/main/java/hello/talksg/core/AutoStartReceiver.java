/*
 * Schedules the alarm for any broadcast it receives. The intent is never inspected, so every
 * action is handled the same way.
 */
package hello.talksg.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hello.talksg.util.TalkSGUtil;

public class AutoStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TalkSGUtil.d("AutoStartReceiver start !!!!!");

        // create alarm
        TalkSGUtil.startAlarm(context);

        TalkSGUtil.d("Alarm Set from AutoStart");
    }
}
