/*
 * Generated singleton for EnSearchHelper. The first getInstance_ call builds it with the
 * application context, injects the database and contact helpers, then calls initialize, and later
 * calls return that same instance. The view-change notifier is cleared during construction and
 * restored afterwards.
 */
package hello.talksg.core.helper;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnSearchHelper_
    extends EnSearchHelper
{

    private Context context_;

    private EnSearchHelper_(Context context) {
        context_ = context;
    }

    public static EnSearchHelper_ getInstance_(Context context_) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EnSearchHelper_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        dbHelper = DatabaseHelper_.getInstance_(context_);
        enContactHelper = EnContactHelper_.getInstance_(context_);
        initialize();
    }

    private static EnSearchHelper_ instance_;

}
