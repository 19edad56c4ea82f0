/*
 * Subclass of EnSubscribeAddiInfoActivity that fills in its injected members before the superclass
 * onCreate runs: preferences, the input method service, the shared engine, helper and util
 * instances, and the two extras. It then sets the en_subscribe_addi_info layout. Every
 * setContentView notifies onViewChanged, which binds the text views and calls afterViews to show
 * the text and request the keyboard. IntentBuilder_ writes the same extra keys that injectExtras_
 * reads.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnSubHelper_;
import hello.talksg.util.TokTokUtil_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnSubscribeAddiInfoActivity_
    extends EnSubscribeAddiInfoActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-activity notifier; init_ registers this activity on it while it is the static current
     * notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keys shared with the builder. done() also returns its result under additional_info.
     */
    public final static String ADDITIONAL_INFO_EXTRA = "additional_info";
    public final static String SUB_REQ_MODE_EXTRA = "sub_req_mode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swap in this activity's notifier so the registration in init_ goes to it, then put the
        // old one back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the restore; it still reaches onViewChanged because notification uses the
        // instance field.
        setContentView(R.layout.en_subscribe_addi_info);
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * imm must be set here because the delayed callback started in afterViews calls showSoftInput
     * on it.
     */
    private void init_(Bundle savedInstanceState) {
        mPref = new TalkSGPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        engine = MessagingEngine_.getInstance_(this);
        enSubHelper = EnSubHelper_.getInstance_(this);
        tokTokUtil = TokTokUtil_.getInstance_(this);
        injectExtras_();
    }

    /**
     * Each overload re-binds the views and re-runs afterViews, which resets the edit text to
     * additionalInfo.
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

    public static EnSubscribeAddiInfoActivity_.IntentBuilder_ intent(Context context) {
        return new EnSubscribeAddiInfoActivity_.IntentBuilder_(context);
    }

    public static EnSubscribeAddiInfoActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new EnSubscribeAddiInfoActivity_.IntentBuilder_(supportFragment);
    }

    public static EnSubscribeAddiInfoActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new EnSubscribeAddiInfoActivity_.IntentBuilder_(fragment);
    }

    /**
     * The layout must contain et_addi_info, because afterViews calls setText on it right away with
     * no null check.
     */
    public void onViewChanged(HasViews hasViews) {
        etAddiInfo = ((EditText) hasViews.internalFindViewById(R.id.et_addi_info));
        tvAddiInfoDescrip = ((TextView) hasViews.internalFindViewById(R.id.tv_addi_info_descrip));
        afterViews();
    }

    /**
     * Copies only the keys that are present. With no additional_info extra the field keeps its
     * prior value, null on a first launch, and setText(null) then shows an empty field.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ADDITIONAL_INFO_EXTRA)) {
                additionalInfo = extras_.getString(ADDITIONAL_INFO_EXTRA);
            }
            if (extras_.containsKey(SUB_REQ_MODE_EXTRA)) {
                // Throws ClassCastException if the extra is a different Serializable.
                subReqMode = ((SUB_REQ_MODE) extras_.getSerializable(SUB_REQ_MODE_EXTRA));
            }
        }
    }

    /**
     * A replaced intent updates only the fields; the edit text is not reset until afterViews runs
     * again.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnSubscribeAddiInfoActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, EnSubscribeAddiInfoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnSubscribeAddiInfoActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnSubscribeAddiInfoActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Launcher order: support fragment, then framework fragment, then an Activity context via
         * ActivityCompat, otherwise a plain start whose result is never delivered.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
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

        /**
         * Put the current text here so the screen opens with it.
         */
        public EnSubscribeAddiInfoActivity_.IntentBuilder_ additionalInfo(String additionalInfo) {
            return super.extra(ADDITIONAL_INFO_EXTRA, additionalInfo);
        }

        public EnSubscribeAddiInfoActivity_.IntentBuilder_ subReqMode(SUB_REQ_MODE subReqMode) {
            return super.extra(SUB_REQ_MODE_EXTRA, subReqMode);
        }

    }

}
