/*
 * Subclass that wires VoteInfoActivity to its layout, views, extras and the main thread. onCreate
 * installs its own view-change notifier while init_ registers the listener, builds the adapter and
 * reads the "vote_id" extra, then restores the previous notifier and sets the content view. Each
 * setContentView override then fires onViewChanged, which looks up the list and the button,
 * attaches their click handlers and finally calls initViews. updateUI is redirected through
 * UiThreadExecutor, so results from background work are applied on the main thread.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import hello.talksg.activity.adapter.ConversationInfoParticipantListItemAdapter_;
import hello.talksg.entity.Contact;

import java.util.List;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VoteInfoActivity_
    extends VoteInfoActivity
    implements HasViews, OnViewChangedListener
{

    public final static String VOTE_ID_STR_EXTRA = "vote_id";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ has to run while this activity's notifier is installed, so that the static
        // registration inside it attaches to onViewChangedNotifier_; the earlier notifier is put
        // back after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the content view last fires onViewChanged, so initViews runs only after the
        // extras and the adapter are in place.
        setContentView(hello.talksg.R.layout.conversation_info);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so the caller's expected type must match the actual view, or a
        // ClassCastException occurs where the result is used.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapter is created before any view is bound, so updateUI never finds mAdapter unset.
        mAdapter = ConversationInfoParticipantListItemAdapter_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content-view change re-runs onViewChanged, and with it initViews and a fresh
        // recipients load.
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

    public static VoteInfoActivity_.IntentBuilder_ intent(Context context) {
        return new VoteInfoActivity_.IntentBuilder_(context);
    }

    public static VoteInfoActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new VoteInfoActivity_.IntentBuilder_(fragment);
    }

    public static VoteInfoActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new VoteInfoActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        lvParticipants = ((ListView) hasViews.internalFindViewById(hello.talksg.R.id.lv_con_info_participants));
        btnLeaveGroup = ((Button) hasViews.internalFindViewById(hello.talksg.R.id.b_con_info_leave_group));
        // The null checks let a layout without these ids bind without error; the matching click
        // method is then simply never called.
        if (btnLeaveGroup!= null) {
            btnLeaveGroup.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    VoteInfoActivity_.this.clickOnLeaveGroup();
                }
            }
            );
        }
        if (lvParticipants!= null) {
            lvParticipants.setOnItemClickListener(new ListView.OnItemClickListener() {


                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VoteInfoActivity_.this.clickOnParticipants(position);
                }
            }
            );
        }
        // Runs last, once lvParticipants and btnLeaveGroup have been assigned.
        initViews();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            // If the key is missing, voteIdStr keeps its previous value rather than becoming null.
            if (extras_.containsKey(VOTE_ID_STR_EXTRA)) {
                voteIdStr = extras_.getString(VOTE_ID_STR_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent updates voteIdStr again, but voteId itself changes only when initViews
        // runs.
        injectExtras_();
    }

    @Override
    protected void updateUI(final List<Contact> contacts) {
        // Posts the parent's updateUI to the main thread with a zero delay, so the load callbacks
        // can call it from any thread.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                VoteInfoActivity_.super.updateUI(contacts);
            }
        }
        , 0L);
    }

    /**
     * Builds intents for this activity from a context, a platform fragment or a support fragment,
     * remembering which one so that results return to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<VoteInfoActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, VoteInfoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), VoteInfoActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), VoteInfoActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Checks the support fragment first, then the platform fragment, then the context. A
         * context that is not an Activity starts the screen without a result, dropping
         * requestCode, and the support-fragment path drops lastOptions.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ == null) {
                if (fragment_ == null) {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                } else {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
            } else {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores the id under "vote_id", the key that injectExtras_ reads back.
         */
        public VoteInfoActivity_.IntentBuilder_ voteIdStr(String voteIdStr) {
            return super.extra(VOTE_ID_STR_EXTRA, voteIdStr);
        }

    }

}
