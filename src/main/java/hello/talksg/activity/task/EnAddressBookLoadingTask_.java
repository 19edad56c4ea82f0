/*
 * Wires the address book loader to its contact helper and moves each entry point onto the right
 * thread. doInBackground hands the load to the AndroidAnnotations BackgroundExecutor, and
 * showResult posts back to the main thread through UiThreadExecutor, so the superclass logic runs
 * unchanged on each side.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.EnContactHelper_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class EnAddressBookLoadingTask_ extends EnAddressBookLoadingTask {
    private Context context_;

    private EnAddressBookLoadingTask_(Context context) {
        context_ = context;
        init_();
    }

    public static EnAddressBookLoadingTask_ getInstance_(Context context) {
        return new EnAddressBookLoadingTask_(context);
    }

    private void init_() {
        enContactHelper = EnContactHelper_.getInstance_(context_);
    }

    /**
     * Replaces the stored context and runs init_ again, so the helper is looked up anew for the
     * new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showResult(List<Object> result) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EnAddressBookLoadingTask_.super.showResult(result);
            }
        }, 0);
    }

    @Override
    public void doInBackground(UiCallBack<List<Object>> callBack, String... parrentId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // Any throwable from the load is passed to the default uncaught exception
                    // handler rather than dying silently inside the executor thread.
                    EnAddressBookLoadingTask_.super.doInBackground(callBack, parrentId);
                } catch (Throwable e) { Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread() ,e); }
            }
        });
    }
}
