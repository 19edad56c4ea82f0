/*
 * Covers join requests made with the subscription PIN "135790" for the Volunteers group of
 * organisation "1". The helper requester() posts one such request to the server from the
 * requester's own user record. The first two tests sign in as the admin and approve the request.
 * One approves from its review screen and the other by selecting its row in the pending list. Both
 * then check that the new member appears under the display name "Yan L". The third test signs in
 * as the requester, has another user decline the request, and checks the dialog and the drawer
 * count.
 */
package hello.talksg.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.HomeActivity;
import hello.talksg.util.TalkSGCommonConstants;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class RequestsJobsTest {

    /**
     * Reuses the user if the store already has this mobile, so a test signed in with that number
     * posts as itself; otherwise a new user is created and named.
     */
    private static Store.User requester() throws Exception {
        Store.User yan = AppHost.server().store.userByMobile("6591110003");
        if (yan == null) {
            yan = AppHost.server().store.newUser("6591110003");
            yan.name = "Yan Lee";
        }
        // Each call posts a new request over HTTP, as the requester's own device would, with "Yan
        // L" as the group display name and a remark.
        Org.post(yan, "cmd", "en_add_pin_subs", "pin", "135790", "gdname", "Yan L", "remark", "Weekend helper");
        return yan;
    }

    @Test
    public void anAdminSeesThePendingCountAndApprovesTheRequest() throws Exception {
        AppHost.signedIn("93456789", "Evelyn Koh");
        requester();
        HomeActivity home = (HomeActivity) AppHost.follow(AppHost.launch(null), 3000);
        AppHost.drawer(home, "1");
        home.changeTab(TalkSGCommonConstants.TAB_INDEX_CONTACTS);
        AppHost.waitFor(() -> AppHost.screen(home).contains("Volunteers"), 20000);
        // The group row's text must show a count of 1 just ahead of the group name.
        assertTrue(AppHost.screen(home).contains("1\n  Volunteers"));
        Org.tap(home, "Volunteers");
        Org.tap(home, "Pending requests");
        Activity pending = AppHost.follow(home, 3000);
        Org.tap(pending, "Demo Org: Yan Lee asked to join Volunteers as Member.");
        Activity review = AppHost.follow(pending, 3000);
        assertTrue(AppHost.screen(review).contains("Weekend helper"));
        review.findViewById(R.id.btn_approve).performClick();
        Org.confirm();
        // Approving finishes the review screen; its result, delivered here, leaves the pending
        // list with nothing left to review.
        Org.returnResult(pending, review);
        AppHost.waitFor(() -> AppHost.screen(pending).contains("No requests are waiting for review."), 20000);
        // Leaves the pending screen and reopens Volunteers on Home.
        home.onBackPressed();
        Org.tap(home, "Volunteers");
        // Org.rows reads every directory row, including rows scrolled out of view, and the new
        // member must appear under the requested display name.
        AppHost.waitFor(() -> Org.rows(home).contains("Yan L"), 20000);
    }

    @Test
    public void anAdminSelectsARequestByTappingItsRowAndApprovesIt() throws Exception {
        AppHost.signedIn("93456789", "Evelyn Koh");
        requester();
        HomeActivity home = (HomeActivity) AppHost.follow(AppHost.launch(null), 3000);
        AppHost.drawer(home, "1");
        home.changeTab(TalkSGCommonConstants.TAB_INDEX_CONTACTS);
        Org.tap(home, "Volunteers");
        Org.tap(home, "Pending requests");
        Activity pending = AppHost.follow(home, 3000);
        // Waits for the request row itself to load before turning on selection.
        AppHost.waitFor(() -> AppHost.screen(pending).contains("Yan Lee asked to join"), 20000);
        Org.menu(pending, 1); // Select
        // With selection on, this tap marks the request rather than opening a review screen, and
        // Approve acts on it.
        Org.tap(pending, "Demo Org: Yan Lee asked to join Volunteers as Member.");
        Org.menu(pending, 2); // Approve
        Org.confirm();
        AppHost.waitFor(() -> AppHost.screen(pending).contains("No requests are waiting for review."), 20000);
        home.onBackPressed();
        Org.tap(home, "Volunteers");
        AppHost.waitFor(() -> Org.rows(home).contains("Yan L"), 20000);
    }

    @Test
    public void theRequesterIsToldOfTheDecisionWithACountInTheDrawer() throws Exception {
        Store.User yan = AppHost.signedIn("91110003", "Yan Lee");
        // A second user joins the organisation in the server's directory, so a review can come
        // from someone other than the signed-in requester.
        Store.User evelyn = AppHost.server().store.newUser("6593456789");
        AppHost.server().directory.joined(evelyn);
        requester();
        // The decline is posted from Evelyn's device before Yan opens the app, so the decision is
        // waiting at launch.
        Org.post(evelyn, "cmd", "en_review_subreq", "eid", "1", "state", "2", "req_ids", "1", "name", "Yan Lee", "gdname", "Yan L");
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        AppHost.waitFor(() -> AppHost.screen(home).contains("Your request to join Volunteers as Member was declined."), 20000);
        // Dismisses the decision dialog so the drawer can be checked.
        Org.confirm();
        // The unread decision shows as a count of 1 ahead of the drawer label.
        assertEquals("1\nMy Requests\n", Org.drawerRow(home, TalkSGCommonConstants.MY_REQUESTS));
        AppHost.drawer(home, TalkSGCommonConstants.MY_REQUESTS);
        Activity mine = AppHost.follow(home, 3000);
        AppHost.waitFor(() -> AppHost.screen(mine).contains("Declined"), 20000);
        // After My Requests has been opened, the count is gone and only the label remains.
        assertEquals("My Requests\n", Org.drawerRow(home, TalkSGCommonConstants.MY_REQUESTS));
    }
}
