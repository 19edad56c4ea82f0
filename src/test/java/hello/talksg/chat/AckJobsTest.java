/*
 * Tests a message sent in force_ack mode, which the recipient may only acknowledge after a face
 * check. A second user posts the message straight to the server through ChatHost. The signed-in
 * user refreshes the thread, is given a registered face, and taps the message. The camera results
 * are fed in through the shadow activity: a photo with other bytes is refused, and the matching
 * one leads to the acknowledge screen. acked asks the server, as the sender, for the
 * acknowledgement count before and after.
 */
package hello.talksg.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

import okhttp3.OkHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.core.RestAPIClient;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.entity.dao.User;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class AckJobsTest {

    @Test
    public void aMustAcknowledgeMessageIsAcknowledgedOnlyWithTheRegisteredFace() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        // the face-compare service: the app's YITU_FACE_API setting names port 8080 of this machine, which
        // another build may hold; its calls go to this test's stub server instead
        Field client = RestAPIClient.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        ((OkHttpClient.Builder) client.get(null)).addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().port(AppHost.server().port()).build()).build()));
        Store.User ben = AppHost.server().store.newUser("6598765432");
        // joined enters the sender into the server's directory of organisation members.
        AppHost.server().directory.joined(ben);
        Activity home = ChatHost.homeIn("1");
        // The ref the server returns names this message in the later status queries.
        String ref = (String) ChatHost.post(ben, "cmd", "en_send", "eid", "1", "cid", "t-ack", "sub", "Safety brief", "recip", "c1",
                "reply", "all", "sender", "c2", "m_creator", "c2", "msg", "Read the safety brief", "msg_type", "1000",
                "msg_mode", "force_ack").get("ref");
        // Pulling the thread list makes the app fetch the new message.
        AppHost.pull(home.findViewById(R.id.elv_chat_thread));
        AppHost.waitFor(() -> ChatHost.find(home.getWindow().getDecorView(), "Safety brief") != null, 20000);
        ChatHost.settle(1000);
        // a HelloTech user with a registered face
        User me = TsCacheHelper_.getInstance_(home).getUser();
        // The stored user is given an extra organisation entry and the image bytes {1, 2, 3} as
        // its registered face, then saved.
        me.setEnOrgs(me.getEnOrgs() + ";3,1");
        me.setImage(new byte[] {1, 2, 3});
        UserHelper_.getInstance_(home).createOrUpdateUser(me);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ChatHost.tap(home, "Safety brief");
        Activity check = AppHost.start(shadowOf(home).getNextStartedActivity());
        assertEquals("CheckUserForAckActivity_", check.getClass().getSimpleName());
        // another face: refused, a new picture is asked for, nothing acknowledged
        Intent camera = shadowOf(check).getNextStartedActivityForResult().intent;
        // The bytes {9, 9} differ from the registered {1, 2, 3}, so the check refuses the photo
        // and shows a dialog.
        shadowOf(check).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("capture_media", new byte[] {9, 9}));
        AppHost.waitFor(() -> ChatHost.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Photo does not include registered user.*") != null, 20000);
        ChatHost.tap(check, "OK");
        Intent retake = shadowOf(check).getNextStartedActivityForResult().intent;
        // Before a matching photo the server counts no acknowledgement.
        assertEquals(0, acked(ben, ref));
        // the registered face: the acknowledge screen, and Acknowledge stores it on the server
        shadowOf(check).receiveResult(retake, Activity.RESULT_OK, new Intent().putExtra("capture_media", new byte[] {1, 2, 3}));
        AppHost.waitFor(check::isFinishing, 20000);
        Intent next = shadowOf(check).getNextStartedActivity();
        // The check screen may start other activities first; the loop skips ahead to the
        // acknowledge screen's intent.
        while (!next.getComponent().getClassName().endsWith("EnConversationMessageAckActivity_")) {
            next = shadowOf(check).getNextStartedActivity();
        }
        Activity ack = AppHost.start(next);
        AppHost.waitFor(() -> ChatHost.find(ack.getWindow().getDecorView(), "Read the safety brief") != null, 20000);
        ack.findViewById(R.id.btn_message_ack_send).performClick();
        AppHost.waitFor(() -> acked(ben, ref) == 1, 20000);
    }

    /** How many recipients acknowledged the message, as its sender asks the server. */
    private static int acked(Store.User sender, String ref) {
        try {
            // With msgRef, ack "Y" and status "2", the reply's count2 is read as the number that
            // acknowledged.
            return (Integer) ChatHost.post(sender, "cmd", "en_get_msg_status", "eid", "1", "cid", "t-ack", "msgRef", ref, "ack", "Y",
                    "status", "2", "page", "0").get("count2");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
