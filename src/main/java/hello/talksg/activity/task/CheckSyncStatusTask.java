/*
 * Checks whether a contact load still looks in progress and clears the loading flag once it has
 * gone on too long. Otherwise it re-queues itself on the messaging engine to check again later.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.content.SharedPreferences;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGConstants;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class CheckSyncStatusTask implements Runnable {

    @RootContext
    Context context;

    @Pref
    TalkSGPref_ mPref;

    @Bean
    MessagingEngine engine;

    public CheckSyncStatusTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        TalkSGUtil.d("...CheckSyncStatusTask started...");
        // retrieve current app state
        SharedPreferences prefs = context.getSharedPreferences("TalkSGPref", Context.MODE_PRIVATE);
        long lastContactSync = prefs.getLong("talksg.last.contact_sync", 0);
        boolean isContactLoading = prefs.getBoolean("isContactLoading", true);

        if (isContactLoading) {
            TalkSGUtil.i("No contactSyncTask because it's currently running...");
            // Past SYNC_TOLERANCE since the last recorded sync, the flag is cleared with commit,
            // which writes before returning; otherwise the same instance runs again after 15 *
            // 1000 = 15000 ms. When the flag is false nothing happens and no recheck is scheduled.
            if (DateUtil.getCurrentTime() - lastContactSync > TalkSGConstants.SYNC_TOLERANCE) {
                prefs.edit().putBoolean("isContactLoading", false).commit();
            } else {
                engine.addScheduledTask(this, 15 * 1000);
            }
        }
    }
}
