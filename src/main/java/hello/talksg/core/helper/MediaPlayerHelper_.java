/*
 * Holds the one MediaPlayerHelper, created on the first getInstance_ call with the application
 * context; later calls return it and ignore their argument.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import hello.talksg.activity.pref.TalkSGPref_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MediaPlayerHelper_ extends MediaPlayerHelper {
    private static MediaPlayerHelper_ instance_;
    private Context context_;

    private MediaPlayerHelper_(Context context) {
        context_ = context;
    }

    public static MediaPlayerHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier active before construction is put back after init_, leaving the
            // caller's notifier in place.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MediaPlayerHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Fills the @Pref and @SystemService fields that load() and toPlay() use.
        super.mPref = new TalkSGPref_(context_);
        am = ((AudioManager) context_.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        // Since context_ is always the application context, it is neither an Activity nor a
        // Service. Both warnings below are logged, and getContext() returns the application
        // context.
        if (context_ instanceof Activity) {
            this.activity = ((Activity) context_);
        } else {
            Log.w("MediaPlayerHelper_", (("Due to Context class " + context_.getClass().getSimpleName()) + ", the @RootContext Activity " + "won't be populated"));
        }
        context = context_;
        if (context_ instanceof Service) {
            this.service = ((Service) context_);
        } else {
            Log.w("MediaPlayerHelper_", (("Due to Context class " + context_.getClass().getSimpleName()) + ", the @RootContext Service " + "won't be populated"));
        }
    }

}
