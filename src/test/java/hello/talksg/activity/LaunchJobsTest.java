/*
 * Tests what the application does when it starts and on its first screens. At boot it creates two
 * notification channels, makes the crash reporter the default uncaught-exception handler with one
 * sender, and opens the database. The tests then check three cases: moving an older install's data
 * into the current layout, keeping a deep-link PIN through registration, and a stored user whose
 * mobile field is not a phone number. They launch the launcher activity, follow the screens it
 * opens, and wait on background work before changing stored state. The helper singletons and
 * TalkSGPref_ preferences carry that state between steps.
 */
package hello.talksg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.base.BaseApplication_;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.ui.RegistrationAlertDialog;
import hello.talksg.core.ActivityCallback;
import hello.talksg.core.CrashReportSender_;
import hello.talksg.core.helper.DatabaseHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.entity.dao.User;
import server.Store;
import server.TalkSGServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    @Test
    public void bootSetsUpCrashReportsChannelsAndTheDatabase() throws Exception {
        // Robolectric has already created the manifest's Application before the test body runs, so
        // these checks read what its onCreate left behind.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication_);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The ids "Message" and "Other" are looked up as given; if either channel were missing,
        // getNotificationChannel would return null and the check would fail on the null.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("Message").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("Other").getImportance());
        // assertSame requires the very reporter object ACRA holds, not just any handler.
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
        // mReportSenders is private to the reporter, so reflection reads it; the list must equal
        // one element, the app's CrashReportSender_ singleton.
        Field senders = ACRA.getErrorReporter().getClass().getDeclaredField("mReportSenders");
        senders.setAccessible(true);
        assertEquals(List.of(CrashReportSender_.getInstance_(app)), senders.get(ACRA.getErrorReporter()));
        assertNotNull(CrashReportSender_.getInstance_(app).getHandler());

        // the activity callbacks follow the screens
        AppHost.pointAtServer();
        // launch(null) starts the launcher with no data URI; follow takes the activity it starts,
        // waiting up to 3000 ms.
        Activity reg = AppHost.follow(AppHost.launch(null), 3000);
        assertEquals(RegistrationActivity_.class.getName(), ActivityCallback.topActivityName);
        // The registration screen's gcmRegistrationTask works in the background; the test waits up
        // to 15 s for it before replacing the stored user and files.
        AppHost.waitFor(() -> ((RegistrationActivity) reg).gcmRegistrationTask.isFinished(), 15000);

        // a phone left by an older version: the plain database and the plain device id
        AppHost.signedIn("91234567", "Alice Tan");
        // The database is closed before its file is renamed, so the next boot opens the renamed
        // file from disk.
        DatabaseHelper_.getInstance_(app).close();
        File db = app.getDatabasePath("entalksg.db");
        // Renaming entalksg.db to talksg.db recreates the older file name that the second boot
        // must move back.
        assertTrue(db.renameTo(app.getDatabasePath("talksg.db")));
        // The deviceIdentifierEn key is removed and a plain deviceIdentifier of "d-legacy" is
        // written, the preference shape the boot is expected to clear.
        new TalkSGPref_(app).edit().deviceIdentifierEn().remove().deviceIdentifier().put("d-legacy").apply();
        AppHost.pointAtServer();
        // A second BaseApplication_ gets the running app's base context through the protected
        // attachBaseContext, so its onCreate reruns boot on the same files and preferences.
        BaseApplication_ next = new BaseApplication_();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(next, app.getBaseContext());
        next.onCreate();
        // After that boot the database is back under entalksg.db, talksg.db is gone, the stored
        // mobile reads with its country code as "6591234567", and the plain device id is removed.
        assertTrue(db.exists());
        assertFalse(app.getDatabasePath("talksg.db").exists());
        assertEquals("6591234567", UserHelper_.getInstance_(app).getUser().getMobile());
        assertNull(new TalkSGPref_(app).deviceIdentifier().getOr(null));
    }

    @Test
    public void aDeepLinkPinIsKeptThroughRegistrationForTheJoinScreen() throws Exception {
        AppHost.pointAtServer();
        // The join link carries pin=AB1234 while nobody is registered, so the app shows
        // registration with a hint and keeps the PIN in preferences.
        Activity reg = AppHost.follow(AppHost.launch(Uri.parse("talksg://join?pin=AB1234")), 3000);
        assertEquals("RegistrationActivity_", reg.getClass().getSimpleName());
        assertTrue(AppHost.screen(reg).contains("Please register with your mobile before join any organization."));
        assertEquals("AB1234", new TalkSGPref_(reg).pin().get());
        AppHost.waitFor(() -> ((RegistrationActivity) reg).gcmRegistrationTask.isFinished(), 15000);

        // once registered, the next start opens the join-by-PIN screen with it
        AppHost.signedIn("91234567", "Alice Tan");
        // A plain launch after sign-in reads the kept PIN and hands it to the join screen as the
        // "pin" extra.
        Activity join = AppHost.follow(AppHost.launch(null), 3000);
        assertEquals("EnEnterPinActivity_", join.getClass().getSimpleName());
        assertEquals("AB1234", join.getIntent().getStringExtra("pin"));
    }

    @Test
    public void aLegacyMobUserRegistersTheMobileOnItsOwnAccountThenGoesHome() throws Exception {
        // The server and the local database hold the same user id, whose mobile is "mob_4711";
        // setEnOrgs("") stores no organisations.
        TalkSGServer server = AppHost.pointAtServer();
        Store.User legacy = server.store.newUser("mob_4711");
        legacy.name = "Old Timer";
        Context c = RuntimeEnvironment.getApplication();
        User me = new User();
        me.setUserId(legacy.userId);
        me.setMobile("mob_4711");
        me.setName("Old Timer");
        me.setEnOrgs("");
        UserHelper_.getInstance_(c).createOrUpdateUser(me);

        // With this user the launch shows a dialog asking for a mobile number; its positive button
        // opens the RegistrationAlertDialog.
        Activity main = AppHost.launch(null);
        AppHost.waitFor(() -> AppHost.screen(main).contains("Please Register Your Mobile Number"), 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's queued work, so the registration dialog exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof RegistrationAlertDialog);
        ((EditText) d.findViewById(R.id.et_reg_country)).setText("65");
        ((EditText) d.findViewById(R.id.et_reg_mobile)).setText("91110005");
        d.findViewById(R.id.b_reg_next).performClick();
        // The OTP field appears in the same dialog once the server has answered; the code is read
        // from the store under "65" + "91110005".
        AppHost.waitFor(() -> d.findViewById(R.id.et_otp_fake) != null, 15000);
        EditText keypad = d.findViewById(R.id.et_otp_fake);
        for (char ch : server.store.otps.get("6591110005").toCharArray()) {
            keypad.append(String.valueOf(ch));
        }
        // the account keeps its name: no name step
        Activity home = RegistrationJobsTest.next(main);
        assertEquals("HomeActivity_", home.getClass().getSimpleName());
        // The number is set on the existing account: the store still holds one user with its old
        // name, and the cache holds the same id with the new mobile.
        assertEquals(legacy, server.store.userByMobile("6591110005"));
        assertEquals(1, server.store.users.size());
        assertEquals("Old Timer", legacy.name);
        assertEquals(legacy.userId, TsCacheHelper_.getInstance_(c).getUser(true).getUserId());
        assertEquals("6591110005", TsCacheHelper_.getInstance_(c).getUser(true).getMobile());
    }
}
