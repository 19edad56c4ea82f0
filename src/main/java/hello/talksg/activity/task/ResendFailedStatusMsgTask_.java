/*
 * Builds ResendFailedStatusMsgTask bound to a Context and sets its enContactHelper from that
 * Context; rebind re-fetches the helper for a new Context.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.core.helper.EnContactHelper_;

public final class ResendFailedStatusMsgTask_
    extends ResendFailedStatusMsgTask
{

    private Context context_;

    private ResendFailedStatusMsgTask_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static ResendFailedStatusMsgTask_ getInstance_(Context context) {
        return new ResendFailedStatusMsgTask_(context);
    }

    private void init_() {
        enContactHelper = EnContactHelper_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
