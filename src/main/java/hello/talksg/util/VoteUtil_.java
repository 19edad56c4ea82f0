package hello.talksg.util;

import android.content.Context;

public final class VoteUtil_ extends VoteUtil {

    private Context context_;

    private VoteUtil_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call builds a new instance bound to the given context.
     */
    public static VoteUtil_ getInstance_(Context context) {
        return new VoteUtil_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
