/*
 * Builds EnDurationOptionAdapter through getInstance_ and fills its inflater and context fields
 * from the given Context. rebind swaps in a new Context and refills both fields.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class EnDurationOptionAdapter_ extends EnDurationOptionAdapter {

    private Context context_;

    private EnDurationOptionAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static EnDurationOptionAdapter_ getInstance_(Context context) {
        return new EnDurationOptionAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
