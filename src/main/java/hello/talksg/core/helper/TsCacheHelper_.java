/*
 * Holds the single TsCacheHelper instance. getInstance_ creates it on the first call with the
 * application context, sets the view-change notifier to null while it does so, and then restores
 * the previous notifier.
 */
package hello.talksg.core.helper;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TsCacheHelper_
    extends TsCacheHelper
{

    private Context context_;
    private static TsCacheHelper_ instance_;

    private TsCacheHelper_(Context context) {
        super(context);
        context_ = context;
    }

    public static TsCacheHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Uses the application context so the singleton does not keep the caller's activity
            // alive.
            instance_ = new TsCacheHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
