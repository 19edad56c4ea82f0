/*
 * Subclass that supplies MessageLoadingTask with its helper beans and runs its annotated methods
 * on the right threads. getInstance_ builds a new task bound to a Context, and init_ fetches the
 * four helpers for that Context. doInBackground runs the base logic through BackgroundExecutor,
 * and showResult posts the base result delivery to the UI thread.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper_;

import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class MessageLoadingTask_
    extends MessageLoadingTask
{

    /**
     * Used only to look up the helpers. It does not set the base class's context field, which
     * still needs setContext.
     */
    private Context context_;

    private MessageLoadingTask_(Context context) {
        context_ = context;
        init_();
    }

    public static MessageLoadingTask_ getInstance_(Context context) {
        return new MessageLoadingTask_(context);
    }

    private void init_() {
        conversationHelper = ConversationHelper_.getInstance_(context_);
        encHelper = EnConversationHelper_.getInstance_(context_);
        contactHelper = ContactHelper_.getInstance_(context_);
        enContactHelper = EnContactHelper_.getInstance_(context_);
    }

    /**
     * Swapping the Context re-fetches all four helpers, so none of them keeps the old Context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showResult(final Map<String,Object> result) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MessageLoadingTask_.super.showResult(result);
            }


        }, 0L);
    }

    @Override
    public void doInBackground(final UiCallBack<Map<String, Object>> callback) {
        // Returns at once; the load runs later on an executor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MessageLoadingTask_.super.doInBackground(callback);
                } catch (Throwable e) {
                    // Any failure goes to the default uncaught exception handler, so no result is
                    // posted and the callback is not told.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

}
