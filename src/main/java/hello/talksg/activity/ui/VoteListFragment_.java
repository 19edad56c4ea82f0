/*
 * Injects the inflater, the vote and conversation helpers, the list adapter, the contact helper,
 * the messaging engine and the handler thread, then calls initAfterInject, all before the parent's
 * onCreate. When the view exists it binds the list fields, wires the compose button to
 * onOptionCompose, and calls initViews. updateVoteListUI is routed to the main thread, so it can
 * be called from any thread.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.R;
import hello.talksg.activity.adapter.VoteThreadItemAdapter_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.BaseVoteThread;

import java.util.List;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects the vote helpers and the list adapter, binds the vote list and the compose
 * button, then runs initAfterInject and initViews.
 */
public final class VoteListFragment_
    extends VoteListFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is active only while init_ registers the fragment. The
        // earlier one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T extends View> T internalFindViewById(int id) {
        return ((T)(contentView_ == null?null:contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated without attaching. The fragment manager adds the returned view.
            contentView_ = inflater.inflate(R.layout.vote_thread_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view references, so code that runs after this point sees null.
        this.contentView_ = null;
        this.lv = null;
        this.pv = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // getInstance_ returns shared instances, so these helpers are shared with the rest of the
        // app.
        voteHelper = VoteHelper_.getInstance_(getActivity());
        enVoteHelper = EnVoteHelper_.getInstance_(getActivity());
        conversationHelper = ConversationHelper_.getInstance_(getActivity());
        enConversationHelper = EnConversationHelper_.getInstance_(getActivity());
        mAdapter = VoteThreadItemAdapter_.getInstance_(getActivity());
        contactHelper = ContactHelper_.getInstance_(getActivity());
        messagingEngine = MessagingEngine_.getInstance_(getActivity());
        shThread = SingleHandlerThread_.getInstance_(getActivity());
        // Runs after every field above is set, and before super.onCreate.
        initAfterInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are bound only after super.onViewCreated has returned.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static VoteListFragment_.FragmentBuilder_ builder() {
        return new VoteListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.lv = hasViews.internalFindViewById(R.id.lv_vote_thread);
        this.pv = hasViews.internalFindViewById(R.id.lv_vote_thread);
        View view_iv_result_main_header_compose = hasViews.internalFindViewById(R.id.iv_result_main_header_compose);
        // If the layout has no compose button, the tap handler is simply not set.
        if (view_iv_result_main_header_compose!= null) {
            view_iv_result_main_header_compose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    VoteListFragment_.this.onOptionCompose();
                }

            }
            );
        }
        // initViews runs after the fields and the click listener are in place.
        initViews();
    }

    @Override
    protected void updateVoteListUI(final List<BaseVoteThread> data, final boolean reset) {
        // data and reset are captured as final and passed unchanged to the parent on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                VoteListFragment_.super.updateVoteListUI(data, reset);
            }

        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<VoteListFragment_.FragmentBuilder_, VoteListFragment>
    {


        @Override
        public VoteListFragment build() {
            // Builds the subclass, so injection and binding apply. The builder's bundle becomes
            // the arguments.
            VoteListFragment_ fragment_ = new VoteListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
