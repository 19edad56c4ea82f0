/*
 * Picks extra message recipients from the directory and checks that they reach the compose screen.
 * The test opens Benjamin Lim's detail from the Contacts tab and starts a message to him. From
 * compose it opens the directory picker and ticks Daniel Goh under Headquarters > Finance. The
 * picker's result is then passed back, and compose must list both people.
 */
package hello.talksg.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.HomeActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PickRecipientsJobsTest {

    @Test
    public void peoplePickedInTheDirectoryReturnToTheComposeScreen() throws Exception {
        HomeActivity home = Org.home("91234567", "Alice Tan", 2);
        // Expands the Headquarters group on tab 2 so that Benjamin Lim's row is laid out and can
        // be tapped.
        Org.tap(home, "Headquarters");
        Org.tap(home, "Benjamin Lim");
        Activity detail = AppHost.follow(home, 3000);
        // Send Message starts compose with Benjamin already as a recipient.
        Org.tap(detail, "Send Message");
        Activity compose = AppHost.follow(detail, 3000);
        compose.findViewById(R.id.ib_new_msg_add_contacts).performClick();
        Activity picker = AppHost.follow(compose, 3000);
        assertEquals("AddressBookNewActivity_", picker.getClass().getSimpleName());
        Org.tap(picker, "Headquarters");
        // Finance is a subgroup reached only after Headquarters is expanded, so the two taps must
        // stay in this order.
        Org.tap(picker, "Finance");
        AppHost.waitFor(() -> Org.find(picker.getWindow().getDecorView(), "Daniel Goh") != null, 20000);
        View row = Org.find(picker.getWindow().getDecorView(), "Daniel Goh");
        // Climbs from the name text to the first ancestor that holds the row's checkbox.
        while (row.findViewById(R.id.cb_en_addr_book_child_role) == null) {
            row = (View) row.getParent();
        }
        ((CheckBox) row.findViewById(R.id.cb_en_addr_book_child_role)).performClick();
        Org.menu(picker, R.id.menu_item_done);
        // Delivers the picker's result to compose by hand; compose does not receive it otherwise.
        Org.returnResult(compose, picker);
        String shown = AppHost.screen(compose);
        assertTrue(shown, shown.contains("Benjamin Lim") && shown.contains("Daniel Goh"));
    }
}
