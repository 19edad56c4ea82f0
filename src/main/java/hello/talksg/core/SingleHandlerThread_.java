/*
 * Singleton subclass whose getInstance_ builds the only instance on the first call and returns it
 * afterwards. It keeps the application context rather than the caller's context. The view-change
 * notifier is cleared while the instance is built and then restored. Creation uses no locking.
 */
package hello.talksg.core;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingleHandlerThread_
    extends SingleHandlerThread
{

    private Context context;
    private static SingleHandlerThread_ instance_;

    private SingleHandlerThread_(Context context) {
        this.context = context;
    }

    public static SingleHandlerThread_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SingleHandlerThread_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
