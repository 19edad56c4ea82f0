/*
 * Shows one dialog for the server's reply to joining an organization by PIN, chosen by error code.
 * The checks run in a fixed order: invalid PIN, expired, already joined as another contact,
 * success, then a generic error. The class is marked deprecated.
 */
package hello.talksg.activity.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import hello.talksg.util.TalkSGUtil;

@Deprecated
public class AddPinHandler extends AbstractHandler {
    /**
     * Used only in the invalid-PIN dialog title, for example "1234 Is Invalid.".
     */
    private String pin;

    public AddPinHandler(Context context, String pin) {
        super(context);
        this.pin = pin;
    }

    @Override
    public void myHandleMessage(final Message msg) {
        TalkSGUtil.d("bsonObj for reg = " + getBsonObj());
        final String errMsg = getErrMsg();
        String eid = TalkSGUtil.getStringValue(getBsonObj(), "eid");
        String extId = TalkSGUtil.getStringValue(getBsonObj(), "ext_id");
        final String etpName = TalkSGUtil.getStringValue(getBsonObj(), "etp_name");
        // Checked first, so even error code 0 reports an invalid PIN when the response carries no
        // eid.
        if (getErrCode() == 100 || eid == null || eid.isEmpty()) {
            TalkSGUtil.showSecureDialog(context, (pin + " Is Invalid."), "Please ensure that you have entered the correct PIN.");
        } else if (getErrCode() == 102) {
            String errorMsg = errMsg;
            if (errMsg == null || errMsg.isEmpty())
                errorMsg = "The pin is expired.";
            TalkSGUtil.showSecureDialog(context, "PIN Expired", errorMsg);
        } else if (getErrCode() == 101) {
            TalkSGUtil.showSecureDialog(context, "Join Organization Error", "You have joined the organization as another contact");
        } else if (getErrCode() == 0) {
            TalkSGUtil.showSecureDialog(context, "Joined Successfully", "You have successfully joined " + etpName + "!");
        }else if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle("Error")
                            .setMessage(errMsg != null && !errMsg.isEmpty() ? errMsg : "Cannot join organization by given PIN. Please contact to administrator.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = b.create();
                    TalkSGUtil.showDialog(context, dialog);
                }
            });
        }
    }

}
