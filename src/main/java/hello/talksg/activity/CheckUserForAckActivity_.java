/*
 * Subclass of CheckUserForAckActivity that carries out what the parent's annotations declare. It
 * creates the preference object, copies intent extras into the annotated fields, sets the layout,
 * binds the image view and then calls initViews. During onCreate it puts its own
 * OnViewChangedNotifier in place, so the listener registration in init_ attaches to it, and
 * afterwards it restores the previous notifier. IntentBuilder_ builds and starts this activity
 * from a Context, a platform Fragment or a support Fragment, with a typed setter for each extra.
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
import android.widget.ImageView;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CheckUserForAckActivity_ extends CheckUserForAckActivity
        implements HasViews, OnViewChangedListener {

    public static final String MY_ID_EXTRA = "my_id";
    public static final String PARENT_CREATOR_EXTRA = "parent_creator";
    public static final String PARENT_ID_STR_EXTRA = "parent_id";
    public static final String PARENT_TYPE_EXTRA = "parent_type";
    public static final String THREAD_ID_STR_EXTRA = "thread_id";
    public static final String UNREAD_MSG_COUNT_EXTRA = "unread_msg_count";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come before init_ so that registerOnViewChangedListener attaches to this
        // activity's own notifier; the previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This comes last because notifyViewChanged leads to initViews, which reads the injected
        // extras and may start other activities.
        setContentView(R.layout.check_user_for_ack);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // An unchecked cast, so the caller must request the view type that the id actually holds.
        return (T) findViewById(id);
    }

    /**
     * Preferences and extras are ready before any view callback runs, since registration only arms
     * the listener.
     */
    private void init_(Bundle savedInstanceState) {
        mPref = new TalkSGPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView overload notifies the listener, so views are rebound whichever form
        // is used.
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

    public static CheckUserForAckActivity_.IntentBuilder_ intent(Context context) {
        return new CheckUserForAckActivity_.IntentBuilder_(context);
    }

    public static CheckUserForAckActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CheckUserForAckActivity_.IntentBuilder_(fragment);
    }

    public static CheckUserForAckActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new CheckUserForAckActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        ivImage = ((ImageView) hasViews.internalFindViewById(R.id.image));
        initViews();
    }

    private void injectExtras_() {
        // When the intent has no extras bundle, every field keeps its current value. Otherwise
        // only present keys are read; for example, a missing unread_msg_count leaves
        // unreadMsgCount at 0.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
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
        // Re-injects so the fields reflect the newest intent; initViews is not rerun here.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<CheckUserForAckActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CheckUserForAckActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CheckUserForAckActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CheckUserForAckActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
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

        public CheckUserForAckActivity_.IntentBuilder_ threadIdStr(String threadIdStr) {
            // Each setter writes under the same key that injectExtras_ reads back.
            return super.extra("thread_id", threadIdStr);
        }

        public CheckUserForAckActivity_.IntentBuilder_ parentIdStr(String parentIdStr) {
            return super.extra("parent_id", parentIdStr);
        }

        public CheckUserForAckActivity_.IntentBuilder_ unreadMsgCount(long unreadMsgCount) {
            return super.extra("unread_msg_count", unreadMsgCount);
        }

        public CheckUserForAckActivity_.IntentBuilder_ parentType(int parentType) {
            return super.extra("parent_type", parentType);
        }

        public CheckUserForAckActivity_.IntentBuilder_ parentCreator(String parentCreator) {
            return super.extra("parent_creator", parentCreator);
        }

        public CheckUserForAckActivity_.IntentBuilder_ myId(String myId) {
            return super.extra("my_id", myId);
        }

    }

}
