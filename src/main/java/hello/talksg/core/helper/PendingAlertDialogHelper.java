package hello.talksg.core.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Holds one alert that must reach the user on the next screen that comes to the front, such as
 * the reason for a forced logout. It is kept in its own preference file, so it survives a restart
 * of the app, and it is cleared once the user confirms it. The base activities ask for it on every
 * resume through TalkSGUtil.showPendingAlertDialog.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PendingAlertDialogHelper {

    private static final String PREF_NAME = "pending_alert_dialog";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    @RootContext
    protected Context context;

    /**
     * The dialog built for dialogOwner. Another screen gets its own dialog, while the same screen
     * gets this one back, so a resume does not stack a second copy.
     */
    private AlertDialog dialog;
    private Context dialogOwner;

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null title shows the message alone. A later call replaces an alert not yet shown.
     */
    public synchronized void setPendingAlert(String title, String message) {
        prefs().edit()
                .putBoolean(KEY_PENDING, true)
                .putString(KEY_TITLE, title)
                .putString(KEY_MESSAGE, message)
                .apply();
        dialog = null;
        dialogOwner = null;
    }

    public synchronized boolean needsDisplay() {
        return prefs().getBoolean(KEY_PENDING, false);
    }

    /**
     * The dialog can only be closed with OK, which clears the alert.
     */
    public synchronized AlertDialog createAlertDialog(Context owner) {
        if (dialog != null && dialogOwner == owner) {
            return dialog;
        }
        SharedPreferences prefs = prefs();
        AlertDialog.Builder builder = new AlertDialog.Builder(owner)
                .setMessage(prefs.getString(KEY_MESSAGE, ""))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clear();
                        d.dismiss();
                    }
                });
        String title = prefs.getString(KEY_TITLE, null);
        if (title != null) {
            builder.setTitle(title);
        }
        dialog = builder.create();
        dialogOwner = owner;
        return dialog;
    }

    private synchronized void clear() {
        prefs().edit().clear().apply();
        dialog = null;
        dialogOwner = null;
    }
}
