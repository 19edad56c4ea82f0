/*
 * Walks a personal vote from the compose screen to the server and back. A second user is created
 * on the server and also added as a registered phone contact, so the contact picker lists that
 * user. After the vote is created and its local status reaches 0, the test asks the server, as
 * that second user, what the vote looks like through Wire.post with a PollInfoMessage. It then
 * checks the participants shown on the info screen, casts a vote, and polls the server until the
 * choice appears there.
 */
package hello.talksg.vote;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.activity.VoteInfoActivity_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.entity.message.PollInfoMessage;
import org.bson.BSONObject;
import server.Store;

/** Personal votes among phone contacts who use the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class PersonalVoteTest {

    /**
     * The tall screen qualifier on the class keeps the rows that are tapped here within the
     * laid-out area.
     */
    @Test
    public void personalVoteIsCreatedItsParticipantsShownAndCast() throws Exception {
        Activity home = VoteUser.voteTab("91234567", "Alice Tan", "Personal");
        Store.User ben = Wire.user("6598765432", "Ben");
        Contact contact = new Contact();
        contact.setDisplayName("Ben Lim");
        contact.setPhone("98765432");
        // The canonical phone equals the number the server user was created with, which ties the
        // contact to that account.
        contact.setCanonicalPhone("6598765432");
        contact.setRegistered(true);
        ContactHelper_.getInstance_(home).addContact(contact);

        // Compose, pick the contact, return and fill in the question and two options; each follow
        // waits up to 3000 ms for the next activity.
        home.findViewById(R.id.iv_result_main_header_compose).performClick();
        Activity compose = AppHost.follow(home, 3000);
        compose.findViewById(R.id.ib_new_msg_add_contacts).performClick();
        Activity picker = AppHost.follow(compose, 3000);
        VoteUser.tap(picker, "Ben Lim");
        VoteUser.tap(picker, "Done");
        VoteUser.returnTo(compose, picker);
        VoteUser.fill(compose, null, "Movie tonight?", "Yes", "No");
        VoteUser.tapText(compose, "Create vote");
        VoteHelper votes = VoteHelper_.getInstance_(home);
        // The list is re-read on every poll until the newest vote has status 0, the value a vote
        // reaches once creation succeeds in these tests.
        AppHost.waitFor(() -> !votes.getAllVotesOrderByLastUpdated().isEmpty()
                && votes.getAllVotesOrderByLastUpdated().get(0).getStatus() == 0, 30000);
        VoteThread v = votes.getAllVotesOrderByLastUpdated().get(0);
        PollInfoMessage ask = new PollInfoMessage();
        ask.setRefId(v.getId());
        ask.setCreator("6591234567");
        ask.setType(0);
        // The question is asked as the second user, with the creator set to the composer's full
        // number.
        BSONObject seen = Wire.post(ben, ask);
        assertEquals("Movie tonight?", seen.get("sub"));
        // Recipients come back as one comma-separated string, with the creator first.
        assertEquals("6591234567,6598765432", seen.get("recip"));

        Activity info = AppHost.start(VoteInfoActivity_.intent(home).voteIdStr(v.getId()).get());
        android.widget.ListView lv = (android.widget.ListView) info.findViewById(R.id.lv_con_info_participants);
        AppHost.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2, 30000);
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            names.add(((Contact) lv.getAdapter().getItem(i)).getDisplayName());
        }
        // The participants list shows the creator by number and the contact by display name; a set
        // is used so the order does not matter.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("6591234567", "Ben Lim")), names);

        Activity detail = VoteUser.detail(home, "Movie tonight?", "Yes");
        VoteUser.voteFor(detail, "Yes");
        // Option ids come back comma-separated in the order the options were entered, so the first
        // id is "Yes".
        String yes = ((String) seen.get("option")).split(",")[0];
        // A failing post counts as not yet, so polling continues until the server reports the
        // chosen id in recip0.
        AppHost.waitFor(() -> { try { return yes.equals(Wire.post(ben, ask).get("recip0")); } catch (Exception e) { return false; } }, 30000);
        assertEquals(yes, Wire.post(ben, ask).get("recip0"));
    }
}
