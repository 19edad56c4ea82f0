/*
 * Runs the post-deregistration steps once the server returns a non-empty response.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.util.TalkSGUtil;

public class DeregisterHandler extends AbstractHandler {

    public DeregisterHandler(Looper looper, Context context) {
        super(looper, context);
    }

    @Override
    public void myHandleMessage(Message msg) {
        // A null or empty response leaves doPostDeregistration uncalled and writes no log.
        if (getResponseData() != null && getResponseData().length() > 0) {
            TalkSGUtil.i("De registration successful responseData=" + getResponseData());

            TalkSGUtil.doPostDeregistration(context, true);
        }
    }
}
