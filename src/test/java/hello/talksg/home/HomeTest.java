/*
 * Checks that Home's drawer switches every tab between the Personal and organisation namespaces
 * and opens each of its own entries. home() signs Alice in and has Ben post, before launch, a
 * message and a poll in Personal and a message and a poll in organisation "1". It also stores an
 * organisation-features address in preferences. Then it launches the app and waits until the
 * namespaces are cached and the drawer is fully built. The first test checks that content from
 * Personal and from the organisation is never shown together, and that Setting opens the
 * preferences. The second test checks that only one drawer row names the organisation. It also
 * checks which screen each remaining entry starts, and that the features screen gets the stored
 * address.
 */
package hello.talksg.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.TsCacheHelper_;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Each test calls this first; all server data is posted before launch, so it reaches the app
     * on its first sync.
     */
    private Activity home() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        // Ben writes to Alice in Personal and in the organisation before she opens the app
        Store.User ben = AppHost.server().store.newUser("6598765432");
        // Ben joins organisation "1" on the server, so his posts with eid=1 are accepted there.
        AppHost.server().directory.joined(ben);
        Screens.send("cmd=send&type=msg&cid=p1&sub=Lunch&recip=6591234567&msg=Lunch+today&msgRef=r1&msg_type=1000&user_id=" + ben.userId);
        Screens.send("cmd=en_send&eid=1&type=msg&cid=e1&sub=Roster&recip=c1,c2&msg=New+roster&msgRef=r2&msg_type=1000&user_id=" + ben.userId);
        Screens.send("cmd=create_poll&sub=Picnic+day&p_type=0&o1=Sat&o2=Sun&option=o1,o2&recip=6591234567&cid=p2&ref_id=v1&remain=600&user_id=" + ben.userId);
        Screens.send("cmd=en_create_poll&eid=1&sub=Budget+vote&p_type=0&o1=Yes&o2=No&option=o1,o2&recip=c1,c2&cid=e2&ref_id=v2&remain=600&user_id=" + ben.userId);
        // the organisation-features address that an earlier server reply left
        new TalkSGPref_(RuntimeEnvironment.getApplication()).edit().url_feature().put("http://127.0.0.1:9/features").apply();
        // The launch screen starts Home; following it gives the Home activity under test.
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        assertEquals("HomeActivity_", home.getClass().getSimpleName());
        AppHost.waitFor(() -> !TsCacheHelper_.getInstance_(home).getEnterpriseNamespaces(true).isEmpty(), 30000);
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Polls until the drawer adapter holds seven rows, the full drawer, so row lookups in the
        // tests cannot run on a half-built list.
        AppHost.waitFor(() -> drawer.getAdapter().getCount() == 7, 30000);
        return home;
    }

    @Test
    public void theTabsShowTheNamespaceThatTheDrawerChooses() throws Exception {
        Activity home = home();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Home first shows Personal, so the Personal message and poll appear and the
        // organisation's do not.
        AppHost.waitFor(() -> AppHost.screen(home).contains("Lunch"), 30000);
        AppHost.waitFor(() -> Screens.shows(tab(home, "VoteListFragment_"), "Picnic day"), 30000);
        assertTrue(!Screens.shows(tab(home, "VoteListFragment_"), "Budget vote"));
        String personal = AppHost.screen(home);
        assertTrue(personal, personal.contains("No contacts yet") && !personal.contains("Roster"));
        // In Personal the screen text has "Setting" straight after "Directory".
        assertTrue(personal, personal.contains("Directory\n  Setting"));

        // Chooses the organisation by its namespace id, "1", rather than by its label.
        Screens.tapRow(drawer, "1");
        AppHost.waitFor(() -> AppHost.screen(home).contains("Headquarters"), 30000);
        String org = AppHost.screen(home);
        assertTrue(org, org.contains("Demo Org") && org.contains("Volunteers") && !org.contains("No contacts yet"));
        AppHost.waitFor(() -> AppHost.screen(home).contains("Roster"), 30000);
        // After the switch, the Personal message must be gone from the tabs.
        assertTrue(AppHost.screen(home), !AppHost.screen(home).contains("Lunch"));
        AppHost.waitFor(() -> Screens.shows(tab(home, "VoteListFragment_"), "Budget vote"), 30000);
        assertTrue(!Screens.shows(tab(home, "VoteListFragment_"), "Picnic day"));

        // Returning to Personal must bring back its empty contacts and drop the organisation's
        // groups.
        Screens.tapRow(drawer, "Personal");
        AppHost.waitFor(() -> AppHost.screen(home).contains("No contacts yet"), 30000);
        assertTrue(!AppHost.screen(home).contains("Headquarters"));

        Screens.text(home.getWindow().getDecorView(), "Setting").performClick();
        // Setting opens the preference screen.
        assertEquals("UnifiedPreferenceActivity_", AppHost.follow(home, 3000).getClass().getSimpleName());
    }

    @Test
    public void theDrawerEntriesOpenTheirScreens() throws Exception {
        Activity home = home();
        ListView drawer = home.findViewById(R.id.left_drawer);
        String rows = "";
        // Counts the drawer rows that show "Demo Org"; the single "Demo Org;" means exactly one
        // row names the organisation.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows += Screens.text(drawer.getAdapter().getView(i, null, drawer), "Demo Org") != null ? "Demo Org;" : "";
        }
        assertEquals("Demo Org;", rows);

        Screens.tapRow(drawer, "Enter PIN");
        assertEquals("EnEnterPinActivity_", next(home).getClass().getSimpleName());
        Screens.tapRow(drawer, "My Requests");
        assertEquals("EnMyRequestsActivity_", next(home).getClass().getSimpleName());
        Screens.tapRow(drawer, "Organization Features");
        Activity features = next(home);
        assertEquals("SimpleWebActivity_", features.getClass().getSimpleName());
        // The features screen gets the address that home() stored in preferences, passed as the
        // "url" extra.
        assertEquals("http://127.0.0.1:9/features", features.getIntent().getStringExtra("url"));
        Screens.tapRow(drawer, "Rate, Feedback or Report");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The drawer entry opens a choice dialog; its item at index 1 leads to the feedback
        // screen.
        shadowOf(choice).clickOnItem(1);
        assertEquals("FeedbackActivity_", next(home).getClass().getSimpleName());
    }

    /**
     * Finds a tab's fragment by its simple class name, e.g. "VoteListFragment_", and returns its
     * view; throws AssertionError when no fragment has that name.
     */
    private static android.view.View tab(Activity home, String fragment) {
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals(fragment)) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + fragment);
    }

    /** The screen that the activity starts, started as the system would. */
    private static Activity next(Activity a) {
        // Robolectric only records the started intent, so this waits up to 5 seconds for it, then
        // starts that activity itself.
        AppHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
        return AppHost.start(shadowOf(a).getNextStartedActivity());
    }
}
