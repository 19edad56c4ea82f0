/*
 * Fills in the preferences, messaging engine and context that CheckSyncStatusTask uses; each
 * getInstance_ call builds a new instance.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine_;

public final class CheckSyncStatusTask_ extends CheckSyncStatusTask {
    private Context context_;

    private CheckSyncStatusTask_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static CheckSyncStatusTask_ getInstance_(Context context) {
        return new CheckSyncStatusTask_(context);
    }

    private void init_() {
        mPref = new TalkSGPref_(context_);
        engine = MessagingEngine_.getInstance_(context_);
        context = context_;
    }

    /**
     * Swaps in the new context and rebuilds the preferences and engine from it, also overwriting
     * the parent's context field.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
