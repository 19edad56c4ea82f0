/*
 * Adds runtime wiring to EnConversationWebActivity. During onCreate it assigns the conversation
 * helper, copies intent extras into the superclass fields and calls afterInject. Once the layout
 * is set, it binds the web view and calls initViews. ackSuccess is moved onto the
 * BackgroundExecutor. The nested IntentBuilder_ writes the same extra keys that injectExtras_
 * reads and starts the screen from a context or a fragment.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.WebView;

import hello.talksg.R;
import hello.talksg.core.helper.EnConversationHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnConversationWebActivity_
        extends EnConversationWebActivity
        implements HasViews, OnViewChangedListener {

    public final static String MY_ID_EXTRA = "my_id";
    public final static String PARENT_CREATOR_EXTRA = "parent_creator";
    public final static String PARENT_ID_STR_EXTRA = "parent_id";
    public final static String PARENT_TYPE_EXTRA = "parent_type";
    public final static String THREAD_ID_STR_EXTRA = "thread_id";
    public final static String UNREAD_MSG_COUNT_EXTRA = "unread_msg_count";
    /**
     * Listeners registered in init_ are notified through this notifier whenever content is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in for the duration of init_ and super.onCreate so registrations land here, then
        // the previous notifier is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, which calls initViews after afterInject has
        // already loaded the thread.
        setContentView(R.layout.conversation_webview);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a mismatched type surfaces as ClassCastException where the result is
        // assigned.
        return ((T) (findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        enConversationHelper = EnConversationHelper_.getInstance_(this);
        injectExtras_();
        // afterInject reads threadIdStr and enConversationHelper, so it must follow both the
        // helper assignment and the extra injection.
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each variant notifies listeners, so setting content again rebinds webView and reruns
        // initViews.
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

    public static EnConversationWebActivity_.IntentBuilder_ intent(Context context) {
        return new EnConversationWebActivity_.IntentBuilder_(context);
    }

    public static EnConversationWebActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new EnConversationWebActivity_.IntentBuilder_(fragment);
    }

    public static EnConversationWebActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnConversationWebActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The web view must be bound before initViews, which starts loading into it.
        webView = ((WebView) hasViews.internalFindViewById(R.id.wv_conv_web));
        initViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Absent keys leave the field defaults, so unreadMsgCount stays 0; getLong and getInt also
        // return 0 for a value of the wrong type.
        if (extras_!= null) {
            if (extras_.containsKey(THREAD_ID_STR_EXTRA)) {
                threadIdStr = extras_.getString(THREAD_ID_STR_EXTRA);
            }
            if (extras_.containsKey(PARENT_ID_STR_EXTRA)) {
                parentIdStr = extras_.getString(PARENT_ID_STR_EXTRA);
            }
            if (extras_.containsKey(UNREAD_MSG_COUNT_EXTRA)) {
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
        // Re-reads extras for a replacement intent; afterInject is not rerun, so the loaded thread
        // stays the same.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    protected void ackSuccess(final String failingUrl) {
        // Runs the superclass body on the executor with no delay, so the calling WebView client
        // returns at once; failures go to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The super call reaches the real body; a plain call would re-enter this
                    // override.
                    EnConversationWebActivity_.super.ackSuccess(failingUrl);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the launch intent and starts it from the host it was created with.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<EnConversationWebActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EnConversationWebActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnConversationWebActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnConversationWebActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Precedence is support fragment, then framework fragment, then an Activity context. A
            // non-Activity context starts without a result and ignores requestCode. The
            // support-fragment call passes no options.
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
         * Each setter stores its value under the matching key and returns the builder.
         * unreadMsgCount is stored as a long and parentType as an int, matching getLong and getInt
         * in injectExtras_.
         */
        public EnConversationWebActivity_.IntentBuilder_ threadIdStr(String threadIdStr) {
            return super.extra(THREAD_ID_STR_EXTRA, threadIdStr);
        }

        public EnConversationWebActivity_.IntentBuilder_ parentIdStr(String parentIdStr) {
            return super.extra(PARENT_ID_STR_EXTRA, parentIdStr);
        }

        public EnConversationWebActivity_.IntentBuilder_ unreadMsgCount(long unreadMsgCount) {
            return super.extra(UNREAD_MSG_COUNT_EXTRA, unreadMsgCount);
        }

        public EnConversationWebActivity_.IntentBuilder_ parentType(int parentType) {
            return super.extra(PARENT_TYPE_EXTRA, parentType);
        }

        public EnConversationWebActivity_.IntentBuilder_ parentCreator(String parentCreator) {
            return super.extra(PARENT_CREATOR_EXTRA, parentCreator);
        }

        public EnConversationWebActivity_.IntentBuilder_ myId(String myId) {
            return super.extra(MY_ID_EXTRA, myId);
        }

    }

}
