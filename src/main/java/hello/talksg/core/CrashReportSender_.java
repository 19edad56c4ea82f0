/*
 * Lazily creates one shared CrashReportSender_ that holds the application context. The view-change
 * notifier is set to null during construction and restored afterwards.
 */
package hello.talksg.core;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CrashReportSender_
    extends CrashReportSender
{

    private Context context_;
    private static CrashReportSender_ instance_;

    private CrashReportSender_(Context context) {
        context_ = context;
    }

    /**
     * Only the first caller's context is kept; contexts passed later are ignored once the instance
     * exists.
     */
    public static CrashReportSender_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CrashReportSender_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
