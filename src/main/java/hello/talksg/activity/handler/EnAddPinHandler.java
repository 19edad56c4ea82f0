/*
 * Handles the reply to an enterprise PIN request. It reads the namespace, group, role and name
 * fields, then shows dialogs for error codes 100, 102 and 101. On code 0 it copies the fields into
 * the params map instead of showing anything, so code holding that map can read the result. Any
 * other code shows an error whose default text depends on the response type.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;

import hello.talksg.R;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;

public class EnAddPinHandler extends AbstractHandler {

    /**
     * Value of the response's "type" field for an invitation; it also selects the organization
     * error message.
     */
    public static final int TYPE_INVITATION = 0;

    public static final int TYPE_SUBSCRIPTION = 1;

    private String pin;

    public EnAddPinHandler(Context context, String pin, Map<String, Object> params) {
        super(context, params);
        this.pin = pin;
    }

    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.d("bsonObj for reg = " + getBsonObj());
        // A missing "type" defaults to 0, which is TYPE_INVITATION.
        int type = (Integer) TalkSGUtil.getValue(getBsonObj(), "type", Integer.class, 0);
        String eid = TalkSGUtil.getStringValue(getBsonObj(), "eid");
        String etpName = TalkSGUtil.getStringValue(getBsonObj(), "etp_name");
        String extId = TalkSGUtil.getStringValue(getBsonObj(), "ext_id");
        String grpName = TalkSGUtil.getStringValue(getBsonObj(), "grp_name");
        String role = TalkSGUtil.getStringValue(getBsonObj(), "role");
        String name = TalkSGUtil.getStringValue(getBsonObj(), "name");
        int similar = (Integer) TalkSGUtil.getValue(getBsonObj(), "similar", Integer.class, 0);
        final String errMsg = getErrMsg();


        // Checked first, so a response with code 0 but no eid is still reported as an invalid PIN.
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
            // Success shows no dialog; the results are written into the map returned by getParams
            // under the keys listed here, along with the PIN that was entered.
            Map<String, Object> data = getParams();
            data.put("type", type);
            data.put("en_ns_id", eid);
            data.put("ns_name", etpName);
            data.put("ext_id", extId);
            data.put("group_name", grpName);
            data.put("role", role);
            data.put("name", name);
            data.put("pin", pin);
            data.put("similar", similar);
        } else {
            String emsg = errMsg;
            if (emsg == null || emsg.isEmpty()) {
                // Type 0 gets the organization message; every other type, including 1, gets the
                // group message.
                if (type == TYPE_INVITATION) {
                    emsg = context.getResources().getString(R.string.emsg_org_subscription);
                } else {
                    emsg = context.getResources().getString(R.string.emsg_group_subscription);
                }
            }

            TalkSGUtil.showSecureDialog(context, "Error", emsg);
        }
    }
}
