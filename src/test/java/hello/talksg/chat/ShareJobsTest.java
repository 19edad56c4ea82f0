package hello.talksg.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hello.talksg.AppHost;
import hello.talksg.R;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    @Test
    public void sharedTextGoesHomeAndIntoANewMessage() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See the new roster");
        share.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                share.setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0).activityInfo.getComponentName());
        Activity home = ChatHost.homeIn(AppHost.start(share), "1");
        assertEquals("HomeActivity_", home.getClass().getSimpleName());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_share_info_bar).getVisibility());
        Activity compose = ChatHost.compose(home, "Recipients can reply to everyone");
        assertEquals("See the new roster", ((EditText) compose.findViewById(R.id.et_conversation_list_msg)).getText().toString());
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        compose.findViewById(R.id.b_conversation_list_send).performClick();
        ChatHost.tap(compose, "Send");
        AppHost.waitFor(() -> {
            try {
                return !ChatHost.pending(ben, "en_msg").isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        assertEquals("See the new roster", ChatHost.pending(ben, "en_msg").get(0).get("msg"));
    }
}
