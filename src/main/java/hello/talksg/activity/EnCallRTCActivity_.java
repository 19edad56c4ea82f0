/*
 * Wires the call screen's system services, helper instances, launch extras and layout views into
 * the fields of EnCallRTCActivity before the superclass code uses them. onCreate installs this
 * instance's notifier and runs init_, so services and extras are set before super.onCreate runs.
 * It then restores the previous notifier and sets the layout, which makes the notifier call
 * onViewChanged to bind views and click handlers and finally call afterViews. The nested
 * IntentBuilder_ writes the same extra keys that injectExtras_ reads, so callers build the launch
 * intent through it and this class copies it back into fields.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.EnContactHelper_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnCallRTCActivity_
    extends EnCallRTCActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Each key is written by an IntentBuilder_ setter and read by injectExtras_, so renaming one
     * string changes the contract for every caller that builds this intent.
     */
    public static final String EN_CONTACT_ID_EXTRA = "en_contact_id";
    public static final String EN_NS_ID_EXTRA = "en_ns_id";
    public static final String EN_CONTACT_NAME_EXTRA = "en_contact_name";
    public static final String THREAD_ID_STR_EXTRA = "thread_id";
    public static final String FROM_EXTRA = "from";
    public static final String IS_INCOMING_EXTRA = "isIncoming";
    public static final String ROOM_ID_EXTRA = "room_id";
    public static final String USER_SIG_EXTRA = "user_sig";
    /**
     * Owned by this instance: init_ registers the activity on it, and every setContentView
     * override fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this instance's notifier the current one and returns the prior
        // one, so the registration inside init_ lands on onViewChangedNotifier_ and on no other
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs first, so superclass code in onCreate already sees services, helpers and
        // extras, but no view field has been bound yet.
        super.onCreate(savedInstanceState);
        // Putting the prior notifier back limits the swap to this creation, so any other object's
        // registrations go to its own notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate returns, so onViewChanged, and with it
        // afterViews, runs only after the superclass onCreate has finished.
        setContentView(R.layout.call_screen_rong);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast to T is unchecked; findViewById gives null for an id absent from the current
        // layout, which is why onViewChanged checks each button before attaching a listener.
        return ((T) findViewById(id));
    }

    /**
     * Order: register for view callbacks, fetch system services, obtain helpers, then read extras.
     * Extras come last so any earlier step sees the fields' initial values.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // AudioManager comes from the application context, while the other three services come
        // from the activity itself.
        audioManager = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        // Each helper is obtained through its class's getInstance_ factory, with this activity
        // passed as the context.
        enContactHelper = EnContactHelper_.getInstance_(this);
        engine = MessagingEngine_.getInstance_(this);
        htThread = SingleHandlerThread_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every overload lets the superclass install the layout first, so the lookups in
        // onViewChanged can find the new views. A second setContentView call rebinds every view
        // field and runs afterViews again.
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
     * The three factories differ only in where a later startForResult is sent from: a plain
     * context, a framework fragment or a support fragment.
     */
    public static EnCallRTCActivity_ .IntentBuilder_ intent(Context context) {
        return new EnCallRTCActivity_ .IntentBuilder_(context);
    }

    public static EnCallRTCActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new EnCallRTCActivity_ .IntentBuilder_(fragment);
    }

    public static EnCallRTCActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnCallRTCActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tvState = ((TextView) hasViews.internalFindViewById(R.id.tv_state));
        ivPhoto = ((ImageView) hasViews.internalFindViewById(R.id.iv_contact_photo));
        tvName = ((TextView) hasViews.internalFindViewById(R.id.tv_name));
        tvConnStatus = ((TextView) hasViews.internalFindViewById(R.id.tv_connection_status));
        tvNetWorkStatus = ((TextView) hasViews.internalFindViewById(R.id.tv_network_status));
        rlIncomingBtnBar = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_incoming_btn_bar));
        ivAcceptBtn = ((ImageView) hasViews.internalFindViewById(R.id.iv_accept_btn));
        ivRejectBtn = ((ImageView) hasViews.internalFindViewById(R.id.iv_reject_btn));
        ivHangUpBtn = ((ImageView) hasViews.internalFindViewById(R.id.iv_hang_up_btn));
        rlControlBtnBar = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_control_btn_bar));
        ivMute = ((ImageView) hasViews.internalFindViewById(R.id.iv_mute));
        ivSpeaker = ((ImageView) hasViews.internalFindViewById(R.id.iv_speaker));
        chronometer = ((Chronometer) hasViews.internalFindViewById(R.id.chronometer));
        // Each click listener forwards to the superclass handler with no arguments; the clicked
        // view is dropped.
        if (ivAcceptBtn!= null) {
            ivAcceptBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnCallRTCActivity_ .this.onAcceptClick();
                }

            }
            );
        }
        if (ivRejectBtn!= null) {
            ivRejectBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnCallRTCActivity_ .this.onRejectClick();
                }

            }
            );
        }
        if (ivHangUpBtn!= null) {
            ivHangUpBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnCallRTCActivity_ .this.onHangUpClick();
                }

            }
            );
        }
        if (ivMute!= null) {
            ivMute.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnCallRTCActivity_ .this.onMuteClick();
                }

            }
            );
        }
        if (ivSpeaker!= null) {
            ivSpeaker.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnCallRTCActivity_ .this.onSpeakerClick();
                }

            }
            );
        }
        // Called last, so afterViews can rely on every view field and click listener being in
        // place.
        afterViews();
    }

    private void injectExtras_() {
        // With no extras bundle at all, every field keeps its current value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Each extra is copied only when its key is present. For example, an intent without
            // IS_INCOMING_EXTRA leaves isIncoming unchanged instead of setting it to the
            // getBoolean default of false.
            if (extras_.containsKey(EN_CONTACT_ID_EXTRA)) {
                enContactId = extras_.getString(EN_CONTACT_ID_EXTRA);
            }
            if (extras_.containsKey(EN_NS_ID_EXTRA)) {
                enNsId = extras_.getString(EN_NS_ID_EXTRA);
            }
            if (extras_.containsKey(EN_CONTACT_NAME_EXTRA)) {
                enContactName = extras_.getString(EN_CONTACT_NAME_EXTRA);
            }
            if (extras_.containsKey(THREAD_ID_STR_EXTRA)) {
                threadIdStr = extras_.getString(THREAD_ID_STR_EXTRA);
            }
            if (extras_.containsKey(FROM_EXTRA)) {
                from = extras_.getString(FROM_EXTRA);
            }
            if (extras_.containsKey(IS_INCOMING_EXTRA)) {
                isIncoming = extras_.getBoolean(IS_INCOMING_EXTRA);
            }
            if (extras_.containsKey(ROOM_ID_EXTRA)) {
                room_id = extras_.getString(ROOM_ID_EXTRA);
            }
            if (extras_.containsKey(USER_SIG_EXTRA)) {
                user_sig = extras_.getString(USER_SIG_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // The new intent is stored first so that getIntent inside injectExtras_ returns it; keys
        // it lacks leave the values read from the earlier intent in place.
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Builds the launch intent for EnCallRTCActivity_ and chooses which component starts it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnCallRTCActivity_ .IntentBuilder_>
    {

        /**
         * At most one of these is set, by the matching constructor; the Context constructor leaves
         * both null.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EnCallRTCActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnCallRTCActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), EnCallRTCActivity_ .class);
            fragmentSupport_ = supportFragment;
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
            // Returned so the caller can chain follow-up calls on the same context after the
            // start.
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores its value under the key that injectExtras_ reads and returns this
         * builder. For example, intent(ctx).room_id(r).isIncoming(true) puts two extras that later
         * land in room_id and isIncoming.
         */
        public EnCallRTCActivity_ .IntentBuilder_ enContactId(String enContactId) {
            return ((EnCallRTCActivity_.IntentBuilder_) super.extra(EN_CONTACT_ID_EXTRA, enContactId));
        }

        public EnCallRTCActivity_ .IntentBuilder_ enNsId(String enNsId) {
            return ((EnCallRTCActivity_.IntentBuilder_) super.extra(EN_NS_ID_EXTRA, enNsId));
        }

        public EnCallRTCActivity_ .IntentBuilder_ enContactName(String enContactName) {
            return ((EnCallRTCActivity_.IntentBuilder_) super.extra(EN_CONTACT_NAME_EXTRA, enContactName));
        }

        public EnCallRTCActivity_ .IntentBuilder_ threadIdStr(String threadIdStr) {
            return ((EnCallRTCActivity_.IntentBuilder_) super.extra(THREAD_ID_STR_EXTRA, threadIdStr));
        }

        public EnCallRTCActivity_ .IntentBuilder_ from(String from) {
            return ((EnCallRTCActivity_.IntentBuilder_) super.extra(FROM_EXTRA, from));
        }

        public EnCallRTCActivity_ .IntentBuilder_ isIncoming(boolean isIncoming) {
            // Stored as a boolean extra, matching the getBoolean read in injectExtras_.
            return ((EnCallRTCActivity_.IntentBuilder_) super.extra(IS_INCOMING_EXTRA, isIncoming));
        }

        public EnCallRTCActivity_ .IntentBuilder_ room_id(String room_id) {
            return ((EnCallRTCActivity_.IntentBuilder_) super.extra(ROOM_ID_EXTRA, room_id));
        }

        public EnCallRTCActivity_ .IntentBuilder_ user_sig(String user_sig) {
            return ((EnCallRTCActivity_.IntentBuilder_) super.extra(USER_SIG_EXTRA, user_sig));
        }

    }

}
