/*
 * Robolectric tests of Home's chat list, fed with chats that another user's device posts to the
 * test server. Each test signs in, adds the other user to the server's store and directory, and
 * drives the screens with ChatHost's taps by visible text. It then checks the screen dump, the
 * local database helpers, or the other user's pending items fetched with get_unack. The other
 * device always posts before the list is pulled, and ChatHost.ready re-asks for each chat's info
 * until its thread has status 0 and its row shows.
 */
package hello.talksg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ChatListJobsTest {

    @Test
    public void pullFetchesChatsNewestFirstWithUnreadCountsThenClearAndDelete() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        // homeIn waits up to 20 s for organisation "1" in the cached namespaces, then until the
        // drawer has made it the current one.
        Activity home = ChatHost.homeIn("1");
        Activity compose = ChatHost.compose(home, "Recipients can reply to everyone");
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        Activity conv = ChatHost.send(compose, "Picnic", "Picnic on Sunday");
        // result throws unless the callee is finishing, so the conversation is finished first;
        // handing its result back brings compose's caller, Home, to the front.
        conv.finish();
        ChatHost.result(compose, conv);

        // One chat posted to t-lunch and two to t-budget, so Budget is the newest chat and has two
        // unread messages, the order and counts checked below.
        ChatHost.enSend(ben, "c2", "t-lunch", "Lunch", "c1", "Lunch at noon?");
        ChatHost.enSend(ben, "c2", "t-budget", "Budget", "c1", "Budget is due");
        ChatHost.enSend(ben, "c2", "t-budget", "Budget", "c1", "Friday, please");
        AppHost.pull(home.findViewById(R.id.elv_chat_thread));
        // ready re-sends a chat-info request every 3 s while the thread is stored but not yet at
        // status 0 or not on screen, for up to 120 s.
        ChatHost.ready(home, "t-lunch", "Lunch");
        ChatHost.ready(home, "t-budget", "Budget");
        String screen = AppHost.screen(home);
        // Positions in the screen dump give the list order: Budget, posted last, above Lunch,
        // above the user's own Picnic, which was sent first.
        assertTrue(screen, screen.indexOf("Budget") < screen.indexOf("Lunch") && screen.indexOf("Lunch") < screen.indexOf("Picnic"));
        // row climbs from the text to the list's direct child, so the unread badge is read from
        // that chat's row and no other.
        assertEquals("2", ((TextView) ChatHost.row(home, "Budget").findViewById(R.id.tv_thread_list_item_unread_count)).getText().toString());
        assertEquals("1", ((TextView) ChatHost.row(home, "Lunch").findViewById(R.id.tv_thread_list_item_unread_count)).getText().toString());

        // clear: the chat and its messages go from this phone only
        ChatHost.longPress(home, "Lunch");
        // find compares whole texts unless the text ends in "*", so the trailing space must match
        // the menu item exactly.
        ChatHost.tap(home, "Clear ");
        ChatHost.tap(home, "Yes");
        // Waiting for Picnic as well as for Lunch's absence checks that only the cleared chat left
        // the list.
        AppHost.waitFor(() -> ChatHost.find(home.getWindow().getDecorView(), "Picnic") != null
                && ChatHost.find(home.getWindow().getDecorView(), "Lunch") == null, 20000);
        assertNull(EnConversationHelper_.getInstance_(home).getThreadById("t-lunch"));

        // delete, by its creator: nobody can write in it any more
        ChatHost.longPress(home, "Picnic");
        ChatHost.tap(home, "Delete conversation");
        ChatHost.tap(home, "Yes");
        AppHost.waitFor(() -> ChatHost.find(home.getWindow().getDecorView(), "Picnic") == null, 20000);
        // The first en_del_recip item pending for the other user carries delrecip "Y", the sign
        // the creator deleted the chat for all.
        assertEquals("Y", ChatHost.pending(ben, "en_del_recip").get(0).get("delrecip"));
    }

    @Test
    public void aPersonalChatIsLeftFromTheList() throws Exception {
        // The one-element array lets home hand the other user back beside the Home screen; it is
        // read as ben[0].
        Store.User[] ben = new Store.User[1];
        Activity home = PersonalChatJobsTest.home(ben);
        // cmd "send" without an eid posts a personal chat, unlike en_send's organisation chat.
        ChatHost.post(ben[0], "cmd", "send", "cid", "p-lunch", "sub", "Lunch", "recip", "6591110005", "msg", "Hi Zed", "msg_type", "1000");
        AppHost.pull(home.findViewById(R.id.elv_chat_thread));
        AppHost.waitFor(() -> ChatHost.find(home.getWindow().getDecorView(), "Lunch") != null, 20000);
        ChatHost.longPress(home, "Lunch");
        ChatHost.tap(home, "Delete conversation");
        // text throws an AssertionError when the text is absent, so this line asserts that the
        // leave prompt shows.
        ChatHost.text(home, "Leave Conversation and delete all its content?");
        ChatHost.tap(home, "Yes");
        AppHost.waitFor(() -> ChatHost.find(home.getWindow().getDecorView(), "Lunch") == null, 20000);
        assertEquals("6591110005", ChatHost.pending(ben[0], "msg").get(0).get("delrecip"));
        // Leaving keeps the thread row, marked with status -1, but no message is left in it.
        assertEquals(-1, ConversationHelper_.getInstance_(home).getThreadById("p-lunch").getStatus());
        assertNull(ConversationHelper_.getInstance_(home).getLatestMessageForThreadId("p-lunch"));
    }

    @Test
    public void anOrgChatMessageOfATypeTheAppDoesNotKnowIsStillKeptInItsChat() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Activity home = ChatHost.homeIn("1");
        // msg_type "1234" and an empty msg with only an image URL make a message type the app does
        // not know; the returned ref is its id.
        String ref = (String) ChatHost.post(ben, "cmd", "en_send", "eid", "1", "cid", "t-sticker", "sub", "Sticker", "recip", "c1",
                "reply", "all", "sender", "c2", "m_creator", "c2", "msg", "", "img_url", "https://x.test/s.webp", "msg_type", "1234").get("ref");
        AppHost.pull(home.findViewById(R.id.elv_chat_thread));
        EnConversationHelper_ db = EnConversationHelper_.getInstance_(home);
        // The message is looked up by the server's ref, so its thread and sender are checked only
        // once it is stored.
        AppHost.waitFor(() -> db.getMessageById(ref) != null, 20000);
        assertEquals("t-sticker", db.getMessageById(ref).getThreadId());
        assertEquals("c2", db.getMessageById(ref).getFrom());
    }
}
