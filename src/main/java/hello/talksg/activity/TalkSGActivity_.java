/*
 * Subclass of TalkSGActivity that carries out what the parent's annotations declare. It sets up
 * preferences, helpers and intent extras before the parent's onCreate, injects extras again on
 * setIntent, and calls initViews once content is set. It also runs the navigation methods through
 * UiThreadExecutor. IntentBuilder_ builds launch intents from a Context or from either Fragment
 * type, with one setter per extra key.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.ContactEntryHelper_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TalkSGActivity_
        extends TalkSGActivity
        implements HasViews, OnViewChangedListener {

    public final static String TAB_INDEX_EXTRA = "tab_index";

    public final static String CID_EXTRA = "cid";

    public final static String EID_EXTRA = "eid";

    public final static String SHARED_TEXT_EXTRA = "shared_text";

    public final static String IMAGE_URI_EXTRA = "image_uri";

    /**
     * Collects the view-changed listeners registered during init_ and notifies them when content
     * is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is swapped in so the registration inside init_ lands on this instance; the
        // previous one is restored after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Setup runs before super.onCreate: helpers, extras and afterInject come first, then the
        // parent's setTheme and BaseActivity.onCreate, then setContentView and initViews.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; the overridden setContentView notifies
        // onViewChanged, which calls initViews.
        setContentView(R.layout.toktok_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: the caller's expected type decides T, and a mismatch surfaces as
        // a ClassCastException at the call site.
        return ((T) findViewById(id));
    }

    /**
     * Fields are assigned before injectExtras_ and afterInject, because afterInject reads mPref
     * and the engine is used later.
     */
    private void init_(Bundle savedInstanceState) {
        mPref = new TalkSGPref_(this);
        contactEntryHelper = ContactEntryHelper_.getInstance_(this);
        engine = MessagingEngine_.getInstance_(this);
        injectExtras_();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        afterInject();
    }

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

    public static TalkSGActivity_.IntentBuilder_ intent(Context context) {
        return new TalkSGActivity_.IntentBuilder_(context);
    }

    public static TalkSGActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new TalkSGActivity_.IntentBuilder_(fragment);
    }

    public static TalkSGActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new TalkSGActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * A missing bundle leaves every field unchanged, and only keys that are present overwrite;
     * tabIndex keeps 0 when "tab_index" is absent.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(TAB_INDEX_EXTRA)) {
                tabIndex = extras_.getInt(TAB_INDEX_EXTRA);
            }
            if (extras_.containsKey(CID_EXTRA)) {
                cid = extras_.getString(CID_EXTRA);
            }
            if (extras_.containsKey(EID_EXTRA)) {
                eid = extras_.getString(EID_EXTRA);
            }
            if (extras_.containsKey(SHARED_TEXT_EXTRA)) {
                sharedText = ((String) extras_.getString(SHARED_TEXT_EXTRA));
            }
            if (extras_.containsKey(IMAGE_URI_EXTRA)) {
                imageUri = ((Uri) extras_.getParcelable(IMAGE_URI_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        initViews();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<TalkSGActivity_.IntentBuilder_> {

        private Fragment fragment_;

        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TalkSGActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), TalkSGActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TalkSGActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Precedence is support Fragment, then platform Fragment, then an Activity context. A
         * plain Context falls back to startActivity, which passes no request code, so no result
         * comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // The support-Fragment call passes no options, so lastOptions is not applied on
                // this path.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public TalkSGActivity_.IntentBuilder_ tabIndex(int tabIndex) {
            return super.extra(TAB_INDEX_EXTRA, tabIndex);
        }

        public TalkSGActivity_.IntentBuilder_ cid(String cid) {
            return super.extra(CID_EXTRA, cid);
        }

        public TalkSGActivity_.IntentBuilder_ eid(String eid) {
            return super.extra(EID_EXTRA, eid);
        }

        public TalkSGActivity_.IntentBuilder_ sharedText(String sharedText) {
            return super.extra(SHARED_TEXT_EXTRA, sharedText);
        }

        public TalkSGActivity_.IntentBuilder_ imageUri(Uri imageUri) {
            return super.extra(IMAGE_URI_EXTRA, imageUri);
        }

    }

    /**
     * Posts the parent's method through UiThreadExecutor with an empty task id and no delay.
     */
    void gotoMigration() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TalkSGActivity_.super.gotoMigration();
            }
        }, 0);
    }

    void gotoSettings() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TalkSGActivity_.super.gotoSettings();
            }
        }, 0);
    }

    void gotoRegistration() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TalkSGActivity_.super.gotoRegistration();
            }
        }, 1000);
    }

}
