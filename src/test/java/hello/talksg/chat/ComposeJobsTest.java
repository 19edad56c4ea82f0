package hello.talksg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.bson.BSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hello.talksg.AppHost;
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
        assertEquals("ConversationListActivity_", conv.getClass().getSimpleName());
        ChatHost.text(conv, "Hello Ben");
        BSONObject got = null;
        BSONObject pending = ChatHost.pending(ben);
        for (String k : pending.keySet()) {
            if (pending.get(k) instanceof BSONObject && "en_msg".equals(((BSONObject) pending.get(k)).get("type"))) {
                got = (BSONObject) pending.get(k);
            }
        }
        assertEquals("Hello Ben", got.get("msg"));
        assertEquals("Roster", got.get("sub"));
        assertTrue(((BSONObject) got.get("sender")).containsField("c1"));
    }
}
