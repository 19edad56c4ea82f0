/*
 * Adds runtime wiring to the message-info screen. When the activity is created it installs its own
 * view-change notifier, obtains the inflater and the shared engine, helper and thread objects, and
 * copies intent extras into fields. Once the layout is set, it binds the list, scroll and radio
 * views and then calls afterView and initViews. updateMsgListHeight and loadMessageInfo are moved
 * onto the BackgroundExecutor, so their callers return at once. The nested IntentBuilder_ writes
 * the same extra keys that this class reads back, so the two must stay aligned.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import hello.talksg.R;
import hello.talksg.activity.ui.MyScrollView;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.EnConversationHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnConversationMessageInfoActivity_
        extends EnConversationMessageInfoActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Extra keys shared by injectExtras_ and the IntentBuilder_ setters; changing one string
     * changes both the writer and the reader.
     */
    public final static String EN_NS_ID_EXTRA = "en_ns_id";
    public final static String IS_ACK_EXTRA = "is_ack";
    public final static String MSG_REF_EXTRA = "msg_ref";
    public final static String MY_ID_EXTRA = "my_id";
    public final static String THREAD_ID_STR_EXTRA = "thread_id";
    /**
     * Collects the listeners registered during init_ and fires them once a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped in before init_ so that registrations made while
        // initialising land on this activity's notifier. It is restored after super.onCreate so
        // that components created later are not tied to it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout goes through the overridden setContentView, which notifies
        // onViewChanged, so views are bound only after the collaborators and extras from init_ are
        // in place.
        setContentView(R.layout.en_conversation_msg_info);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a wrong view type for an id fails with ClassCastException where the
        // caller assigns the result, not here.
        return ((T) (findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity with the notifier swapped in by onCreate, so onViewChanged runs
        // after setContentView.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        engine = MessagingEngine_.getInstance_(this);
        encHelper = EnConversationHelper_.getInstance_(this);
        shThread = SingleHandlerThread_.getInstance_(this);
        // Extras are read after the collaborators are assigned, so every field is ready before
        // super.onCreate runs.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies listeners, so setting content a second time rebinds
        // the views and calls afterView and initViews again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry points for starting this screen from a context, a framework fragment or a support
     * fragment; the fragment forms use the fragment's activity as the context.
     */
    public static EnConversationMessageInfoActivity_.IntentBuilder_ intent(Context context) {
        return new EnConversationMessageInfoActivity_.IntentBuilder_(context);
    }

    public static EnConversationMessageInfoActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new EnConversationMessageInfoActivity_.IntentBuilder_(fragment);
    }

    public static EnConversationMessageInfoActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnConversationMessageInfoActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups use ids from the layout set in onCreate; an id absent from that layout leaves
        // the field null.
        lv = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_en_msg_info_items));
        msgList = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_conversation_list));
        sv = ((MyScrollView) hasViews.internalFindViewById(R.id.sv_msg_info_status));
        rgStatus = ((RadioGroup) hasViews.internalFindViewById(R.id.rg_message_info_mode));
        rbRead = ((RadioButton) hasViews.internalFindViewById(R.id.rb_message_info_read));
        rbPending = ((RadioButton) hasViews.internalFindViewById(R.id.rb_message_info_not_delivered));
        rbDelivered = ((RadioButton) hasViews.internalFindViewById(R.id.rb_message_info_delivered));
        // afterView runs before initViews, and both run only after every field above is bound.
        afterView();
        initViews();
    }

    private void injectExtras_() {
        // Only keys present in the extras overwrite fields; an absent key leaves the earlier
        // value, and a null bundle changes nothing.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(MSG_REF_EXTRA)) {
                msgRef = extras_.getString(MSG_REF_EXTRA);
            }
            if (extras_.containsKey(EN_NS_ID_EXTRA)) {
                enNsId = extras_.getString(EN_NS_ID_EXTRA);
            }
            if (extras_.containsKey(MY_ID_EXTRA)) {
                myId = extras_.getString(MY_ID_EXTRA);
            }
            if (extras_.containsKey(THREAD_ID_STR_EXTRA)) {
                threadIdStr = extras_.getString(THREAD_ID_STR_EXTRA);
            }
            if (extras_.containsKey(IS_ACK_EXTRA)) {
                // getBoolean returns false when the stored value is not a boolean.
                isAck = extras_.getBoolean(IS_ACK_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras so a replacement intent updates msgRef, enNsId, myId, threadIdStr
        // and isAck.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    protected void updateMsgListHeight() {
        // The superclass work runs on the executor after a 2000 ms delay instead of on the calling
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2000, "") {


            @Override
            public void execute() {
                try {
                    // The explicit super call reaches the superclass body; calling
                    // updateMsgListHeight here would re-enter this override and schedule itself
                    // again.
                    EnConversationMessageInfoActivity_.super.updateMsgListHeight();
                } catch (Throwable e) {
                    // Any failure is handed to the default uncaught-exception handler rather than
                    // being lost with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void loadMessageInfo(final int mode) {
        // Runs the superclass load with no delay; mode is final so the task sees the value that
        // was passed in.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    EnConversationMessageInfoActivity_.super.loadMessageInfo(mode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the launch intent with the extras read by injectExtras_ and starts it from whichever
     * host it was created with.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<EnConversationMessageInfoActivity_.IntentBuilder_> {

        /**
         * At most one of these is set, depending on the constructor used; if both are null, the
         * context starts the activity.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EnConversationMessageInfoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnConversationMessageInfoActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnConversationMessageInfoActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Precedence is support fragment, then framework fragment, then an Activity context,
            // so the result returns to the fragment that asked. The support-fragment call passes
            // no options bundle.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so requestCode is
                        // dropped and a plain start is made.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores its value under the matching key constant and returns the builder for
         * chaining.
         */
        public EnConversationMessageInfoActivity_.IntentBuilder_ msgRef(String msgRef) {
            return super.extra(MSG_REF_EXTRA, msgRef);
        }

        public EnConversationMessageInfoActivity_.IntentBuilder_ enNsId(String enNsId) {
            return super.extra(EN_NS_ID_EXTRA, enNsId);
        }

        public EnConversationMessageInfoActivity_.IntentBuilder_ myId(String myId) {
            return super.extra(MY_ID_EXTRA, myId);
        }

        public EnConversationMessageInfoActivity_.IntentBuilder_ threadIdStr(String threadIdStr) {
            return super.extra(THREAD_ID_STR_EXTRA, threadIdStr);
        }

        public EnConversationMessageInfoActivity_.IntentBuilder_ isAck(boolean isAck) {
            return super.extra(IS_ACK_EXTRA, isAck);
        }

    }

}
