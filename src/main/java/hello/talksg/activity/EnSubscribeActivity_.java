/*
 * Subclass of EnSubscribeActivity that fills in its injected members. On creation it builds the
 * preference wrapper and gets the shared engine, helper and util instances, copies the launching
 * intent's extras into fields, and then sets the en_subscribe layout. Setting any content view
 * notifies onViewChanged, which looks up each view field by id, attaches the click handler on the
 * additional-info row and then calls afterViews, so afterViews sees both the extras and the views.
 * Callers build the matching intent with the nested IntentBuilder_, and each of its setters stores
 * one extra under the same key that injectExtras_ reads back.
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
import android.widget.RelativeLayout;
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

public final class EnSubscribeActivity_
    extends EnSubscribeActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-activity notifier: the listener registered in init_ is attached here, and every
     * setContentView overload fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them.
     * If a key changes on only one side, the matching field just keeps its previous value.
     */
    public final static String SUB_REQ_MODE_EXTRA = "sub_req_mode";
    public final static String STATE_EXTRA = "state";
    public final static String REASON_EXTRA = "reason";
    public final static String PIN_EXTRA = "pin";
    public final static String NS_NAME_EXTRA = "ns_name";
    public final static String NAME_EXTRA = "name";
    public final static String GROUP_NAME_EXTRA = "group_name";
    public final static String GD_NAME_EXTRA = "gdname";
    public final static String ROLE_EXTRA = "role";
    /**
     * The key string differs from the constant and field names, so callers that put this extra by
     * hand must use this exact string.
     */
    public final static String EID_EXTRA = "en_ns_id";
    public final static String CREATE_TIME_EXTRA = "create_time";
    public final static String REQ_ID_EXTRA = "req_id";
    public final static String REMARK_EXTRA = "remark";
    public final static String EXT_ID_EXTRA = "ext_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this activity's notifier the static current one, so that
        // registerOnViewChangedListener in init_ attaches this activity to onViewChangedNotifier_
        // and not to whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the superclass's onCreate already sees the injected
        // helpers and extras.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Put the previous notifier back so that later registrations elsewhere are not routed to
        // this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the restore; it still reaches onViewChanged because notification goes
        // through the instance field.
        setContentView(R.layout.en_subscribe);
    }

    /**
     * The cast is unchecked, so a wrong T only fails with ClassCastException where the caller
     * assigns the result.
     */
    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Order: preferences and listener registration first, then the shared singletons from
     * getInstance_, then the extras. savedInstanceState is not read.
     */
    private void init_(Bundle savedInstanceState) {
        mPref = new TalkSGPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        engine = MessagingEngine_.getInstance_(this);
        enSubHelper = EnSubHelper_.getInstance_(this);
        tokTokUtil = TokTokUtil_.getInstance_(this);
        injectExtras_();
    }

    /**
     * Each setContentView overload re-runs onViewChanged, so calling any of them again re-binds
     * every view field and calls afterViews again.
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
     * For example, intent(ctx).reqId(5L).state(1).startForResult(code) delivers reqId 5 and state
     * 1 to injectExtras_ in the new activity.
     */
    public static EnSubscribeActivity_.IntentBuilder_ intent(Context context) {
        return new EnSubscribeActivity_.IntentBuilder_(context);
    }

    public static EnSubscribeActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new EnSubscribeActivity_.IntentBuilder_(supportFragment);
    }

    public static EnSubscribeActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new EnSubscribeActivity_.IntentBuilder_(fragment);
    }

    /**
     * If an id is missing from the current layout, the matching field becomes null; only
     * rlAddiInfo is checked before use.
     */
    public void onViewChanged(HasViews hasViews) {
        tvScreenDescrip = ((TextView) hasViews.internalFindViewById(R.id.tv_request_screen_descrip));
        tvOrgName = ((TextView) hasViews.internalFindViewById(R.id.tv_join_group_name));
        tvFullName = ((TextView) hasViews.internalFindViewById(R.id.tv_join_user_name));
        rlState = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_state));
        tvLblState = ((TextView) hasViews.internalFindViewById(R.id.lbl_state));
        tvState = ((TextView) hasViews.internalFindViewById(R.id.tv_state));
        tvUpdateDate = ((TextView) hasViews.internalFindViewById(R.id.tv_update_date));
        tvReason = ((TextView) hasViews.internalFindViewById(R.id.tv_reason));
        etGpDisplayName = ((EditText) hasViews.internalFindViewById(R.id.et_gp_dname));
        tvGpDnameDescrip = ((TextView) hasViews.internalFindViewById(R.id.tv_gp_dname_descrip));
        rlAddiInfo = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_additional_info));
        tvAddiInfoDescrip = ((TextView) hasViews.internalFindViewById(R.id.tv_addi_info_descrip));
        tvAddiInfo = ((TextView) hasViews.internalFindViewById(R.id.tv_addi_info));
        btnSubmit = ((Button) hasViews.internalFindViewById(R.id.btn_submit));
        btnCancel = ((Button) hasViews.internalFindViewById(R.id.btn_cancel));
        btnDelete = ((Button) hasViews.internalFindViewById(R.id.btn_delete));
        btnApprove = ((Button) hasViews.internalFindViewById(R.id.btn_approve));
        btnDecline = ((Button) hasViews.internalFindViewById(R.id.btn_decline));
        if (rlAddiInfo!= null) {
            // Tapping the additional-info row calls addAdditionalInfo on the superclass.
            rlAddiInfo.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    addAdditionalInfo();
                }

            }
            );
        }
        // Called last, so afterViews runs with every view field already assigned.
        afterViews();
    }

    /**
     * Copies only the keys that are present: an absent key leaves its field at its current value,
     * and with no extras at all nothing changes. The typed getters must match how each value was
     * put; getInt or getLong on a value of another type returns 0.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(REQ_ID_EXTRA)) {
                reqId = ((long) extras_.getLong(REQ_ID_EXTRA));
            }
            if (extras_.containsKey(EID_EXTRA)) {
                eid = extras_.getString(EID_EXTRA);
            }
            if (extras_.containsKey(NS_NAME_EXTRA)) {
                nsName = extras_.getString(NS_NAME_EXTRA);
            }
            if (extras_.containsKey(EXT_ID_EXTRA)) {
                extId = extras_.getString(EXT_ID_EXTRA);
            }
            if (extras_.containsKey(GROUP_NAME_EXTRA)) {
                groupName = extras_.getString(GROUP_NAME_EXTRA);
            }
            if (extras_.containsKey(GD_NAME_EXTRA)) {
                gdName = extras_.getString(GD_NAME_EXTRA);
            }
            if (extras_.containsKey(REMARK_EXTRA)) {
                remark = extras_.getString(REMARK_EXTRA);
            }
            if (extras_.containsKey(ROLE_EXTRA)) {
                role = extras_.getString(ROLE_EXTRA);
            }
            if (extras_.containsKey(NAME_EXTRA)) {
                name = extras_.getString(NAME_EXTRA);
            }
            if (extras_.containsKey(PIN_EXTRA)) {
                pin = extras_.getString(PIN_EXTRA);
            }
            if (extras_.containsKey(STATE_EXTRA)) {
                state = extras_.getInt(STATE_EXTRA);
            }
            if (extras_.containsKey(CREATE_TIME_EXTRA)) {
                createTime = extras_.getLong(CREATE_TIME_EXTRA);
            }
            if (extras_.containsKey(REASON_EXTRA)) {
                reason = extras_.getString(REASON_EXTRA);
            }
            if (extras_.containsKey(SUB_REQ_MODE_EXTRA)) {
                // The cast throws ClassCastException if the extra holds a different Serializable;
                // a null value stays null.
                subReqMode = ((AbstractSubRequestsActivity.SUB_REQ_MODE) extras_.getSerializable(SUB_REQ_MODE_EXTRA));
            }
        }
    }

    /**
     * Re-injects from the new intent. Fields whose keys the new intent lacks keep their old
     * values, and the views are not refreshed here.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Intent builder bound to EnSubscribeActivity_. It remembers which fragment, if any, should
     * launch the activity so the result goes back to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnSubscribeActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, EnSubscribeActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The builder's context is the fragment's host, taken from getActivity().
            super(fragment.getActivity(), EnSubscribeActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnSubscribeActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Launcher chosen in this order: support fragment (without lastOptions), then framework
         * fragment, then an Activity context through ActivityCompat. Any other context starts the
         * activity without a result, so requestCode is ignored in that case.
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
         * Each setter stores one extra and returns this builder for chaining. The long and int
         * parameter types match the getLong and getInt reads in injectExtras_.
         */
        public EnSubscribeActivity_.IntentBuilder_ reqId(long reqId) {
            return super.extra(REQ_ID_EXTRA, reqId);
        }

        public EnSubscribeActivity_.IntentBuilder_ eid(String eid) {
            return super.extra(EID_EXTRA, eid);
        }

        public EnSubscribeActivity_.IntentBuilder_ nsName(String nsName) {
            return super.extra(NS_NAME_EXTRA, nsName);
        }

        public EnSubscribeActivity_.IntentBuilder_ extId(String extId) {
            return super.extra(EXT_ID_EXTRA, extId);
        }

        public EnSubscribeActivity_.IntentBuilder_ groupName(String groupName) {
            return super.extra(GROUP_NAME_EXTRA, groupName);
        }

        public EnSubscribeActivity_.IntentBuilder_ gdName(String gdName) {
            return super.extra(GD_NAME_EXTRA, gdName);
        }

        public EnSubscribeActivity_.IntentBuilder_ remark(String remark) {
            return super.extra(REMARK_EXTRA, remark);
        }

        public EnSubscribeActivity_.IntentBuilder_ role(String role) {
            return super.extra(ROLE_EXTRA, role);
        }

        public EnSubscribeActivity_.IntentBuilder_ name(String name) {
            return super.extra(NAME_EXTRA, name);
        }

        public EnSubscribeActivity_.IntentBuilder_ pin(String pin) {
            return super.extra(PIN_EXTRA, pin);
        }

        public EnSubscribeActivity_.IntentBuilder_ state(int state) {
            return super.extra(STATE_EXTRA, state);
        }

        public EnSubscribeActivity_.IntentBuilder_ createTime(long createTime) {
            return super.extra(CREATE_TIME_EXTRA, createTime);
        }

        public EnSubscribeActivity_.IntentBuilder_ reason(String reason) {
            return super.extra(REASON_EXTRA, reason);
        }

        public EnSubscribeActivity_.IntentBuilder_ subReqMode(AbstractSubRequestsActivity.SUB_REQ_MODE subReqMode) {
            return super.extra(SUB_REQ_MODE_EXTRA, subReqMode);
        }

    }

}
