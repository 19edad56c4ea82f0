/*
 * Subclass of OtpActivity that wires its injected helpers, views, click and touch handlers, Intent
 * extras and threading. onCreate first injects the messaging engine, the contact-loading task and
 * the extras, then lets the base class run, then sets the otp layout. Setting the layout fires
 * onViewChanged, which looks up the views, attaches listeners and finally calls initViews. Four
 * base methods are wrapped so their bodies run on the main thread (some after a delay) or on a
 * background thread. IntentBuilder_ writes the country code, mobile, email and status under the
 * same keys that injectExtras_ reads back.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.task.ContactLoadingTask_;
import hello.talksg.core.MessagingEngine_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OtpActivity_
    extends OtpActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them;
     * changing one side alone loses the value.
     */
    public final static String COUNTRY_CODE_EXTRA = "country_code";
    public final static String MOBILE_EXTRA = "mobile";
    public final static String EMAIL_EXTRA = "email";
    public final static String STATUS_EXTRA = "status";
    /**
     * Per-instance notifier that every setContentView overload fires; it reaches this activity
     * because init_ registers on it while it is the current notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this instance's notifier current lets the registration inside init_ land on it;
        // the previous notifier is restored once the base onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the engine, the task and the extras are already set when
        // OtpActivity's own onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called last, after the notifier is restored; it triggers onViewChanged through
        // onViewChangedNotifier_, so views are bound only after all injection is done.
        setContentView(R.layout.otp);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type decides T, so a view of another class fails
        // with ClassCastException at the caller's assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        engine = MessagingEngine_.getInstance_(this);
        contactLoadingTask = ContactLoadingTask_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies only after the content is in place, so the lookups
        // in onViewChanged see the new views.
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

    public static OtpActivity_.IntentBuilder_ intent(Context context) {
        return new OtpActivity_.IntentBuilder_(context);
    }

    public static OtpActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new OtpActivity_.IntentBuilder_(fragment);
    }

    public static OtpActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new OtpActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the id is absent from the layout; the listener blocks below
        // check for that before attaching anything.
        firstNo = hasViews.internalFindViewById(R.id.et_otp_first);
        secondNo = hasViews.internalFindViewById(R.id.et_otp_second);
        thirdNo = hasViews.internalFindViewById(R.id.et_otp_third);
        fakeOtpEt = hasViews.internalFindViewById(R.id.et_otp_fake);
        tvSmsSentToNumber = hasViews.internalFindViewById(R.id.tv_otp_sms_sent_number);
        btnBack = hasViews.internalFindViewById(R.id.b_otp_back);
        btnResend = hasViews.internalFindViewById(R.id.b_otp_resend);
        flTouchEventInterceptor = hasViews.internalFindViewById(R.id.fl_otp_interceptor);
        {
            if (btnBack!= null) {
                btnBack.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OtpActivity_.this.clickBtnBack();
                    }

                }
                );
            }
        }
        {
            if (btnResend!= null) {
                btnResend.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OtpActivity_.this.clickBtnResend();
                    }

                }
                );
            }
        }
        {
            if (flTouchEventInterceptor!= null) {
                // The interceptor's touch result is returned as is, so true from
                // touchFlIntereceptor consumes the event and false lets it pass on.
                flTouchEventInterceptor.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return OtpActivity_.this.touchFlIntereceptor(motionEvent);
                    }

                }
                );
            }
        }
        // Called only after every view field is assigned and the listeners are set, so initViews
        // can rely on them.
        initViews();
    }

    private void injectExtras_() {
        // A null Bundle skips injection entirely, and a missing key leaves its field with whatever
        // value it already had.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(COUNTRY_CODE_EXTRA)) {
                countryCode = extras_.getString(COUNTRY_CODE_EXTRA);
            }
            if (extras_.containsKey(MOBILE_EXTRA)) {
                mobile = extras_.getString(MOBILE_EXTRA);
            }
            if (extras_.containsKey(EMAIL_EXTRA)) {
                email = extras_.getString(EMAIL_EXTRA);
            }
            if (extras_.containsKey(STATUS_EXTRA)) {
                // status is read with getInt, which yields 0 when the key holds something other
                // than an int.
                status = extras_.getInt(STATUS_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-injecting after the base setIntent makes the four fields follow the newest Intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    void enableBtnResend(final boolean enable) {
        // Posts the base implementation to the main thread with no delay, so callers on worker
        // threads can still change the button.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OtpActivity_.super.enableBtnResend(enable);
            }

        }
        , 0);
    }

    @Override
    void changeResendBtnLabel(final int stringResId) {
        // Same main-thread hand-off as enableBtnResend, applied to the label change.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OtpActivity_.super.changeResendBtnLabel(stringResId);
            }

        }
        , 0);
    }

    @Override
    void enableFakeOtpEtLater() {
        // The base method runs on the main thread after 30000 ms, that is, 30 seconds after this
        // call returns.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OtpActivity_.super.enableFakeOtpEtLater();
            }

        }
        , 30000);
    }

    @Override
    void enableBtnResendLater() {
        // The base method runs on a BackgroundExecutor thread after a 1000 ms delay, not on the
        // caller's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            public void execute() {
                try {
                    OtpActivity_.super.enableBtnResendLater();
                } catch (Throwable e) {
                    // Any throwable is passed to the default uncaught-exception handler together
                    // with the worker thread it came from.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Fluent builder that targets OtpActivity_ and remembers which fragment, if any, should launch
     * it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<OtpActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, OtpActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The builder's context is the fragment's host activity as returned at construction
            // time.
            super(fragment.getActivity(), OtpActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), OtpActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: support fragment first, then framework fragment, then an Activity
            // context; only the last fallback, a non-Activity context, starts without a result,
            // because such a context has no way to receive one.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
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

        public OtpActivity_.IntentBuilder_ countryCode(String countryCode) {
            // Stored under COUNTRY_CODE_EXTRA; the same builder is returned so calls can be
            // chained.
            return super.extra(COUNTRY_CODE_EXTRA, countryCode);
        }

        public OtpActivity_.IntentBuilder_ mobile(String mobile) {
            return super.extra(MOBILE_EXTRA, mobile);
        }

        public OtpActivity_.IntentBuilder_ email(String email) {
            return super.extra(EMAIL_EXTRA, email);
        }

        public OtpActivity_.IntentBuilder_ status(int status) {
            // status is put as an int, matching the getInt read in injectExtras_.
            return super.extra(STATUS_EXTRA, status);
        }

    }

}
