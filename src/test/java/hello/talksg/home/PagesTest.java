/*
 * Drives three screens against the test server that AppHost provides: the help and web pages, the
 * feedback form, and face registration through the camera. Each test signs a user in with
 * AppHost.signedIn and then starts activities with AppHost.start. Loading, sending and photo
 * handling finish on other threads, so results are polled with AppHost.waitFor or Screens.settle.
 * The feedback test reads what the server recorded in server.store.reports. The face test passes
 * the camera activity's result back to the registration activity itself with receiveResult.
 */
package hello.talksg.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.FAQWebActivity_;
import hello.talksg.activity.FaceRegistrationActivity_;
import hello.talksg.activity.FeedbackActivity_;
import hello.talksg.activity.SimpleWebActivity_;
import hello.talksg.common.camera.FaceDetectCameraButton;
import hello.talksg.core.helper.UserHelper_;
import server.TalkSGServer;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Application context used to build the intents and to read the expected strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theHelpAndWebPagesOpenTheAddressTheCodeNames() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Activity faq = AppHost.start(FAQWebActivity_.intent(app).get());
        WebView faqView = faq.findViewById(R.id.wv_faq_web);
        // The URL may be recorded only after start-up returns, so this waits up to 5000 ms for a
        // non-null value rather than comparing too early.
        AppHost.waitFor(() -> shadowOf(faqView).getLastLoadedUrl() != null, 5000);
        assertEquals(app.getString(R.string.url_faq), shadowOf(faqView).getLastLoadedUrl());
        // The address comes from the intent extra, and the test checks only the address the
        // WebView recorded.
        Activity web = AppHost.start(SimpleWebActivity_.intent(app).url("http://127.0.0.1:9/features").get());
        // The generic web page uses the same WebView id as the FAQ page.
        WebView webView = web.findViewById(R.id.wv_faq_web);
        AppHost.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null, 5000);
        assertEquals("http://127.0.0.1:9/features", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void feedbackReachesTheServerAndBadInputIsRefused() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        TalkSGServer server = AppHost.server();
        Activity fb = AppHost.start(FeedbackActivity_.intent(app).get());
        EditText email = fb.findViewById(R.id.tv_email);
        EditText text = fb.findViewById(R.id.tv_feedback);
        // With both fields empty, Send must show the empty-feedback error; the screen dump is the
        // failure message so a mismatch shows what was displayed.
        fb.findViewById(R.id.btn_send).performClick();
        assertTrue(AppHost.screen(fb), AppHost.screen(fb).contains(app.getString(R.string.emsg_empty_feedback)));
        // Dismissing the dialog means the next getLatestAlertDialog and screen dump belong to the
        // next attempt.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // An address with nothing after the @ must be refused even though the feedback text is
        // filled in.
        email.setText("alice@");
        text.setText("The app is great");
        fb.findViewById(R.id.btn_send).performClick();
        assertTrue(AppHost.screen(fb), AppHost.screen(fb).contains(app.getString(R.string.emsg_invalid_email)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // One second gives a send that slipped through time to reach the server, so the empty
        // check below is meaningful.
        Screens.settle(1000);
        assertTrue(server.store.reports.isEmpty());

        email.setText("alice@demo.example");
        fb.findViewById(R.id.btn_send).performClick();
        // A valid form asks for confirmation first; only the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !server.store.reports.isEmpty(), 15000);
        String report = server.store.reports.get(0);
        // The stored report must start with "feedback: " and carry both the text and the address.
        assertTrue(report, report.startsWith("feedback: ") && report.contains("The app is great") && report.contains("alice@demo.example"));
        // After a successful send the activity finishes on its own.
        AppHost.waitFor(fb::isFinishing, 5000);
    }

    @Test
    public void aCapturedFaceIsStoredForTheAcknowledgementCheck() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        // Camera and storage are granted up front so the flow does not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a front-facing camera under id 0 so the camera screen has one to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Activity reg = AppHost.start(FaceRegistrationActivity_.intent(app).get());
        // Registration starts the camera for a result at once; its intent is taken and started
        // here.
        Intent toCamera = shadowOf(reg).getNextStartedActivityForResult().intent;
        Activity cam = AppHost.start(toCamera);
        FaceDetectCameraButton shutter = cam.findViewById(R.id.camera_button);
        // Robolectric's camera delivers an empty picture: no face, the shutter comes back
        shutter.performClick();
        Screens.settle(1000);
        // A picture without a face leaves the camera screen open with the shutter showing, ready
        // for another try.
        assertFalse(cam.isFinishing());
        assertTrue(shutter.isShown());
        // a real photo arrives from the camera
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A 64x64 bitmap compressed to JPEG at quality 90 is fed straight into the shutter's photo
        // callback.
        shutter.getPhotoCallback().onPhotoToken(jpeg.toByteArray(), null);
        AppHost.waitFor(cam::isFinishing, 10000);
        // The captured bytes travel back in the result intent under "capture_media".
        byte[] face = shadowOf(cam).getResultIntent().getByteArrayExtra("capture_media");
        assertNotNull(face);
        shadowOf(reg).receiveResult(toCamera, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
        assertTrue(reg.isFinishing());
        // Once registration receives the result it finishes, and the stored user image must have
        // the same byte count as the capture.
        assertEquals(face.length, UserHelper_.getInstance_(app).getUser().getImage().length);
    }
}
