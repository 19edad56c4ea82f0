/*
 * Lazily creates one process-wide MessagingEngine bound to the first caller's application context.
 * Once the instance exists, later calls ignore their argument, which lets the worker pass null.
 */
package hello.talksg.core;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessagingEngine_
    extends MessagingEngine
{

    private Context context_;
    private static MessagingEngine_ instance_;

    private MessagingEngine_(Context context) {
        context_ = context;
    }

    public static MessagingEngine_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MessagingEngine_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
