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
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        File f = new File(a.getFilesDir(), "photo.jpg");
        javax.imageio.ImageIO.write(img, "jpg", f);
        return f;
    }

    @Test
    public void aPickedImageIsUploadedAndItsUrlReachesTheRecipient() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = AppHost.server().store.newUser("6598765432");
        AppHost.server().directory.joined(ben);
        Activity compose = ChatHost.compose(ChatHost.homeIn("1"), "Recipients can reply to everyone");
        ChatHost.pick(compose, "Headquarters", "Benjamin Lim");
        // what the gallery screen hands back when a photo is picked
        ArrayList<MediaInfo> picked = new ArrayList<>();
        File photo = jpeg(compose);
        picked.add(new MediaInfo(photo.getPath()));
        ((hello.talksg.activity.EnComposeNewMessageActivity) compose).onActivityResult(10008, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("pickedList", picked));
        Activity preview = AppHost.follow(compose, 3000);
        assertEquals("ImagePreviewPagerActivity_", preview.getClass().getSimpleName());
        AppHost.waitFor(() -> ((ImageView) preview.findViewById(R.id.image)).getDrawable() != null, 10000);
        AppHost.tapMenu(preview, R.id.mi_send);
        ChatHost.result(compose, preview);
        ChatHost.send(compose, "Photo", "");
        BSONObject got = ChatHost.pending(ben, "en_msg").get(0);
        assertTrue(String.valueOf(got.get("imgurl")), String.valueOf(got.get("imgurl")).startsWith(AppHost.server().imgUrl() + "/"));
        assertTrue(new java.net.URL((String) got.get("imgurl")).openStream().readAllBytes().length > 0);
    }
}
