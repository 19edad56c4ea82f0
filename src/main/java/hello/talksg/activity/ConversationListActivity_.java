/*
 * Subclass of ConversationListActivity that fills its fields before the base code uses them, and a
 * builder that starts it with typed extras. onCreate first makes this activity's notifier the
 * current one and runs init_, which gets the helper singletons and the input method service, reads
 * the intent extras, and calls initAfterInject. Only then does the base onCreate run. After that,
 * setContentView inflates the layout and triggers onViewChanged, which binds each view and calls
 * initViews. updateMessageUI is moved onto the main thread, and showKeyboard is moved onto a
 * background thread after a delay. IntentBuilder_ writes the same extra keys that injectExtras_
 * reads back.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.activity.ui.MyFontPictureEditText;
import hello.talksg.activity.ui.MyFontTextView;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.MessageHelper_;
import hello.talksg.core.helper.PhotoHelper_;

import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConversationListActivity_
    extends ConversationListActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them;
     * renaming one side alone would make the extra silently stop arriving.
     */
    public final static String UNREAD_MSG_COUNT_EXTRA = "unread_msg_count";
    public final static String SEARCHED_TEXT_EXTRA = "searchedText";
    public final static String PARENT_CREATOR_EXTRA = "parent_creator";
    public final static String IS_NEW_THREAD_BY_MYSELF_EXTRA = "isNewThreadByMyself";
    public final static String THREAD_ID_STR_EXTRA = "thread_id";
    public final static String ACKED_STATUS_EXTRA = "acked_status";
    public final static String PARENT_TYPE_EXTRA = "parent_type";
    public final static String PARENT_ID_STR_EXTRA = "parent_id";
    public final static String SEARCHED_COV_MSG_ID_EXTRA = "searchedCovMsgId";
    /**
     * Listeners registered while this notifier is current are told when the content view is set;
     * here that is only this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While init_ and the base onCreate run, the static current notifier is this activity's
        // own one, so view listeners registered in that span attach here; the previous one is
        // restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so helpers and extras are already set when the base
        // onCreate and initAfterInject read them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set last, after the previous notifier is restored; this call's override
        // fires onViewChanged, so views are bound and initViews runs only once a layout exists.
        setContentView(hello.talksg.R.layout.conversation_list_layout);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever type the caller assigns to; a wrong view type shows up as a
        // ClassCastException at the caller's assignment.
        return ((T)findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        photoHelper = PhotoHelper_.getInstance_(this);
        conversationHelper = ConversationHelper_.getInstance_(this);
        enConversationHelper = EnConversationHelper_.getInstance_(this);
        msgHelper = MessageHelper_.getInstance_(this);
        htThread = SingleHandlerThread_.getInstance_(this);
        contactHelper = ContactHelper_.getInstance_(this);
        enContactHelper = EnContactHelper_.getInstance_(this);
        engine = MessagingEngine_.getInstance_(this);
        injectExtras_();
        initAfterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView overload notifies listeners after inflating, so every call rebinds
        // all view fields and runs initViews again.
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
     * Starting point for the builder: chain the extra setters, then start the activity; a Fragment
     * overload makes the result come back to that fragment.
     */
    public static ConversationListActivity_.IntentBuilder_ intent(Context context) {
        return new ConversationListActivity_.IntentBuilder_(context);
    }

    public static ConversationListActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ConversationListActivity_.IntentBuilder_(fragment);
    }

    public static ConversationListActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ConversationListActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tvSubject = ((MyFontTextView) hasViews.internalFindViewById(hello.talksg.R.id.tv_conversation_list_subject));
        tvConversationInfo = ((MyFontTextView) hasViews.internalFindViewById(hello.talksg.R.id.tv_conversation_list_info));
        etMessageInput = ((MyFontPictureEditText) hasViews.internalFindViewById(hello.talksg.R.id.et_conversation_list_msg));
        dummyView = hasViews.internalFindViewById(hello.talksg.R.id.v_conversation_list_dummy);
        tvAckMessageStatus = ((MyFontTextView) hasViews.internalFindViewById(hello.talksg.R.id.tv_ack_messge_status));
        tvNoConnectivity = ((TextView) hasViews.internalFindViewById(hello.talksg.R.id.tv_no_connectivity));
        tvReplyModeStatus = ((MyFontTextView) hasViews.internalFindViewById(hello.talksg.R.id.tv_reply_mode_status));
        llOnlyCalleeStatus = ((LinearLayout) hasViews.internalFindViewById(hello.talksg.R.id.ll_only_callee_status));
        tvOnlyCalleeStatus = ((MyFontTextView) hasViews.internalFindViewById(hello.talksg.R.id.tv_only_callee_status));
        llMsgStatus = ((LinearLayout) hasViews.internalFindViewById(hello.talksg.R.id.ll_ack_messge_status));
        lv = ((ListView) hasViews.internalFindViewById(hello.talksg.R.id.lv_conversation_list));
        btSend = ((Button) hasViews.internalFindViewById(hello.talksg.R.id.b_conversation_list_send));
        ibTakePicture = ((ImageButton) hasViews.internalFindViewById(hello.talksg.R.id.ib_conversation_list_camera_roll));
        rlSubjectLayout = ((RelativeLayout) hasViews.internalFindViewById(hello.talksg.R.id.rl_conversation_list_subject_layout));
        initViews();
    }

    private void injectExtras_() {
        // With no extras bundle nothing is assigned; each field is set only when its key is
        // present, so absent keys keep the field's declared default (for example, a missing
        // unread_msg_count leaves unreadMsgCount as it was).
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(THREAD_ID_STR_EXTRA)) {
                threadIdStr = extras_.getString(THREAD_ID_STR_EXTRA);
            }
            if (extras_.containsKey(PARENT_ID_STR_EXTRA)) {
                parentIdStr = extras_.getString(PARENT_ID_STR_EXTRA);
            }
            if (extras_.containsKey(PARENT_TYPE_EXTRA)) {
                parentType = extras_.getInt(PARENT_TYPE_EXTRA);
            }
            if (extras_.containsKey(PARENT_CREATOR_EXTRA)) {
                parentCreator = extras_.getString(PARENT_CREATOR_EXTRA);
            }
            if (extras_.containsKey(UNREAD_MSG_COUNT_EXTRA)) {
                unreadMsgCount = extras_.getLong(UNREAD_MSG_COUNT_EXTRA);
            }
            if (extras_.containsKey(ACKED_STATUS_EXTRA)) {
                ackedStatus = extras_.getLong(ACKED_STATUS_EXTRA);
            }
            if (extras_.containsKey(SEARCHED_COV_MSG_ID_EXTRA)) {
                searchedCovMsgId = extras_.getString(SEARCHED_COV_MSG_ID_EXTRA);
            }
            if (extras_.containsKey(SEARCHED_TEXT_EXTRA)) {
                searchedText = extras_.getString(SEARCHED_TEXT_EXTRA);
            }
            if (extras_.containsKey(IS_NEW_THREAD_BY_MYSELF_EXTRA)) {
                isNewThreadByMyself = extras_.getBoolean(IS_NEW_THREAD_BY_MYSELF_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

     @Override
    protected void updateMessageUI(final Map<String, Object> map, final boolean focusLastMessage) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ConversationListActivity_.super.updateMessageUI(map, focusLastMessage);
            }

        }

        , 0L);
    }

     @Override
    protected void showKeyboard(final Handler handler) {
        // The base showKeyboard runs on a BackgroundExecutor thread after a 500 ms delay, so the
        // call returns at once and the keyboard request comes later.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {


            @Override
            public void execute() {
                try {
                    ConversationListActivity_.super.showKeyboard(handler);
                } catch (Throwable e) {
                    // Any Throwable is passed to the default uncaught-exception handler instead of
                    // being dropped inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Collects extras into an intent aimed at ConversationListActivity_ and starts it from a
     * Context, framework Fragment or support Fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ConversationListActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ConversationListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must already be attached, since its activity becomes the builder's
            // context.
            super(fragment.getActivity(), ConversationListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ConversationListActivity_.class);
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
         * Each setter stores one extra under the key injectExtras_ reads and returns this builder
         * so calls chain.
         */
        public ConversationListActivity_.IntentBuilder_ threadIdStr(String threadIdStr) {
            return super.extra(ConversationListActivity_.THREAD_ID_STR_EXTRA, threadIdStr);
        }

        public ConversationListActivity_.IntentBuilder_ parentIdStr(String parentIdStr) {
            return super.extra(ConversationListActivity_.PARENT_ID_STR_EXTRA, parentIdStr);
        }

        public ConversationListActivity_.IntentBuilder_ parentType(int parentType) {
            return super.extra(ConversationListActivity_.PARENT_TYPE_EXTRA, parentType);
        }

        public ConversationListActivity_.IntentBuilder_ parentCreator(String parentCreator) {
            return super.extra(ConversationListActivity_.PARENT_CREATOR_EXTRA, parentCreator);
        }

        public ConversationListActivity_.IntentBuilder_ unreadMsgCount(long unreadMsgCount) {
            return super.extra(ConversationListActivity_.UNREAD_MSG_COUNT_EXTRA, unreadMsgCount);
        }

        public ConversationListActivity_.IntentBuilder_ ackedStatus(long ackedStatus) {
            return super.extra(ConversationListActivity_.ACKED_STATUS_EXTRA, ackedStatus);
        }

        public ConversationListActivity_.IntentBuilder_ searchedCovMsgId(String searchedCovMsgId) {
            return super.extra(ConversationListActivity_.SEARCHED_COV_MSG_ID_EXTRA, searchedCovMsgId);
        }

        public ConversationListActivity_.IntentBuilder_ searchedText(String searchedText) {
            return super.extra(ConversationListActivity_.SEARCHED_TEXT_EXTRA, searchedText);
        }

        public ConversationListActivity_.IntentBuilder_ isNewThreadByMyself(boolean isNewThreadByMyself) {
            return super.extra(ConversationListActivity_.IS_NEW_THREAD_BY_MYSELF_EXTRA, isNewThreadByMyself);
        }

    }

}
