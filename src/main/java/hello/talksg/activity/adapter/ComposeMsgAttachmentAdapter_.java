/*
 * Fills the parent's annotated inflater and context fields from a given Context. getInstance_
 * builds an instance and runs init_. rebind swaps the context and fetches the inflater again.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class ComposeMsgAttachmentAdapter_
    extends ComposeMsgAttachmentAdapter
{

    private Context context_;

    private ComposeMsgAttachmentAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ComposeMsgAttachmentAdapter_ getInstance_(Context context) {
        return new ComposeMsgAttachmentAdapter_(context);
    }

    /**
     * The inflater is taken from the current context_ before that context is also exposed as the
     * parent's context field.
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
