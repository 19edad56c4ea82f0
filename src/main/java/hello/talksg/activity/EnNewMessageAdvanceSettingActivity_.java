/*
 * Extends the settings activity to wire it at run time. It reads launch extras into the inherited
 * fields, builds the preference and adapter beans, finds the views, attaches their listeners, and
 * offers a builder for the launching intent. In onCreate the bean setup, extras and afterInject
 * all run before the parent onCreate; only the later setContentView triggers onViewChanged, which
 * binds views and finally calls initViews. That order means the namespace and extras are ready
 * before any view is configured. The builder's key constants are the same strings the parent's
 * extra fields use.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnDurationOptionAdapter_;
import hello.talksg.activity.adapter.EnSelectOptionItemAdapter_;
import hello.talksg.activity.pref.TalkSGPref_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnNewMessageAdvanceSettingActivity_
    extends EnNewMessageAdvanceSettingActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by the builder, by injectExtras_, and by the result intent built in
     * onBackPressed.
     */
    public final static String STICKY_DURATION_EXTRA = "sticky_duration";
    public final static String STICKY_DURATION_LABEL_EXTRA = "sticky_duration_label";
    public final static String DEFAULT_REPLY_MODE_EXTRA = "default_reply_mode";
    public final static String ACK_CHECKED_EXTRA = "ack_checked";
    public final static String SMS_REMINDER_CHECKED_EXTRA = "sms_reminder_checked";
    /**
     * Per-instance notifier; it calls onViewChanged each time a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only during init_, so the
        // registerOnViewChangedListener call there lands on this instance's notifier; the previous
        // one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here, after the parent's onCreate has stored context, fires
        // onViewChanged and so initViews.
        setContentView(R.layout.en_new_message_advance_setting);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of another type fails at the caller's cast, and a missing id
        // gives null.
        return ((T)(findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        // Beans and extras are filled before afterInject, so it and all later code see them.
        mPref = new TalkSGPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        replyModeAdapter = EnSelectOptionItemAdapter_.getInstance_(this);
        durationOptionAdapter = EnDurationOptionAdapter_.getInstance_(this);
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies, so replacing the content view rebinds the fields, re-attaches
        // listeners and runs initViews again.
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

    public static EnNewMessageAdvanceSettingActivity_.IntentBuilder_ intent(Context context) {
        return new EnNewMessageAdvanceSettingActivity_.IntentBuilder_(context);
    }

    public static EnNewMessageAdvanceSettingActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EnNewMessageAdvanceSettingActivity_.IntentBuilder_(fragment);
    }

    public static EnNewMessageAdvanceSettingActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnNewMessageAdvanceSettingActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rlAckMode = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_new_msg_ack_mode));
        rlSMSReminder = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_sms_reminder));
        rlStickyMode = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_new_msg_sticky_mode));
        rlReplyMode = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_new_msg_default_reply_mode));
        cbAck = ((CheckBox) hasViews.internalFindViewById(R.id.cb_new_msg_ack_mode));
        cbSMSReminder = ((CheckBox) hasViews.internalFindViewById(R.id.cb_sms_reminder));
        tvStickyExpire = ((TextView) hasViews.internalFindViewById(R.id.tv_new_msg_sticky_expire));
        tvDefaultReplyMode = ((TextView) hasViews.internalFindViewById(R.id.tv_default_reply_mode));
        // Listeners are only attached to views the layout actually has; absent ids stay null and
        // are skipped.
        if (rlStickyMode!= null) {
            rlStickyMode.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnNewMessageAdvanceSettingActivity_.this.stickyDurationClicked();
                }

            }
            );
        }
        // These listeners are in place before initViews calls setChecked, so restoring the saved
        // states also passes through the change handlers, which store the same value back.
        if (cbSMSReminder!= null) {
            cbSMSReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EnNewMessageAdvanceSettingActivity_.this.smsReminderCheckedChange(buttonView, isChecked);
                }

            }
            );
        }
        if (cbAck!= null) {
            cbAck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EnNewMessageAdvanceSettingActivity_.this.ackCheckedChange(buttonView, isChecked);
                }

            }
            );
        }
        // Both fields name the same layout id, so the second one just shares the reference.
        rlSticky = rlStickyMode;
        // Runs last, once every field above is bound.
        initViews();
    }

    private void injectExtras_() {
        // A key is copied only if present, so absent extras keep the parent's field defaults: 0,
        // "Off", false, or null.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(STICKY_DURATION_EXTRA)) {
                stickyDuration = extras_.getInt(STICKY_DURATION_EXTRA);
            }
            if (extras_.containsKey(STICKY_DURATION_LABEL_EXTRA)) {
                stickyDurationLabel = extras_.getString(STICKY_DURATION_LABEL_EXTRA);
            }
            if (extras_.containsKey(DEFAULT_REPLY_MODE_EXTRA)) {
                defaultReplyMode = extras_.getStringArray(DEFAULT_REPLY_MODE_EXTRA);
            }
            if (extras_.containsKey(ACK_CHECKED_EXTRA)) {
                ackChecked = extras_.getBoolean(ACK_CHECKED_EXTRA);
            }
            if (extras_.containsKey(SMS_REMINDER_CHECKED_EXTRA)) {
                smsReminderChecked = extras_.getBoolean(SMS_REMINDER_CHECKED_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Builds the launch intent with typed setters for each extra, and starts the activity from an
     * activity, a platform fragment or a support fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnNewMessageAdvanceSettingActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EnNewMessageAdvanceSettingActivity_.class);
        }

        /**
         * The fragment constructors take the context from fragment.getActivity() and remember the
         * fragment so the result is delivered to it.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnNewMessageAdvanceSettingActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnNewMessageAdvanceSettingActivity_.class);
            fragmentSupport_ = fragment;
        }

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
         * Each setter stores its value under the key constant the activity reads and returns the
         * builder for chaining, e.g.
         * intent(ctx).stickyDuration(60).ackChecked(true).startForResult(code).
         */
        public EnNewMessageAdvanceSettingActivity_.IntentBuilder_ stickyDuration(int stickyDuration) {
            return super.extra(STICKY_DURATION_EXTRA, stickyDuration);
        }

        public EnNewMessageAdvanceSettingActivity_.IntentBuilder_ stickyDurationLabel(String stickyDurationLabel) {
            return super.extra(STICKY_DURATION_LABEL_EXTRA, stickyDurationLabel);
        }

        public EnNewMessageAdvanceSettingActivity_.IntentBuilder_ defaultReplyMode(String[] defaultReplyMode) {
            return super.extra(DEFAULT_REPLY_MODE_EXTRA, defaultReplyMode);
        }

        public EnNewMessageAdvanceSettingActivity_.IntentBuilder_ ackChecked(boolean ackChecked) {
            return super.extra(ACK_CHECKED_EXTRA, ackChecked);
        }

        public EnNewMessageAdvanceSettingActivity_.IntentBuilder_ smsReminderChecked(boolean smsReminderChecked) {
            return super.extra(SMS_REMINDER_CHECKED_EXTRA, smsReminderChecked);
        }

    }

}
