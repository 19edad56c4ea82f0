/*
 * Drives registration screen by screen: number entry and its validation, the terms dialog, the OTP
 * keypad, the name step, the welcome guide and home, plus OTP lockout and taking a number over
 * from another device. register launches and follows to the registration screen, then calls
 * submit. submit types the number, agrees to the terms and hands over to next, which waits for the
 * started activity and follows it. The test reads OTP codes from the server store under country
 * code plus number, and each test uses its own number.
 */
package hello.talksg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.ui.CustomProgressDialog;
import hello.talksg.core.helper.TsCacheHelper_;
import server.Store;
import server.TalkSGServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    /** From the launcher: the number typed on the registration screen, Next, the terms agreed. */
    private static Activity register(String cc, String mobile) {
        // follow waits up to 3000 ms for the launcher's redirect to the registration screen, which
        // is where submit begins.
        return submit(AppHost.follow(AppHost.launch(null), 3000), cc, mobile);
    }

    private static Activity submit(Activity reg, String cc, String mobile) {
        enter(reg, cc, mobile);
        // The terms dialog is the latest alert shown by the Next click; it is only shown after the
        // number passes validation.
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return next(reg);
    }

    /** The screen the given one opens next (waiting for the server's reply), as the system starts it. */
    static Activity next(Activity a) {
        // peek leaves the intent queued so follow can still take it; 20 s covers the server's
        // reply.
        AppHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 20000);
        // follow then waits up to 1000 ms for the started screen and any screen it starts in turn.
        return AppHost.follow(a, 1000);
    }

    private static void enter(Activity reg, String cc, String mobile) {
        ((EditText) reg.findViewById(R.id.et_reg_country)).setText(cc);
        ((EditText) reg.findViewById(R.id.et_reg_mobile)).setText(mobile);
        reg.findViewById(R.id.b_reg_next).performClick();
    }

    /** Types the code on the OTP keypad (the hidden field the three boxes mirror). */
    private static void type(Activity otp, String code) {
        // Appending one character at a time fires the field's text watcher once per digit, as
        // separate keypresses would.
        EditText keypad = otp.findViewById(R.id.et_otp_fake);
        for (char c : code.toCharArray()) {
            keypad.append(String.valueOf(c));
        }
    }

    private static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aNumberIsRegisteredVerifiedAndNamed() throws Exception {
        TalkSGServer server = AppHost.pointAtServer();
        Activity otp = register("65", "91110001");
        assertEquals("OtpActivity_", otp.getClass().getSimpleName());
        // Typing the full code from the store submits it with no further tap.
        type(otp, server.store.otps.get("6591110001"));
        Activity name = next(otp);
        assertEquals("EnterNameActivity_", name.getClass().getSimpleName());
        ((EditText) name.findViewById(R.id.et_enter_name)).setText("Al");
        assertFalse(name.findViewById(R.id.b_enter_name_submit).isEnabled());
        ((EditText) name.findViewById(R.id.et_enter_name)).setText("Tan Ah Kow");
        name.findViewById(R.id.b_enter_name_submit).performClick();
        Activity welcome = next(name);
        assertEquals("WelcomeGuideActivity_", welcome.getClass().getSimpleName());
        // Tapping mi_done on the guide's menu ends the guide and opens home.
        AppHost.tapMenu(welcome, R.id.mi_done);
        Activity home = next(welcome);
        System.out.println(AppHost.screen(home));
        assertEquals("HomeActivity_", home.getClass().getSimpleName());
        // The name typed on the name screen is what the server stores for that number.
        assertEquals("Tan Ah Kow", server.store.userByMobile("6591110001").name);
    }

    @Test
    public void agreeingBeforeTheDeviceIdIsReadyLeavesTheScreenFreeAndGoesOnOnceItIs() throws Exception {
        AppHost.pointAtServer();
        RegistrationActivity reg = (RegistrationActivity) AppHost.follow(AppHost.launch(null), 3000);
        // The task is first let to finish, then marked unfinished, so agreeing happens while the
        // device id counts as not ready.
        AppHost.waitFor(reg.gcmRegistrationTask::isFinished, 20000);
        reg.gcmRegistrationTask.setFinished(false);
        enter(reg, "65", "91110005");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While waiting, the screen shows the progress dialog and no connection error; marking the
        // task finished lets the flow reach the OTP screen.
        assertTrue(CustomProgressDialog.isShowingPd());
        assertFalse(AppHost.screen(reg).contains("cannot connect to server"));
        reg.gcmRegistrationTask.setFinished(true);
        assertEquals("OtpActivity_", next(reg).getClass().getSimpleName());
    }

    @Test
    public void aWrongNumberIsRefusedOnTheScreen() throws Exception {
        TalkSGServer server = AppHost.pointAtServer();
        Activity reg = AppHost.follow(AppHost.launch(null), 3000);
        // With code 65, "61234567" is refused as an invalid mobile, and country code "0" is
        // refused as an invalid country code.
        enter(reg, "65", "61234567");
        assertTrue(AppHost.screen(reg).contains("Invalid Mobile Number"));
        enter(reg, "0", "91234567");
        assertTrue(AppHost.screen(reg).contains("Invalid Country Code"));
        // only +65 numbers have a format rule: another country's number goes on to the terms
        enter(reg, "60", "123456");
        assertTrue(AppHost.screen(reg).contains("Agree"));
        // None of the three attempts reached the server: no SMS is queued and no screen was
        // started.
        assertTrue(server.store.smsOutbox.isEmpty());
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void aWrongOtpIsRefusedAndLocksInputUntilAResentCodePasses() throws Exception {
        TalkSGServer server = AppHost.pointAtServer();
        Activity otp = register("65", "91110003");
        String code = server.store.otps.get("6591110003");
        // The wrong code is chosen to differ from the real one: "111" when the real code happens
        // to be "000", otherwise "000".
        String wrong = code.equals("000") ? "111" : "000";
        EditText keypad = otp.findViewById(R.id.et_otp_fake);
        // Each of four wrong codes shows its first digit in the first box, then the keypad is
        // cleared once the server refuses it.
        for (int i = 1; i <= 4; i++) {
            type(otp, wrong);
            assertEquals(wrong.substring(0, 1), text(otp, R.id.et_otp_first));
            AppHost.waitFor(() -> keypad.getText().length() == 0, 15000);
            assertTrue(AppHost.screen(otp).contains("The OTP is wrong. Please try again."));
        }
        // after the fourth wrong code the keypad no longer takes input
        type(otp, code);
        // After the fourth refusal the real code does not reach the first box, and the server
        // still holds the same code.
        assertEquals("", text(otp, R.id.et_otp_first));
        assertEquals(code, server.store.otps.get("6591110003"));

        // Resend disables its button; the wait ends when a second SMS is queued and the keypad is
        // empty, and the new code is read.
        otp.findViewById(R.id.b_otp_resend).performClick();
        assertFalse(otp.findViewById(R.id.b_otp_resend).isEnabled());
        AppHost.waitFor(() -> server.store.smsOutbox.size() == 2 && keypad.getText().length() == 0, 15000);
        String resent = server.store.otps.get("6591110003");
        // Moving the main looper's clock on by 30 s runs the screen's timed work before the resent
        // code is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        type(otp, resent);
        Activity name = next(otp);
        assertEquals("EnterNameActivity_", name.getClass().getSimpleName());
    }

    @Test
    public void aNumberOnAnotherDeviceAsksBeforeTakingOverThenTheGuideLeadsHome() throws Exception {
        TalkSGServer server = AppHost.pointAtServer();
        // The number already belongs to a server user, so submitting it reaches the OTP screen
        // with a takeover question and no OTP issued.
        Store.User ben = server.store.newUser("6591110004");
        ben.name = "Ben Lim";
        Activity reg = AppHost.follow(AppHost.launch(null), 3000);
        Activity otp = submit(reg, "65", "91110004");
        assertTrue(AppHost.screen(otp).contains("is registered with another device"));
        assertNull(server.store.otps.get("6591110004"));
        // Cancel leaves the number alone and goes back to the number
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(otp::isFinishing, 5000);
        assertNull(server.store.otps.get("6591110004"));
        otp = submit(reg, "65", "91110004");
        assertTrue(AppHost.screen(otp).contains("is registered with another device"));
        // Agreeing to the takeover makes the server issue an OTP for the number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> server.store.otps.get("6591110004") != null, 15000);
        type(otp, server.store.otps.get("6591110004"));
        // the number keeps its name: no name step
        Activity welcome = next(otp);
        assertEquals("WelcomeGuideActivity_", welcome.getClass().getSimpleName());
        assertEquals(ben.userId, TsCacheHelper_.getInstance_(welcome).getUser(true).getUserId());
        ViewPager pages = welcome.findViewById(R.id.view_pager);
        // The guide has three pages; the test moves to the last page before tapping done.
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(2);
        AppHost.tapMenu(welcome, R.id.mi_done);
        assertEquals("HomeActivity_", next(welcome).getClass().getSimpleName());
    }
}
