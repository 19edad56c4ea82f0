/*
 * Opens the message-acknowledgement screen and wires its dependencies, extras and views around the
 * base activity. onCreate temporarily installs this activity's view-change notifier, so the
 * listener registered in init_ is attached to it. init_ fills the helper and engine fields and the
 * intent extras before the base onCreate runs. Every setContentView call then fires onViewChanged,
 * which binds the five views and calls initViews. IntentBuilder_ writes the same extra keys that
 * injectExtras_ reads back, so a screen started through it receives typed values.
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
import android.widget.ScrollView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnConversationHelper_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnConversationMessageAckActivity_
    extends EnConversationMessageAckActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys are the same strings the IntentBuilder_ setters write, so an intent built by the
     * builder is read back field by field in injectExtras_.
     */
    public final static String MY_ID_EXTRA = "my_id";
    public final static String PARENT_CREATOR_EXTRA = "parent_creator";
    public final static String PARENT_ID_STR_EXTRA = "parent_id";
    public final static String PARENT_TYPE_EXTRA = "parent_type";
    public final static String THREAD_ID_STR_EXTRA = "thread_id";
    public final static String UNREAD_MSG_COUNT_EXTRA = "unread_msg_count";
    /**
     * Collects the listeners registered during init_ and tells them to bind views each time a
     * content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the static notifier makes registerOnViewChangedListener in init_ attach to this
        // activity's notifier. The previous notifier is restored right after super.onCreate, so
        // the swap does not outlast creation.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the helper, engine and extras are already in place when
        // the base class's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here calls onViewChanged, so views are bound only after the
        // superclass has finished onCreate.
        setContentView(R.layout.conversation_message_ack);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The unchecked cast lets the caller's expected type choose T. A view of another type
        // fails with ClassCastException where the result is assigned.
        return ((T) findViewById(id));
    }

    /**
     * The order matters: the listener is registered first, then the helper, engine and extras are
     * filled, and afterInject runs last so it can use all of them.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        enConversationHelper = EnConversationHelper_.getInstance_(this);
        engine = MessagingEngine_.getInstance_(this);
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Rebinding after each layout change keeps the view fields pointing at the current
        // layout's views.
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

    public static EnConversationMessageAckActivity_.IntentBuilder_ intent(Context context) {
        return new EnConversationMessageAckActivity_.IntentBuilder_(context);
    }

    public static EnConversationMessageAckActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EnConversationMessageAckActivity_.IntentBuilder_(fragment);
    }

    public static EnConversationMessageAckActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnConversationMessageAckActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // All five view fields are assigned before initViews runs, so initViews can use any of
        // them. A missing id yields null for that field.
        svMsgAck = ((ScrollView) hasViews.internalFindViewById(R.id.sv_message_ack));
        tvMsgAckDescrip = ((TextView) hasViews.internalFindViewById(R.id.tv_message_ack_description));
        tvFrom = ((TextView) hasViews.internalFindViewById(R.id.tv_from));
        lvAckMessages = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_ack_msg));
        btnMessageAck = ((Button) hasViews.internalFindViewById(R.id.btn_message_ack_send));
        initViews();
    }

    private void injectExtras_() {
        // If the intent has no extras, every field keeps its current value. Otherwise only keys
        // that are present overwrite their field.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(THREAD_ID_STR_EXTRA)) {
                threadIdStr = extras_.getString(THREAD_ID_STR_EXTRA);
            }
            if (extras_.containsKey(PARENT_ID_STR_EXTRA)) {
                parentIdStr = extras_.getString(PARENT_ID_STR_EXTRA);
            }
            if (extras_.containsKey(UNREAD_MSG_COUNT_EXTRA)) {
                // The count is read as a long and the parent type as an int, matching the types
                // the builder stores under these keys.
                unreadMsgCount = extras_.getLong(UNREAD_MSG_COUNT_EXTRA);
            }
            if (extras_.containsKey(PARENT_TYPE_EXTRA)) {
                parentType = extras_.getInt(PARENT_TYPE_EXTRA);
            }
            if (extras_.containsKey(PARENT_CREATOR_EXTRA)) {
                parentCreator = extras_.getString(PARENT_CREATOR_EXTRA);
            }
            if (extras_.containsKey(MY_ID_EXTRA)) {
                myId = extras_.getString(MY_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading the extras makes the fields follow the new intent. Keys absent from the new
        // intent leave their old values in place.
        injectExtras_();
    }

    @Override
    protected void updateUI(final int msgCount) {
        // The superclass update is handed to the main thread, so updateUI may be called from a
        // background thread. The empty id and zero delay give an immediate post with no grouping.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EnConversationMessageAckActivity_.super.updateUI(msgCount);
            }

        }
        , 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnConversationMessageAckActivity_.IntentBuilder_>
    {

        /**
         * Only the field matching the constructor used is set, and startForResult checks them in
         * turn to decide who starts the activity.
         */
        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, EnConversationMessageAckActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnConversationMessageAckActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnConversationMessageAckActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Preference order: support fragment, then framework fragment, then an Activity
            // context. A plain Context starts the activity without a result, so requestCode is
            // ignored in that case.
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
         * Each setter stores one extra under the key injectExtras_ reads and returns the builder,
         * so calls can be chained before starting.
         */
        public EnConversationMessageAckActivity_.IntentBuilder_ threadIdStr(String threadIdStr) {
            return super.extra("thread_id", threadIdStr);
        }

        public EnConversationMessageAckActivity_.IntentBuilder_ parentIdStr(String parentIdStr) {
            return super.extra("parent_id", parentIdStr);
        }

        public EnConversationMessageAckActivity_.IntentBuilder_ unreadMsgCount(long unreadMsgCount) {
            return super.extra("unread_msg_count", unreadMsgCount);
        }

        public EnConversationMessageAckActivity_.IntentBuilder_ parentType(int parentType) {
            return super.extra("parent_type", parentType);
        }

        public EnConversationMessageAckActivity_.IntentBuilder_ parentCreator(String parentCreator) {
            return super.extra("parent_creator", parentCreator);
        }

        public EnConversationMessageAckActivity_.IntentBuilder_ myId(String myId) {
            return super.extra("my_id", myId);
        }

    }

}
