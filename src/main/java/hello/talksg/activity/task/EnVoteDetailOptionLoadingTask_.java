/*
 * Generated subclass that supplies the four helper beans and splits the work across threads.
 * doInBackground goes to the background executor, and showResult is posted back to the UI thread.
 * getInstance_ gives a new instance on each call, so voteType and voteId set on one instance are
 * not seen by another.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.VoteHelper_;

import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class EnVoteDetailOptionLoadingTask_
    extends EnVoteDetailOptionLoadingTask
{

    private Context context_;

    private EnVoteDetailOptionLoadingTask_(Context context) {
        context_ = context;
        init_();
    }

    public static EnVoteDetailOptionLoadingTask_ getInstance_(Context context) {
        return new EnVoteDetailOptionLoadingTask_(context);
    }

    /**
     * Called from the constructor and from rebind, so the helpers always come from the current
     * context_.
     */
    private void init_() {
        voteHelper = VoteHelper_.getInstance_(context_);
        enVoteHelper = EnVoteHelper_.getInstance_(context_);
        conversationHelper = ConversationHelper_.getInstance_(context_);
        enConversationHelper = EnConversationHelper_.getInstance_(context_);
    }

    /**
     * Stores the new context and fetches all four helpers again for it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showResult(final Map<String, Object> back) {
        // No delay is given, so the map is delivered as soon as the UI thread handles the posted
        // task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EnVoteDetailOptionLoadingTask_.super.showResult(back);
            }

        }, 0);
    }

    @Override
    public void doInBackground(final UiCallBack<Map<String, Object>> ucb) {
        // Returns at once. A throwable in the lookups is handed to the default uncaught exception
        // handler, and no result is shown.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    EnVoteDetailOptionLoadingTask_.super.doInBackground(ucb);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
