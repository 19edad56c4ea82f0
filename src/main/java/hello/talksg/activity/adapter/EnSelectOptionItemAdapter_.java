/*
 * Concrete subclass that builds the adapter from a Context and fills the injected context and
 * inflater fields from it.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class EnSelectOptionItemAdapter_ extends EnSelectOptionItemAdapter {

    private Context context_;

    private EnSelectOptionItemAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static EnSelectOptionItemAdapter_ getInstance_(Context context) {
        return new EnSelectOptionItemAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        context = context_;
    }

    /**
     * Swaps in a new Context and repeats the injection, replacing both fields.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
