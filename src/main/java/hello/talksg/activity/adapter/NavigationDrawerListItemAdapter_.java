/*
 * Builds the drawer adapter through the static getInstance_ factory and fills the inherited
 * inflater field from the context's layout inflater service; rebind swaps the stored context and
 * fetches the inflater again.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class NavigationDrawerListItemAdapter_
    extends NavigationDrawerListItemAdapter
{

    private Context context_;

    private NavigationDrawerListItemAdapter_(Context context) {
        super(context);
        context_ = context;
        // Runs only after super(context) has finished, so the inflater field is set once the
        // parent constructor is done.
        init_();
    }

    public static NavigationDrawerListItemAdapter_ getInstance_(Context context) {
        return new NavigationDrawerListItemAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
