/*
 * Runs the vote load of the base task off the main thread. doInBackground is queued on the
 * background executor, and showResult is posted to the main thread. The base load calls showResult
 * once, with the list or with null.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.BaseVoteThread;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class VoteLoadingTask_ extends VoteLoadingTask {
    private Context context_;

    private VoteLoadingTask_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static VoteLoadingTask_ getInstance_(Context context) {
        return new VoteLoadingTask_(context);
    }

    private void init_() {
        // Both helpers are set because the base load picks one of them at run time by threadType.
        voteHelper = VoteHelper_.getInstance_(context_);
        enVoteHelper = EnVoteHelper_.getInstance_(context_);
    }

    /**
     * The base class keeps its constructor context for the namespace lookup; only the helpers
     * change here.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showResult(final List<BaseVoteThread> votes) {
        // A delay of 0 still posts the task to the main thread instead of running it inline.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                VoteLoadingTask_.super.showResult(votes);
            }
        }, 0L);
    }

    @Override
    public void doInBackground(final UiCallBack<List<BaseVoteThread>> uiCallBack) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    VoteLoadingTask_.super.doInBackground(uiCallBack);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
