/*
 * Subclass that supplies the fields the base class leaves for injection: getInstance_ builds an
 * instance, and init_ sets inflater from the context's layout inflater service and enContactHelper
 * from EnContactHelper_.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import hello.talksg.core.helper.EnContactHelper_;

public final class EnMyGroupMemberItemAdapter_
    extends EnMyGroupMemberItemAdapter
{

    private Context context_;

    private EnMyGroupMemberItemAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static EnMyGroupMemberItemAdapter_ getInstance_(Context context) {
        return new EnMyGroupMemberItemAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        enContactHelper = EnContactHelper_.getInstance_(context_);
    }

    /**
     * Replaces only context_ and the injected fields. The base class's private context, which is
     * used for dialogs and activity launches, keeps the constructor's value.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
