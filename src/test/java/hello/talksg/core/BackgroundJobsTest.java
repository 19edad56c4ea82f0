/*
 * Checks two background jobs. After boot, the app schedules a repeating alarm that fetches pending
 * items. When home opens, it starts a service that watches contacts, and a contacts change is then
 * synced. inBackground reports the app's process with cached importance, as when the app is not in
 * the foreground.
 */
package hello.talksg.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import hello.talksg.AppHost;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.util.TalkSGUtil;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    static void inBackground(Context c) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(c.getPackageName(), 1, null);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    @Test
    public void bootSetsTheAlarmThatFetchesPendingItemsWhenItFires() throws Exception {
        Store.User alice = AppHost.signedIn("91234567", "Alice Tan");
        // A peer queues a message in thread t-alarm before boot, so the alarm has something to
        // fetch.
        Peer.send(Peer.user("6598765432"), PendingItemsJobsTest.chat("t-alarm", "c1", "Night shift"));
        Context c = RuntimeEnvironment.getApplication();
        inBackground(c);
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(c.getPackageName()));
        // Idling the main looper lets the boot broadcast be handled before the alarm is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm repeats every 15 minutes: 15 × 60 × 1000 = 900,000 ms.
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());

        // Sending the alarm's PendingIntent runs what the alarm runs when due.
        alarm.operation.send();
        EnConversationHelper_ db = EnConversationHelper_.getInstance_(c);
        AppHost.waitFor(() -> {
            try {
                // Done when the server holds nothing pending for the user and the message is
                // stored locally.
                return Peer.pending(alice).isEmpty() && db.getLatestMessageForThreadId("t-alarm") != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 30000);
        assertEquals("Night shift", db.getLatestMessageForThreadId("t-alarm").getText());
    }

    @Test
    public void homeStartsTheContactsWatcherAndAChangeOfContactsIsSynced() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Context c = RuntimeEnvironment.getApplication();
        TalkSGPref_ pref = new TalkSGPref_(c);
        // Setting the last sync time to 1 lets the final check detect any newer sync.
        pref.edit().lastContactSync().put(1L).apply();
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10000);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TalkSGReceiverService_.class.getName(), started.getComponent().getClassName());
        // The service is created before the change notice below, since the flag that notice sets
        // is asserted straight after.
        Robolectric.buildService(TalkSGReceiverService_.class, started).create();

        c.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // The notice sets isContactChanged at once; doContactSync then clears it and moves
        // lastContactSync past 1.
        assertTrue(pref.isContactChanged().get());
        TalkSGUtil.doContactSync(home);
        AppHost.waitFor(() -> !pref.isContactChanged().get(), 20000);
        assertTrue(pref.lastContactSync().get() > 1L);
    }
}
