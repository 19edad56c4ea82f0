/*
 * Handles a subscription-request count reply. Only when the error code is 0 does it read the count
 * string and run the notification-update task with it.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.activity.task.EnReqNotiUpdateTask_;
import hello.talksg.util.TalkSGUtil;

public class EnGetSubreqCntHandler extends AbstractHandler {

	public EnGetSubreqCntHandler(Looper mainLooper, Context context) {
		super(mainLooper, context);
	}
	
	@Override
	public void myHandleMessage(Message msg) {
		int err = this.getErrCode();
		if(err == 0) { //no error
			String count = TalkSGUtil.getStringValue(this.getBsonObj(), "count");
			// A missing count still triggers the update task, with an empty string.
			if(count == null) count = "";
			EnReqNotiUpdateTask_.getInstance_(this.context).execute(new String[] {count});
		}
	}

}
