/*
 * After an issue report is answered, a success clears every disabled key, while a failure runs the
 * base handling and then logs the message.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.util.TalkSGUtil;

public class ReportIssueHandler extends AbstractHandler {
	/**
	 * Kept so the success path can pass it to removeAllDisabledKey.
	 */
	private Context mContext;

    public ReportIssueHandler(Context context) {
    	super(Looper.getMainLooper(), context);
    	this.mContext = context;
    }
	
    @Override
    public void myHandleFailMessage(Message msg, boolean nativeFail) {
    	super.myHandleFailMessage(msg, nativeFail);
    	TalkSGUtil.d(msg.toString());
    }
	   
	public void myHandleMessage(Message msg) {
		TalkSGUtil.removeAllDisabledKey(mContext);

    	TalkSGUtil.d("ReportIssueHandler removeAllDisabledKey done.");
	}

}
