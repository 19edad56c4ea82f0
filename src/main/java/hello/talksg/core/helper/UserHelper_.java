/*
 * Holds the single UserHelper instance, built from the application context on the first
 * getInstance_ call. init_ takes dbHelper from the DatabaseHelper_ singleton and fills the
 * activity and service fields only when the context has that type. An application context is
 * neither, so both warnings are logged. It then sets context and calls initialize, so the Dao is
 * ready before the instance is returned.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserHelper_
    extends UserHelper
{

    private Context context_;
    private static UserHelper_ instance_;

    private UserHelper_(Context context) {
        context_ = context;
    }

    public static UserHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UserHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // dbHelper must be set before initialize below, because initialize calls
        // dbHelper.getUserDao.
        dbHelper = DatabaseHelper_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("UserHelper_", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext Activity won't be populated"));
        }
        context = context_;
        if (context_ instanceof Service) {
            service = ((Service) context_);
        } else {
            Log.w("UserHelper_", ("Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext Service won't be populated"));
        }
        initialize();
    }

}
