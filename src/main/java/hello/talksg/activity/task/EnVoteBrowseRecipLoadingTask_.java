/*
 * Generated subclass that supplies the helper beans and moves doInBackground onto the background
 * executor. getInstance_ returns a new object on each call, so each caller has its own handler
 * field.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnVoteHelper_;

import org.androidannotations.api.BackgroundExecutor;

public final class EnVoteBrowseRecipLoadingTask_
    extends EnVoteBrowseRecipLoadingTask
{

    private Context context_;

    private EnVoteBrowseRecipLoadingTask_(Context context) {
        context_ = context;
        init_();
    }

    public static EnVoteBrowseRecipLoadingTask_ getInstance_(Context context) {
        return new EnVoteBrowseRecipLoadingTask_(context);
    }

    private void init_() {
        engine = MessagingEngine_.getInstance_(context_);
        enVoteHelper = EnVoteHelper_.getInstance_(context_);
        enContactHelper = EnContactHelper_.getInstance_(context_);
    }

    /**
     * Stores the new context and fetches all three helpers again for it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void doInBackground(final Long idForOption, final String group) {
        // Returns immediately; the lookups run on a pool thread, and any throwable goes to the
        // default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    EnVoteBrowseRecipLoadingTask_.super.doInBackground(idForOption, group);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
