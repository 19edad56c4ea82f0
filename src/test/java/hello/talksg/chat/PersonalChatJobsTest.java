package hello.talksg.chat;

import static org.junit.Assert.assertEquals;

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
        java.lang.reflect.Method with = hello.talksg.directory.PhoneBook.class.getDeclaredMethod("with", String[][].class);
        with.setAccessible(true);
        with.invoke(null, (Object) people);
    }

    /** Home of a personal-only user whose phone holds Ben, a registered user, once the contact sync found him. */
    static Activity home(Store.User[] ben) throws Exception {
        AppHost.signedIn("91110005", "Zed Ong");
        ben[0] = AppHost.server().store.newUser("6598765432");
        phoneBook(new String[] {"Ben", "98765432"});
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        AppHost.waitFor(() -> !ContactHelper_.getInstance_(home).getAllRegisteredContactsSorted().isEmpty(), 30000);
        return home;
    }

    @Test
    public void aPersonalTextToAPhoneContactReachesTheirPendingItems() throws Exception {
        Store.User[] ben = new Store.User[1];
        Activity home = home(ben);
        home.findViewById(R.id.compose_button).performClick();
        Activity compose = AppHost.follow(home, 3000);
        compose.findViewById(R.id.ib_new_msg_add_contacts).performClick();
        Activity picker = AppHost.follow(compose, 3000);
        ChatHost.tap(picker, "Ben");
        ChatHost.tap(picker, "Done");
        ChatHost.result(compose, picker);
        Activity conv = ChatHost.send(compose, "Lunch", "Hi Ben");
        assertEquals("ConversationListActivity_", conv.getClass().getSimpleName());
        ChatHost.text(conv, "Hi Ben");
        BSONObject got = ChatHost.pending(ben[0], "msg").get(0);
        assertEquals("Hi Ben", got.get("msg"));
        assertEquals("Lunch", got.get("sub"));
        assertEquals("6591110005", got.get("sender"));
    }
}
