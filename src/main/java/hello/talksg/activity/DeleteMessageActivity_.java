/*
 * Subclass that the intent builder below targets. It fills the extra, helper and drawable fields,
 * binds the layout views, wires the two delete buttons and then calls initViews. onCreate swaps in
 * this instance's OnViewChangedNotifier while init_ registers the activity, so the later
 * setContentView reaches onViewChanged, which binds the views before initViews reads them.
 * updateMessageUI is wrapped to run on the UI thread, and IntentBuilder_ sets the same extra keys
 * that injectExtras_ reads back.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import hello.talksg.R;
import hello.talksg.activity.ui.MyFontEditText;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.MessageHelper_;

import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeleteMessageActivity_ extends DeleteMessageActivity implements HasViews, OnViewChangedListener {

    public final static String THREAD_ID_STR_EXTRA = "thread_id";
    public final static String THREAD_TYPE_EXTRA = "thread_type";
    public final static String LOAD_TIMES_EXTRA = "load_times";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the listener registration inside init_ land on this instance's notifier;
        // the previous notifier is put back right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so extras and helper fields are already set when the
        // base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, so views are bound and initViews runs during
        // onCreate.
        setContentView(R.layout.conversation_list_delete);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type must match the view's real class, or a
        // ClassCastException is thrown at the assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        subjectBg = ContextCompat.getDrawable(this, R.drawable.headingbar);
        conversationHelper = ConversationHelper_.getInstance_(this);
        enConvHelper = EnConversationHelper_.getInstance_(this);
        msgHelper = MessageHelper_.getInstance_(this);
        injectExtras_();
    }

    /**
     * Every setContentView variant notifies the listener, so views are rebound and initViews runs
     * again each time the content is replaced.
     */
    @Override
    @SuppressWarnings("NullableProblems")
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view missing from the layout leaves its field null; click listeners are attached only
        // to buttons that were found.
        this.etSubject = (MyFontEditText) hasViews.internalFindViewById(R.id.et_conversation_list_delete_subject);
        this.lv = (ListView) hasViews.internalFindViewById(R.id.lv_conversation_list_delete);
        this.rlSubjectLayout = (RelativeLayout) hasViews.internalFindViewById(R.id.rl_conversation_list_delete_subject_layout);
        this.btnDelete = (Button) hasViews.internalFindViewById(R.id.b_conversation_list_delete);
        this.btnDelAll = (Button) hasViews.internalFindViewById(R.id.b_conversation_list_delete_all);
        if (btnDelAll!= null) {
            btnDelAll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    DeleteMessageActivity_.this.clickOnDeleteAll();
                }
            });
        }
        if (btnDelete!= null) {
            btnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    DeleteMessageActivity_.this.clickOnDelete();
                }
            });
        }
        // Called last, after all views and click listeners are in place.
        initViews();
    }

    private void injectExtras_() {
        // Only keys present in the extras overwrite a field, so missing ones keep Java defaults: a
        // null thread id, type 0 (regular path) and loadTimes 0.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(THREAD_ID_STR_EXTRA)) {
                threadIdStr = extras_.getString(THREAD_ID_STR_EXTRA);
            }
            if (extras_.containsKey(THREAD_TYPE_EXTRA)) {
                threadType = extras_.getInt(THREAD_TYPE_EXTRA);
            }
            if (extras_.containsKey(LOAD_TIMES_EXTRA)) {
                loadTimes = extras_.getInt(LOAD_TIMES_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    protected void updateMessageUI(final Map<String, Object> data) {
        // Posts the parent's update to the main thread with a delay of 0 milliseconds.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DeleteMessageActivity_.super.updateMessageUI(data);
            }
        }, 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_> {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, DeleteMessageActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must already be attached, since its activity becomes the builder's
            // context.
            super(fragment.getActivity(), DeleteMessageActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), DeleteMessageActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Launch order: support fragment, then framework fragment, then an Activity context with
         * the request code. Any other Context falls back to startActivity, which takes no request
         * code.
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
         * Each setter stores one extra under the key the activity reads back in injectExtras_.
         */
        public IntentBuilder_ threadIdStr(String threadIdStr) {
            return super.extra(THREAD_ID_STR_EXTRA, threadIdStr);
        }

        public IntentBuilder_ threadType(int threadType) {
            return super.extra(THREAD_TYPE_EXTRA, threadType);
        }

        public IntentBuilder_ loadTimes(int loadTimes) {
            return super.extra(LOAD_TIMES_EXTRA, loadTimes);
        }

    }

}
