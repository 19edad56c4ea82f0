/*
 * Processes the answer to a registered-recipient check. Each mobile number in the comma-separated
 * "recip" value is marked as registered, and then group registration status is recomputed. A
 * finally block always stamps the last contact sync time, clears
 * TalkSGCommonConstants.isContactLoading, reports completion to an optional progress handler, and
 * logs the elapsed time when start is set. On failure the sync time is reset to 0 instead.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;

public class CheckRegRecipHandler extends AbstractHandler {

    /**
     * Optional receiver for a "Migration is completed." progress message; null skips it.
     */
    Handler progressHandler;

    /**
     * Start time in System.currentTimeMillis units; 0 or less skips the elapsed-time log.
     */
    long start;

    TalkSGPref_ pref;

    public CheckRegRecipHandler() {
    }

    public CheckRegRecipHandler(Context context, Map<String, Object> params) {
        super(context, params);
    }

    public CheckRegRecipHandler(Context context) {
        super(Looper.getMainLooper(), context);
    }

    public Handler getProgressHandler() {
        return progressHandler;
    }

    public void setProgressHandler(Handler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public TalkSGPref_ getPref() {
        return pref;
    }

    public void setPref(TalkSGPref_ pref) {
        this.pref = pref;
    }

    @Override
    public void myHandleMessage(Message msg) {

        try {
            // The early returns here and below still pass through the finally block, so the sync
            // time and loading flag are updated anyway.
            if (getResponseData().equals("SUCCESS")) {
                return;
            }

            TalkSGUtil.i("resposne bsonObj = " + getBsonObj());
            String registeredMobiles = TalkSGUtil.getStringValue(getBsonObj(), "recip");
            TalkSGUtil.i("registeredMobiles = " + registeredMobiles);

            if (registeredMobiles.equalsIgnoreCase("SUCCESS")) {
                return;
            }

            ContactHelper_ contactHelper = ContactHelper_.getInstance_(context);

            // Blank pieces are skipped: "a,,b" yields "a", "" and "b", and only "a" and "b" are
            // updated. Non-blank entries are passed on untrimmed.
            for (String s : registeredMobiles.split(",")) {
                if (s.trim().length() > 0) {
                    contactHelper.updateContactRegisterStatus(s, true);
                }
            }

            // Runs after every contact has been updated, so group status reflects the new
            // registrations.
            contactHelper.updateGroupRegisterStatus();

        } finally {
            // Executes on every exit from the try, including both early returns, and records the
            // current time as the last contact sync.
            new TalkSGPref_(context).edit()
                    .lastContactSync().put(DateUtil.getCurrentTime())
                    .apply();

            TalkSGCommonConstants.isContactLoading = false;

            if (progressHandler != null) {

                Message progressMsg = new Message();
                Bundle data = new Bundle();
                data.putString("text", "Migration is completed.");
                // Sent alongside the completion text as the progress amount.
                data.putInt("amount", 20);

                progressMsg.setData(data);
                progressHandler.sendMessage(progressMsg);
            }

            if (start > 0) {
                long finish = System.currentTimeMillis();
                // Example: start 1000 and finish 1450 log "took 450 ms".
                long timeElapsed = finish - start;
                TalkSGUtil.i("checking registered recip took " + timeElapsed + " ms");
            }
        }
    }

    @Override
    public void myHandleFailMessage(Message msg, boolean networkError) {

        TalkSGUtil.d("Failed response data deliveryStatus=" + msg.getData().getInt("deliverStatus") +
                ", responseData = " + msg.getData().getString("responseData"));

        // Unlike the success path, this stores 0 rather than the current time as the last contact
        // sync.
        new TalkSGPref_(context).edit()
                .lastContactSync().put(0L)
                .apply();

        // Cleared on failure too, just as in the success path's finally block.
        TalkSGCommonConstants.isContactLoading = false;
    }
}
