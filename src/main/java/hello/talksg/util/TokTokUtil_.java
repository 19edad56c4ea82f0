/*
 * Supplies one lazily created TokTokUtil_ shared through getInstance_. It is built on the
 * application context, with the view-change notifier cleared during construction and restored
 * afterward.
 */
package hello.talksg.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TokTokUtil_ extends TokTokUtil {

    private Context context_;

    private TokTokUtil_(Context context) {
        context_ = context;
    }

    public static TokTokUtil_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, not the caller's, because the instance outlives
            // any single activity.
            instance_ = new TokTokUtil_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    private static TokTokUtil_ instance_;

}
