/*
 * Tests organisation votes under enterprise id "1": creation with a duration, a single send after
 * a double tap, voting, adding options and ending from the detail screen, pie counts, drafts, and
 * resending after a send fails offline. The info helper posts an EnPollInfoMessage as a given
 * server user and returns the server's reply, and answer builds one recipient's choice. onlyVote
 * reads the first local vote of the enterprise, created runs the compose flow and waits until that
 * vote has status 0, and mine reads the creator's own choice from the server. Each test compares
 * local EnVoteThread state with what the server reports to a recipient.
 */
package hello.talksg.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.bson.BSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.message.GetUnackMessage;
import hello.talksg.activity.EnVoteDetailActivity;
import hello.talksg.activity.ui.PieChartView;
import hello.talksg.entity.message.enterprise.EnPollAnswerMessage;
import hello.talksg.entity.message.enterprise.EnPollInfoMessage;
import server.Store;

/** The vote jobs of an organisation, as Alice (admin of Headquarters) and Evelyn (in Volunteers) run them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class VoteJobsTest {

    /** What the server tells a recipient about the vote. */
    static BSONObject info(Store.User as, String myId, EnVoteThread v) throws Exception {
        // The enterprise, creator and type values are fixed; only the sender id and the vote id
        // vary between calls.
        EnPollInfoMessage m = new EnPollInfoMessage();
        m.setEid("1");
        m.setRefId(v.getId());
        m.setCreator("c1");
        m.setType(0);
        m.setSender(myId);
        return Wire.post(as, m);
    }

    /** A recipient's answer to Alice's vote: the one option chosen. */
    static EnPollAnswerMessage answer(String myId, EnVoteThread v, String optionId) {
        // Exactly one option id is sent, wrapped in a one-element list.
        EnPollAnswerMessage m = new EnPollAnswerMessage();
        m.setEid("1");
        m.setRefId(v.getId());
        m.setUpdateId("u1");
        m.setCreator("c1");
        m.setSender(myId);
        m.setSelectedOptionIDs(java.util.Arrays.asList(optionId));
        return m;
    }

    static EnVoteThread onlyVote(Activity a) {
        // get(0) throws while no vote exists yet, so callers wait for a non-empty list before
        // calling it.
        return EnVoteHelper_.getInstance_(a).getVotesByEnterpriseId("1").get(0);
    }

    @Test
    public void organisationVoteIsCreatedWithItsDurationAndListed() throws Exception {
        Activity home = VoteUser.voteTab("91234567", "Alice Tan", "1");
        Store.User evelyn = Wire.user("6593456789", "Evelyn Koh");
        Activity compose = VoteUser.compose(home, "Volunteers", "Lunch on Friday?", "Pizza", "Sushi");
        compose.findViewById(R.id.rl_new_vote_duration).performClick();
        Activity duration = AppHost.follow(compose, 3000);
        ((kankan.wheel.widget.WheelView) duration.findViewById(R.id.time_duration_days)).setCurrentItem(1);
        AppHost.tapMenu(duration, R.id.mi_duration_picker_done);
        VoteUser.returnTo(compose, duration);
        VoteUser.tapText(compose, "Create vote");
        AppHost.waitFor(compose::isFinishing, 30000);
        // The vote counts as listed once its question appears anywhere in the home window.
        AppHost.waitFor(() -> VoteUser.find(home.getWindow().getDecorView(), "Lunch on Friday?") != null, 30000);

        EnVoteThread v = onlyVote(home);
        AppHost.waitFor(() -> onlyVote(home).getStatus() == 0, 30000);
        // The locally stored duration must match the "remain" value the server gives a recipient.
        assertEquals(1500, v.getDuration());
        BSONObject seen = info(evelyn, "c5", v);
        assertEquals("Lunch on Friday?", seen.get("sub"));
        assertEquals("1500", seen.get("remain"));
        // Each option id is also a key in the reply whose value is that option's text, in creation
        // order.
        String[] ids = ((String) seen.get("option")).split(",");
        assertEquals("Pizza", seen.get(ids[0]));
        assertEquals("Sushi", seen.get(ids[1]));
    }

    @Test
    public void tappingCreateTwiceSendsTheVoteOnce() throws Exception {
        Activity home = VoteUser.voteTab("91234567", "Alice Tan", "1");
        Store.User evelyn = Wire.user("6593456789", "Evelyn Koh");
        Activity compose = VoteUser.compose(home, "Volunteers", "Lunch on Friday?", "Pizza", "Sushi");
        View create = compose.findViewById(R.id.btn_new_vote_create);
        create.performClick();
        if (create.isEnabled()) { // the second tap, which a disabled button ignores
            create.performClick();
        }
        // Waits until compose has finished and every local vote of the enterprise has status 0.
        AppHost.waitFor(() -> compose.isFinishing() && EnVoteHelper_.getInstance_(home).getVotesByEnterpriseId("1")
                .stream().allMatch(v -> v.getStatus() == 0), 30000);
        BSONObject pending = Wire.post(evelyn, new GetUnackMessage());
        // Exactly one en_poll_create among the recipient's unacknowledged messages shows the vote
        // was sent once.
        assertEquals(1, pending.keySet().stream().filter(k -> pending.get(k) instanceof BSONObject
                && "en_poll_create".equals(((BSONObject) pending.get(k)).get("type"))).count());
    }

    /** Creates the vote as Alice does, for a test that begins with it. */
    static EnVoteThread created(Activity home, String group, String question, String... options) {
        // Shared set-up for tests that start from a vote already sent.
        Activity compose = VoteUser.compose(home, group, question, options);
        VoteUser.tapText(compose, "Create vote");
        AppHost.waitFor(() -> !EnVoteHelper_.getInstance_(home).getVotesByEnterpriseId("1").isEmpty()
                && onlyVote(home).getStatus() == 0, 30000);
        return onlyVote(home);
    }

    @Test
    public void voteDetailCastsAddsEndsAndCountsEveryRecipientsAnswer() throws Exception {
        Activity home = VoteUser.voteTab("91234567", "Alice Tan", "1");
        Store.User evelyn = Wire.user("6593456789", "Evelyn Koh");
        EnVoteThread v = created(home, "Volunteers", "Lunch on Friday?", "Pizza", "Sushi");
        EnVoteDetailActivity detail = (EnVoteDetailActivity) VoteUser.detail(home, "Lunch on Friday?", "Pizza");

        VoteUser.voteFor(detail, "Pizza");
        String[] ids = ((String) info(evelyn, "c5", v).get("option")).split(",");
        // The creator's choice is confirmed on the server before the recipient answers, so both
        // answers are counted.
        AppHost.waitFor(() -> ids[0].equals(mine(v)), 30000);
        EnPollAnswerMessage answer = answer("c5", v, ids[0]);
        Wire.post(evelyn, answer);
        // Refreshing is started by hand so the detail screen fetches the new answer.
        detail.onRefreshStarted(null);
        PieChartView pie = (PieChartView) detail.findViewById(R.id.pcv_vote_detail);
        AppHost.waitFor(() -> VoteUser.find(detail.getWindow().getDecorView(), "2 unique vote(s)") != null, 30000);
        // Both answers fall on the first option, so its slice reads "2 - Pizza".
        assertEquals("2 - Pizza", pie.getDescriptions()[0]);
        VoteUser.tapText(detail, "Pizza");
        // The group row shows answered out of total members and opens the list of who voted.
        VoteUser.tap(detail, "Volunteers (1/2)");
        Activity who = AppHost.follow(detail, 3000);
        AppHost.waitFor(() -> VoteUser.find(who.getWindow().getDecorView(), "Evelyn Koh") != null, 30000);

        detail.findViewById(R.id.btn_vote_detail_add).performClick();
        VoteUser.answerDialog("Tacos");
        AppHost.waitFor(() -> VoteUser.find(detail.getWindow().getDecorView(), "Tacos") != null, 30000);
        BSONObject seen = info(evelyn, "c5", v);
        // The added option gets the third id in the server's option list.
        assertEquals("Tacos", seen.get(((String) seen.get("option")).split(",")[2]));

        detail.findViewById(R.id.btn_vote_detail_end).performClick();
        VoteUser.answerDialog(null);
        AppHost.waitFor(() -> VoteUser.find(detail.getWindow().getDecorView(), "Vote closed") != null, 30000);
        // After the vote is closed, resending the same answer gets "FAIL" back.
        assertEquals("FAIL", Wire.post(evelyn, answer).get("result"));
    }

    @Test
    public void pieCountsAVoterInARecipientGroupOnce() throws Exception {
        Activity home = VoteUser.voteTab("91234567", "Alice Tan", "1");
        Store.User ben = Wire.user("6598765432", "Benjamin Lim");
        EnVoteThread v = created(home, "Headquarters", "Where for lunch?", "Food court", "Hawker centre");
        EnVoteDetailActivity detail = (EnVoteDetailActivity) VoteUser.detail(home, "Where for lunch?", "Food court");
        VoteUser.voteFor(detail, "Food court");
        String[] ids = ((String) info(ben, "c2", v).get("option")).split(",");
        AppHost.waitFor(() -> ids[0].equals(mine(v)), 30000);
        // The recipient picks the second option, so each option should hold one vote.
        Wire.post(ben, answer("c2", v, ids[1]));
        detail.onRefreshStarted(null);
        // Splitting on the label with limit -1 gives three parts only when "1 unique vote(s)"
        // appears exactly twice.
        AppHost.waitFor(() -> AppHost.screen(detail).split("1 unique vote\\(s\\)", -1).length == 3, 30000);
        assertEquals("1 - Food court", ((PieChartView) detail.findViewById(R.id.pcv_vote_detail)).getDescriptions()[0]);
    }

    @Test
    public void draftIsKeptLocallyAndSentLater() throws Exception {
        Activity home = VoteUser.voteTab("91234567", "Alice Tan", "1");
        Store.User evelyn = Wire.user("6593456789", "Evelyn Koh");
        Activity compose = VoteUser.compose(home, null, "Team outing?", "Zoo");
        // The Up item leaves compose with a single option and no recipient group, and the dialog
        // that follows is answered.
        compose.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        VoteUser.answerDialog(null);
        AppHost.waitFor(() -> !EnVoteHelper_.getInstance_(home).getVotesByEnterpriseId("1").isEmpty(), 30000);
        // The draft is stored locally with status -4.
        assertEquals(-4, onlyVote(home).getStatus());
        AppHost.waitFor(() -> AppHost.screen(home).contains("No Recipient\n  Options: Zoo"), 30000);

        Activity draft = VoteUser.detail(home, "Team outing?", "Team outing?");
        // Opening a draft from the list reopens the compose screen instead of the detail screen.
        assertEquals("EnComposeNewVoteActivity_", draft.getClass().getSimpleName());
        VoteUser.fill(draft, "Volunteers", null);
        VoteUser.tapText(draft, "Create vote");
        // With one option the app refuses to create the vote and shows the two-option rule.
        assertTrue(AppHost.screen(draft).contains("There must be at least 2 valid options"));
        VoteUser.answerDialog(null);
        // The server does not know the draft yet and answers the info request with err_code 3.
        assertEquals(3, info(evelyn, "c5", onlyVote(home)).get("err_code"));

        VoteUser.option(draft, 2, "Museum");
        VoteUser.tapText(draft, "Create vote");
        AppHost.waitFor(() -> onlyVote(home).getStatus() == 0, 30000);
        BSONObject seen = info(evelyn, "c5", onlyVote(home));
        assertEquals("Team outing?", seen.get("sub"));
        // The added option becomes the second id in the server's list.
        assertEquals("Museum", seen.get(((String) seen.get("option")).split(",")[1]));
    }

    @Test
    public void voteThatFailedToSendIsResentFromTheList() throws Exception {
        Activity home = VoteUser.voteTab("91234567", "Alice Tan", "1");
        Store.User evelyn = Wire.user("6593456789", "Evelyn Koh");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) home.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network is saved here so it can be restored after the failed send.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        Activity compose = VoteUser.compose(home, "Volunteers", "Lunch on Friday?", "Pizza", "Sushi");
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        VoteUser.tapText(compose, "Create vote");
        AppHost.waitFor(() -> !EnVoteHelper_.getInstance_(home).getVotesByEnterpriseId("1").isEmpty()
                && onlyVote(home).getStatus() == -3, 30000);

        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(network);
        // Tapping the failed vote in the list sends it again, now that the network is back.
        VoteUser.tap(home, "Lunch on Friday?");
        AppHost.waitFor(() -> onlyVote(home).getStatus() == 0, 30000);
        assertEquals("Lunch on Friday?", info(evelyn, "c5", onlyVote(home)).get("sub"));
    }

    static String mine(EnVoteThread v) {
        try {
            // Asks as the creator's own account and wraps checked exceptions so the call can sit
            // inside waitFor lambdas.
            return (String) info(AppHost.server().store.userByMobile("6591234567"), "c1", v).get("mychoice");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
