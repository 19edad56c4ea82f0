/*
 * Singleton subclass of ContactHelper that builds one instance on first request and assigns its
 * preference object and DatabaseHelper. It fills the inherited activity, service and context
 * fields when the Context allows, and then calls initialize.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import hello.talksg.activity.pref.TalkSGPref_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactHelper_
    extends ContactHelper
{

    private Context context_;
    private static ContactHelper_ instance_;

    private ContactHelper_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call builds the instance, and it keeps that call's application context; later
     * arguments are ignored. The view-change notifier is cleared while the instance is built and
     * restored afterwards.
     */
    public static ContactHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ContactHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // mPref and dbHelper are both assigned before initialize is called at the end of init_, so
        // initialize can use them.
        mPref = new TalkSGPref_(context_);
        dbHelper = DatabaseHelper_.getInstance_(context_);
        // With an application context these instanceof checks normally fail, leaving activity and
        // service unset and logging a warning for each; context is set either way.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w(ContactHelper_.class.getSimpleName(), ("Due to Context class "+ context_ .getClass() .getSimpleName() +", the @RootContext Activity "+"won't be populated"));
        }
        if (context_ instanceof Service) {
            context = ((Context)context_);
            service = ((Service) context_);
        } else {
            context = context_;
            Log.w(ContactHelper_.class.getSimpleName(), ("Due to Context class "+ context_ .getClass() .getSimpleName() +", the @RootContext Service "+"won't be populated"));
        }
        initialize();
    }

}
