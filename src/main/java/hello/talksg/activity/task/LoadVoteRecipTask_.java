/*
 * Each getInstance_ call creates a new instance and injects the vote and contact helpers. rebind()
 * swaps the context and injects them again. doInBackground submits the real work to
 * BackgroundExecutor and returns at once, while showResult posts the parent's delivery to the UI
 * thread with no delay.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.Contact;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class LoadVoteRecipTask_
    extends LoadVoteRecipTask
{

    private Context context_;

    private LoadVoteRecipTask_(Context context) {
        context_ = context;
        init_();
    }

    public static LoadVoteRecipTask_ getInstance_(Context context) {
        return new LoadVoteRecipTask_(context);
    }

    private void init_() {
        voteHelper = VoteHelper_.getInstance_(context_);
        contactHelper = ContactHelper_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showResult(final List<Contact> contacts) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
                public void run() {
                    LoadVoteRecipTask_.super.showResult(contacts);
                }

        }
        , 0L);
    }

    @Override
    public void doInBackground(final UiCallBack<List<Contact>> ucb, final String... param) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
                public void execute() {
                    try {
                        // Runs on a background worker thread.
                        LoadVoteRecipTask_.super.doInBackground(ucb, param);
                    } catch (Throwable e) {
                        // Forwards any throwable to the default uncaught-exception handler so that
                        // a failure on the worker is not silently lost.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }

        }
        );
    }

}
