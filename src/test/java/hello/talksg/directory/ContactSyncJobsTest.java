/*
 * Checks that phone contacts are matched against registered users and shown in the personal
 * address book. Only 6598765432 is registered on the server. The phone book holds Ben at 98765432
 * and Chloe at 81234567. After the contacts tab opens, the app stores two contacts, and one is
 * registered under the canonical number 6598765432, so the eight-digit 98765432 matched it with 65
 * in front. A second launch with Dora added shows that the list picks up new phone contacts.
 */
package hello.talksg.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.HomeActivity;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.util.TalkSGCommonConstants;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncJobsTest {

    @Test
    public void registeredPhoneContactsAreFoundAndShownInThePersonalAddressBook() throws Exception {
        AppHost.signedIn("91110005", "Zed Ong");
        AppHost.server().store.newUser("6598765432");
        PhoneBook.with(new String[] {"Ben", "98765432"}, new String[] {"Chloe", "81234567"});
        HomeActivity home = (HomeActivity) AppHost.follow(AppHost.launch(null), 3000);
        home.changeTab(TalkSGCommonConstants.TAB_INDEX_CONTACTS);
        // An array of one holds the list, so the lambda can assign it while the wait tests it.
        List<Contact>[] registered = new List[1];
        AppHost.waitFor(() -> !(registered[0] = ContactHelper_.getInstance_(home).getAllRegisteredContactsSorted()).isEmpty(), 30000);
        assertEquals(1, registered[0].size());
        assertEquals("6598765432", registered[0].get(0).getCanonicalPhone());
        assertEquals(2, ContactHelper_.getInstance_(home).getAllContactsSorted().size());
        AppHost.waitFor(() -> AppHost.screen(home).contains("Chloe"), 20000);
        // Ben's row shows the registered mark; Chloe's keeps it invisible, not gone, so rows stay
        // aligned.
        assertEquals(View.VISIBLE, registeredMark(home, "Ben"));
        assertEquals(View.INVISIBLE, registeredMark(home, "Chloe"));

        PhoneBook.with(new String[] {"Ben", "98765432"}, new String[] {"Chloe", "81234567"}, new String[] {"Dora", "82345678"});
        HomeActivity again = (HomeActivity) AppHost.follow(AppHost.launch(null), 3000);
        again.changeTab(TalkSGCommonConstants.TAB_INDEX_CONTACTS);
        AppHost.waitFor(() -> AppHost.screen(again).contains("Dora"), 20000);
    }

    /** The visibility of the registered mark on the directory row that shows the name. */
    static int registeredMark(HomeActivity home, String name) {
        // Climbs from the view showing the name up through its parents until one holds the
        // registered mark.
        View row = Org.find(home.getWindow().getDecorView(), name);
        while (row.findViewById(R.id.iv_addr_book_item_registered) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.iv_addr_book_item_registered).getVisibility();
    }
}
