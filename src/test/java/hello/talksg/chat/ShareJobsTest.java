/*
 * Checks what happens when another app shares text or a photo into this one. The share opens home
 * with the share bar visible, and the shared content either fills a new message or is sent as a
 * reply in a conversation picked from home. toApp resolves an intent to this app's share activity
 * and grants contacts and storage permissions. photoShare builds a small JPEG behind a content
 * URI, benGets waits for the recipient's en_msg items, and uploaded checks an image URL against
 * the stub server's image store.
 */
package hello.talksg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.bson.BSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.core.helper.EnConversationHelper_;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    @Test
    public void sharedTextGoesHomeAndIntoANewMessage() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See the new roster");
        // setPackage limits resolution to this app, so the package manager returns its own share
        // activity, whose component is then set explicitly.
        share.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                share.setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0).activityInfo.getComponentName());
        Activity home = ChatHost.homeIn(AppHost.start(share), "1");
        assertEquals("HomeActivity_", home.getClass().getSimpleName());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_share_info_bar).getVisibility());
        Activity compose = ChatHost.compose(home, "Recipients can reply to everyone");
        // The shared text is already in the message field when compose opens.
        assertEquals("See the new roster", ((EditText) compose.findViewById(R.id.et_conversation_list_msg)).getText().toString());
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        // The send button raises a confirmation whose Send must also be tapped before anything
        // reaches ben.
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

    /** What another app sends: its intent resolved to this app's share target. */
    static Intent toApp(Intent share) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // the access the user granted when first using the app
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return share.setComponent(app.getPackageManager().resolveActivity(share.setPackage(app.getPackageName()), 0).activityInfo.getComponentName());
    }

    /** A gallery app's photo share, as its content provider hands the photo out. */
    static Intent photoShare() throws Exception {
        java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
        // A blank 60 × 30 RGB image encoded as JPEG gives real image bytes to upload.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(60, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        Uri photo = Uri.parse("content://com.example.gallery/photos/7");
        // Robolectric's content resolver returns these bytes when the app opens the content URI.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(jpg.toByteArray()));
        return toApp(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo));
    }

    /** Ben's pending chat items, once there are n. */
    static java.util.List<BSONObject> benGets(Store.User ben, int n) {
        // A one-element list holds the latest result because a lambda can only capture effectively
        // final locals; the inner List.of() is the empty start, replaced on each poll.
        java.util.List<java.util.List<BSONObject>> got = new java.util.ArrayList<>(java.util.List.of(java.util.List.of()));
        AppHost.waitFor(() -> {
            try {
                got.set(0, ChatHost.pending(ben, "en_msg"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Ends once at least n items are present, so later items may already be included.
            return got.get(0).size() >= n;
        }, 20000);
        return got.get(0);
    }

    /** An uploaded image's URL: on the stub server's image store, and it serves the picture. */
    static void uploaded(String url) throws Exception {
        // The URL must start with the image store's base plus a slash, and fetching it must return
        // at least one byte.
        assertTrue(url, url.startsWith(AppHost.server().imgUrl() + "/"));
        assertTrue(new java.net.URL(url).openStream().readAllBytes().length > 0);
    }

    @Test
    public void aSharedImageGoesIntoANewMessageAndIsUploaded() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Activity home = ChatHost.homeIn(AppHost.start(photoShare()), "1");
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_share_info_bar).getVisibility());
        Activity compose = ChatHost.compose(home, "Recipients can reply to everyone");
        // The shared photo shows as one attachment in the grid before the message is sent.
        AppHost.waitFor(() -> ((GridView) compose.findViewById(R.id.gv_conv_list_attach_images)).getCount() == 1, 5000);
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        // The text is empty, so the photo alone is the message.
        Activity conv = ChatHost.send(compose, "Photo", "");
        String url = (String) benGets(ben, 1).get(0).get("imgurl");
        uploaded(url);
        AppHost.waitFor(() -> conv.findViewById(R.id.iv_outgoing_pic) != null, 10000);
        // The newest enterprise thread for eid 1 is the one just created, and its latest message
        // keeps the full image bytes locally.
        String tid = EnConversationHelper_.getInstance_(conv).getEnThreadsByEidOrderByLastUpdated("1").get(0).getId();
        assertTrue(EnConversationHelper_.getInstance_(conv).getLatestMessageForThreadId(tid).getFullImage().length > 0);
    }

    @Test
    public void sharedTextAndImageAreSentAsRepliesInAChosenConversation() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        // Ben first sends into thread t-lunch, so there is a conversation to pick from home.
        ChatHost.enSend(ben, "c2", "t-lunch", "Lunch", "c1", "Lunch at noon?");
        Activity home = ChatHost.homeIn(AppHost.start(toApp(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Count me in"))), "1");
        AppHost.waitFor(() -> ChatHost.find(home.getWindow().getDecorView(), "Lunch") != null, 20000);
        ChatHost.tap(home, "Lunch");
        // Tapping a conversation while a share waits asks for confirmation, naming that
        // conversation.
        ChatHost.text(home, "Share in \"Lunch\" ?");
        ChatHost.tap(home, "OK");
        Activity conv = AppHost.follow(home, 3000);
        BSONObject got = benGets(ben, 1).get(0);
        assertEquals("t-lunch", got.get("cid"));
        assertEquals("Count me in", got.get("msg"));
        AppHost.waitFor(() -> ChatHost.find(conv.getWindow().getDecorView(), "Count me in") != null, 5000);
        assertEquals("Count me in", EnConversationHelper_.getInstance_(conv).getLatestMessageForThreadId("t-lunch").getText());
        // Closes the first conversation before the photo share starts the app again.
        conv.finish();

        Activity home2 = ChatHost.homeIn(AppHost.start(photoShare()), "1");
        AppHost.waitFor(() -> ChatHost.find(home2.getWindow().getDecorView(), "Lunch") != null, 20000);
        ChatHost.tap(home2, "Lunch");
        ChatHost.tap(home2, "OK");
        Activity conv2 = AppHost.follow(home2, 3000);
        // The photo reply is ben's second item, in the same thread, with an uploaded image.
        got = benGets(ben, 2).get(1);
        assertEquals("t-lunch", got.get("cid"));
        uploaded((String) got.get("imgurl"));
        AppHost.waitFor(() -> conv2.findViewById(R.id.iv_outgoing_pic) != null, 10000);
        assertTrue(EnConversationHelper_.getInstance_(conv2).getLatestMessageForThreadId("t-lunch").getFullImage().length > 0);
    }
}
