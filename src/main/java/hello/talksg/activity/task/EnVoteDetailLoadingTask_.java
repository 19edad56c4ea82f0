/*
 * Generated subclass that supplies VoteHelper and EnVoteHelper and splits the work across threads.
 * doInBackground runs the lookup on the background executor, and showResult posts the delivery
 * back to the UI thread. Every getInstance_ call returns a new instance, so voteId, voteType and
 * context must be set on the object that is run.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.VoteHelper_;

import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class EnVoteDetailLoadingTask_
    extends EnVoteDetailLoadingTask
{

    private Context context_;

    private EnVoteDetailLoadingTask_(Context context) {
        context_ = context;
        init_();
    }

    public static EnVoteDetailLoadingTask_ getInstance_(Context context) {
        return new EnVoteDetailLoadingTask_(context);
    }

    private void init_() {
        voteHelper = VoteHelper_.getInstance_(context_);
        enVoteHelper = EnVoteHelper_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showResult(final Map<String, Object> param) {
        // Queued to the UI thread with no delay; the worker thread does not wait for the callback
        // to finish.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EnVoteDetailLoadingTask_.super.showResult(param);
            }

        }, 0);
    }

    @Override
    public void doInBackground(final UiCallBack<Map<String, Object>> ucb) {
        // A throwable from the lookup goes to the default uncaught exception handler, and
        // showResult is then never reached.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    EnVoteDetailLoadingTask_.super.doInBackground(ucb);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
