/*
 * Robolectric tests of writing a new organisation chat. The signed-in user picks recipients and
 * sends, and the result is read from each recipient's pending en_msg items on the test server. The
 * second test walks the picker by hand: ticking a whole group leads on to a role screen. That
 * screen's result must go back to the picker before the picker's goes to compose.
 */
package hello.talksg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.bson.BSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hello.talksg.AppHost;
import hello.talksg.R;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ComposeJobsTest {

    @Test
    public void aTextToAnOrganisationContactReachesTheirPendingItems() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Activity compose = ChatHost.compose(ChatHost.homeIn("1"), "Recipients can reply to everyone");
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        Activity conv = ChatHost.send(compose, "Roster", "Hello Ben");
        // send returns the screen that follows compose, which must be the conversation screen.
        assertEquals("ConversationListActivity_", conv.getClass().getSimpleName());
        ChatHost.text(conv, "Hello Ben");
        BSONObject got = ChatHost.pending(ben, "en_msg").get(0);
        assertEquals("Hello Ben", got.get("msg"));
        assertEquals("Roster", got.get("sub"));
        // The sender field is a document keyed by the sender's id in the organisation, "c1" here.
        assertTrue(((BSONObject) got.get("sender")).containsField("c1"));
    }

    @Test
    public void aTextToARoleOfAGroupReachesOnlyThatRoleAndAnEmptyTextIsRefused() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        Store.User daniel = AppHost.server().store.newUser("6582345678");
        AppHost.server().directory.joined(ben);
        AppHost.server().directory.joined(daniel);
        Activity compose = ChatHost.compose(ChatHost.homeIn("1"), "Recipients can reply to everyone");
        compose.findViewById(R.id.ib_new_msg_add_contacts).performClick();
        Activity picker = AppHost.follow(compose, 3000);
        // Ticking the group's checkbox, not opening it, is what makes Done lead on to the role
        // screen.
        ChatHost.tick(picker, "Headquarters");
        ChatHost.tap(picker, "Done");
        Activity roles = AppHost.follow(picker, 2000);
        ChatHost.tick(roles, "Everyone");
        // The trailing "*" makes find accept any visible text starting with "Staff".
        ChatHost.tick(roles, "Staff*");
        ChatHost.tap(roles, "Done");
        // Results go back innermost first: roles to picker, then picker to compose.
        ChatHost.result(picker, roles);
        ChatHost.result(compose, picker);
        ChatHost.text(compose, "Staff");
        // the mistake: no text to send
        compose.findViewById(R.id.b_conversation_list_send).performClick();
        ChatHost.text(compose, "Please enter the message to be sent");
        assertTrue(compose.findViewById(R.id.b_conversation_list_send).isEnabled());
        assertTrue(ChatHost.pending(ben, "en_msg").isEmpty());
        ChatHost.tap(compose, "OK");
        // send clicks Send, then the summary dialog's Send if one shows.
        ChatHost.send(compose, "", "Staff meeting");
        assertEquals("Staff meeting", ChatHost.pending(ben, "en_msg").get(0).get("msg"));
        // The second joined user gets nothing, so the message reached only the ticked role.
        assertTrue(ChatHost.pending(daniel, "en_msg").isEmpty());
    }
}
