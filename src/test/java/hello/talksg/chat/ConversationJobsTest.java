package hello.talksg.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hello.talksg.AppHost;
import hello.talksg.R;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {

    @Test
    public void aChatIsReadWithReceiptAndRepliedTo() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Activity home = ChatHost.homeIn("1");
        String ref = ChatHost.enSend(ben, "c2", "t-lunch", "Lunch", "c1", "Lunch at noon?");
        ChatHost.pull(home.findViewById(R.id.elv_chat_thread));
        AppHost.waitFor(() -> ChatHost.find(home.getWindow().getDecorView(), "Lunch") != null, 20000);
        ChatHost.tap(home, "Lunch");
        Activity conv = AppHost.follow(home, 3000);
        ChatHost.text(conv, "Lunch at noon?");
        // the read receipt: Ben's message shows as read by Alice
        AppHost.waitFor(() -> status(ben, ref).get("count2").equals(1), 20000);

        ((EditText) conv.findViewById(R.id.et_conversation_list_msg)).setText("Yes, see you");
        conv.findViewById(R.id.b_conversation_list_send).performClick();
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "Yes, see you") != null, 10000);
        AppHost.waitFor(() -> !pendingQuiet(ben).isEmpty(), 10000);
        assertEquals("Yes, see you", pendingQuiet(ben).get(0).get("msg"));
        assertEquals("t-lunch", pendingQuiet(ben).get(0).get("cid"));
    }

    @Test
    public void theCreatorChangesTheSubject() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Activity compose = ChatHost.compose(ChatHost.homeIn("1"), "Recipients can reply to everyone");
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        Activity conv = ChatHost.send(compose, "Picnic", "Picnic on Sunday");
        AppHost.tapMenu(conv, R.id.mi_con_change_subject);
        EditText input = (EditText) ChatHost.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Picnic");
        input.setText("Picnic moved to Saturday");
        ChatHost.tap(conv, "OK");
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "Picnic moved to Saturday") != null, 10000);
        AppHost.waitFor(() -> pendingQuiet(ben).size() == 2, 10000);
        assertEquals("Picnic moved to Saturday", pendingQuiet(ben).get(1).get("newsub"));
    }

    private static org.bson.BSONObject status(Store.User sender, String ref) {
        try {
            return ChatHost.post(sender, "cmd", "en_get_msg_status", "eid", "1", "cid", "t-lunch", "msgRef", ref, "ack", "N",
                    "status", "2", "page", "0");
        } catch (Exception e) {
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
