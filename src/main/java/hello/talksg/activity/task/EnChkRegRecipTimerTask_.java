/*
 * Keeps one process-wide instance of the timer task. It is built on the first call with the
 * application context, so no activity context is retained, and later calls return the same
 * instance and ignore their argument.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.core.MessagingEngine_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnChkRegRecipTimerTask_ extends EnChkRegRecipTimerTask {
    private Context context_;

    private static EnChkRegRecipTimerTask_ instance_;

    public static EnChkRegRecipTimerTask_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while the instance is built and put
            // back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EnChkRegRecipTimerTask_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private EnChkRegRecipTimerTask_(Context context) {
        super(context);
        context_ = context;
    }

    private void init_() {
        engine = MessagingEngine_.getInstance_(context_);
    }

}
