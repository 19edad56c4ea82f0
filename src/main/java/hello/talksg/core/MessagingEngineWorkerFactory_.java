/*
 * A subclass that fills the preferences and root context fields before use; each getInstance_ call
 * returns a new factory, and each has its own HTTP helper.
 */
package hello.talksg.core;

import android.content.Context;

import hello.talksg.activity.pref.TalkSGPref_;

public final class MessagingEngineWorkerFactory_
    extends MessagingEngineWorkerFactory
{

    private Context context_;

    private MessagingEngineWorkerFactory_(Context context) {
        context_ = context;
        init_();
    }

    public static MessagingEngineWorkerFactory_ getInstance_(Context context) {
        return new MessagingEngineWorkerFactory_(context);
    }

    private void init_() {
        mPref = new TalkSGPref_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
