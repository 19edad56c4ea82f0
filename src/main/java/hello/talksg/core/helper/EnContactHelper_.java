/*
 * Keeps a single EnContactHelper per process, created lazily with the application context; the
 * view notifier is swapped out during construction and put back afterwards.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnContactHelper_
    extends EnContactHelper
{

    private Context context_;

    private EnContactHelper_(Context context) {
        context_ = context;
    }

    @SuppressWarnings("unused")
    public static EnContactHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EnContactHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static EnContactHelper_ instance_;

    /**
     * Dependencies and context fields are filled in first and initialize is called last, so it can
     * rely on dbHelper and context already being set.
     */
    private void init_() {
        dbHelper = DatabaseHelper_.getInstance_(context_);
        // Under the application context neither the Activity nor the Service check usually
        // matches, which leaves those fields null and logs a warning for each.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("EnContactHelper_", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated");
        }
        context = context_;
        if (context_ instanceof Service) {
            service = ((Service) context_);
        } else {
            Log.w("EnContactHelper_", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Service won't be populated");
        }
        initialize();
    }

}
