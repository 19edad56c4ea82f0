/*
 * Covers personal chats: a user whose phone book holds one registered contact starts a
 * conversation from the new-chat button. The tests check delivery to the contact's msg items, a
 * subject change and leaving the chat, and removal by the other member. They also check email
 * export with address validation and resending after a failed send. phoneBook and home set up the
 * contacts and wait for the sync, chat builds on them to open the conversation, and quiet reads
 * ben's msg items in a form usable inside waits.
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
import hello.talksg.core.helper.ContactHelper_;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class PersonalChatJobsTest {

    /** The phone's contacts, served by the directory tests' provider. */
    static void phoneBook(String[]... people) throws Exception {
        // Reflection with setAccessible calls PhoneBook.with whatever its access, and the null
        // receiver makes it a static call. The cast to Object passes the array as the single
        // argument instead of spreading it as varargs.
        java.lang.reflect.Method with = hello.talksg.directory.PhoneBook.class.getDeclaredMethod("with", String[][].class);
        with.setAccessible(true);
        with.invoke(null, (Object) people);
    }

    /** Home of a personal-only user whose phone holds Ben, a registered user, once the contact sync found him. */
    static Activity home(Store.User[] ben) throws Exception {
        AppHost.signedIn("91110005", "Zed Ong");
        // The contact is stored as 98765432 while the server user is 6598765432, so the wait below
        // ends only once the sync has matched them.
        ben[0] = AppHost.server().store.newUser("6598765432");
        phoneBook(new String[] {"Ben", "98765432"});
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        // Allows up to 30 seconds for the contact sync to list at least one registered contact.
        AppHost.waitFor(() -> !ContactHelper_.getInstance_(home).getAllRegisteredContactsSorted().isEmpty(), 30000);
        return home;
    }

    /** The conversation Zed starts with Ben from the new-chat button. */
    static Activity chat(Store.User[] ben, String subject, String text) throws Exception {
        Activity home = home(ben);
        home.findViewById(R.id.compose_button).performClick();
        Activity compose = AppHost.follow(home, 3000);
        compose.findViewById(R.id.ib_new_msg_add_contacts).performClick();
        Activity picker = AppHost.follow(compose, 3000);
        // The picker lists the contact by its phone-book name.
        ChatHost.tap(picker, "Ben");
        ChatHost.tap(picker, "Done");
        ChatHost.result(compose, picker);
        return ChatHost.send(compose, subject, text);
    }

    @Test
    public void aPersonalTextToAPhoneContactReachesTheirPendingItems() throws Exception {
        Store.User[] ben = new Store.User[1];
        Activity conv = chat(ben, "Lunch", "Hi Ben");
        assertEquals("ConversationListActivity_", conv.getClass().getSimpleName());
        ChatHost.text(conv, "Hi Ben");
        assertEquals(1, quiet(ben[0]).size());
        BSONObject got = quiet(ben[0]).get(0);
        assertEquals("Hi Ben", got.get("msg"));
        assertEquals("Lunch", got.get("sub"));
        // The sender is the signed-in 91110005 with the 65 prefix.
        assertEquals("6591110005", got.get("sender"));
    }

    @Test
    public void theSubjectIsChangedAndTheMembersShownBeforeLeaving() throws Exception {
        Store.User[] ben = new Store.User[1];
        Activity conv = chat(ben, "Lunch", "Hi Ben");
        AppHost.tapMenu(conv, R.id.mi_con_change_subject);
        // The subject dialog's field is found by its current text, Lunch.
        android.widget.EditText input = (android.widget.EditText) ChatHost.find(
                org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Lunch");
        input.setText("Dinner");
        ChatHost.tap(conv, "OK");
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "Dinner") != null, 10000);
        // The subject change arrives as ben's second msg item, and the whole list is the failure
        // message, so a mismatch shows every item.
        AppHost.waitFor(() -> quiet(ben[0]).size() == 2, 10000);
        assertEquals(String.valueOf(quiet(ben[0])), "Dinner", quiet(ben[0]).get(1).get("newsub"));

        AppHost.tapMenu(conv, R.id.mi_con_list_info);
        Activity info = AppHost.follow(conv, 3000);
        assertEquals("ConversationInfoActivity_", info.getClass().getSimpleName());
        AppHost.waitFor(() -> ChatHost.find(info.getWindow().getDecorView(), "Ben") != null, 10000);
        info.findViewById(R.id.b_con_info_leave_group).performClick();
        ChatHost.tap(info, "Yes");
        AppHost.waitFor(() -> quiet(ben[0]).size() == 3, 10000);
        // Leaving arrives as the third item, naming the leaver's own number in delrecip.
        assertEquals("6591110005", quiet(ben[0]).get(2).get("delrecip"));
    }

    @Test
    public void aMemberRemovedByAnotherIsToldAndCannotWriteThere() throws Exception {
        Store.User[] ben = new Store.User[1];
        Activity conv = chat(ben, "Lunch", "Hi Ben");
        String cid = (String) quiet(ben[0]).get(0).get("cid");
        // Ben's side removes the signed-in user by posting del_recip straight to the server with
        // an empty recip.
        ChatHost.post(ben[0], "cmd", "del_recip", "cid", cid, "sub", "Lunch", "recip", "", "delrecip", "6591110005");
        // Calls getUnack directly; the wait below then expects the removal notice on screen.
        hello.talksg.util.TokTokUtil_.getInstance_(conv).getUnack(conv);
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "6598765432 removed Zed Ong") != null, 20000);

        ((android.widget.EditText) conv.findViewById(R.id.et_conversation_list_msg)).setText("Still there?");
        conv.findViewById(R.id.b_conversation_list_send).performClick();
        // The message shows with its resend icon and ben still holds only the first item, so a
        // removed member's text is not delivered.
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "Still there?") != null
                && ChatHost.row(conv, "Still there?").findViewById(R.id.iv_outgoing_msg_resend).isShown(), 20000);
        assertEquals(1, quiet(ben[0]).size());
    }

    @Test
    public void theChatIsExportedByEmailOnlyToAValidAddress() throws Exception {
        Store.User[] ben = new Store.User[1];
        Activity conv = chat(ben, "Lunch", "Hi Ben");
        AppHost.tapMenu(conv, R.id.mi_con_list_info);
        Activity info = AppHost.follow(conv, 3000);
        export(info, "zed at example");
        // An address without an @ is refused with a toast, and the toast text must match exactly.
        AppHost.waitFor(() -> "Invalid email addresss! Please enter a valid email address."
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10000);
        // Surrounding spaces and capitals are accepted: the mail begins with the trimmed,
        // lower-cased address.
        export(info, " Zed@Example.com ");
        AppHost.waitFor(() -> !AppHost.server().store.emails.isEmpty(), 10000);
        String mail = AppHost.server().store.emails.get(0);
        assertTrue(mail, mail.startsWith("zed@example.com | Conversation export from 6591110005 | conversation history.zip ("));
        AppHost.waitFor(() -> ChatHost.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Sent to zed@example.com.") != null, 10000);
        // Exactly one mail exists, so the refused address sent nothing.
        assertEquals(1, AppHost.server().store.emails.size());
    }

    /** Taps Export conversation, writes the address into its dialog and taps Export. */
    private static void export(Activity info, String address) {
        ChatHost.tap(info, "Export conversation");
        OrgChatInfoJobsTest.findEdit(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(address);
        ChatHost.tap(info, "Export");
    }

    /**
     * Reads ben's msg items, wrapping checked exceptions as in the enterprise tests.
     */
    private static java.util.List<BSONObject> quiet(Store.User u) {
        try {
            return ChatHost.pending(u, "msg");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aReplySentWhileTheServerIsUnreachableFailsAndIsResent() throws Exception {
        Store.User[] ben = new Store.User[1];
        Activity conv = chat(ben, "Lunch", "Hi Ben");
        hello.talksg.activity.pref.TalkSGPref_ pref = new hello.talksg.activity.pref.TalkSGPref_(conv);
        pref.edit().serverUrls().put("http://127.0.0.1:9/").apply();
        ((android.widget.EditText) conv.findViewById(R.id.et_conversation_list_msg)).setText("Are you there?");
        conv.findViewById(R.id.b_conversation_list_send).performClick();
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "Are you there?") != null
                && ChatHost.row(conv, "Are you there?").findViewById(R.id.iv_outgoing_msg_resend).isShown(), 120000);
        assertEquals(1, quiet(ben[0]).size());
        // Restoring the stub server's URL before tapping resend lets the second attempt reach ben
        // as the second msg item with the same text.
        pref.edit().serverUrls().put(AppHost.server().url()).apply();
        ChatHost.row(conv, "Are you there?").findViewById(R.id.iv_outgoing_msg_resend).performClick();
        AppHost.waitFor(() -> quiet(ben[0]).size() == 2, 20000);
        assertEquals("Are you there?", quiet(ben[0]).get(1).get("msg"));
    }
}
