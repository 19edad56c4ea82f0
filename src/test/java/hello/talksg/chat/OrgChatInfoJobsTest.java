/*
 * Exercises the info screen of an enterprise chat that the signed-in creator starts with one
 * directory member. It covers changing the reply mode, exporting by email, creating a group from
 * the participants, muting for a custom time, adding and removing a group and a person, and
 * changing how long the chat is kept. picnicInfo and withVolunteers build the shared starting
 * state, and serverInfo reads the thread back from the stub server as the creator's device would.
 * pendingOf and pending turn checked exceptions from ChatHost.pending into unchecked ones for use
 * inside waits, and findEdit is package-visible for other tests to reach text fields in dialogs.
 */
package hello.talksg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.bson.BSON;
import org.bson.BSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.ui.CustomProgressDialog;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import server.Store;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class OrgChatInfoJobsTest {

    @Test
    public void theCreatorSetsReplyModeExportsAndMutes() throws Exception {
        Store.User alice = AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Activity compose = ChatHost.compose(ChatHost.homeIn("1"), "Recipients can reply to everyone");
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        Activity conv = ChatHost.send(compose, "Picnic", "Picnic on Sunday");
        AppHost.tapMenu(conv, R.id.mi_con_list_info);
        Activity info = AppHost.follow(conv, 3000);

        ChatHost.tap(info, "Reply mode");
        ChatHost.tap(info, "Recipients cannot reply");
        AppHost.waitFor(() -> ChatHost.find(info.getWindow().getDecorView(), "No Reply") != null, 5000);
        // The reply mode change reaches ben as a second en_msg item after the original message, so
        // index 1 holds new_reply_mode; waiting for a size of exactly two avoids reading it before
        // it arrives.
        AppHost.waitFor(() -> pending(ben).size() == 2, 10000);
        assertEquals("none", pending(ben).get(1).get("new_reply_mode"));

        ChatHost.tap(info, "Export conversation");
        Dialog d = ShadowDialog.getLatestDialog();
        findEdit(d.getWindow().getDecorView()).setText("alice@example.com");
        ChatHost.tap(info, "Export");
        AppHost.waitFor(() -> !AppHost.server().store.emails.isEmpty(), 10000);
        assertTrue(AppHost.server().store.emails.get(0).startsWith("alice@example.com | Conversation export"));
        // a group made from the chat after the export shows no export progress
        AppHost.waitFor(() -> !CustomProgressDialog.isShowingPd(), 10000);
        ChatHost.tap(info, "Create my group from participants");
        findEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Picnic group");
        ChatHost.tap(info, "Create");
        // Checked at once after the tap, before the group confirmation is awaited, so any progress
        // dialog seen here belongs to this step.
        assertFalse(CustomProgressDialog.isShowingPd());
        AppHost.waitFor(() -> AppHost.screen(info).contains("New Group Created"), 10000);

        ChatHost.tap(info, "Mute notifications");
        Activity mute = AppHost.follow(info, 3000);
        ChatHost.tap(mute, "Unmuted");
        ChatHost.tap(mute, "Custom…");
        Activity picker = AppHost.follow(mute, 3000);
        // The picker is expected to open at 8 hour(s), and Done accepts that value unchanged; the
        // mute_until bounds below follow from it.
        ChatHost.text(picker, "8 hour(s)");
        ChatHost.tap(picker, "Done");
        ChatHost.result(mute, picker);
        // The Unmuted label disappearing is the on-screen sign that the mute took effect.
        AppHost.waitFor(() -> ChatHost.find(mute.getWindow().getDecorView(), "Unmuted") == null, 10000);
        String cid = conv.getIntent().getStringExtra("thread_id");
        BSONObject reply = ChatHost.post(alice, "cmd", "en_conversation_info", "eid", "1", "cid", cid);
        // The en_conversation_info reply carries a Base64 string of a BSON document keyed by
        // conversation id, so decoding both layers and picking cid yields this thread's stored
        // fields.
        BSONObject thread = (BSONObject) BSON.decode(Base64.getDecoder().decode((String) reply.get("result"))).get(cid);
        long until = (Long) thread.get("mute_until");
        // With 8 hours chosen, mute_until must lie between 7 and 9 hours from now; at now = 0 that
        // window is 25,200,000 to 32,400,000 ms, leaving an hour either side for time spent in the
        // test.
        assertTrue(until > System.currentTimeMillis() + 7 * 3600_000L && until < System.currentTimeMillis() + 9 * 3600_000L);
    }

    @Test
    public void theCreatorAddsAGroup() throws Exception {
        Store.User[] ben = new Store.User[1];
        Activity info = withVolunteers(ben);
        // The add reaches ben as an en_add_recip item whose recip document has a field named g4.
        assertTrue(((BSONObject) pendingOf(ben[0], "en_add_recip").get(0).get("recip")).containsField("g4"));
        ChatHost.text(info, "Volunteers");
    }

    @Test
    public void theCreatorRemovesAGroupAndAPersonButNotHerself() throws Exception {
        Store.User[] ben = new Store.User[1];
        Activity info = withVolunteers(ben);
        // The row must be on screen before it can be long-pressed, since the list fills in after
        // the add.
        AppHost.waitFor(() -> ChatHost.find(info.getWindow().getDecorView(), "Volunteers") != null, 10000);
        // the name on a row is what takes the long press
        ChatHost.text(info, "Volunteers").performLongClick();
        ChatHost.text(info, "Are you sure you want to remove Volunteers from conversation?");
        ChatHost.tap(info, "Yes");
        // The group removal reaches ben as one en_del_recip item whose delrecip starts with g4.
        AppHost.waitFor(() -> pendingOf(ben[0], "en_del_recip").size() == 1, 10000);
        assertTrue(((String) pendingOf(ben[0], "en_del_recip").get(0).get("delrecip")).startsWith("g4"));
        AppHost.waitFor(() -> ChatHost.find(info.getWindow().getDecorView(), "Volunteers") == null, 10000);
        String cid = info.getIntent().getStringExtra("thread_id");
        EnConversationThread t = EnConversationHelper_.getInstance_(info).getThreadById(cid);
        // After the group is removed, the local thread keeps two recipients and the server's recip
        // no longer mentions g4, so local and server agree.
        assertEquals(2, t.getRecipients().size());
        assertFalse(serverInfo(cid).get("recip").toString().contains("g4"));

        // Long-pressing the creator's own row gives a refusal with only OK instead of the Yes
        // prompt, and nothing is queued for it, which the count of two below confirms.
        ChatHost.text(info, "You").performLongClick();
        ChatHost.text(info, "You are not allowed to remove yourself from conversation.");
        ChatHost.tap(info, "OK");
        ChatHost.text(info, "Benjamin Lim").performLongClick();
        ChatHost.tap(info, "Yes");
        AppHost.waitFor(() -> pendingOf(ben[0], "en_del_recip").size() == 2, 10000);
        // The person is removed by the contact id c2, not by a mobile number.
        assertEquals("c2", pendingOf(ben[0], "en_del_recip").get(1).get("delrecip"));
        AppHost.waitFor(() -> ChatHost.find(info.getWindow().getDecorView(), "Benjamin Lim") == null, 10000);
    }

    @Test
    public void aChatIsKeptAYearAndItsCreatorChangesThat() throws Exception {
        Activity info = picnicInfo(new Store.User[1]);
        String cid = info.getIntent().getStringExtra("thread_id");
        // A new chat is kept one calendar year; the stored expiry must be within five minutes
        // (300,000 ms) of now plus a year, to allow for time spent in setup.
        long kept = EnConversationHelper_.getInstance_(info).getThreadById(cid).getPersistentExpire();
        java.util.Calendar inAYear = java.util.Calendar.getInstance();
        inAYear.add(java.util.Calendar.YEAR, 1);
        assertTrue(Math.abs(inAYear.getTimeInMillis() - kept) < 5 * 60_000L);
        // The expiry is shown in the dd MMM yyyy hh:mm a format, and that same label is the
        // control tapped below to open the duration picker.
        ChatHost.text(info, new java.text.SimpleDateFormat("dd MMM yyyy hh:mm a").format(new java.util.Date(kept)));
        assertEquals(kept, serverInfo(cid).get("persist_expire"));

        ChatHost.tap(info, new java.text.SimpleDateFormat("dd MMM yyyy hh:mm a").format(new java.util.Date(kept)));
        Activity picker = AppHost.follow(info, 3000);
        ((kankan.wheel.widget.WheelView) picker.findViewById(R.id.time_duration_days)).setCurrentItem(30);
        AppHost.tapMenu(picker, R.id.mi_duration_picker_done);
        ChatHost.result(info, picker);
        // Waits until the stored expiry differs from the yearly value before comparing, since the
        // update arrives after the picker closes.
        AppHost.waitFor(() -> EnConversationHelper_.getInstance_(info).getThreadById(cid).getPersistentExpire() != kept, 10000);
        long month = (Long) serverInfo(cid).get("persist_expire");
        assertEquals(month, EnConversationHelper_.getInstance_(info).getThreadById(cid).getPersistentExpire());
        // 30 days is 30 × 86,400,000 = 2,592,000,000 ms; the new expiry must be within five
        // minutes of now plus that, and local and server values must be equal.
        assertTrue(Math.abs(System.currentTimeMillis() + 30 * 86400_000L - month) < 5 * 60_000L);
    }

    /** The info screen of Alice's chat "Picnic" with Ben, opened from the conversation's menu. */
    private static Activity picnicInfo(Store.User[] ben) throws Exception {
        // The one-slot array hands the created user back to the caller while the method returns
        // the info screen.
        AppHost.signedIn("91234567", "Alice Tan");
        ben[0] = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben[0]);
        Activity compose = ChatHost.compose(ChatHost.homeIn("1"), "Recipients can reply to everyone");
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        Activity conv = ChatHost.send(compose, "Picnic", "Picnic on Sunday");
        AppHost.tapMenu(conv, R.id.mi_con_list_info);
        return AppHost.follow(conv, 3000);
    }

    /** The thread as the server keeps it, asked as Alice's device does. */
    private static BSONObject serverInfo(String cid) throws Exception {
        // The creator is found by 6591234567, the signed-in 91234567 with the 65 prefix the server
        // stores; get() throws if no such user exists.
        Store.User alice = AppHost.server().store.users.values().stream().filter(u -> u.mobile.equals("6591234567")).findFirst().get();
        BSONObject reply = ChatHost.post(alice, "cmd", "en_conversation_info", "eid", "1", "cid", cid);
        return (BSONObject) BSON.decode(Base64.getDecoder().decode((String) reply.get("result"))).get(cid);
    }

    /** Alice's chat "Picnic" with Ben, to which she added the group Volunteers from its info screen. */
    private static Activity withVolunteers(Store.User[] ben) throws Exception {
        Activity info = picnicInfo(ben);
        // The add menu first shows a dialog confirmed with OK, and only then does the group picker
        // open.
        AppHost.tapMenu(info, R.id.mi_con_info_menu_add);
        ChatHost.tap(info, "OK");
        Activity picker = AppHost.follow(info, 3000);
        ChatHost.tick(picker, "Volunteers");
        ChatHost.tap(picker, "Done");
        // Done in the picker opens a roles screen; its result goes back to the picker first and
        // the picker's to the info screen second.
        Activity roles = AppHost.follow(picker, 2000);
        ChatHost.tap(roles, "Done");
        ChatHost.result(picker, roles);
        ChatHost.result(info, picker);
        // The test is ready once ben holds exactly one en_add_recip item.
        AppHost.waitFor(() -> pendingOf(ben[0], "en_add_recip").size() == 1, 10000);
        return info;
    }

    /**
     * Wraps ChatHost.pending so callers, including waitFor lambdas, need not handle checked
     * exceptions; a failure becomes an IllegalStateException carrying the cause.
     */
    private static java.util.List<BSONObject> pendingOf(Store.User u, String type) {
        try {
            return ChatHost.pending(u, type);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same wrapping as pendingOf, with the type fixed to en_msg.
     */
    private static java.util.List<BSONObject> pending(Store.User u) {
        try {
            return ChatHost.pending(u, "en_msg");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first in child order, it returns the view itself if it is an EditText, else the first
     * EditText among its descendants, or null when there is none.
     */
    static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
