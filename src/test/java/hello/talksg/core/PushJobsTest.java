/*
 * Checks two things: a push handed to the app's messaging service posts a notification with the
 * push text, and tapping that notification opens the conversation the push names. Before the push,
 * the conversation is made complete locally. The organisation is chosen in the drawer, Ben writes,
 * and Alice pulls her chat list. The chat's details are then requested until its status is 0. The
 * service is built and started with the push data as intent extras. Finally the notification's
 * content intent is started and followed.
 */
package hello.talksg.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hello.talksg.AppHost;
import hello.talksg.activity.handler.EnConversationInfoHandler;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.message.enterprise.EnConversationInfoMessage;

import java.util.HashMap;
import java.util.Map;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /** Delivers a push the way Firebase does: the service started with the data as string extras. */
    static void push(Intent data) {
        // create() followed by startCommand runs the service's start path with data as its
        // starting intent, as a delivered push would.
        Robolectric.buildService(MyFirebaseMessagingService.class, data).create().startCommand(0, 1);
    }

    @Test
    public void aPushShowsItsNotificationAndATapOpensItsConversation() throws Exception {
        Store.User alice = AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = Peer.user("6598765432");
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        // once the organisation is known (the app drops its items before that), Ben writes and Alice pulls her chats
        AppHost.drawer(home, "1");
        Peer.send(ben, PendingItemsJobsTest.chat("t-push", "c1", "Hello"));
        AppHost.pull(home.findViewById(hello.talksg.R.id.elv_chat_thread));
        EnConversationHelper_ db = EnConversationHelper_.getInstance_(home);
        AppHost.waitFor(() -> db.getThreadById("t-push") != null, 60000);
        // the chat's details, as the app asks for them for a new chat (its list re-asks every minute)
        EnConversationInfoMessage info = new EnConversationInfoMessage();
        info.setCid("t-push");
        info.setEid("1");
        info.setSender("c1");
        // The request goes through the app's own message queue, with a handler built for
        // organisation 1.
        MessagingEngine_.getInstance_(home).addMessage(info, new EnConversationInfoHandler(home, new HashMap<>(Map.of("eid", "1"))));
        // The push is only sent once the requested details have brought the thread's status to 0.
        AppHost.waitFor(() -> db.getThreadById("t-push").getStatus() == 0, 30000);
        Peer.send(ben, PendingItemsJobsTest.chat("t-push", "c1", "Meeting at 3"));

        push(new Intent().putExtra("msg", "Benjamin Lim: Meeting at 3").putExtra("tab", "1").putExtra("cid", "t-push")
                .putExtra("eid", "1"));
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts under one fixed id, so the test looks the notification up by that id.
        AppHost.waitFor(() -> shadowOf(nm).getNotification(MyFirebaseMessagingService.NOTIFICATION_ID) != null, 10000);
        Notification n = shadowOf(nm).getNotification(MyFirebaseMessagingService.NOTIFICATION_ID);
        assertEquals("Benjamin Lim: Meeting at 3", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Message", n.getChannelId());

        // getSavedIntent gives the intent wrapped by the notification's PendingIntent, so it can
        // be started directly. The push's tab extra "1" shows up here as tab_index 0.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(0, tap.getIntExtra("tab_index", -1));
        Activity opened = AppHost.follow(AppHost.start(tap), 5000);
        assertEquals("ConversationListActivity_", opened.getClass().getSimpleName());
        // The opened conversation list carries the push's cid as thread_id.
        assertEquals("t-push", opened.getIntent().getStringExtra("thread_id"));
    }
}
