/*
 * Logs the response to an enterprise PIN subscription request and does nothing else with it.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;

import hello.talksg.util.TalkSGUtil;

import java.util.Map;

public class EnAddPinSubsHandler extends AbstractHandler {

    public EnAddPinSubsHandler(Context context, Map<String, Object> params) {
        super(context, params);
    }

    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.d("bsonObj for reg = " + getBsonObj());
    }
}
