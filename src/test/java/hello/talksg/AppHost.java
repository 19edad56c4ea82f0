package hello.talksg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import hello.talksg.activity.pref.TalkSGPref_;
import server.TalkSGServer;

/**
 * Runs the app the way its host does: the stub server on a free loopback port, the app's server
 * settings pointed at it, the manifest's launcher started, and each activity an activity starts
 * started in turn; then the screen as a user sees it.
 */
public class AppHost {

    private static TalkSGServer server;

    public static synchronized TalkSGServer server() throws IOException {
        if (server == null) {
            server = TalkSGServer.start(0);
        }
        return server;
    }

    /** Points the app's server settings (pref serverUrls, url_upload) at the stub server. */
    public static TalkSGServer pointAtServer() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        new TalkSGPref_(c).edit().serverUrls().put(server().url()).url_upload().put(server().imgUrl()).apply();
        return server();
    }

    /**
     * Starts the launcher activity the manifest names, with the given intent data (may be null), for
     * a user who grants the permissions the app asks for.
     */
    public static Activity launch(Uri data) {
        Context c = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE);
        Intent intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        intent.setData(data);
        return start(intent);
    }

    /** Creates, starts, resumes and shows the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> ac = Robolectric.buildActivity(cls, intent);
            return ac.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, while the app's own threads and the server work. */
    public static void waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Follows the activities that the given one starts, as the system would, until one starts none
     * within the wait; returns the last.
     */
    public static Activity follow(Activity a, long waitMs) {
        while (true) {
            Activity from = a;
            Intent[] next = new Intent[1];
            try {
                waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, waitMs);
            } catch (AssertionError timeout) {
                return a;
            }
            a = start(next[0]);
        }
    }

    /** Taps the action-bar item with the given id, as the user does: the window builds the menu first. */
    public static void tapMenu(Activity a, int id) {
        int panel = android.view.Window.FEATURE_OPTIONS_PANEL;
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
        a.onCreatePanelMenu(panel, menu);
        a.onPreparePanel(panel, null, menu);
        a.onMenuItemSelected(panel, menu.findItem(id));
    }

    /** The screen as a user reads it: the activity, its visible texts, and a dialog on top. */
    public static String screen(Activity a) {
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append('\n');
        texts(a.getWindow().getDecorView(), sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("[dialog]\n");
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (t != null && t.length() > 0) {
                sb.append("  ").append(t).append('\n');
            } else if (hint != null && hint.length() > 0) {
                sb.append("  [").append(hint).append("]\n");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }
}
