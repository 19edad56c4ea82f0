/*
 * Each getInstance_ call builds a new task and fetches its contact helper from the given context;
 * rebind swaps the context and fetches the helper again.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.core.helper.EnContactHelper_;

public final class EnReqNotiUpdateTask_
    extends EnReqNotiUpdateTask
{

    private Context context_;

    private EnReqNotiUpdateTask_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static EnReqNotiUpdateTask_ getInstance_(Context context) {
        return new EnReqNotiUpdateTask_(context);
    }

    private void init_() {
        enContactHelper = EnContactHelper_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
