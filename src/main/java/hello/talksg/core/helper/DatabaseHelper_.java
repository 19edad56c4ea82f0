/*
 * Holds a single DatabaseHelper for the process, created on the first getInstance_ call with the
 * application context, which is passed on to the superclass constructor.
 */
package hello.talksg.core.helper;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DatabaseHelper_
    extends DatabaseHelper
{

    private Context context_;

    private DatabaseHelper_(Context context) {
        super(context);
        context_ = context;
    }

    public static DatabaseHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DatabaseHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static DatabaseHelper_ instance_;

    /**
     * Nothing is injected here, so init_ has no work; the instance is ready once the constructor
     * returns.
     */
    private void init_() {
    }

}
