/*
 * Lets the user type feedback of up to 500 characters, with an optional reply email prefilled from
 * the export email, and submits it as a FeedbackMessage through the injected MessagingEngine. A
 * text watcher keeps a live counter and cuts the text back to the limit whenever it is exceeded.
 * Both the send button and the send menu item run the same checks in sendFeedback, which first
 * asks for confirmation in a dialog when an email is present. The send button stays disabled from
 * the moment the checks pass until the user cancels or the engine's handler reports back, and a
 * progress dialog covers the request until the handler's onPostExecute.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.core.MessagingEngine;
import hello.talksg.entity.message.FeedbackMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokPropMgr;
import hello.talksg.util.TokTokUtil_;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.feedback)
public class FeedbackActivity extends BaseSherlockActivity{

    /**
     * Set to this activity in onCreate and passed to the dialog, utility and handler calls below,
     * so it holds a usable value only from onCreate onwards.
     */
    private Context context ;
    @ViewById(R.id.tv_email)
    protected TextView tvEmail;

    @ViewById(R.id.tv_feedback)
    protected EditText tvFeedback;

    @ViewById(R.id.count)
    protected TextView tvCount;

    @ViewById(R.id.btn_send)
    protected Button btnSend;
    @Bean
    protected MessagingEngine engine;

    /**
     * One limit shared by the live counter, the truncation dialog and the final length check in
     * sendFeedback.
     */
    private static final int FEEDBACK_MAX_LENGTH = 500 ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        getSupportActionBar().setTitle("Feedback");
    }

    @AfterViews
    public void afterViews(){
        // A null export email becomes an empty field, which sendFeedback treats as no email at
        // all.
        String email = TokTokUtil_.getInstance_(context).getExportEmail() ;
        tvEmail.setText(email != null ? email : "" );
        tvCount.setText(String.format(Locale.getDefault(), "%d/%d", 0, FEEDBACK_MAX_LENGTH));
        //register text watcher to calculate the text number input
        tvFeedback.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                // Recomputed on every edit, so typing the 12th character shows "12/500", with
                // digits formatted for the device locale.
                tvCount.setText(String.format(Locale.getDefault(), "%d/%d", s.length(), FEEDBACK_MAX_LENGTH));
                // Pasting text that brings the length to, say, 520 opens a notice; the text is cut
                // only once the dialog is answered or cancelled, so it briefly stays over the
                // limit.
                if(s.length() > FEEDBACK_MAX_LENGTH) {
                    new AlertDialog.Builder(FeedbackActivity.this)
                            .setTitle("Notice!")
                    .setMessage(String.format(Locale.getDefault(), "Maximum %d letters", FEEDBACK_MAX_LENGTH))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Keeps the first 500 characters of the text that triggered the dialog
                            // and moves the cursor to the end; the resulting setText fires this
                            // watcher again with length 500, which no longer exceeds the limit, so
                            // no second dialog appears.
                            tvFeedback.setText(s.subSequence(0, FEEDBACK_MAX_LENGTH));
                            tvFeedback.setSelection(tvFeedback.length());
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same truncation as on cancel, so either way of leaving the dialog
                            // brings the text back to a valid length.
                            tvFeedback.setText(s.subSequence(0, FEEDBACK_MAX_LENGTH));
                            tvFeedback.setSelection(tvFeedback.length());
                            dialog.dismiss();
                        }
                    }).show();
                }

            }

            @Override public void afterTextChanged(Editable editable) {}

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.feedback_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The menu item and the send button both go through sendFeedback, so both paths get
            // identical checks.
            case R.id.mi_send:
                sendFeedback();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void sendFeedback() {
        // Both values are trimmed before checking, so a field holding only spaces counts as empty.
        String email = tvEmail.getText().toString().trim();
        String feedback = tvFeedback.getText().toString().trim();
        // An empty email is allowed and means the feedback is sent without one; only a non-empty
        // value must pass validateEmail.
        if (!email.isEmpty() && !TalkSGUtil.validateEmail(email)) {
            TalkSGUtil.showMessageDialog(context, "Invalid Email", getString(R.string.emsg_invalid_email));
            return;
        }
        if (feedback.isEmpty()) {
            TalkSGUtil.showMessageDialog(context, "Feedback", getString(R.string.emsg_empty_feedback));
            return;
        }
        // The watcher only truncates once its dialog is answered, so the trimmed text is checked
        // against the limit again here.
        if(feedback.length() > FEEDBACK_MAX_LENGTH){
            TalkSGUtil.showMessageDialog(context, "Feedback", getString(R.string.hint_feedback_max_length));
            return;
        }
        // Disabled before any dialog or request to block repeated sends; the Cancel button, dialog
        // cancellation and the response handler are the places that enable it again.
        btnSend.setEnabled(false);
        if(email.isEmpty()){
            // With no email there is nothing to confirm, so the message goes out at once with a
            // null email.
            sendFeedbackToServer(null, feedback);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Shows the entered address for confirmation; only Confirm & Send submits, while
            // Cancel or cancelling the dialog re-enables the send button.
            builder.setTitle(TokTokPropMgr.getMessage(getString(R.string.feedback_dialog_title)))
                    .setMessage(TokTokPropMgr.getMessage(getString(R.string.wmsg_confirm_email), new String[]{email}))
                    .setPositiveButton("Confirm & Send", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendFeedbackToServer(email, feedback);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            btnSend.setEnabled(true);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            btnSend.setEnabled(true);
                        }
                    });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    private void sendFeedbackToServer(String email, String feedback){
        FeedbackMessage message = new FeedbackMessage();
        // With a null email the message's email setter is simply not called.
        if(email != null){
            message.setEmail(email);
        }
        message.setFeedback(feedback);
        // The remark carries user details built by TalkSGUtil.generateUserDetail from the context.
        message.setRemark(TalkSGUtil.generateUserDetail(context));
        // The progress dialog cannot be cancelled by the user; it is dismissed in the handler's
        // onPostExecute.
        TalkSGUtil.showPd(context, null, "Submitting...", false, false);
        engine.addMessage(message, getSendFeedbackHandler());
    }

    @Click(R.id.btn_send)
    protected void send(){
        sendFeedback();
    }
    @Click(R.id.btn_cancel)
    protected void cancel(){
        // Closes the screen without sending anything.
        finish();
    }

    private AbstractHandler getSendFeedbackHandler(){
        // A new handler is built per request; it reads getErrCode and getErrMsg from
        // AbstractHandler, and this code treats any non-zero code as failure.
        return new AbstractHandler(context) {
            @Override
            public void myHandleMessage(Message message) {
                // Re-enabled before branching, so a failed send can be retried with the same text.
                FeedbackActivity.this.btnSend.setEnabled(true);
                if(this.getErrCode() != 0){
                    String errMsg = this.getErrMsg();
                    // Falls back to the generic failure string when the response carries no
                    // message.
                    if(errMsg == null || errMsg.isEmpty()){
                        errMsg = FeedbackActivity.this.getString(R.string.emsg_feedback_send_failed);
                    }
                    TalkSGUtil.showMessageDialog(context, "Send Failed", errMsg);
                } else {
                    FeedbackActivity.this.finish();
                    // The success notice is posted one second after finish and shown through the
                    // shared context in TalkSGCommonConstants rather than this activity, which is
                    // closing by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TalkSGUtil.showMessageDialog(TalkSGCommonConstants.cContext, null, FeedbackActivity.this.getString(R.string.imsg_feedback));
                        }
                    }, 1000);
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // Posted to the UI thread because the progress dialog must be dismissed there.
                FeedbackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TalkSGUtil.dismissDialog();
                    }
                });
            }
        };
    }
}
