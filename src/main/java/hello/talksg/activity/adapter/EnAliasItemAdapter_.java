/*
 * Generated AndroidAnnotations subclass of EnAliasItemAdapter that keeps a Context and fills the
 * inherited inflater from it. getInstance_ creates a new adapter on every call, and rebind swaps
 * the context and fetches the inflater again.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class EnAliasItemAdapter_
    extends EnAliasItemAdapter
{

    private Context context_;

    private EnAliasItemAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static EnAliasItemAdapter_ getInstance_(Context context) {
        return new EnAliasItemAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
