/*
 * Runs the sticky chat-list load of the base task on the library's executors. doInBackground is
 * queued on a background thread, and every showResult call is posted to the main thread, so the
 * lists are built off the UI thread and delivered on it. init_ sets both helpers before any load
 * can start.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.BaseConversationThread;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class StickyConversationLoadingTask_ extends StickyConversationLoadingTask {
    private Context context_;

    private StickyConversationLoadingTask_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static StickyConversationLoadingTask_ getInstance_(Context context) {
        // Each call builds a new task object.
        return new StickyConversationLoadingTask_(context);
    }

    private void init_() {
        conversationHelper = ConversationHelper_.getInstance_(context_);
        encHelper = EnConversationHelper_.getInstance_(context_);
    }

    /**
     * Only the helpers follow the new context. The base class keeps the context from its
     * constructor for the namespace lookup.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showResult(final List<List<BaseConversationThread>> threads) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                StickyConversationLoadingTask_.super.showResult(threads);
            }
        }, 0L);
    }

    @Override
    public void doInBackground(final UiCallBack<List<List<BaseConversationThread>>> uiCallBack) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    StickyConversationLoadingTask_.super.doInBackground(uiCallBack);
                } catch (Throwable e) {
                    // A failure during the load goes to the default uncaught-exception handler
                    // instead of ending silently inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
