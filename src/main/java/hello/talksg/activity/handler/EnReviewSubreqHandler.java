/*
 * Replies arrive through the base handler built with only the context, and myHandleMessage does
 * nothing with them.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;

public class EnReviewSubreqHandler extends AbstractHandler{

    public EnReviewSubreqHandler(Context context) {
        super(context);
    }

    @Override
    public void myHandleMessage(Message msg) {
    }
}
