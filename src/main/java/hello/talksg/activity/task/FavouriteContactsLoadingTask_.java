/*
 * Subclass that injects enContactHelper and moves the parent's work onto threads. Each
 * doInBackground overload queues the parent's body on BackgroundExecutor, and showResult posts the
 * parent's body to the UI thread with no delay. getInstance_ is the only way to build one and
 * returns a new instance on every call.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.entity.dao.enterprise.EnterpriseFavouriteRecipientDuo;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class FavouriteContactsLoadingTask_
    extends FavouriteContactsLoadingTask
{

    private Context context_;

    private FavouriteContactsLoadingTask_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static FavouriteContactsLoadingTask_ getInstance_(Context context) {
        return new FavouriteContactsLoadingTask_(context);
    }

    private void init_() {
        // Fetches the helper for the current context_; called from the constructor and from
        // rebind.
        enContactHelper = EnContactHelper_.getInstance_(context_);
    }

    /**
     * Only context_ and the helper change here; the parent's context field keeps the one passed at
     * construction and is still used for the namespace lookup.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showResult(final List<EnterpriseFavouriteRecipientDuo> result) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FavouriteContactsLoadingTask_.super .showResult(result);
            }


        }
        , 0);
    }

    @Override
    public void doInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    FavouriteContactsLoadingTask_.super.doInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        }
        );
    }

    @Override
    public void doInBackground(final UiCallBack<List<EnterpriseFavouriteRecipientDuo >> uiCallBack) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The parent's body calls showResult, which this class overrides, so the
                    // loaded list reaches the UI thread through the post in showResult.
                    FavouriteContactsLoadingTask_.super.doInBackground(uiCallBack);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        }
        );
    }

}
