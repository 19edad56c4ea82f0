/*
 * Creates the adapter and assigns its dependencies. getInstance_ builds a new adapter for a
 * context, and init_ fills the inflater, the helpers, voteUtil and the context field from that
 * context. rebind swaps in a new context and reruns init_, so every dependency is replaced with
 * one obtained for the new context.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.util.VoteUtil_;

public final class VoteThreadItemAdapter_
    extends VoteThreadItemAdapter
{

    private Context context_;

    private VoteThreadItemAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call returns a new adapter, not a shared one.
     */
    public static VoteThreadItemAdapter_ getInstance_(Context context) {
        return new VoteThreadItemAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        contactHelper = ContactHelper_.getInstance_(context_);
        enContactHelper = EnContactHelper_.getInstance_(context_);
        enConversationHelper = EnConversationHelper_.getInstance_(context_);
        voteUtil = VoteUtil_.getInstance_(context_);
        voteHelper = VoteHelper_.getInstance_(context_);
        enVoteHelper = EnVoteHelper_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
