/*
 * Lazily creates one shared FlightRecorder_ from the application context, so the handler and
 * circular buffer are built only once. The view-change notifier is set to null during construction
 * and restored afterwards.
 */
package hello.talksg.core;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FlightRecorder_
    extends FlightRecorder
{

    private Context context_;
    private static FlightRecorder_ instance_;

    private FlightRecorder_(Context context) {
        super(context);
        context_ = context;
    }

    public static FlightRecorder_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FlightRecorder_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
