/*
 * Base for subscription-request screens, giving them confirm-then-send flows for reviewing and
 * deleting requests. Each flow shows an AlertDialog; on confirm it builds an EnReviewSubreqMessage
 * and queues it on the injected MessagingEngine with an EnReviewSubreqHandler subclass whose
 * onPostExecute reads the error code, where 0 means success. A review reports back to the caller's
 * Handler with an action string, while a delete removes the local copy and pings a finish handler.
 * Subclasses must set context before calling either flow, because the dialogs and handlers are
 * built from it.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.EnReviewSubreqHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.EnSubHelper;
import hello.talksg.core.helper.EnSubHelper_;
import hello.talksg.entity.dao.enterprise.EnSubRequest;
import hello.talksg.entity.message.enterprise.EnReviewSubreqMessage;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public abstract class AbstractSubRequestsActivity extends BaseSherlockActivity {

    @Bean
    protected EnSubHelper enSubHelper;
    @Bean
    protected MessagingEngine engine;
    @Bean
    protected TokTokUtil tokTokUtil;
    @Pref
    protected TalkSGPref_ mPref;

    protected Context context;

    public enum SUB_REQ_MODE {
        CREATE_REQ,
        EDIT_REQ,
        DETAIL_REQ,
        REQ_APPROVAL
    }

    /**
     * Shorter form for calls without a group display name or name; those fields are left unset in
     * the message.
     */
    protected void reviewSubReq(final int newState, final String reqIds, final String eid, final Handler reviewHandler) {
        reviewSubReq(newState, null, reqIds, null, eid, reviewHandler);
    }

    /**
     * reviewHandler gets success or fail after the server reply, or CANCEL from the Cancel button;
     * dismissing the dialog any other way sends nothing.
     */
    protected void reviewSubReq(final int newState, final String gpDisplayName, final String reqIds, final String name, final String eid, final Handler reviewHandler) {
        // state 3 approves the request, anything else declines it
        String title = newState == 3 ? "Approve Request" : "Decline Request";
        String message = newState == 3 ? "Confirm to approve this request?" : "Confirm to decline this request?";
        String positive = newState == 3 ? "Approve" : "Decline";

        AlertDialog.Builder builder  = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        String gpDisplay = TalkSGUtil.getValidString(gpDisplayName);
                        EnReviewSubreqMessage enReviewSubreqMessage = new EnReviewSubreqMessage();
                        enReviewSubreqMessage.setReqIds(reqIds);
                        // Only non-null values are copied into the message, so absent fields stay
                        // unset rather than empty.
                        if (gpDisplay != null) {
                            enReviewSubreqMessage.setGdname(gpDisplay);
                        }
                        if (name != null) {
                            enReviewSubreqMessage.setName(name);
                        }
                        enReviewSubreqMessage.setState(newState);
                        enReviewSubreqMessage.setEid(eid);
                        // false marks this as a review; deleteRequest sends the same message type
                        // with true.
                        enReviewSubreqMessage.setDelete(false);

                        EnReviewSubreqHandler enReviewSubreqHandler = new EnReviewSubreqHandler(context) {
                            @Override
                            public void onPostExecute() {
                                super.onPostExecute();
                                // An error code of 0 counts as success; any other code reports
                                // fail and shows getErrMsg(), or a fixed text when that is null.
                                if (getErrCode() == 0)  {
                                    sendReviewMessage(reviewHandler, "success");
                                } else {
                                    sendReviewMessage(reviewHandler, "fail");
                                    TalkSGUtil.showMessageDialog(context, "Error", getErrMsg() == null ? "Review subscription request failed." : getErrMsg());
                                }
                            }
                        };
                        engine.addMessage(enReviewSubreqMessage, enReviewSubreqHandler);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Uppercase CANCEL differs from the lowercase success and fail strings, so
                        // receivers must compare the exact text.
                        sendReviewMessage(reviewHandler,"CANCEL");
                    }
                });
        builder.create().show();

    }

    /**
     * Wraps the action under the key action in a fresh Message; reviewHandler must not be null,
     * since every path here dereferences it.
     */
    private void sendReviewMessage(Handler reviewHandler, String action) {
        Bundle b = new Bundle();
        b.putString("action", action);
        Message m = new Message();
        m.setData(b);
        reviewHandler.sendMessage(m);
    }

    /**
     * The message carries only the request id and the delete flag; no state, eid or names are set.
     */
    protected void deleteRequest(String message, final EnSubRequest enSubRequest, final Handler finishHandler) {
        new AlertDialog.Builder(context).setTitle("Delete Request").setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // call server to delete this request
                        EnReviewSubreqMessage enReviewSubreqMessage = new EnReviewSubreqMessage();
                        enReviewSubreqMessage.setReqIds(String.valueOf(enSubRequest.getReqId()));
                        enReviewSubreqMessage.setDelete(true);

                        EnReviewSubreqHandler enReviewSubreqHandler = new EnReviewSubreqHandler(context) {
                            @Override
                            public void onPostExecute() {
                                // Posts to the UI thread before showing the toast or dialog,
                                // touching the database and notifying finishHandler.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getErrCode() == 0) {
                                            TalkSGUtil.postToastMessage(context, "Request has been deleted.", Toast.LENGTH_SHORT);
                                            // delete this request in db
                                            EnSubHelper_.getInstance_(context).deleteEnSubRequest(enSubRequest);
                                            // notify the finish handler
                                            finishHandler.sendMessage(new Message());
                                        } else {
                                            // On failure the local record is kept and
                                            // finishHandler is not notified.
                                            TalkSGUtil.showMessageDialog(context, "ERROR",
                                                    getErrMsg() == null ? "Request deletion has been failed." : getErrMsg());
                                        }
                                    }
                                });
                            }
                        };
                        engine.addMessage(enReviewSubreqMessage, enReviewSubreqHandler);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining the delete only closes the dialog; unlike review, no handler is told.
                dialog.dismiss();
            }
        }).create().show();
    }

}
