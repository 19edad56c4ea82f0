/*
 * Builds the notification settings screen on top of NotificationActivity. init_ fills the
 * preference, engine and handler-thread fields before the base onCreate can read them. After that,
 * each setContentView variant tells the registered listeners that views can be looked up, and the
 * listeners reach those views through internalFindViewById. The nested IntentBuilder_ makes the
 * launch intent from a Context, a platform Fragment or a support Fragment, and picks the start
 * call that matches its source.
 */
package hello.talksg.activity.pref;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects the preferences, engine and handler thread into the notification settings.
 */
public final class NotificationActivity_
    extends NotificationActivity
    implements HasViews
{

    /**
     * There is one notifier per activity instance. It is the current notifier only while onCreate
     * runs, but it fires on every setContentView.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is installed while super.onCreate runs, so views found there
        // report to it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Beans and preferences are injected before the base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null when no view has the id. Because the cast is unchecked, a wrong T fails
        // with ClassCastException only where the caller assigns the result.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // A new preference wrapper is made on every onCreate, so a recreated activity gets a fresh
        // one.
        mPref = new TalkSGPref_(this);
        engine = MessagingEngine_.getInstance_(this);
        shThread = SingleHandlerThread_.getInstance_(this);
    }

    /**
     * Each setContentView variant notifies view-change listeners after the content is set.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The three factories differ only in where the start comes from; startForResult picks the call
     * that matches each source.
     */
    public static NotificationActivity_ .IntentBuilder_ intent(Context context) {
        return new NotificationActivity_ .IntentBuilder_(context);
    }

    public static NotificationActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new NotificationActivity_ .IntentBuilder_(fragment);
    }

    public static NotificationActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new NotificationActivity_ .IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<NotificationActivity_ .IntentBuilder_>
    {

        /**
         * At most one of the two fragment fields is set, by the matching constructor. Both stay
         * null when the builder is made from a Context.
         */
        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, NotificationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must be attached when the builder is made. Otherwise getActivity
            // returns null and the builder has no context.
            super(fragment.getActivity(), NotificationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), NotificationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The start goes through the support fragment first, then the platform fragment, then
            // an activity context. A non-activity context starts without a result, so requestCode
            // is ignored.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        // Going through ActivityCompat lets the call work on platform versions
                        // that take no options bundle as well as on newer ones.
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A start from a non-activity context needs FLAG_ACTIVITY_NEW_TASK on the
                        // intent, and the caller has to set it.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
