/*
 * Subclass that fills mPref and engine from a stored context and runs the parent's doInBackground
 * on BackgroundExecutor, so callers return at once.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine_;

import org.androidannotations.api.BackgroundExecutor;

public final class GCMRegistrationTask_
    extends GCMRegistrationTask
{

    /**
     * Used only to build the injected fields; the parent's context field is set separately when
     * doInBackground runs.
     */
    private Context context_;

    private GCMRegistrationTask_(Context context) {
        context_ = context;
        init_();
    }

    public static GCMRegistrationTask_ getInstance_(Context context) {
        // Each call builds a new instance with its own status and key state.
        return new GCMRegistrationTask_(context);
    }

    private void init_() {
        mPref = new TalkSGPref_(context_);
        engine = MessagingEngine_.getInstance_(context_);
    }

    /**
     * Rebuilds the preferences and engine for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void doInBackground(final Context context) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GCMRegistrationTask_.super.doInBackground(context);
                } catch (Throwable e) {
                    // Any Throwable from the background run goes to the thread's default uncaught
                    // exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
