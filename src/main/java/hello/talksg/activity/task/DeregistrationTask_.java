/*
 * Supplies the messaging engine that DeregistrationTask uses and runs its doInBackground on
 * BackgroundExecutor; getInstance_ makes a new instance on each call.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.core.MessagingEngine_;

import org.androidannotations.api.BackgroundExecutor;

public final class DeregistrationTask_ extends DeregistrationTask {
    private Context context_;

    private DeregistrationTask_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static DeregistrationTask_ getInstance_(Context context) {
        return new DeregistrationTask_(context);
    }

    private void init_() {
        messagingEngine = MessagingEngine_.getInstance_(context_);
    }

    /**
     * Only the engine is rebuilt; the parent's private context, which is used to build the
     * handler, keeps the constructor's value.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void doInBackground() {
        // Queues the parent's deregistration and returns at once; any Throwable it throws goes to
        // the default uncaught-exception handler instead of reaching the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DeregistrationTask_.super.doInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
