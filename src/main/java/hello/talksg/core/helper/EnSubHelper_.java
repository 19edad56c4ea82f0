/*
 * Generated singleton for EnSubHelper. The first getInstance_ call creates it with the application
 * context, injects the database helper and the root-context fields, then calls initialize so the
 * DAO is fetched after dbHelper is set. activity and service are filled only when the context is
 * an Activity or a Service; otherwise a warning is logged and they stay unset. The view-change
 * notifier is cleared during construction and restored after.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnSubHelper_
    extends EnSubHelper
{

    private Context context_;

    private EnSubHelper_(Context context) {
        context_ = context;
    }

    public static EnSubHelper_ getInstance_(Context context_) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EnSubHelper_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        dbHelper = DatabaseHelper_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("EnSubHelper_", ("Due to Context class " + context_ .getClass().getSimpleName()+", the @RootContext Activity won't be populated"));
        }
        context = context_;
        if (context_ instanceof Service) {
            service = ((Service) context_);
        } else {
            Log.w("EnSubHelper_", ("Due to Context class " + context_ .getClass().getSimpleName()+", the @RootContext Service won't be populated"));
        }
        initialize();
    }

    private static EnSubHelper_ instance_;

}
