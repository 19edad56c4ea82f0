/*
 * Holds the single VoteHelper instance, created from the application context on the first
 * getInstance_ call. init_ takes dbHelper and voteUtil from their own singletons and fills the
 * activity and service fields only when the context has that type. It then sets context and calls
 * initialize, so both Daos are requested after dbHelper is set.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import hello.talksg.util.VoteUtil_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VoteHelper_
    extends VoteHelper
{

    private Context context_;
    private static VoteHelper_ instance_;

    private VoteHelper_(Context context) {
        context_ = context;
    }

    public static VoteHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new VoteHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        dbHelper = DatabaseHelper_.getInstance_(context_);
        // voteUtil must be set here because the option-creating methods call
        // voteUtil.getUniqueOptionId.
        voteUtil = VoteUtil_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("VoteHelper_", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext Activity won't be populated"));
        }
        context = context_;
        if (context_ instanceof Service) {
            service = ((Service) context_);
        } else {
            Log.w("VoteHelper_", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext Service won't be populated"));
        }
        initialize();
    }

}
