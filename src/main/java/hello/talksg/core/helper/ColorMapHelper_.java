/*
 * Singleton subclass of ColorMapHelper that builds the one instance on first request, fills its
 * injected fields from the given Context and then calls initialize. dbHelper must be set before
 * initialize runs, because initialize reads its DAO from it.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ColorMapHelper_
    extends ColorMapHelper
{

    private Context context_;
    private static ColorMapHelper_ instance_;

    private ColorMapHelper_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance only on the first call, using the application context, so later calls
     * ignore their argument. The view-change notifier is cleared while the instance is built and
     * restored afterwards.
     */
    public static ColorMapHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ColorMapHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        dbHelper = DatabaseHelper_.getInstance_(context_);
        // The stored context comes from getApplicationContext, so it is normally neither an
        // Activity nor a Service. Activity and service then stay unset and both warnings are
        // logged; context is assigned in every case.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w(ColorMapHelper_.class.getSimpleName(), ("Due to Context class "+ context_ .getClass() .getSimpleName() +", the @RootContext Activity "+"won't be populated"));
        }
        if (context_ instanceof Service) {
            context = ((Context)context_);
            service = ((Service) context_);
        } else {
            context = context_;
            Log.w(ColorMapHelper_.class.getSimpleName(), ("Due to Context class "+ context_ .getClass() .getSimpleName() +", the @RootContext Service "+"won't be populated"));
        }
        initialize();
    }

}
