/*
 * Base for alert dialogs that subclasses complete through setButton and the optional setExtra.
 * buildAlertDialog does nothing unless TalkSGUtil.isMoreActivityRunning() is true and the context
 * is an Activity that is not finishing. When those hold, it posts building, the subclass hooks and
 * display to that activity's UI thread. The builder and dialog fields are set only inside that
 * posted runnable, so their getters return null until it has run.
 */
package hello.talksg.activity.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import hello.talksg.util.TalkSGUtil;

public abstract class SecureDialog {
    private Context context;
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;

    protected SecureDialog(Context context) {
        this.context = context;
    }

    public void buildAlertDialog(final String title, final String msg) {
        if (TalkSGUtil.isMoreActivityRunning() && context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    alertDialogBuilder = new AlertDialog.Builder(context);
                    if (title != null) alertDialogBuilder.setTitle(title);
                    if (msg != null) alertDialogBuilder.setMessage(msg);
                    setButton();
                    setExtra();
                    alertDialog = alertDialogBuilder.create();
                    TalkSGUtil.showDialog(context, alertDialog);
                }
            });
        }
    }

    public void setExtra() {
    }

    /**
     * Called on the UI thread with alertDialogBuilder already created and any title and message
     * applied, so implementations add buttons through getAlertDialogBuilder().
     */
    public abstract void setButton();

    public AlertDialog.Builder getAlertDialogBuilder() {
        return alertDialogBuilder;
    }

    public void setAlertDialogBuilder(AlertDialog.Builder alertDialogBuilder) {
        this.alertDialogBuilder = alertDialogBuilder;
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    public void setAlertDialog(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }
}
