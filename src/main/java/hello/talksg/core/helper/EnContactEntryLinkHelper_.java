/*
 * Gives one process-wide EnContactEntryLinkHelper: getInstance_ builds it from the application
 * context while the view notifier is suspended, and init_ injects the database helper and context
 * fields before calling initialize, which needs that database helper to fetch its DAO.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnContactEntryLinkHelper_
    extends EnContactEntryLinkHelper
{

    private Context context_;

    private EnContactEntryLinkHelper_(Context context) {
        context_ = context;
    }

    @SuppressWarnings("unused")
    public static EnContactEntryLinkHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EnContactEntryLinkHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static EnContactEntryLinkHelper_ instance_;

    private void init_() {
        // dbHelper must be set before initialize runs at the end, or the DAO lookup there fails.
        dbHelper = DatabaseHelper_.getInstance_(context_);
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            // The tag is cut to 23 characters, the length limit Android places on log tags.
            Log.w("EnContactEntryLinkHelpe", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated");
        }
        context = context_;
        if (context_ instanceof Service) {
            service = ((Service) context_);
        } else {
            Log.w("EnContactEntryLinkHelpe", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Service won't be populated");
        }
        initialize();
    }

}
