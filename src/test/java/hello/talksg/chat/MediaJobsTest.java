/*
 * Robolectric tests of sending a photo in an organisation chat. A JPEG is written into the app's
 * files and handed to compose as a picked list. It is then previewed full screen, sent, and
 * checked both as an uploaded URL on the test server and as a full-screen image again. sendPhoto
 * fixes the order: recipients first, then the picked list, then the preview's result handed back
 * before Send.
 */
package hello.talksg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.bson.BSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.entity.MediaInfo;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /** A small photo on the phone, as the gallery lists it. */
    static File jpeg(Activity a) throws Exception {
        // A 60×30 image is exactly 2:1, which lets shown tell the real photo from a square
        // placeholder.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(60, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        File f = new File(a.getFilesDir(), "photo.jpg");
        javax.imageio.ImageIO.write(img, "jpg", f);
        return f;
    }

    /** Alice picks a photo for Ben in compose, sees it full screen and sends it; the conversation that opens. */
    static Activity sendPhoto(Store.User ben) throws Exception {
        Activity compose = ChatHost.compose(ChatHost.homeIn("1"), "Recipients can reply to everyone");
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        // what the gallery screen hands back when a photo is picked
        ArrayList<MediaInfo> picked = new ArrayList<>();
        picked.add(new MediaInfo(jpeg(compose).getPath()));
        ((hello.talksg.activity.EnComposeNewMessageActivity) compose).onActivityResult(10008, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("pickedList", picked));
        Activity preview = AppHost.follow(compose, 3000);
        assertEquals("ImagePreviewPagerActivity_", preview.getClass().getSimpleName());
        shown(preview, R.id.image);
        // The preview's send item finishes it, and result then hands its outcome back to compose.
        AppHost.tapMenu(preview, R.id.mi_send);
        ChatHost.result(compose, preview);
        // An empty text makes the photo the whole message.
        return ChatHost.send(compose, "Photo", "");
    }

    /** Waits until the image view shows the 2:1 photo (not the square placeholder or error picture). */
    static void shown(Activity a, int id) {
        AppHost.waitFor(() -> {
            // The view can be missing before layout and have no drawable before loading, so both
            // cases count as not shown yet.
            android.graphics.drawable.Drawable d = a.findViewById(id) == null ? null : ((ImageView) a.findViewById(id)).getDrawable();
            // An intrinsic width of exactly twice the height, 60 by 30 for the written photo,
            // means the real photo is shown.
            return d != null && d.getIntrinsicWidth() == 2 * d.getIntrinsicHeight();
        }, 15000);
    }

    @Test
    public void aPickedImageIsUploadedAndItsUrlReachesTheRecipient() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        sendPhoto(ben);
        BSONObject got = ChatHost.pending(ben, "en_msg").get(0);
        // The recipient's imgurl must point under the server's image URL, which shows the photo
        // was uploaded rather than sent as a local path.
        assertTrue(String.valueOf(got.get("imgurl")), String.valueOf(got.get("imgurl")).startsWith(AppHost.server().imgUrl() + "/"));
        // Fetching the URL must return bytes, so the upload was stored.
        assertTrue(new java.net.URL((String) got.get("imgurl")).openStream().readAllBytes().length > 0);
    }

    @Test
    public void aSentImageOpensFullScreenFromTheConversationAndByItsUrl() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Activity conv = sendPhoto(ben);
        // The outgoing picture view appears only once the sent message's row is drawn.
        AppHost.waitFor(() -> conv.findViewById(R.id.iv_outgoing_pic) != null, 10000);
        conv.findViewById(R.id.iv_outgoing_pic).performClick();
        Activity pager = AppHost.follow(conv, 3000);
        assertEquals("ImagePreviewPagerActivity_", pager.getClass().getSimpleName());
        shown(pager, R.id.image);
        String url = (String) ChatHost.pending(ben, "en_msg").get(0).get("imgurl");
        // Opens the single-image preview from nothing but the URL the recipient got.
        Activity single = AppHost.start(hello.talksg.activity.ImagePreviewActivity_.intent(conv).saveable(false).mediaInfo(new MediaInfo(url, 1001)).get());
        shown(single, R.id.iv_image_preview);
    }
}
