/*
 * Subclass that the activity is actually launched as. It wires the base class's injection, view
 * binding and threading: it creates the preferences, engine and task, reads the pin extra and
 * calls initAfterInject before the base onCreate. It then binds the views and the Next click and
 * calls initView each time content is set. It routes waitDIRequestProcess to a background executor
 * and waitUntilDIReady and showIncompleteDialog to the main thread by wrapping the base methods,
 * so the base class's own calls get that threading. IntentBuilder_ builds launch intents that
 * carry the pin extra.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.GCMRegistrationTask_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.entity.message.RegistrationMessage;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RegistrationActivity_ extends RegistrationActivity implements HasViews, OnViewChangedListener {

    public static final String PIN_EXTRA = "pin";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is installed while init_ runs, so the
        // registerOnViewChangedListener call there attaches to it; the previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the override below, which triggers onViewChanged and thus initView, so
        // initView always runs after initAfterInject.
        setContentView(R.layout.registration);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of another type than the field expects fails with
        // ClassCastException when it is assigned.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPref = new TalkSGPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        engine = MessagingEngine_.getInstance_(this);
        gcmRegistrationTask = GCMRegistrationTask_.getInstance_(this);
        injectExtras_();
        initAfterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so each call rebinds the fields and runs initView
        // again.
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

    public static RegistrationActivity_.IntentBuilder_ intent(Context context) {
        return new RegistrationActivity_.IntentBuilder_(context);
    }

    public static RegistrationActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new RegistrationActivity_.IntentBuilder_(supportFragment);
    }

    public static RegistrationActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new RegistrationActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A field stays null when the layout has no view with that id.
        countryText = hasViews.internalFindViewById(R.id.tv_reg_country);
        countryInput = hasViews.internalFindViewById(R.id.et_reg_country);
        mobileText = hasViews.internalFindViewById(R.id.tv_reg_mobile);
        mobileInput = hasViews.internalFindViewById(R.id.et_reg_mobile);
        btnNext = hasViews.internalFindViewById(R.id.b_reg_next);
        tvTerms = hasViews.internalFindViewById(R.id.tv_reg_terms);

        // The click listener is attached only when the button is found; the base onClickBtnNext is
        // reached through it.
        if (btnNext != null) {
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RegistrationActivity_.this.onClickBtnNext();
                }
            });
        }
        initView();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras or no pin key, pin keeps its previous value.
        if (extras_ != null) {
            if (extras_.containsKey(PIN_EXTRA)) {
                pin = extras_.getString(PIN_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads pin for a new intent; initView is not run again, so the not-registered notice
        // is not shown for it.
        injectExtras_();
    }

    @Override
    void waitDIRequestProcess(final RegistrationMessage rm, final long timeStart) {
        // Queued at once and returns at once. Any throwable goes to the default uncaught
        // exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RegistrationActivity_.super.waitDIRequestProcess(rm, timeStart);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }

        );
    }

    @Override
    void waitUntilDIReady(final RegistrationMessage rm) {
        // Queues the base method on the main thread, because it shows dialogs and is reached from
        // the background poll.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RegistrationActivity_.super.waitUntilDIReady(rm);
            }

        }
        , 0);
    }

    @Override
    void showIncompleteDialog() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RegistrationActivity_.super.showIncompleteDialog();
            }

        }
        , 0);
    }

    /**
     * The fragment constructors take their context from fragment.getActivity(), so the fragment
     * must be attached when the builder is created.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<RegistrationActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RegistrationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), RegistrationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), RegistrationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment is used first, then a platform fragment, then an Activity
            // context; any other context starts the activity without a result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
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

        public RegistrationActivity_.IntentBuilder_ pin(String pin) {
            return super.extra(PIN_EXTRA, pin);
        }

    }

}
