package hello.talksg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.entity.dao.User;
import hello.talksg.util.TalkSGUtil;
import server.Store;
import server.TalkSGServer;

/**
 * Runs the app the way its host does: the stub server on a free loopback port, the app's server
 * settings pointed at it, the manifest's launcher started, and each activity an activity starts
 * started in turn; then the screen as a user sees it. Robolectric calls it (META-INF/services) at the
 * start of each test's setup, before it runs the main looper, to end what the earlier test left.
 */
public class AppHost implements TestEnvironmentLifecyclePlugin {

    private static TalkSGServer server;
    /** The activities this test built, and the pool that runs its @Background work. */
    private static final List<Activity> screens = new ArrayList<>();
    private static ExecutorService background = (ExecutorService) BackgroundExecutor.DEFAULT_EXECUTOR;

    @Override
    public void onSetupApplicationState() {
        if (Looper.getMainLooper() != null) { // not the first test in this JVM
            endEarlierTest();
        }
    }

    /**
     * Ends what ran before it in this JVM, as a restart of the app does (see endEarlierTest), starts a fresh stub
     * server for this test, and points the app's server settings (pref serverUrls, url_upload) at it.
     */
    public static TalkSGServer pointAtServer() throws IOException {
        endEarlierTest();
        server = TalkSGServer.start(0);
        Context c = RuntimeEnvironment.getApplication();
        new TalkSGPref_(c).edit().serverUrls().put(server.url()).url_upload().put(server.imgUrl()).apply();
        return server;
    }

    /**
     * Ends what an earlier test in this JVM left running, so that none of it reaches this test (in the
     * app, all of it ends with the process): its server and its @Background work stop, as do the
     * threads (pools, timers, handler threads, async tasks) that its screens, their fragments and its
     * singletons hold; its singletons and event bus are forgotten; other threads still in the app's
     * code are waited for; what all of it posted to the main looper is dropped; and the app's locks
     * are free. Only then does this test's @Background pool start, so nothing of the earlier test can
     * hand work to it.
     */
    private static void endEarlierTest() {
        if (server != null) {
            server.stop();
        }
        // The app's locks are freed by its handlers on the main looper, which runs no more: while the
        // earlier test's threads end, none waits for one.
        Semaphore[] locks = {TalkSGUtil.getUnackLock, TalkSGUtil.enSyncLock, TalkSGUtil.gcmLock};
        for (Semaphore lock : locks) {
            lock.release(Short.MAX_VALUE);
        }
        try {
            stop(background);
            for (Activity screen : screens) {
                stopThreadsOf(screen);
                if (screen instanceof FragmentActivity) {
                    for (Fragment part : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                        stopThreadsOf(part);
                    }
                }
            }
            screens.clear();
            resetSingletons(new File("target/classes/hello/talksg"), "hello.talksg");
            Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 5; sleep(20)) {
            Thread busy = inAppCode();
            quiet = busy == null ? quiet + 1 : 0;
            if (busy != null && System.currentTimeMillis() > end) {
                throw new IllegalStateException("an earlier test's thread still runs the app: " + busy.getName());
            }
        }
        for (Semaphore lock : locks) { // free once, as in a new process
            lock.drainPermits();
            lock.release();
        }
        background = Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors());
        BackgroundExecutor.setExecutor(background);
        ShadowPausedMessageQueue mainQueue = Shadow.extract(Looper.getMainLooper().getQueue());
        mainQueue.reset();
    }

    /** Stops the threads each singleton bean holds and forgets the bean. */
    private static void resetSingletons(File dir, String pkg) throws IllegalAccessException {
        for (File f : dir.listFiles()) {
            String n = f.getName();
            if (f.isDirectory()) {
                resetSingletons(f, pkg + "." + n);
            } else if (n.endsWith("_.class")) {
                try {
                    Field instance = Class.forName(pkg + "." + n.substring(0, n.length() - 6)).getDeclaredField("instance_");
                    instance.setAccessible(true);
                    Object bean = instance.get(null);
                    if (bean != null) {
                        stopThreadsOf(bean);
                    }
                    instance.set(null, null);
                } catch (ClassNotFoundException | NoSuchFieldException notASingleton) {
                    // not a singleton bean
                }
            }
        }
    }

    /** Stops the threads that the app's own fields of the object hold. */
    private static void stopThreadsOf(Object o) throws IllegalAccessException {
        for (Class<?> k = o.getClass(); k.getName().startsWith("hello.talksg."); k = k.getSuperclass()) {
            for (Field threads : k.getDeclaredFields()) {
                threads.setAccessible(true);
                stop(threads.get(o));
            }
        }
    }

    /**
     * Stops a pool, timer, handler thread or async task (and the threads it holds) and waits until
     * what it runs has ended; other values are left.
     */
    private static void stop(Object threads) throws IllegalAccessException {
        try {
            if (threads instanceof ExecutorService) {
                ((ExecutorService) threads).shutdownNow();
                if (!((ExecutorService) threads).awaitTermination(30, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("an earlier test's pool still runs: " + threads);
                }
            } else if (threads instanceof Timer) {
                ((Timer) threads).cancel();
            } else if (threads instanceof HandlerThread) {
                ((HandlerThread) threads).quit();
                ((HandlerThread) threads).join(30000);
            } else if (threads instanceof AsyncTask) {
                ((AsyncTask<?, ?, ?>) threads).cancel(true);
                stopThreadsOf(threads);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A thread other than this one that runs the app's code, or null. */
    private static Thread inAppCode() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("hello.talksg.")) {
                    return t.getKey();
                }
            }
        }
        return null;
    }

    /**
     * A user who registered on this phone earlier: the server knows the number (and its
     * organisations), and the app holds the user row and the settings its registration leaves.
     */
    public static Store.User signedIn(String mobile, String name) throws IOException {
        TalkSGServer s = pointAtServer();
        Store.User u = s.store.newUser("65" + mobile);
        u.name = name;
        s.directory.joined(u);
        Context c = RuntimeEnvironment.getApplication();
        User me = new User();
        me.setUserId(u.userId);
        me.setMobile(u.mobile);
        me.setName(name);
        me.setCountryCode("65");
        me.setPhoneNumber(mobile);
        me.setEnOrgs("");
        UserHelper_.getInstance_(c).createOrUpdateUser(me);
        new TalkSGPref_(c).edit().countryCode().put("65").mobileNumber().put(mobile).userName().put(name).apply();
        return u;
    }

    public static TalkSGServer server() {
        return server;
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
            return build(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the activity as Robolectric does; the threads it holds stop when the next test begins. */
    public static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        ActivityController<T> ac = Robolectric.buildActivity(cls, intent);
        screens.add(ac.get());
        return ac;
    }

    /** Taps Home's drawer row of the item (an organisation id or a label), reopening the drawer as a user does until it shows. */
    public static void drawer(Activity home, String item) {
        android.widget.ListView lv = home.findViewById(R.id.left_drawer);
        android.support.v4.widget.DrawerLayout dl = home.findViewById(R.id.drawer_layout);
        int[] p = {-1};
        waitFor(() -> {
            dl.closeDrawer(lv, false);
            dl.openDrawer(lv, false);
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                if (item.equals(lv.getAdapter().getItem(i))) {
                    p[0] = i;
                }
            }
            return p[0] >= 0;
        }, 30000);
        lv.performItemClick(lv.getAdapter().getView(p[0], null, lv), p[0], p[0]);
        dl.closeDrawer(lv, false);
    }

    /** A user's pull-down on a list at its top. */
    public static void pull(android.view.View list) {
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 5, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 10, 5 + list.getHeight(), 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 10, 5 + list.getHeight(), 0));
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
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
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
