/*
 * Fills the parent's annotated context and inflater fields from a given Context. getInstance_
 * builds an instance, and rebind later swaps the context and fetches the inflater again.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class ComposeNewVoteOptionsAdapter_
    extends ComposeNewVoteOptionsAdapter
{

    private Context context_;

    private ComposeNewVoteOptionsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ComposeNewVoteOptionsAdapter_ getInstance_(Context context) {
        return new ComposeNewVoteOptionsAdapter_(context);
    }

    /**
     * The inflater comes from context_ first, and then context_ is exposed as the parent's
     * context.
     */
    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
