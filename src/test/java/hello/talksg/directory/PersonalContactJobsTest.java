/*
 * Checks adding phone numbers to the phone's contacts from a participant's detail screen. The
 * helper add opens the detail screen by phone number and taps "Add to Contacts". It fills in a
 * first name, saves, and reads the stored contact back through ContactHelper. The test adds one
 * number the server knows as a user and one it does not, and compares their registered flags. It
 * then reopens the known number by contact id to see its Call and Send Message actions.
 */
package hello.talksg.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.ContactDetailActivity_;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.entity.Contact;

@RunWith(RobolectricTestRunner.class)
public class PersonalContactJobsTest {

    /** A participant who is not in the phone's contacts is added from their detail screen. */
    private static Contact add(Activity home, String phone, String firstName) {
        // The detail screen is opened by phone number alone, as for a participant with no contact
        // entry yet.
        Activity detail = AppHost.start(ContactDetailActivity_.intent(home).phone(phone).get());
        Org.tap(detail, "Add to Contacts");
        Activity add = AppHost.follow(detail, 3000);
        assertEquals("AddContactActivity_", add.getClass().getSimpleName());
        assertTrue(AppHost.screen(add).contains(phone));
        ((EditText) add.findViewById(R.id.et_add_contact_first_name)).setText(firstName);
        add.findViewById(R.id.btn_add_contact).performClick();
        AppHost.waitFor(add::isFinishing, 20000);
        // Looks the contact up by first name and takes the first match, so each name added in a
        // test must be unique.
        return ContactHelper_.getInstance_(home).getAllContacts(firstName).get(0);
    }

    @Test
    public void anAddedNumberIsCheckedAgainstTheServersUsers() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        // Only this number exists on the server, so Ben comes back registered and Chloe's number
        // does not.
        AppHost.server().store.newUser("6598765432");
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        Contact ben = add(home, "6598765432", "Ben");
        assertTrue(ben.isRegistered());
        assertFalse(add(home, "6581234567", "Chloe").isRegistered());
        // Reopened by contact id, the registered contact must offer both calling and messaging.
        Activity detail = AppHost.start(ContactDetailActivity_.intent(home).contactId(ben.getId()).get());
        String shown = AppHost.screen(detail);
        assertTrue(shown, shown.contains("Call 6598765432") && shown.contains("Send Message"));
    }
}
