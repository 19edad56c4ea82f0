/*
 * Keeps one process-wide ConversationHelper, built lazily from the application context:
 * getInstance_ creates it once, and init_ fills in its database helper, contact helper and context
 * fields, then calls initialize so that hook sees every dependency already set.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConversationHelper_
    extends ConversationHelper
{

    private Context context_;

    private ConversationHelper_(Context context) {
        context_ = context;
    }

    @SuppressWarnings("unused")
    public static ConversationHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is cleared during construction and restored afterwards, so building the
            // singleton is not tied to whatever view notifier is current at that moment.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ConversationHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static ConversationHelper_ instance_;

    private void init_() {
        dbHelper = DatabaseHelper_.getInstance_(context_);
        contactHelper = ContactHelper_.getInstance_(context_);
        // With the application context, neither the Activity nor the Service check normally
        // matches, so those fields stay null and a warning is logged for each.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("ConversationHelper_", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated");
        }
        context = context_;
        if (context_ instanceof Service) {
            service = ((Service) context_);
        } else {
            Log.w("ConversationHelper_", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Service won't be populated");
        }
        initialize();
    }

}
