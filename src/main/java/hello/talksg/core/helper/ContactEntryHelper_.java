/*
 * Singleton subclass of ContactEntryHelper that creates its one instance lazily and injects
 * dbHelper and the inherited context fields. It then runs initialize, so the DAO is fetched only
 * after dbHelper exists.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactEntryHelper_
    extends ContactEntryHelper
{

    private Context context_;
    private static ContactEntryHelper_ instance_;

    private ContactEntryHelper_(Context context) {
        context_ = context;
    }

    /**
     * The first caller's context is reduced to its application context and kept in the static
     * instance; a null context throws NullPointerException. The view-change notifier is cleared
     * during construction and restored afterwards.
     */
    public static ContactEntryHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ContactEntryHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Must come before initialize, which reads the DAO from dbHelper.
        dbHelper = DatabaseHelper_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w(ContactEntryHelper_.class.getSimpleName(), ("Due to Context class "+ context_ .getClass() .getSimpleName() +", the @RootContext Activity "+"won't be populated"));
        }
        // An application context is not a Service, so normally only context is set and the warning
        // is logged.
        if (context_ instanceof Service) {
            context = ((Context)context_);
            service = ((Service) context_);
        } else {
            context = context_;
            Log.w(ContactEntryHelper_.class.getSimpleName(), ("Due to Context class "+ context_ .getClass() .getSimpleName() +", the @RootContext Service "+"won't be populated"));
        }
        initialize();
    }

}
