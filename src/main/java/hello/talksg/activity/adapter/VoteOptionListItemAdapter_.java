/*
 * Builds VoteOptionListItemAdapter instances and fills their injected fields from a Context: the
 * inflater system service, the helper and cache instances from their own getInstance_ factories,
 * and the root context. Each getInstance_ call creates a new adapter.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.util.EnAddressBookCacheUtil_;

public final class VoteOptionListItemAdapter_ extends VoteOptionListItemAdapter {
    private Context context_;

    private VoteOptionListItemAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static VoteOptionListItemAdapter_ getInstance_(Context context) {
        return new VoteOptionListItemAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        contactHelper = ContactHelper_.getInstance_(context_);
        voteHelper = VoteHelper_.getInstance_(context_);
        enVoteHelper = EnVoteHelper_.getInstance_(context_);
    	enAddressBookCacheUtil = EnAddressBookCacheUtil_.getInstance_(context_);
        context = context_;
    }

    /**
     * Reruns the same wiring against another Context. The data and handlers already set are kept;
     * only the context-bound fields are replaced.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
