/*
 * Handles the server's answer to an OTP verification. On error code 0 it builds a User from the
 * response fields plus this handler's phoneNumber and countryCode, saves it, and reloads the
 * cached user. It then calls onSucceedOtp. On any other code it shows a "Verification Failed"
 * dialog and calls onFailOtp. Subclasses react by overriding these two empty hooks.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.entity.dao.User;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.Date;

public abstract class AbstractOtpHandler extends AbstractHandler {

    /**
     * Package-visible fields that same-package code fills in before the response arrives.
     * countryCode and phoneNumber are copied into the saved User; if they were never assigned,
     * null is stored.
     */
    String email;
    String phoneNumber;
    String countryCode;

    public AbstractOtpHandler(Context context) {
        super(context);
    }

    /**
     * On error code 0, stores the verified user (with phone number and country code) in the DB and
     * reloads the cached user; otherwise shows a dialog that the entered OTP is wrong.
     * @param msg
     */
    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.d("bsonObj for reg = " + getBsonObj());
        String userId = TalkSGUtil.getStringValue(getBsonObj(), "user_id");
        String name = TalkSGUtil.getStringValue(getBsonObj(), "name");
        String options = TalkSGUtil.getStringValue(getBsonObj(), "options");
        String mobile = TalkSGUtil.getStringValue(getBsonObj(), "mobile");
        String enOrgs = TalkSGUtil.getStringValue(getBsonObj(), "en_orgs");

        // Read once before branching and used only as the user's last registration time.
        Date currentDate = DateUtil.getCurrentDate();
        if (getErrCode() == 0) {
            TalkSGUtil.i("OTP verification successful");
            User me = new User();
            me.setUserId(userId);
            me.setMobile(mobile);
            me.setName(name);
            me.setOptions(options);
            me.setEnOrgs(enOrgs);
            me.setLastRegTime(currentDate);
            me.setCountryCode(countryCode);
            me.setPhoneNumber(phoneNumber);
            // The user must be written to the database before reloadUser, so that the cache picks
            // up the new or updated record.
            UserHelper_.getInstance_(context).createOrUpdateUser(me);
            TsCacheHelper_.getInstance_(context).reloadUser();
            // A null or empty name (for example "") gives false, which lets the hook tell a user
            // who still has to enter a name.
            boolean hasName = name != null && !name.isEmpty();
            onSucceedOtp(hasName);
        } else {
            String alertMsg = "You have entered a wrong OTP. Please try again.";
            // A non-empty server error message replaces the default wrong-OTP text.
            if (getErrMsg() != null && !getErrMsg().isEmpty())
                alertMsg = getErrMsg();
            new SecureDialog(context) {
                @Override
                public void setButton() {
                    this.getAlertDialogBuilder()
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }.buildAlertDialog("Verification Failed", alertMsg);
            // Runs as soon as the dialog is built, without waiting for the user to press OK.
            onFailOtp();
        }
    }

    /**
     * Called after a successful OTP verification.
     */
    public void onSucceedOtp(boolean hasName) {}

    /**
     * Called after a failed OTP verification.
     */
    public void onFailOtp() {}
}
