/*
 * Subclass that carries out the parent's annotations. It reads extras from the launching Intent,
 * obtains the layout inflater, and binds the toggles and frame once a content view is set. It
 * hooks the toggle clicks and sends initAfterInject to a background thread and updateEndDate to
 * the UI thread. In onCreate, init_ runs before super.onCreate and setContentView, so extras are
 * in place before the background setup starts and before views are bound. IntentBuilder_ builds
 * the launching Intent with a typed setter per extra. It then starts the picker for a result from
 * an activity, a platform fragment or a support fragment.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import hello.talksg.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DurationPickerActivity_
    extends DurationPickerActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during init_ and fires them each time a content view is
     * set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Extra keys. injectExtras_ reads them and IntentBuilder_ writes them, so both sides share
     * these names.
     */
    public final static String ALLOW_YEAR_EXTRA = "allowYear";
    public final static String ACTIVITY_RESULT_EXTRA = "activityResult";
    public final static String DURATION_IN_MINUTES_EXTRA = "durationInMinutes";
    public final static String ZERO_DURATION_ALLOWED_EXTRA = "zeroDurationAllowed";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is current only while init_ and super.onCreate run, so the
        // registration in init_ lands on it. The previous notifier is restored afterwards. The
        // final setContentView triggers onViewChanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.duration_picker);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Extras are injected before initAfterInject, so its task sees the caller's
        // durationInMinutes and allowYear.
        injectExtras_();
        initAfterInject();
    }

    /**
     * Every setContentView overload notifies the listeners, so views are bound again after any
     * content change.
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
     * Entry points for building the launching Intent from a context or either kind of fragment.
     */
    public static DurationPickerActivity_.IntentBuilder_ intent(Context context) {
        return new DurationPickerActivity_.IntentBuilder_(context);
    }

    public static DurationPickerActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new DurationPickerActivity_.IntentBuilder_(fragment);
    }

    public static DurationPickerActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new DurationPickerActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a type mismatch shows up where the caller casts the result, as
        // in onViewChanged.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binds the three views and hooks the toggles only when they exist in the layout. initView
        // is then called, once the action bar and views are ready.
        tbByTime = ((ToggleButton) hasViews.internalFindViewById(R.id.tb_by_time));
        tbByDate = ((ToggleButton) hasViews.internalFindViewById(R.id.tb_by_date));
        flControls = ((FrameLayout) hasViews.internalFindViewById(R.id.fl_vote_duration_placeholder));
        if (tbByTime!= null) {
            tbByTime.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    tbByTimeOnClick();
                }

            });
        }
        if (tbByDate!= null) {
            tbByDate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    tbByDateOnClick();
                }

            });
        }
        initView();
    }

    /**
     * Only keys present in the extras override fields, so absent keys keep their defaults, for
     * example allowYear stays 1. A null bundle changes nothing.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ZERO_DURATION_ALLOWED_EXTRA)) {
                zeroDurationAllowed = extras_.getBoolean(ZERO_DURATION_ALLOWED_EXTRA);
            }
            if (extras_.containsKey(DURATION_IN_MINUTES_EXTRA)) {
                durationInMinutes = extras_.getInt(DURATION_IN_MINUTES_EXTRA);
            }
            if (extras_.containsKey(ACTIVITY_RESULT_EXTRA)) {
                activityResult = extras_.getString(ACTIVITY_RESULT_EXTRA);
            }
            if (extras_.containsKey(ALLOW_YEAR_EXTRA)) {
                allowYear = extras_.getInt(ALLOW_YEAR_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        // A new Intent updates the extra fields but does not rerun initAfterInject, so maxDate and
        // the mode states stay as first computed.
        injectExtras_();
    }

    @Override
    protected void updateEndDate(final String date) {
        // Posts the parent body to the main thread with no delay, so callers on any thread can
        // update the text.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                DurationPickerActivity_.super.updateEndDate(date);
            }

        }
        , 0);
    }

    @Override
    protected void initAfterInject() {
        // Runs the parent body on the background executor and passes any throwable to the default
        // uncaught-exception handler. The call returns before that work completes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    DurationPickerActivity_.super.initAfterInject();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the Intent for this activity and chooses how to start it, depending on what it was
     * created from.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<DurationPickerActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, DurationPickerActivity_.class);
        }

        /**
         * The fragment's activity serves as the context. The fragment is kept so that the result
         * is delivered to it.
         */
        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), DurationPickerActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragmentSupport) {
            super(fragmentSupport.getActivity(), DurationPickerActivity_.class);
            this.fragmentSupport = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Checked in order: support fragment, platform fragment, then activity. A non-activity
            // context can only start the activity plainly, so requestCode is ignored there.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores its value under the matching key and returns the builder for
         * chaining.
         */
        public DurationPickerActivity_.IntentBuilder_ zeroDurationAllowed(boolean zeroDurationAllowed) {
            return super.extra(ZERO_DURATION_ALLOWED_EXTRA, zeroDurationAllowed);
        }

        public DurationPickerActivity_.IntentBuilder_ durationInMinutes(int durationInMinutes) {
            return super.extra(DURATION_IN_MINUTES_EXTRA, durationInMinutes);
        }

        public DurationPickerActivity_.IntentBuilder_ activityResult(String activityResult) {
            return super.extra(ACTIVITY_RESULT_EXTRA, activityResult);
        }

        public DurationPickerActivity_.IntentBuilder_ allowYear(int allowYear) {
            return super.extra(ALLOW_YEAR_EXTRA, allowYear);
        }

    }

}
