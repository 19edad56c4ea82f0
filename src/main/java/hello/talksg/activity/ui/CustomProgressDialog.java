package hello.talksg.activity.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The single progress dialog of the app. TalkSGUtil.showPd fills and shows it, and
 * TalkSGUtil.dismissDialog closes it and drops the reference.
 */
public class CustomProgressDialog extends ProgressDialog {

    public static CustomProgressDialog singleton;

    /**
     * The context the dialog was built for. A dialog belongs to one window, so another context
     * gets a new dialog.
     */
    private final Context owner;

    private CustomProgressDialog(Context context) {
        super(context);
        owner = context;
    }

    /**
     * Returns the shared dialog for this context. A dialog left over from another context is
     * closed and replaced.
     */
    public static synchronized CustomProgressDialog getInstance(Context context) {
        if (singleton == null || singleton.owner != context) {
            if (singleton != null && singleton.isShowing()) {
                singleton.dismiss();
            }
            singleton = new CustomProgressDialog(context);
        }
        return singleton;
    }

    public static boolean isShowingPd() {
        return singleton != null && singleton.isShowing();
    }
}
