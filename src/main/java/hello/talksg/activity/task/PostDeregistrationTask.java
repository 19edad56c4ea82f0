package hello.talksg.activity.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import hello.talksg.activity.TalkSGActivity_;
import hello.talksg.core.helper.PendingAlertDialogHelper_;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.EBean;

/**
 * The clean-up after a deregistration or a forced logout: wipes the local data and the login
 * prefs, then starts over at TalkSGActivity, which routes to registration because no user is
 * left. With showDialog set, the reason is left with PendingAlertDialogHelper, so the first
 * screen that comes up shows it.
 */
@EBean
public class PostDeregistrationTask extends AsyncTask<Void, Void, Void> {

    private static final String DEFAULT_TITLE = "Deregistered";
    private static final String DEFAULT_MESSAGE = "This device is no longer registered. Please register your mobile number again.";

    private Context context;

    private boolean showDialog;
    private String title;
    private String message;

    public PostDeregistrationTask(Context context) {
        this.context = context;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    /**
     * A message without a title is shown with the default title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    protected Void doInBackground(Void... params) {
        TalkSGUtil.i("...PostDeregistrationTask started...");
        TalkSGUtil.deleteEverything(context);
        TalkSGUtil.clearMPref(context);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (showDialog) {
            PendingAlertDialogHelper_.getInstance_(context).setPendingAlert(
                    title != null ? title : DEFAULT_TITLE,
                    message != null ? message : DEFAULT_MESSAGE);
        }
        TalkSGUtil.clearInitialConstant(context);
        // Everything opened before this start counts as before the root and is cleared with the
        // task.
        TalkSGUtil.markNextActivityAsRoot(context);
        Intent intent = TalkSGActivity_.intent(context)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .get();
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
