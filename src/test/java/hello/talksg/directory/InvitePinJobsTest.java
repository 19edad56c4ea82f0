/*
 * Runs an admin through viewing a group's invite PINs and resetting one. Starting on the Contacts
 * tab of organisation "1", it opens Volunteers and the invite dialog, reaches the PIN list and
 * then the PIN's detail screen. It resets the PIN, waits for a new six-digit value, and checks
 * that the list shows that value instead of "135790".
 */
package hello.talksg.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.HomeActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class InvitePinJobsTest {

    @Test
    public void anAdminSeesTheGroupsPinsAndResetsOne() throws Exception {
        // Org.home signs in, picks organisation "1" in the drawer and switches to tab 2.
        HomeActivity home = Org.home("93456789", "Evelyn Koh", 2);
        Org.tap(home, "Volunteers");
        Org.tap(home, "Add or invite members");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_invite_pin).performClick();
        Activity pins = AppHost.follow(home, 3000);
        assertEquals("EnGroupInvitePINActivity_", pins.getClass().getSimpleName());
        // The PIN list loads from the server, so the test polls for up to 20 seconds rather than
        // asserting at once.
        AppHost.waitFor(() -> AppHost.screen(pins).contains("135790"), 20000);
        Org.tap(pins, "135790");
        Activity detail = AppHost.follow(pins, 3000);
        detail.findViewById(R.id.rl_reset_pin).performClick();
        Org.confirm();
        TextView pin = detail.findViewById(R.id.tv_pin);
        // Done only when the field holds exactly six digits and they differ from the old PIN; a
        // blank or unchanged field keeps it waiting.
        AppHost.waitFor(() -> pin.getText().toString().matches("\\d{6}") && !pin.getText().toString().equals("135790"), 20000);
        detail.onBackPressed();
        // The detail screen's result is handed back to the PIN list by hand, so the list can show
        // the new value.
        Org.returnResult(pins, detail);
        AppHost.waitFor(() -> AppHost.screen(pins).contains(pin.getText()), 20000);
        assertTrue(!AppHost.screen(pins).contains("135790"));
    }
}
