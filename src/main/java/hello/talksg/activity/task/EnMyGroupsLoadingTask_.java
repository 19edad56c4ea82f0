/*
 * Creates and threads EnMyGroupsLoadingTask. getInstance_ returns a new instance whose contact
 * helper is fetched from the context. Both doInBackground overloads run on BackgroundExecutor, and
 * showResult is posted to the UI thread. Because every getInstance_ call builds a fresh object,
 * task settings and inputs do not carry over between calls.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class EnMyGroupsLoadingTask_
    extends EnMyGroupsLoadingTask
{

    private Context context_;

    private EnMyGroupsLoadingTask_(Context context) {
        super(context);
        this.context_ = context;
        init_();
    }

    public static EnMyGroupsLoadingTask_ getInstance_(Context context) {
        return new EnMyGroupsLoadingTask_(context);
    }

    private void init_() {
        enContactHelper = EnContactHelper_.getInstance_(context_);
    }

    /**
     * Swaps the context and fetches the contact helper again; the base class keeps the context it
     * was given at construction.
     */
    public void rebind(Context context) {
        this.context_ = context;
        init_();
    }

    /**
     * Posted through UiThreadExecutor with zero delay, so the base showResult runs on the main
     * thread whichever thread calls it.
     */
    @Override
    public void showResult(final List<EnterpriseAliasDuo> result) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EnMyGroupsLoadingTask_.super.showResult(result);
            }
        }
        , 0L);
    }

    /**
     * Runs the base method on a background worker and passes any throwable to the default uncaught
     * handler.
     */
    @Override
    public void doInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    EnMyGroupsLoadingTask_.super.doInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Same as the no-argument form, forwarding the callback to the base method.
     */
    @Override
    public void doInBackground(final UiCallBack<List<EnterpriseAliasDuo>> messageCallBack) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    EnMyGroupsLoadingTask_.super.doInBackground(messageCallBack);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

}
