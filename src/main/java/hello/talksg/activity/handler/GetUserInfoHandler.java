/*
 * Turns a user-info response into the local user record. When the error code is 0, it copies the
 * response fields into a new User stamped with the current date, saves it through the user helper
 * and reloads the cached user. Otherwise, if the context is an Activity, it shows an error dialog
 * whose OK button starts deregistration. The mobile field keeps the value from the last response
 * handled.
 */
package hello.talksg.activity.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import hello.talksg.core.helper.TsCacheHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.UserHelper;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.entity.dao.User;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.Date;

public class GetUserInfoHandler extends AbstractHandler {

	/**
	 * Assigned from every response, including failed ones, so getMobile reflects the last message
	 * handled rather than the last saved user.
	 */
	private String mobile;

	public GetUserInfoHandler(Context context) {
		super(context);
	}

	@Override
	public void myHandleMessage(Message msg) {
		//0  {user_id}, {name}, {options}, {mobile}, {en_orgs}
		TalkSGUtil.d("bsonObj for reg = " + getBsonObj());
		String user_id = TalkSGUtil.getStringValue(getBsonObj(), "user_id");
		String name = TalkSGUtil.getStringValue(getBsonObj(), "name");
		String options = TalkSGUtil.getStringValue(getBsonObj(), "options");
		mobile = TalkSGUtil.getStringValue(getBsonObj(), "mobile");
		String en_orgs = TalkSGUtil.getStringValue(getBsonObj(), "en_orgs");
		// Taken once before the branch and stored as the last registration time of the saved user.
		Date currentDate = DateUtil.getCurrentDate();
		if (getErrCode() == 0) {
			TalkSGUtil.d("save user information in db.");
			User user = new User();
			user.setUserId(user_id);
			user.setMobile(mobile);
			user.setName(name);
			user.setOptions(options);
			user.setEnOrgs(en_orgs);
			user.setLastRegTime(currentDate);
			UserHelper userHelper = UserHelper_.getInstance_(context);
			userHelper.createOrUpdateUser(user);
			TsCacheHelper tsCacheHelper = TsCacheHelper_.getInstance_(context);
			// The cache reload comes after createOrUpdateUser, so the cache can pick up the record
			// just written.
			tsCacheHelper.reloadUser();
		} else if (context instanceof Activity) {
			((Activity)context).runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Fail to retrieve data")
					.setMessage(getErrMsg())
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							//handler deregister user
							TalkSGUtil.doPostDeregistration(context, true);							
						}

					});
					AlertDialog alert = builder.create();
					TalkSGUtil.showDialog(context, alert);
				}
			});
		}
	}


	public String getMobile() {
		return mobile;
	}


	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
