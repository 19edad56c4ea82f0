/*
 * Saves one thread and three messages through ConversationHelper and reads them back. The messages
 * get timestamps one, two and three seconds after now. Asking for two of thread t1's messages
 * returns two, and the first is "hello 3", so the newest come first. All three saved messages
 * count as unread.
 */
package hello.talksg.core.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.ConversationThread;

/** The encrypted database (here through the SQLCipher stand-in) as the app's helpers use it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void aConversationAndItsMessagesAreSavedAndReadBack() {
        Context c = RuntimeEnvironment.getApplication();
        ConversationHelper helper = ConversationHelper_.getInstance_(c);
        ConversationThread thread = new ConversationThread();
        thread.setId("t1");
        thread.setSubject("Lunch");
        thread.setLastUpdated(new Date(2000));
        helper.createOrUpdateThread(thread);
        for (int i = 1; i <= 3; i++) {
            ConversationMessage m = new ConversationMessage();
            m.setId("m" + i);
            m.setThreadId("t1");
            m.setText("hello " + i);
            m.setFrom("6591234567");
            // 1000L keeps the product a long, so the offset is added to the millisecond time
            // without int arithmetic.
            m.setTimestamp(new Date(System.currentTimeMillis() + 1000L * i));
            helper.createMessage(m);
        }
        // The second argument caps the result: 2L out of three stored messages gives two.
        List<ConversationMessage> back = helper.getMessagesByThreadId("t1", 2L);
        assertEquals(2, back.size());
        assertEquals("hello 3", back.get(0).getText());
        assertEquals("Lunch", helper.getThreadById("t1").getSubject());
        assertEquals(3, helper.getUnreadCountForThreadId("t1"));
    }
}
