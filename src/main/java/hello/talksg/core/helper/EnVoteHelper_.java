/*
 * Generated singleton for EnVoteHelper. The first getInstance_ call creates it with the
 * application context, injects the database helper and vote utility, and fills the root-context
 * fields. Only then does it call initialize, so the DAOs come from a set dbHelper. activity and
 * service are filled only when the context is an Activity or a Service; otherwise a warning is
 * logged. The view-change notifier is cleared during construction and restored afterwards.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import hello.talksg.util.VoteUtil_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnVoteHelper_
    extends EnVoteHelper
{

    private Context context_;

    private EnVoteHelper_(Context context) {
        context_ = context;
    }

    public static EnVoteHelper_ getInstance_(Context context_) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EnVoteHelper_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        dbHelper = DatabaseHelper_.getInstance_(context_);
        voteUtil = VoteUtil_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("EnVoteHelper_", ("Due to Context class " + context_ .getClass().getSimpleName()+", the @RootContext Activity won't be populated"));
        }
        context = context_;
        if (context_ instanceof Service) {
            service = ((Service) context_);
        } else {
            Log.w("EnVoteHelper_", ("Due to Context class " + context_ .getClass().getSimpleName()+", the @RootContext Service won't be populated"));
        }
        initialize();
    }

    private static EnVoteHelper_ instance_;

}
