/*
 * Handles a notification response only by logging the received message; it writes and posts
 * nothing. Its constructors pass through to the matching superclass constructors.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.util.TalkSGUtil;

import java.util.Map;

public class ReceiveNotiHandler
		extends AbstractHandler {

	public ReceiveNotiHandler() {
	}

	public ReceiveNotiHandler(Looper looper, Context context) {
		super(looper, context);
	}

	public ReceiveNotiHandler(Context context,
			Map<String, Object> params) {
		super(context, params);
	}

	public ReceiveNotiHandler(Context context) {
		// Pins the handler to the main looper, so the single-context form always handles messages
		// on the main thread.
		super(Looper.getMainLooper(), context);
	}

	@Override
	public void myHandleMessage(Message msg) {
		TalkSGUtil.i("ReceiveNotiHandler -- > msg = " + msg);
	}

}
