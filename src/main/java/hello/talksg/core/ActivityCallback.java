/*
 * Tracks activity lifecycle events to record the last resumed activity, the activity being
 * created, and whether any activity of the app is visible. A counter goes up in onActivityStarted
 * and down in onActivityStopped. When it drops to zero, the time of going to the background is
 * stored. When it rises from zero again after at least 30 minutes, a contact sync is tried. Every
 * return from zero also stops the looping ring that playMedia started, since the player is kept in
 * one static field.
 */
package hello.talksg.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;

import hello.talksg.R;
import hello.talksg.util.TalkSGUtil;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * Updated only on resume and never cleared on pause, so it keeps the class name of the last
     * resumed activity.
     */
    public static String topActivityName = "";
    public static String beingCreatedActivityName = "";

    /**
     * Activities started but not yet stopped; zero means the app has no visible activity.
     */
    private int count = 0;
    /**
     * Stays zero until the app first goes to the background, so the first start never triggers a
     * sync.
     */
    private long hideIntoBackgroundTime = 0;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms.
     */
    private static long MILISECS_30_MIN = 1000 * 60 * 30;

    private static MediaPlayer mediaPlayer;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        beingCreatedActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (count == 0) {
            // Example: hidden at t=0 and started at t=1,900,000 gives 1,900,000 >= 1,800,000, so
            // the sync runs.
            if (hideIntoBackgroundTime != 0 && System.currentTimeMillis() - hideIntoBackgroundTime >= MILISECS_30_MIN) {
                TalkSGUtil.i("hide in background for longer than 30 minutes, process TalkSGUtil.tryDoContactSync.");
                TalkSGUtil.tryDoContactSync(activity);
            }

            stopMedia();
        }
        count++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        count--;
        if (count == 0) {
            hideIntoBackgroundTime = System.currentTimeMillis();
            TalkSGUtil.i("hideIntoBackgroundTime: " + hideIntoBackgroundTime);
        }
    }

    public static void playMedia(Context context) {
        // Holds at most one player, so a call made while the ring is playing neither restarts it
        // nor adds a second one.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(context, R.raw.audio_ring);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    private static void stopMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
