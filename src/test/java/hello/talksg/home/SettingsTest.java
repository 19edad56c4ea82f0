/*
 * Exercises the settings screens: the preference headers and what they open, the passcode lock,
 * sound and vibration choices, and renaming or deregistering the account. Tests tap preference
 * rows with Screens.tapPref and then inspect the next started intent or the latest AlertDialog.
 * Results are checked in up to three places: the TalkSGPref_ preferences, the in-app user held by
 * UserHelper_ or TsCacheHelper_, and the test server's Store. The passcode test drives
 * HomeActivity_ through an ActivityController so that pauses, stops and resumes happen at chosen
 * moments.
 */
package hello.talksg.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.HomeActivity_;
import hello.talksg.activity.base.LoginHandler;
import hello.talksg.activity.pref.ContactIdDetailActivity_;
import hello.talksg.activity.pref.NotificationActivity_;
import hello.talksg.activity.pref.PasscodeActivity_;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.pref.UnifiedPreferenceActivity_;
import hello.talksg.core.helper.MediaPlayerHelper;
import hello.talksg.core.helper.MediaPlayerHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.UserHelper_;
import server.Store;
import server.TalkSGServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Application context used for intents, resources and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theSettingsHeadersOpenTheirScreens() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Activity settings = AppHost.start(UnifiedPreferenceActivity_.intent(app).get());
        String screen = AppHost.screen(settings);
        // In the screen dump each row sits two spaces under its header, separated by newlines; the
        // Account header shows the user's name, and the lock reads Off because no passcode is set
        // yet.
        assertTrue(screen, screen.contains("Settings\n  Account\n  Alice Tan\n  Passcode Lock:  Off\n  Notifications"));
        assertTrue(screen, screen.contains("Help\n  FAQ"));
        // Pairs of a preference key and the simple class name of the activity that tapping it must
        // open.
        String[][] opens = { { "contactIdPref", "ContactIdDetailActivity_" }, { "passcodePref", "PasscodeActivity_" },
                { "notificationPref", "NotificationActivity_" }, { "faqPref", "FAQWebActivity_" } };
        for (String[] o : opens) {
            Screens.tapPref(settings, o[0]);
            // getNextStartedActivity takes the intent off the queue, so each pass sees only the
            // intent from its own tap; starting it shows the intent resolves to a working
            // activity.
            Intent i = shadowOf(settings).getNextStartedActivity();
            assertEquals(o[1], AppHost.start(i).getClass().getSimpleName());
        }
        Screens.tapPref(settings, "policy_terms");
        // The terms row opens an address rather than a class, so the intent's data string is
        // compared with url_pg_tos.
        assertEquals(app.getString(R.string.url_pg_tos), shadowOf(settings).getNextStartedActivity().getDataString());
        // The flag is set to false first, so the true value read afterwards can only have come
        // from the tap and its confirmation.
        new TalkSGPref_(app).edit().restoreWarnPrompPref().put(false).apply();
        Screens.tapPref(settings, "restorePrompPref");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);
        assertTrue(new TalkSGPref_(app).restoreWarnPrompPref().get());

        // a member of a HelloTech organisation also has the face registration header
        TsCacheHelper_.getInstance_(app).getUser().setEnOrgs("3,HelloTech");
        Activity face = AppHost.start(UnifiedPreferenceActivity_.intent(app).get());
        assertTrue(AppHost.screen(face), AppHost.screen(face).contains("Face Recognition\n  Face Recognition\n  Register Face"));
        Screens.tapPref(face, "face_registration");
        // The regex strips everything up to the last dot, leaving the simple class name to
        // compare.
        assertEquals("FaceRegistrationActivity_", shadowOf(face).getNextStartedActivity().getComponent().getClassName().replaceAll(".*\\.", ""));
    }

    @Test
    public void aPasscodeIsAskedAfterTimeAwayAndAWrongOneKeepsTheUserOut() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        // Contacts permission is granted before the home activity is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        ActivityController<HomeActivity_> home = AppHost.build(HomeActivity_.class, HomeActivity_.intent(app).get()).setup();
        // Pausing home first mirrors leaving it to open the settings.
        home.pause();
        ActivityController<PasscodeActivity_> pc = AppHost.build(PasscodeActivity_.class, PasscodeActivity_.intent(app).get()).setup();
        // Turning the lock on opens a dialog with two code fields; the same value in both is
        // accepted and saved as the passcode preference.
        Screens.tapPref(pc.get(), "passcodeTogglePref");
        AppHost.waitFor(() -> true, 0);
        AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) set.findViewById(R.id.passcodeEditText1)).setText("4321");
        ((EditText) set.findViewById(R.id.passcodeEditText2)).setText("4321");
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("4321", new TalkSGPref_(app).passcode().get());

        // back from the settings at once: no prompt
        pc.pause();
        // Coming back to home right after the settings pause must not ask for the passcode, so
        // LoginHandler holds no dialog.
        home.resume();
        assertNull(LoginHandler.getInstance(home.get()).existingPasscodeDialog);

        // away for more than the second the code allows
        home.pause().stop();
        // Sleeping 1500 ms leaves half a second of margin over the limit, and the stop then
        // restart, start, resume sequence is what home sees when the user returns.
        Thread.sleep(1500);
        home.restart().start().resume();
        AppHost.waitFor(() -> true, 0);
        // LoginHandler keeps the prompt it shows for this activity in existingPasscodeDialog.
        AlertDialog login = LoginHandler.getInstance(home.get()).existingPasscodeDialog;
        assertTrue(login.isShowing());
        assertEquals("Passcode Login", shadowOf(login).getTitle().toString());
        ((EditText) login.findViewById(R.id.existingPasscodeEditText1)).setText("1111");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong code keeps the prompt open and reports the number of failures so far.
        assertTrue(login.isShowing());
        assertEquals("1 failed attempt. Try again.", ((TextView) login.findViewById(R.id.existingPasscodeTextViewProblem)).getText().toString());
        // Back does not dismiss the prompt, so the user cannot get past it without the code.
        login.onBackPressed();
        assertTrue(login.isShowing());
        ((EditText) login.findViewById(R.id.existingPasscodeEditText1)).setText("4321");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the stored code closes the prompt.
        assertFalse(login.isShowing());
    }

    @Test
    public void soundAndVibrationChoicesAreKeptAndUsedByNotifications() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        // The app is launched and followed for up to 3000 ms so that normal start-up has run
        // before the notification screen opens.
        AppHost.follow(AppHost.launch(null), 3000);
        Activity n = AppHost.start(NotificationActivity_.intent(app).get());
        TalkSGPref_ pref = new TalkSGPref_(app);
        MediaPlayerHelper sound = MediaPlayerHelper_.getInstance_(app);
        // The sound resource is reported as loaded to the SoundPool the helper keeps in its
        // private field soundPool.
        shadowOf((SoundPool) ReflectionHelpers.getField(sound, "soundPool")).notifyResourceLoaded(R.raw.double_hip_hop, true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // both start on, as the app reads them before the first choice
        Screens.tapPref(n, "notificationVibrate");
        // Both choices start on, so one tap each turns both off.
        Screens.tapPref(n, "notificationSounds");
        assertFalse(pref.playVibrate().get() || pref.playSound().get());
        // With sound off, the helper must not play.
        assertFalse(sound.toPlay());
        Screens.tapPref(n, "notificationSounds");
        assertTrue(pref.playSound().get());
        // A second tap turns sound back on, and the helper's toPlay follows the preference.
        assertTrue(sound.toPlay());
        // the same choices on the next opening of the screen
        Activity again = AppHost.start(NotificationActivity_.intent(app).get());
        // A newly opened screen must show the saved choices: sound on, vibration off.
        assertTrue(((CheckBoxPreference) ((PreferenceActivity) again).findPreference("notificationSounds")).isChecked());
        assertFalse(((CheckBoxPreference) ((PreferenceActivity) again).findPreference("notificationVibrate")).isChecked());
    }

    @Test
    public void theAccountIsRenamedOnTheServer() throws Exception {
        // The server's record of the user is kept so its name can be checked after each rename.
        Store.User me = AppHost.signedIn("91234567", "Alice Tan");
        Activity acct = AppHost.start(ContactIdDetailActivity_.intent(app).get());
        TextView name = acct.findViewById(R.id.tv_name);
        rename(name, "Al");
        // The two-letter name must not reach the server; after two seconds the record still holds
        // the old name.
        Screens.settle(2000);
        assertEquals("Alice Tan", me.name);
        rename(name, "Alice Koh");
        // The label changes once the rename has gone through, and then the server, the helper and
        // the preference must all agree.
        AppHost.waitFor(() -> "Alice Koh".contentEquals(name.getText()), 15000);
        assertEquals("Alice Koh", me.name);
        assertEquals("Alice Koh", UserHelper_.getInstance_(app).getUser().getName());
        assertEquals("Alice Koh", new TalkSGPref_(app).userName().get());
    }

    /**
     * Tapping the name opens a dialog whose view is the text field; the new name is typed and
     * confirmed.
     */
    private static void rename(TextView name, String to) {
        name.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(to);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deregisteringForgetsTheDeviceAndReturnsToRegistration() throws Exception {
        Store.User me = AppHost.signedIn("91234567", "Alice Tan");
        TalkSGServer server = AppHost.server();
        Activity acct = AppHost.start(ContactIdDetailActivity_.intent(app).get());
        acct.findViewById(R.id.b_contact_id_deregister).performClick();
        // Deregistering asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 15 s is allowed for the server call and the switch to the next screen.
        Activity reg = AppHost.follow(acct, 15000);
        assertEquals("RegistrationActivity_", reg.getClass().getSimpleName());
        assertFalse(server.store.users.containsKey(me.userId));
        assertNull(UserHelper_.getInstance_(app).getUser());
        // getOr("") gives an empty string when the name preference is empty or missing, so both
        // count as cleared.
        assertEquals("", new TalkSGPref_(app).userName().getOr(""));
    }
}
