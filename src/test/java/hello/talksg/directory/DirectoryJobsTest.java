/*
 * Checks that the directory shows what the server holds, and that a contact's detail can call or
 * message them. Alice opens Headquarters, whose rows show its groups and members but not Chloe Ng.
 * Chloe is then found by search. From Benjamin Lim's detail, a confirmed call starts ACTION_CALL
 * to his number. Send Message opens a compose screen that shows him.
 */
package hello.talksg.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import hello.talksg.AppHost;
import hello.talksg.activity.HomeActivity;
import hello.talksg.activity.ui.AddressBookNewFragment;

@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

    @Test
    public void theDirectoryShowsTheServersGroupsAndMembersAndFindsBySearch() throws Exception {
        HomeActivity home = Org.home("91234567", "Alice Tan", 2);
        Org.tap(home, "Headquarters");
        AppHost.waitFor(() -> AppHost.screen(home).contains("Benjamin Lim"), 20000);
        String hq = Org.rows(home);
        // Chloe Ng is missing from Headquarters' rows, so finding her after the query shows that
        // search reaches past the group that is open.
        assertTrue(hq, hq.contains("Operations") && hq.contains("Finance") && hq.contains("Alice Tan") && !hq.contains("Chloe Ng"));
        AddressBookNewFragment dir = Org.directory(home);
        // Calls the search callback directly with the text a user would type.
        dir.onQueryTextChange("chloe");
        AppHost.waitFor(() -> AppHost.screen(home).contains("Chloe Ng"), 20000);
    }

    @Test
    public void aContactsDetailComesFromTheServerAndCallsOrMessagesThem() throws Exception {
        HomeActivity home = Org.home("91234567", "Alice Tan", 2);
        Org.tap(home, "Headquarters");
        Org.tap(home, "Benjamin Lim");
        Activity detail = AppHost.follow(home, 3000);
        AppHost.waitFor(() -> AppHost.screen(detail).contains("ben.lim@demo.example"), 20000);
        Org.tap(detail, "Call 6598765432");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wait whose condition is already true, with no time allowed, done before reading the
        // activity the call started.
        AppHost.waitFor(() -> true, 0);
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:6598765432", call.getDataString());
        Org.tap(detail, "Send Message");
        Activity compose = AppHost.follow(detail, 3000);
        assertEquals("EnComposeNewMessageActivity_", compose.getClass().getSimpleName());
        assertTrue(AppHost.screen(compose).contains("Benjamin Lim"));
    }
}
