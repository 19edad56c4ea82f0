/*
 * Sets up the vote-composing screen by giving EnComposeNewVoteActivity an inflater, an options
 * adapter, vote, contact and conversation helpers, and the vote id and type extras. It then binds
 * the options list once the layout is set. onCreate registers for view callbacks through a swapped
 * notifier, and the setContentView that follows leads to initAfterViews. changeMaxSelectCombo is
 * overridden so the superclass work runs as a task queued on the UI thread. IntentBuilder_
 * supplies the vote id and type that injectExtras_ reads.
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
import android.widget.ListView;

import hello.talksg.R;
import hello.talksg.activity.adapter.ComposeNewVoteOptionsAdapter_;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.VoteHelper_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnComposeNewVoteActivity_
    extends EnComposeNewVoteActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Keys written by IntentBuilder_ and read by injectExtras_; voteType travels as an int.
     */
    public static final String VOTE_ID_EXTRA = "vote_id";
    public static final String VOTE_TYPE_EXTRA = "vote_type";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ lands on this instance's notifier, and the restore after
        // super.onCreate keeps the swap local.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This layout set fires onViewChanged, so initAfterViews runs only after super.onCreate
        // returns.
        setContentView(R.layout.compose_new_vote);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Adapter and helpers come from getInstance_ factories with this activity as context; extras
     * are read last.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mAdapter = ComposeNewVoteOptionsAdapter_.getInstance_(this);
        voteHelper = VoteHelper_.getInstance_(this);
        contactHelper = ContactHelper_.getInstance_(this);
        enConvHelper = EnConversationHelper_.getInstance_(this);
        enVoteHelper = EnVoteHelper_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Notifying after the layout is installed lets lvOptions be found; each later
        // setContentView call rebinds it and runs initAfterViews again.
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

    public static EnComposeNewVoteActivity_ .IntentBuilder_ intent(Context context) {
        return new EnComposeNewVoteActivity_ .IntentBuilder_(context);
    }

    public static EnComposeNewVoteActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new EnComposeNewVoteActivity_ .IntentBuilder_(fragment);
    }

    public static EnComposeNewVoteActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnComposeNewVoteActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        lvOptions = ((ListView) hasViews.internalFindViewById(R.id.lv_compose_new_vote));
        initAfterViews();
    }

    private void injectExtras_() {
        // Absent keys, or no bundle at all, leave voteId and voteType at their current values.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(VOTE_ID_EXTRA)) {
                voteId = extras_.getString(VOTE_ID_EXTRA);
            }
            if (extras_.containsKey(VOTE_TYPE_EXTRA)) {
                voteType = extras_.getInt(VOTE_TYPE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // The replacement intent is stored first so the re-read takes its extras.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    protected void changeMaxSelectCombo(final int optionCount) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EnComposeNewVoteActivity_ .super.changeMaxSelectCombo(optionCount);
            }

        }
        , 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnComposeNewVoteActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EnComposeNewVoteActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnComposeNewVoteActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), EnComposeNewVoteActivity_ .class);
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
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores one extra and returns this builder, so
         * intent(ctx).voteId(id).voteType(t) fills both fields that injectExtras_ later reads.
         */
        public EnComposeNewVoteActivity_ .IntentBuilder_ voteId(String voteId) {
            return ((EnComposeNewVoteActivity_.IntentBuilder_) super.extra(VOTE_ID_EXTRA, voteId));
        }

        public EnComposeNewVoteActivity_ .IntentBuilder_ voteType(int voteType) {
            return ((EnComposeNewVoteActivity_ .IntentBuilder_) super.extra(VOTE_TYPE_EXTRA, voteType));
        }

    }

}
