/*
 * Subclass that gets both conversation helpers from a stored context. It runs doInBackground on
 * BackgroundExecutor and posts showResult to the UI thread, so the loading and the callback run on
 * different threads.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper_;

import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class ImageMessageLoadingTask_
    extends ImageMessageLoadingTask
{

    private Context context_;

    private ImageMessageLoadingTask_(Context context) {
        context_ = context;
        init_();
    }

    public static ImageMessageLoadingTask_ getInstance_(Context context) {
        return new ImageMessageLoadingTask_(context);
    }

    private void init_() {
        conversationHelper = ConversationHelper_.getInstance_(context_);
        enConversationHelper = EnConversationHelper_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showResult(final Map<String, Object> result) {
        // Posts the parent's showResult to the UI thread with zero delay, so the result is
        // delivered asynchronously even when this is called on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ImageMessageLoadingTask_.super.showResult(result);
            }

        }
        , 0L);
    }

    @Override
    public void doInBackground(final UiCallBack<Map<String, Object>> tryCallBack) {
        // Runs the parent's loading on a background thread and returns to the caller at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ImageMessageLoadingTask_.super.doInBackground(tryCallBack);
                } catch (Throwable e) {
                    // A failure during loading goes to the default uncaught exception handler, and
                    // showResult is not called.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
