/*
 * Wraps the conversation-info activity to inject helpers, system services and the thread id extra,
 * all before the parent's onCreate runs. The layout set at the end of onCreate fires
 * onViewChanged, which binds the views and then calls initViews. Two parent methods are overridden
 * to change the thread they run on: updateUI is posted to the UI thread, and loadEnRecip runs on a
 * background executor. IntentBuilder_ starts the screen with the thread id under the key that
 * injectExtras_ reads.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnSelectOptionItemAdapter_;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnConversationInfoActivity_
        extends EnConversationInfoActivity
        implements HasViews, OnViewChangedListener {


    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier current while init_ and the parent's onCreate run, then puts the
        // previous one back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This call triggers onViewChanged, so view fields stay null until it returns.
        setContentView(R.layout.en_conversation_info_main_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // System services are fetched in init_, so they are ready before the parent's onCreate.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        enContactHelper = EnContactHelper_.getInstance_(this);
        enConversationHelper = EnConversationHelper_.getInstance_(this);
        engine = MessagingEngine_.getInstance_(this);
        shThread = SingleHandlerThread_.getInstance_(this);
        // Helper, engine, thread and adapter instances are obtained through getInstance_ with this
        // activity as context.
        replyModeAdapter = EnSelectOptionItemAdapter_.getInstance_(this);
        // The thread id extra is read before afterInject, so afterInject can use threadIdStr.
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
    public static EnConversationInfoActivity_.IntentBuilder_ intent(Context context) {
        return new EnConversationInfoActivity_.IntentBuilder_(context);
    }

    public static EnConversationInfoActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EnConversationInfoActivity_.IntentBuilder_(fragment);
    }

    public static EnConversationInfoActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnConversationInfoActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Assigns every view field before initViews, so initViews can use any of them.
     */
    public void onViewChanged(HasViews hasViews) {
        lvInfo = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_en_con_info));
        llFooterLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_en_chat_msg_info_footer_layout));
        tvSubjectLabel = ((TextView) hasViews.internalFindViewById(R.id.tv_conversation_list_subject));
        ll_en_chat_msg_properties_header = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_en_chat_msg_properties_header));
        tvPersistentuntilLabel = ((TextView) hasViews.internalFindViewById(R.id.tv_en_conversation_persistantuntil));
        rlReplyMode = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_en_conversation_replymode));
        tvReplyModeLabel = ((TextView) hasViews.internalFindViewById(R.id.tv_en_conversation_replymode));
        tvStickyuntilLabel = ((TextView) hasViews.internalFindViewById(R.id.tv_en_conversation_stickyuntil));
        initViews();
    }

    public static final String THREAD_ID_STR_EXTRA ="thread_id";

    /**
     * threadIdStr changes only when the key is present. With no extras it keeps its current value,
     * which starts as null unless the parent sets it.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(THREAD_ID_STR_EXTRA)) {
                threadIdStr = extras_.getString(THREAD_ID_STR_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent intent) {
        // Extras are read again from the new intent so threadIdStr follows the latest one.
        super.setIntent(intent);
        injectExtras_();
    }

    /**
     * Posts the parent's updateUI to the UI thread with no delay and returns at once. Callers on a
     * background thread can therefore pass results safely, but the UI has not changed yet when the
     * call returns.
     */
    @Override
    void updateUI(final Map<String, List<EnterpriseRecipient>> result) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                // The qualified super call reaches the parent's method from inside the Runnable;
                // calling updateUI would post the task again.
                EnConversationInfoActivity_.super.updateUI(result);
            }

        }
                , 0L);
    }

    @Override
    void loadEnRecip() {
        // Runs the parent's loadEnRecip on a background thread with an empty id, no delay and an
        // empty serial. The caller does not wait for it to finish.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    EnConversationInfoActivity_.super.loadEnRecip();
                } catch (Throwable e) {
                    // Throwables are handed to the default uncaught exception handler instead of
                    // being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }


    public static class IntentBuilder_
            extends ActivityIntentBuilder<EnConversationInfoActivity_.IntentBuilder_> {

        private android.support.v4.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, EnConversationInfoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnConversationInfoActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnConversationInfoActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Same launch order as the other builders: support fragment, platform fragment, Activity,
         * and otherwise a plain start with no result.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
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

        public EnConversationInfoActivity_.IntentBuilder_ threadIdStr(String threadIdStr) {
            // Uses the same constant that injectExtras_ reads, so the key cannot drift between
            // writing and reading.
            return super.extra(THREAD_ID_STR_EXTRA, threadIdStr);
        }

    }

}
