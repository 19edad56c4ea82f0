/*
 * Exercises how the app fetches items that another user leaves for it on the server, and where it
 * stores each kind in its local database. Ben posts messages through Peer, and they wait in
 * Alice's server queue. Launching the app, or calling getUnack, makes it fetch them. The fetched
 * helper then waits until the server queue is empty and the expected local row exists. The chat
 * builder is reused by the other test classes. The recipients helper flattens a thread's
 * recipients to contact ids so a thread can be compared with a plain list.
 */
package hello.talksg.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hello.talksg.AppHost;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.message.enterprise.EnSendMessage;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.enterprise.EnAddRecipMessage;
import hello.talksg.entity.message.enterprise.EnChangeSubjectMessage;
import hello.talksg.entity.message.enterprise.EnCreateVoteMessage;
import hello.talksg.entity.message.enterprise.EnDelRecipMessage;
import hello.talksg.entity.message.enterprise.EnEndVoteMessage;
import hello.talksg.entity.message.enterprise.EnPollAnswerMessage;
import org.bson.BasicBSONObject;
import hello.talksg.util.TokTokUtil_;
import server.Store;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PendingItemsJobsTest {

    /**
     * Builds an en_msg for organisation 1, sent by contact c2 to the comma-separated contact ids
     * in to. The message id comes from the text: "shift 3" gets "local-shift 3". Two messages with
     * the same text therefore share an id.
     */
    static EnSendMessage chat(String cid, String to, String text) {
        EnSendMessage m = new EnSendMessage();
        m.setEid("1");
        m.setType("en_msg");
        m.setThreadId(cid);
        m.setSubject("Roster");
        m.setRecip(to);
        m.setReply("all");
        m.setMyid("c2");
        m.setCreator("c2");
        m.setMessage(text);
        m.setMessageId("local-" + text);
        m.setMsgType(1000);
        return m;
    }

    @Test
    public void pendingMessagesAreStoredDeletedOnTheServerAndPaged() throws Exception {
        Store.User alice = AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = Peer.user("6598765432");
        // Twenty-one messages from Ben, all queued for Alice before the app is started.
        for (int i = 1; i <= 21; i++) {
            Peer.send(ben, chat("t-ben", "c1", "shift " + i));
        }
        // All 21 wait on the server before launch, so launching the app is what starts the fetch.
        assertEquals(21, Peer.pending(alice).size());
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        EnConversationHelper_ db = EnConversationHelper_.getInstance_(home);
        // Ready only when Alice's server queue is empty and the newest stored message in t-ben is
        // "shift 21", the last one sent.
        AppHost.waitFor(() -> {
            try {
                return Peer.pending(alice).isEmpty() && db.getLatestMessageForThreadId("t-ben") != null
                        && "shift 21".equals(db.getLatestMessageForThreadId("t-ben").getText());
            } catch (Exception e) {
                // Peer.pending declares Exception, which a BooleanSupplier can't throw. It is
                // rethrown unchecked, so the wait fails instead of silently retrying.
                throw new IllegalStateException(e);
            }
        }, 30000);
        EnConversationThread t = db.getThreadById("t-ben");
        assertEquals("1", t.getEid());
        // The earliest stored message being "shift 1" shows the first messages were kept as well,
        // not only the latest ones.
        assertEquals("shift 1", db.getEarliestMessageForThreadId("t-ben").getText());
    }

    /**
     * Waits up to 30 seconds for two things together: an empty server queue for the user, and the
     * caller's own check of local data. An empty queue alone would not show that the items were
     * stored.
     */
    static void fetched(Store.User u, java.util.function.BooleanSupplier landed) {
        AppHost.waitFor(() -> {
            try {
                return Peer.pending(u).isEmpty() && landed.getAsBoolean();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 30000);
    }

    /**
     * Keeps the order of getRecipients, so comparing the result with a list also checks order.
     */
    static List<String> recipients(EnConversationThread t) {
        List<String> ids = new ArrayList<>();
        for (EnterpriseRecipient r : t.getRecipients()) {
            ids.add(r.getContactId());
        }
        return ids;
    }

    @Test
    public void eachKindOfPendingItemLandsWhereTheAppPutsIt() throws Exception {
        Store.User alice = AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = Peer.user("6598765432");
        // Ben's first chat creates thread t-ben with recipients c1 and c3 before the app starts,
        // so the later items have a stored thread and message to change.
        Peer.send(ben, chat("t-ben", "c1,c3", "hello"));
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        EnConversationHelper_ db = EnConversationHelper_.getInstance_(home);
        EnVoteHelper_ votes = EnVoteHelper_.getInstance_(home);
        fetched(alice, () -> db.getThreadById("t-ben") != null);
        // The id the app gave the first message when it stored it; the queued edit names it as
        // msgRef.
        String first = db.getLatestMessageForThreadId("t-ben").getId();

        // A subject change, adding c4 and removing c3 follow. From c1 and c3, with sender c2, the
        // end state asserted below is c1, c2, c4.
        EnChangeSubjectMessage sub = new EnChangeSubjectMessage();
        sub.setEid("1");
        sub.setThreadId("t-ben");
        sub.setMyid("c2");
        sub.setContactId("c2");
        sub.setRecip("c1,c3");
        sub.setNewSubject("Weekend roster");
        Peer.send(ben, sub);
        EnAddRecipMessage add = new EnAddRecipMessage();
        add.setEid("1");
        add.setCid("t-ben");
        add.setSender("c2");
        add.setAddrecip("c4");
        Peer.send(ben, add);
        EnDelRecipMessage del = new EnDelRecipMessage();
        del.setEid("1");
        del.setCid("t-ben");
        del.setSender("c2");
        del.setDelrecip("c3");
        Peer.send(ben, del);
        // The edit is put straight into Alice's server queue as a raw document, not posted as Ben.
        Peer.queue(alice, new BasicBSONObject("type", "en_edit").append("action", "msg_edit").append("eid", "1")
                .append("cid", "t-ben").append("msgRef", first).append("msg", "hello (edited)"));

        // A vote in conversation v-ben with poll id p-ben and options o-Yes and o-No. Ben's answer
        // and the end of the vote that follow both refer to p-ben.
        EnCreateVoteMessage vote = new EnCreateVoteMessage();
        vote.setEid("1");
        vote.setQuestion("Lunch on Friday?");
        vote.setCreator("c2");
        vote.setRecip("c1");
        vote.setCid("v-ben");
        vote.setRefId("p-ben");
        vote.setDurationInMinutes(60);
        vote.setReply("all");
        List<EnVoteOption> options = new ArrayList<>();
        for (String o : new String[] {"Yes", "No"}) {
            EnVoteOption opt = new EnVoteOption();
            opt.setOptionId("o-" + o);
            opt.setText(o);
            options.add(opt);
        }
        vote.setVoteOptions(options);
        Peer.send(ben, vote);
        EnPollAnswerMessage ans = new EnPollAnswerMessage();
        ans.setEid("1");
        ans.setRefId("p-ben");
        ans.setUpdateId("u1");
        ans.setCreator("c2");
        ans.setSender("c2");
        ans.setSelectedOptionIDs(Arrays.asList("o-Yes"));
        Peer.send(ben, ans);
        EnEndVoteMessage end = new EnEndVoteMessage();
        end.setEid("1");
        end.setRefId("p-ben");
        end.setCreator("c2");
        end.setSender("c2");
        Peer.send(ben, end);
        // Seven items wait: subject, add, remove, edit, vote, answer and end. The first chat was
        // fetched at launch and is not counted.
        assertEquals(7, Peer.pending(alice).size());

        // Asks the app to fetch now. The wait checks for a closed vote with status 0, since the
        // end of the vote is the last item queued, together with an emptied queue.
        TokTokUtil_.getInstance_(home).getUnack(home);
        fetched(alice, () -> {
            EnVoteThread v = votes.getVoteThreadById("p-ben");
            return v != null && v.getStatus() == 0 && v.isClosed();
        });
        EnConversationThread t = db.getThreadById("t-ben");
        assertEquals("Weekend roster", t.getSubject());
        assertEquals(Arrays.asList("c1", "c2", "c4"), recipients(t));
        assertEquals("hello (edited)", db.getMessageByIdThreadIdEnterpriseId(first, "t-ben", "1").getText());
        assertEquals("Lunch on Friday?", votes.getVoteThreadById("p-ben").getQuestion());
        assertEquals("p-ben", db.getThreadById("v-ben").getPid());
        // The end of the vote also shows up as the newest message in v-ben. Its type is 900 and
        // its text names Ben by his directory name.
        assertEquals(900, db.getLatestMessageForThreadId("v-ben").getType());
        assertEquals("Benjamin Lim ended the vote", db.getLatestMessageForThreadId("v-ben").getText());
    }
}
