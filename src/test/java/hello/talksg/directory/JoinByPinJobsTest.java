/*
 * Covers joining an organisation from the drawer's "join" entry by typing a PIN. An invitation PIN
 * joins at once, and the test checks the namespace cache afterwards. A subscription PIN instead
 * leads to a subscribe screen that sends a join request with a remark and a display name. The
 * helper enterPin is shared by both tests: it follows Home into the Enter PIN screen, types the
 * PIN and taps Next. The second test then finds the request under My Requests.
 */
package hello.talksg.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.util.TalkSGCommonConstants;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class JoinByPinJobsTest {

    /**
     * Returns the Enter PIN screen itself, so a caller can retype on the same screen after a
     * refusal or follow whatever screen it starts next.
     */
    private static Activity enterPin(Activity from, String pin) {
        Activity enter = AppHost.follow(from, 3000);
        assertEquals("EnEnterPinActivity_", enter.getClass().getSimpleName());
        ((EditText) enter.findViewById(R.id.et_enter_pin)).setText(pin);
        AppHost.tapMenu(enter, R.id.mi_next);
        return enter;
    }

    @Test
    public void anInvitationPinJoinsAsItsContactAndAWrongPinIsRefused() throws Exception {
        Store.User me = AppHost.signedIn("91110002", "Zed Tan");
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        AppHost.drawer(home, TalkSGCommonConstants.JOIN_NEW_ORG);
        Activity enter = enterPin(home, "111111");
        // "111111" must be refused with a message on the same screen.
        AppHost.waitFor(() -> AppHost.screen(enter).contains("111111 Is Invalid."), 20000);
        // A refused PIN must leave the cache with no organisation namespaces at all.
        assertTrue(TsCacheHelper_.getInstance_(home).getEnterpriseNamespaces(true).isEmpty());
        ((EditText) enter.findViewById(R.id.et_enter_pin)).setText("246810");
        AppHost.tapMenu(enter, R.id.mi_next);
        AppHost.waitFor(() -> AppHost.screen(enter).contains("You have successfully joined Demo Org!"), 20000);
        // Joining shows its message first; the cache gains namespace "1" only later, so this waits
        // on its own.
        AppHost.waitFor(() -> TsCacheHelper_.getInstance_(home).getEnterpriseNamespaces(true).containsKey("1"), 20000);
        // The user's own id in the joined namespace must be "c6", so the invitation PIN joins as
        // that existing contact rather than as a new one.
        assertEquals("c6", TsCacheHelper_.getInstance_(home).getNs("1").getMyId());
    }

    @Test
    public void aSubscriptionPinSendsAJoinRequestWithItsAdditionalInfo() throws Exception {
        AppHost.signedIn("91110003", "Yan Lee");
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        AppHost.drawer(home, TalkSGCommonConstants.JOIN_NEW_ORG);
        // The PIN lookup reaches the server before the subscribe screen starts, so the follow
        // allows 20 seconds instead of 3.
        Activity subscribe = AppHost.follow(enterPin(home, "135790"), 20000);
        assertEquals("EnSubscribeActivity_", subscribe.getClass().getSimpleName());
        // The screen text is passed as the failure message, so a failed run shows what was
        // actually on screen.
        assertTrue(AppHost.screen(subscribe), AppHost.screen(subscribe).contains("Demo Org - Volunteers (Member)"));
        subscribe.findViewById(R.id.rl_additional_info).performClick();
        Activity info = AppHost.follow(subscribe, 3000);
        ((EditText) info.findViewById(R.id.et_addi_info)).setText("Weekend helper");
        AppHost.tapMenu(info, R.id.mi_done);
        // The info screen's result code and intent are delivered to the subscribe screen under the
        // intent it started for a result; without this, the remark never reaches the subscribe
        // screen.
        org.robolectric.Shadows.shadowOf(subscribe).receiveResult(
                org.robolectric.Shadows.shadowOf(subscribe).getNextStartedActivityForResult().intent,
                org.robolectric.Shadows.shadowOf(info).getResultCode(), org.robolectric.Shadows.shadowOf(info).getResultIntent());
        ((EditText) subscribe.findViewById(R.id.et_gp_dname)).setText("Yan (weekends)");
        subscribe.findViewById(R.id.btn_submit).performClick();
        // The subscribe screen finishes only after the request is submitted, so this is the signal
        // that sending is done.
        AppHost.waitFor(subscribe::isFinishing, 20000);
        AppHost.drawer(home, TalkSGCommonConstants.MY_REQUESTS);
        Activity mine = AppHost.follow(home, 3000);
        Org.tap(mine, "Demo Org: Yan Lee asked to join Volunteers as Member.");
        Activity mineDetail = AppHost.follow(mine, 3000);
        String shown = AppHost.screen(mineDetail);
        // The request's detail must show its Pending state together with the remark and the
        // display name typed earlier.
        assertTrue(shown, shown.contains("Pending") && shown.contains("Weekend helper") && shown.contains("Yan (weekends)"));
    }
}
