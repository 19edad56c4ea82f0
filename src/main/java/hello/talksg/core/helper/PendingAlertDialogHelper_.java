/*
 * Keeps one PendingAlertDialogHelper per process: the first call builds it from the application
 * context, which init_ copies into the inherited context field; every later call returns that same
 * instance.
 */
package hello.talksg.core.helper;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PendingAlertDialogHelper_
    extends PendingAlertDialogHelper
{

    private Context context_;
    private static PendingAlertDialogHelper_ instance_;

    private PendingAlertDialogHelper_(Context context) {
        context_ = context;
    }

    /**
     * Lazily builds the single instance on the application context.
     */
    public static PendingAlertDialogHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new PendingAlertDialogHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}
