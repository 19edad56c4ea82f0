/*
 * Supplies one process-wide DeviceUuidHelper tied to the application context; getInstance_ builds
 * it on first use with the view notifier suspended, and init_ assigns the context fields before
 * running initialize, which loads or computes the device UUID.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeviceUuidHelper_
    extends DeviceUuidHelper
{

    private Context context_;

    private DeviceUuidHelper_(Context context) {
        context_ = context;
    }

    @SuppressWarnings("unused")
    public static DeviceUuidHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DeviceUuidHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static DeviceUuidHelper_ instance_;

    private void init_() {
        // Under the application context this check normally fails, so only the warning is logged.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("DeviceUuidHelper_", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated");
        }
        // context is assigned before initialize runs, because initialize reaches the preferences,
        // settings and telephony service through getContext.
        context = context_;
        if (context_ instanceof Service) {
            service = ((Service) context_);
        } else {
            Log.w("DeviceUuidHelper_", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Service won't be populated");
        }
        initialize();
    }

}
