/*
 * Saves the invalid_ids string from the server response into preferences, logs it next to the
 * value read back from preferences, then passes the same string to TalkSGUtil to clear those
 * recipients.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.util.TalkSGUtil;

public class EnGetRecipInfoHandler extends AbstractHandler{
	
	Context mContext = this.context;
	
	TalkSGPref_ mPref;

	public EnGetRecipInfoHandler(Context context) {
		super(context);
		mPref = new TalkSGPref_(context);
	}

	@Override
	public void myHandleMessage(Message msg) {
		String invalidIds = (String) getBsonObj().get("invalid_ids");
		mPref.edit().invalid_ids().put(invalidIds).apply();
		TalkSGUtil.i("EnGetRecipInfoHandler invalid_ids: " + invalidIds + ", " + mPref.invalid_ids().getOr(""));
		TalkSGUtil.clearInvalidRecips(context, invalidIds);
	}

}
