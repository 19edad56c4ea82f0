/*
 * Processes the reply to a device-update request. When err_code is 0, it saves the device type,
 * model and token sent in params, together with the current time. It may also show a one-time
 * notification prompt whose text and URL come from the reply.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;

public class UpdateDeviceHandler extends AbstractHandler {

	public UpdateDeviceHandler(Context context) {
		super(Looper.getMainLooper(), context);
	}

	public UpdateDeviceHandler(Context context, Map<String, Object> params) {
        super(Looper.getMainLooper(), context, params);
	}

	@Override
	public void myHandleMessage(Message msg) {
		// Cast directly, so the reply must contain err_code as an Integer.
		int errCode = (Integer)getBsonObj().get("err_code");
  		if (errCode == 0) {
	  		TalkSGUtil.updateDeviceInfoPref(context, 
	  				TalkSGUtil.getStringValue(params, "device_type"), 
	  				TalkSGUtil.getStringValue(params, "model"), 
	  				TalkSGUtil.getStringValue(params, "device_token"),
	  				System.currentTimeMillis());
	  		
		  	// showing notification prompt, but store in preference that we've already shown it, so it won't be shown again.
  			TalkSGPref_ pref = new TalkSGPref_(context);
	  		// An empty stored time means the prompt has not been handled yet.
	  		if (TextUtils.isEmpty((pref.showNotificationPromptTime().get()))) {
			  	String notifMsg = (String) getBsonObj().get("notif_msg");
			  	String notifUrl = (String) getBsonObj().get("notif_url");
			  	if (TsCacheHelper_.getInstance_(context).getUser() != null)
			  		if (TalkSGUtil.isAppOnForeground(context))
			  			TalkSGUtil.showNotifDialog(context, notifMsg, notifUrl);

		  		// Written even when no dialog was shown because no user was cached or the app was
		  		// in the background, so the prompt is attempted at most once.
		  		pref.edit().showNotificationPromptTime().put(String.valueOf(System.currentTimeMillis())).apply();
	  		}
  		}
	}

}
