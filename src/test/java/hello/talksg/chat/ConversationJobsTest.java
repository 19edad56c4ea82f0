/*
 * Robolectric tests of an open organisation chat: read receipts, replies, quotes, forwarding,
 * deleting messages and changing the subject. Most tests go through open. It has the other user
 * post into thread t-lunch, pulls Home's list, waits with ChatHost.ready, and opens the chat once
 * its last posted text shows. What the signed-in user sends is checked on the other user's side
 * through pendingQuiet. pendingQuiet reads pending en_msg items and wraps checked exceptions, so
 * waitFor's lambdas can call it.
 */
package hello.talksg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.core.helper.EnConversationHelper_;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {

    @Test
    public void aChatIsReadWithReceiptAndRepliedTo() throws Exception {
        Store.User ben = ben();
        Activity conv = open(ben, "Lunch at noon?");
        // Ben started the chat with Alice alone: she sees him as the other member
        assertTrue(AppHost.screen(conv), AppHost.screen(conv).contains(" with Benjamin Lim"));
        // The id of the newest stored message is the server ref the status request asks about.
        String ref = EnConversationHelper_.getInstance_(conv).getLatestMessageForThreadId("t-lunch").getId();
        // the read receipt: Ben's message shows as read by Alice
        AppHost.waitFor(() -> status(ben, ref).get("count2").equals(1), 20000);

        ((EditText) conv.findViewById(R.id.et_conversation_list_msg)).setText("Yes, see you");
        conv.findViewById(R.id.b_conversation_list_send).performClick();
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "Yes, see you") != null, 10000);
        // Delivery to the server is asynchronous, so the pending list is awaited before it is
        // read, then fetched afresh on each read.
        AppHost.waitFor(() -> !pendingQuiet(ben).isEmpty(), 10000);
        assertEquals("Yes, see you", pendingQuiet(ben).get(0).get("msg"));
        assertEquals("t-lunch", pendingQuiet(ben).get(0).get("cid"));
        // Ben's phone reports the reply read: its bubble says so
        ChatHost.post(ben, "cmd", "en_set_msglst_status", "eid", "1", "cid", "t-lunch", "sender", "c2", "status", "read",
                "msg_ids", (String) pendingQuiet(ben).get(0).get("ref"));
        // Searching only within the reply's row ties the " Read" mark to that bubble, for up to 60
        // s.
        AppHost.waitFor(() -> ChatHost.find(ChatHost.row(conv, "Yes, see you"), " Read") != null, 60000);
    }

    @Test
    public void aMessageIsQuotedInTheReply() throws Exception {
        Store.User ben = ben();
        Activity conv = open(ben, "Lunch at noon?");
        // The popup's items carry surrounding spaces, and find needs an exact match.
        longPress(conv, "Lunch at noon?", " Quote ");
        EditText input = conv.findViewById(R.id.et_conversation_list_msg);
        // The quote is the sender's name and text in double quotes, a line of dashes, and a
        // newline.
        String quote = "\"Benjamin Lim: Lunch at noon?\"\n------------\n";
        assertEquals(quote, input.getText().toString());
        // append keeps the quote ahead of the typed reply, so the sent text is the quote followed
        // by "Yes".
        input.append("Yes");
        conv.findViewById(R.id.b_conversation_list_send).performClick();
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), quote + "Yes") != null, 10000);
        AppHost.waitFor(() -> !pendingQuiet(ben).isEmpty(), 10000);
        assertEquals(quote + "Yes", pendingQuiet(ben).get(0).get("msg"));
        assertEquals(quote + "Yes", EnConversationHelper_.getInstance_(conv).getLatestMessageForThreadId("t-lunch").getText());
    }

    @Test
    public void aMessageIsForwardedToAnotherContact() throws Exception {
        Store.User ben = ben();
        Store.User evelyn = AppHost.server().store.newUser("6593456789");
        AppHost.server().directory.joined(evelyn);
        Activity conv = open(ben, "Lunch at noon?");
        // Forward opens compose with the message's text and finishes the conversation.
        longPress(conv, "Lunch at noon?", " Forward Message ");
        Activity compose = AppHost.follow(conv, 3000);
        assertTrue(conv.isFinishing());
        ChatHost.tap(compose, "Recipients can reply to everyone");
        ChatHost.tap(compose, "OK");
        assertEquals("Lunch at noon?", ((EditText) compose.findViewById(R.id.et_conversation_list_msg)).getText().toString());
        ChatHost.pick(compose, "Volunteers", "Evelyn Koh");
        // send sets the same text again before sending.
        Activity fwd = ChatHost.send(compose, "Lunch", "Lunch at noon?");
        ChatHost.text(fwd, "Lunch at noon?");
        assertEquals("Lunch at noon?", ChatHost.pending(evelyn, "en_msg").get(0).get("msg"));
        // Forwarding starts a new chat, so its cid is taken from the recipient's pending item to
        // find the stored thread.
        String cid = (String) ChatHost.pending(evelyn, "en_msg").get(0).get("cid");
        assertEquals("Lunch at noon?", EnConversationHelper_.getInstance_(fwd).getLatestMessageForThreadId(cid).getText());
    }

    @Test
    public void messagesTickedInDeleteModeAreDeleted() throws Exception {
        Activity conv = open(ben(), "Lunch at noon?", "At the canteen");
        AppHost.tapMenu(conv, R.id.mi_con_list_delete);
        // The delete-mode title counts the ticked messages: "(0)" on entry, "(1)" after one select
        // button is clicked.
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "(0) Delete Messages(s)") != null, 5000);
        ChatHost.row(conv, "Lunch at noon?").findViewById(R.id.ib_incoming_msg_select).performClick();
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "(1) Delete Messages(s)") != null, 5000);
        java.util.ArrayList<android.view.View> delete = new java.util.ArrayList<>();
        // The Delete action is found by its content description, since
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION is the flag given, and the first match is clicked.
        conv.getWindow().getDecorView().findViewsWithText(delete, "Delete", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        delete.get(0).performClick();
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "Lunch at noon?") == null, 10000);
        ChatHost.text(conv, "At the canteen");
        // Only the unticked message is left in the database.
        java.util.List<hello.talksg.entity.dao.ConversationMessage> left = EnConversationHelper_.getInstance_(conv).getMessagesByThreadId("t-lunch", 0L);
        assertEquals(1, left.size());
        assertEquals("At the canteen", left.get(0).getText());
    }

    /** Alice, signed in, and Ben, who writes to her. */
    private static Store.User ben() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        return ben;
    }

    /** Ben writes in his chat "Lunch"; Alice opens it from her chat list. */
    private static Activity open(Store.User ben, String... texts) throws Exception {
        Activity home = ChatHost.homeIn("1");
        // Each text goes to the same t-lunch thread in order, so the last one is the newest.
        for (String text : texts) {
            ChatHost.enSend(ben, "c2", "t-lunch", "Lunch", "c1", text);
        }
        AppHost.pull(home.findViewById(R.id.elv_chat_thread));
        ChatHost.ready(home, "t-lunch", "Lunch");
        // tap climbs from the text to the list's row and performs an item click, which opens the
        // chat.
        ChatHost.tap(home, "Lunch");
        Activity conv = AppHost.follow(home, 3000);
        // Waiting for the last text makes sure every posted message has loaded.
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), texts[texts.length - 1]) != null, 20000);
        return conv;
    }

    /** A long press on the message and a tap on an item of its menu. */
    private static void longPress(Activity conv, String message, String item) {
        ChatHost.longPress(conv, message);
        // The message menu is a PopupWindow, not a dialog, so it is taken from the application's
        // latest popup window.
        android.widget.PopupWindow menu = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // tap climbs from the found text to its nearest clickable parent.
        ChatHost.tap(ChatHost.find(menu.getContentView(), item));
        AppHost.waitFor(() -> true, 0);
    }

    @Test
    public void theCreatorChangesTheSubject() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Activity compose = ChatHost.compose(ChatHost.homeIn("1"), "Recipients can reply to everyone");
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        Activity conv = ChatHost.send(compose, "Picnic", "Picnic on Sunday");
        // The change-subject dialog's EditText holds the current subject, so finding "Picnic"
        // returns it; an EditText is a TextView.
        AppHost.tapMenu(conv, R.id.mi_con_change_subject);
        EditText input = (EditText) ChatHost.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Picnic");
        input.setText("Picnic moved to Saturday");
        // text looks in the top showing dialog first, so OK is the dialog's button.
        ChatHost.tap(conv, "OK");
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "Picnic moved to Saturday") != null, 10000);
        // Two pending items: first the chat's first message, then the subject change carrying
        // newsub.
        AppHost.waitFor(() -> pendingQuiet(ben).size() == 2, 10000);
        assertEquals("Picnic moved to Saturday", pendingQuiet(ben).get(1).get("newsub"));
    }

    private static org.bson.BSONObject status(Store.User sender, String ref) {
        try {
            return ChatHost.post(sender, "cmd", "en_get_msg_status", "eid", "1", "cid", "t-lunch", "msgRef", ref, "ack", "N",
                    "status", "2", "page", "0");
        } catch (Exception e) {
            // Checked exceptions are wrapped so waitFor's lambdas can call this method.
            throw new IllegalStateException(e);
        }
    }

    private static java.util.List<org.bson.BSONObject> pendingQuiet(Store.User u) {
        try {
            return ChatHost.pending(u, "en_msg");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
