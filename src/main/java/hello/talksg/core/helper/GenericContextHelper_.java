/*
 * Builds a new GenericContextHelper on each getInstance_ call and fills its root context fields
 * from the given Context. The context field is always set. The activity and service fields are set
 * only when the Context is of that kind; otherwise a warning is logged.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Log;

public final class GenericContextHelper_ extends GenericContextHelper {
    private Context context_;

    private GenericContextHelper_ (Context context) {
        context_ = context;
        init_();
    }

    public static GenericContextHelper_ getInstance_(Context context) {
        return new GenericContextHelper_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("GenericContextHelper_", (("Due to Context class " + context_.getClass().getSimpleName()) + ", the @RootContext Activity " + "won't be populated"));
        }
        context = context_;
        if (context_ instanceof Service) {
            service = ((Service) context_);
        } else {
            Log.w("GenericContextHelper_", (("Due to Context class " + context_.getClass().getSimpleName()) + ", the @RootContext Service " + "won't be populated"));
        }
    }

    public void rebind(Context context) {
        this.context_ = context;
        // Cleared first so an Activity or Service from the previous binding does not survive when
        // the new Context is a different kind.
        activity = null;
        service = null;
        init_();
    }
}
