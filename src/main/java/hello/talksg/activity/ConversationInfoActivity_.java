/*
 * Wires up ConversationInfoActivity by subclassing it: onCreate fills the helper beans, inflater
 * and extras, then calls afterInject, and every setContentView notifies onViewChanged, which binds
 * views and click listeners and then calls initViews. It also runs updateUI on the UI thread and
 * loadRecip on a background executor, and IntentBuilder_ starts the screen with its three extras.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import hello.talksg.R;
import hello.talksg.activity.adapter.ConversationInfoParticipantListItemAdapter_;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.entity.Contact;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConversationInfoActivity_
    extends ConversationInfoActivity
    implements HasViews, OnViewChangedListener
{

    public final static String THREAD_ID_STR_EXTRA = "thread_id";
    public final static String PARENT_ID_STR_EXTRA = "parent_id";
    public final static String PARENT_TYPE_EXTRA = "parent_type";
    /**
     * Collects the listeners registered during init_ and fires them whenever content is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in so init_ registers this activity with it, and restored after
        // super.onCreate; extras and afterInject run before setContentView, so threadId is set
        // when initViews checks it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.conversation_info);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast; the caller's target type decides the view type.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Each helper, the adapter, the engine and the handler thread come from their getInstance_
        // factories before extras are read.
        conversationHelper = ConversationHelper_.getInstance_(this);
        contactHelper = ContactHelper_.getInstance_(this);
        mAdapter = ConversationInfoParticipantListItemAdapter_.getInstance_(this);
        engine = MessagingEngine_.getInstance_(this);
        shThread = SingleHandlerThread_.getInstance_(this);
        injectExtras_();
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are looked up by id from the new content; listeners below are attached only when
        // the view is found.
        lvParticipants = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_con_info_participants));
        btnLeaveGroup = ((Button) hasViews.internalFindViewById(R.id.b_con_info_leave_group));
        llFooterLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_chat_msg_info_footer_layout));
        {
            View view = hasViews.internalFindViewById(R.id.b_con_info_leave_group);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ConversationInfoActivity_.this.clickLeaveGroup();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.lv_con_info_participants);
            if (view!= null) {
                ((AdapterView) view).setOnItemClickListener(new OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The clicked row position is passed straight to clickOnContact as the
                        // index into contactList.
                        ConversationInfoActivity_.this.clickOnContact(position);
                    }

                }
                );
            }
        }
        // Called last, so llFooterLayout and the list are bound before the footer is added and
        // loading starts.
        initViews();
    }

    private void injectExtras_() {
        // Only keys that are present overwrite fields; missing ones keep their previous values,
        // null or 0.
        Bundle extras_ = getIntent().getExtras();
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
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A new intent makes the extras be read again into threadIdStr, parentIdStr and
        // parentType.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    void updateUI(final List<Contact> contactList_) {
        // Posts the parent's updateUI to the main thread with no delay, so loadRecip can call
        // updateUI from its background thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ConversationInfoActivity_.super.updateUI(contactList_);
            }

        }
        , 0L);
    }

    @Override
    void loadRecip() {
        // Runs the parent's loadRecip on the background executor; any Throwable is handed to the
        // default uncaught exception handler for the current thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ConversationInfoActivity_.super.loadRecip();
                }
                catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the launch intent; the fragment constructors keep the fragment so a result is
     * delivered to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ConversationInfoActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ConversationInfoActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ConversationInfoActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starts from a support fragment first, then a platform fragment, then an Activity via
            // ActivityCompat; any other context starts the screen without a result.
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
         * Each setter stores its value under the key that injectExtras_ reads back.
         */
        public IntentBuilder_ threadIdStr(String threadIdStr) {
            return ((ConversationInfoActivity_.IntentBuilder_) super.extra(THREAD_ID_STR_EXTRA, threadIdStr));
        }

        public IntentBuilder_ parentIdStr(String parentIdStr) {
            return ((ConversationInfoActivity_.IntentBuilder_) super.extra(PARENT_ID_STR_EXTRA, parentIdStr));
        }

        public IntentBuilder_ parentType(int parentType) {
            return ((ConversationInfoActivity_.IntentBuilder_) super.extra(PARENT_TYPE_EXTRA, parentType));
        }

    }

}
