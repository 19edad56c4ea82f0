/*
 * Reads the "token" field from the decoded response held by the superclass. A non-empty token is
 * saved to preferences and triggers the RTC success notification. The value is then handed to the
 * onTokenGet hook in every case.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.util.TalkSGUtil;

public class GetRongTokenHandler extends AbstractHandler {

	private String token;

	public GetRongTokenHandler(Context context) {
		// Binds the handler to the context's main looper, so its messages are dispatched on the
		// main thread.
		super(context.getMainLooper(), context);
	}

	@Override
	public void myHandleMessage(Message msg) {
		TalkSGUtil.d("GetRongTokenHandler response received");
		token = TalkSGUtil.getStringValue(getBsonObj(), "token");
		// A null or empty token skips the save and the notification, but onTokenGet below still
		// runs with that null or empty value.
		if (token != null && token.length() > 0) {
			TalkSGPref_ talkSGPref = new TalkSGPref_(context);
			talkSGPref.edit().rongToken().put(getToken()).apply();
			TalkSGUtil.d("GetRongTokenHandler the token saved to pref: " + (talkSGPref.rongToken().get() != null));
			TalkSGUtil.notifyRTCTokenGetSuccess(context);
		}
		onTokenGet(token);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	// Hook for subclasses; called with the received token, which may be null.
	protected void onTokenGet(String token) {
	}
}
