/*
 * Wires the helpers that ConversationLoadingTask uses and moves its work between threads.
 * doInBackground queues the load on BackgroundExecutor and returns at once, and showResult posts
 * the delivery to the UI thread. So a load's result travels from the caller's thread to a
 * background thread and back to the UI thread.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.BaseConversationThread;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class ConversationLoadingTask_ extends ConversationLoadingTask {
    private Context context_;

    private ConversationLoadingTask_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static ConversationLoadingTask_ getInstance_(Context context) {
        return new ConversationLoadingTask_(context);
    }

    private void init_() {
        conversationHelper = ConversationHelper_.getInstance_(context_);
        encHelper = EnConversationHelper_.getInstance_(context_);
        contactHelper = ContactHelper_.getInstance_(context_);
    }

    /**
     * Recreates the three helpers from the new context; the parent's private context stays as it
     * was constructed.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showResult(final List<BaseConversationThread> baseThreads) {
        // Posts with no delay, so the parent's showResult runs on the UI thread with the list
        // captured here.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ConversationLoadingTask_.super.showResult(baseThreads);
            }
        }, 0L);
    }

    @Override
    public void doInBackground(final UiCallBack<List<BaseConversationThread>> uiCallBack) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                // A Throwable from the load goes to the default uncaught-exception handler, so no
                // showResult call follows it from this run.
                try {
                    ConversationLoadingTask_.super.doInBackground(uiCallBack);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
