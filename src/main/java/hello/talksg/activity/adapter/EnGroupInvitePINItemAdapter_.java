/*
 * Builds EnGroupInvitePINItemAdapter through getInstance_, passing the Context to the parent
 * constructor, and fills the inflater from it. rebind only refills the inflater; the Context kept
 * by the parent is unchanged.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class EnGroupInvitePINItemAdapter_
        extends EnGroupInvitePINItemAdapter
{

    private Context context_;

    private EnGroupInvitePINItemAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static EnGroupInvitePINItemAdapter_ getInstance_(Context context) {
        return new EnGroupInvitePINItemAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
