/*
 * Drives a signed-in sender through composing an enterprise message to one directory member and
 * has the recipient's device post a read status for it. It then checks the counts on the Message
 * Info screen. Last, it checks that exporting that status by email reaches the stub server's mail
 * store with the recipient marked as read.
 */
package hello.talksg.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.PopupWindow;

import org.bson.BSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import hello.talksg.AppHost;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class MessageStatusJobsTest {

    @Test
    public void whoReadMyMessageIsShownAndExported() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Activity compose = ChatHost.compose(ChatHost.homeIn("1"), "Recipients can reply to everyone");
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        Activity conv = ChatHost.send(compose, "Picnic", "Picnic on Sunday");
        // The first en_msg item queued for ben supplies the cid and ref that the status post
        // quotes, so the read report names exactly this message.
        BSONObject item = ChatHost.pending(ben, "en_msg").get(0);
        // Ben's phone reports the message read
        ChatHost.post(ben, "cmd", "en_set_msglst_status", "eid", "1", "cid", (String) item.get("cid"), "sender", "c2",
                "status", "read", "msg_ids", (String) item.get("ref"));

        ChatHost.longPress(conv, "Picnic on Sunday");
        // The long press opens a popup window rather than an activity, so the menu is taken from
        // Robolectric's latest popup and searched for its item.
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ChatHost.tap(ChatHost.find(menu.getContentView(), " Message Info "));
        Activity info = AppHost.follow(conv, 3000);
        // Waits for the recipient's row before asserting, because the info screen fills in after
        // it opens; Read (1) and Sent (0) mean the single recipient is counted as read and none as
        // only sent.
        AppHost.waitFor(() -> ChatHost.find(info.getWindow().getDecorView(), "Benjamin Lim") != null, 10000);
        ChatHost.text(info, "Read (1)");
        ChatHost.text(info, "Sent (0)");

        ChatHost.tap(info, "Export");
        // The export dialog's address field is found by walking its view tree with findEdit from
        // the org chat tests.
        OrgChatInfoJobsTest.findEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("alice@example.com");
        ChatHost.tap(info, "Send");
        AppHost.waitFor(() -> !AppHost.server().store.emails.isEmpty(), 10000);
        String mail = AppHost.server().store.emails.get(0);
        // The mail string is the assertion message, so a failure prints what the server recorded.
        assertTrue(mail, mail.startsWith("alice@example.com | Message status of \"Picnic on Sunday\"") && mail.contains("Benjamin Lim,Staff,read"));
    }
}
