/*
 * Checks that a config_set command carrying remove=Y, sent with Alice's next reply, wipes her
 * local data and sends the app back to registration. Alice signs in and a chat from another user
 * is first stored on her phone. The server is then told to attach the command, and a fetch brings
 * that reply in. The test follows the activity the app starts and checks three things: no stored
 * user, no stored thread, and the number-conflict message on screen.
 */
package hello.talksg.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.bson.BasicBSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hello.talksg.AppHost;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.util.TokTokUtil_;
import server.Store;

/** In a class of its own: the wipe leaves the app's static state as a fresh start finds it, not as the next test expects. */
@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutJobsTest {

    @Test
    public void aForcedLogoutClearsTheDataAndReturnsToRegistration() throws Exception {
        Store.User alice = AppHost.signedIn("91234567", "Alice Tan");
        Peer.send(Peer.user("6598765432"), PendingItemsJobsTest.chat("t-out", "c1", "See you"));
        Activity home = UpkeepJobsTest.home();
        EnConversationHelper_ db = EnConversationHelper_.getInstance_(home);
        // The thread must be stored before the command, so that the null check at the end shows
        // the wipe removed it, not that it never arrived.
        AppHost.waitFor(() -> db.getThreadById("t-out") != null, 60000);
        Peer.piggy(alice, "config_set", UpkeepJobsTest.b64(new BasicBSONObject("remove", "Y")));
        // Makes the app ask the server for pending items now, so the reply carrying the command
        // comes in without waiting.
        TokTokUtil_.getInstance_(home).getUnack(home);
        // The wipe ends by starting an activity; the wait watches for that start, and the next
        // line launches and follows it.
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        Activity reg = AppHost.follow(AppHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()), 5000);
        assertEquals("RegistrationActivity_", reg.getClass().getSimpleName());
        assertNull(UserHelper_.getInstance_(reg).getUser());
        assertNull(db.getThreadById("t-out"));
        assertTrue(AppHost.screen(reg).contains(reg.getString(hello.talksg.R.string.emsg_mobile_conflict)));
    }
}
