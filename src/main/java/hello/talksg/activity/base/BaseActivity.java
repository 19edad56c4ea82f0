/*
 * Base Activity that sets itself as the shared context, keeps the shared activity count and Flurry
 * sessions in step with onStart and onStop, and runs a runtime-permission flow for subclasses. A
 * subclass calls requestPermissions with rows of {permission, label} and a processId. That call
 * either runs doProcessWithGrantedPermissions at once, asks the system directly, or first shows a
 * rationale dialog. The processId doubles as the system request code, so
 * onRequestPermissionsResult receives it back and uses TalkSGUtil.isOptional and isMandantory to
 * choose a hook or the mandatory-permission dialog.
 */
package hello.talksg.activity.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import hello.talksg.R;
import hello.talksg.core.FlightRecorder;
import hello.talksg.core.FlightRecorder_;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseActivity extends Activity {
    protected FlightRecorder fr;

    /**
     * Only delegates; Activity's own version of this overload calls onCreate(Bundle), so the setup
     * in the overload below still runs.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState,
            @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // cContext is static and each created activity overwrites it, so it holds the most
        // recently created one.
        TalkSGCommonConstants.cContext = this;
        fr = FlightRecorder_.getInstance_(this);
        fr.log("Create = " + this);

    }

    /**
     * Each row needs the permission name at index 0. The label at index 1 is read only for a
     * permission that is not granted and whose rationale the system says not to show. processId is
     * later passed as the request code.
     */
    public void requestPermissions(String[][] permissionInfo, int processId) {

        List<String> requiredPermissions = new ArrayList<String>();
        List<String> declinedPermissions = new ArrayList<String>();
        List<String> allPermissions = new ArrayList<String>();
        // Example: rows {CAMERA, "camera"} and {RECORD_AUDIO, "microphone"}, both ungranted with
        // no rationale pending, give both names in requiredPermissions and ["camera",
        // "microphone"] in declinedPermissions.
        for (String[] ap : permissionInfo) {
            allPermissions.add(ap[0]);
            if (!addPermission(requiredPermissions, ap[0]))
                declinedPermissions.add(ap[1]);
        }

        // An empty requiredPermissions means every permission is held, so the granted hook runs
        // synchronously. declinedPermissions can be non-empty only when requiredPermissions is,
        // because addPermission returns false only after adding.
        if (requiredPermissions.size() > 0) {
            if (declinedPermissions.size() > 0) {
                String message = "You need to grant access to ";
                for (int i = 0; i < declinedPermissions.size(); i++)
                    message = message + declinedPermissions.get(i) + ", ";
                // Drops the trailing ", " and ends with a period; the example above gives "You
                // need to grant access to camera, microphone."
                message = message.substring(0, message.length() - 2) + ".";
                showPermissionRationaleDialog(message,
                        requiredPermissions.toArray(new String[requiredPermissions.size()]),
                        processId);
            } else
                requestRequiredPermissions(
                        requiredPermissions.toArray(new String[requiredPermissions.size()]), processId);
        } else
            doProcessWithGrantedPermissions(processId);
    }

    /**
     * Resolves to the platform's requestPermissions(String[], int), not the String[][] method
     * above. The reply arrives later in onRequestPermissionsResult, with processId as requestCode.
     */
    @TargetApi(23)
    private void requestRequiredPermissions(String[] allPermissions, final int processId) {
        requestPermissions(allPermissions, processId);
    }

    /**
     * Adds an ungranted permission to the list, and returns false only if the system also says no
     * rationale should be shown. A granted permission returns true and is not added. Both checks
     * are API 23 calls.
     */
    @TargetApi(23)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    /**
     * The first denied entry decides the outcome and ends the call. An empty grantResults (an
     * interrupted request) is handled as denied. Request codes that are neither optional nor
     * mandatory go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (grantResults.length == 0) {
            grantResults = new int[] {PackageManager.PERMISSION_DENIED};
        }
        for (int i = 0; i < grantResults.length; i++) {

            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Permission Denied
                if (TalkSGUtil.isOptional(requestCode)) {
                    // The {permissions} placeholder receives Arrays.toString of the requested
                    // names, e.g. "[android.permission.CAMERA]".
                    TalkSGUtil.postToastMessage(this, getResources().getString(R.string.imsg_permissions_denied).replace("{permissions}", Arrays.toString(permissions)), Toast.LENGTH_SHORT);
                    doProcessWithoutPermissions(requestCode);
                } else if (TalkSGUtil.isMandantory(requestCode))
                    rejectedPermissions(permissions, requestCode);
                else
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
        // Reached only when every entry was granted.
        if (TalkSGUtil.isOptional(requestCode) || TalkSGUtil.isMandantory(requestCode)) {
            doProcessWithGrantedPermissions(requestCode);
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * OK re-requests the permissions. For a mandatory processId, CANCEL quits the app; otherwise
     * it runs doProcessWithoutPermissions. A mandatory dialog is not cancelable, so the back
     * button cannot dismiss it without a choice.
     */
    private void showPermissionRationaleDialog(String message,
            final String[] allPermissions, final int processId) {
        DialogInterface.OnClickListener requestPermissionListener
                = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestRequiredPermissions(allPermissions, processId);
            }
        };

        DialogInterface.OnClickListener quitProgramListener
                = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TalkSGUtil.isMandantory(processId))
                    TalkSGUtil.quitApp(BaseActivity.this);
                else
                    doProcessWithoutPermissions(processId);
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Need permissions")
                .setMessage(
                        message
                                + (TalkSGUtil.isMandantory(processId) ? getResources().getString(
                                R.string.imsg_rational_important_permissions) : ""))
                .setPositiveButton("OK", requestPermissionListener)
                .setNegativeButton("CANCEL", quitProgramListener)
                .setCancelable(!TalkSGUtil.isMandantory(processId))
                .create();
        showRequestPermissionsDialog(dialog);
    }

    /**
     * Shown after a mandatory request is denied. "Ask Again" repeats the system request with the
     * same permissions and code, and "Quit" quits the app. From onRequestPermissionsResult the id
     * is mandatory, so this dialog is not cancelable.
     */
    @TargetApi(23)
    public void rejectedPermissions(final String[] permissions, final int processId) {
        DialogInterface.OnClickListener requestPermissionListener
                = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestRequiredPermissions(permissions, processId);
            }
        };

        DialogInterface.OnClickListener quitProgramListener
                = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                TalkSGUtil.quitApp(BaseActivity.this);
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.title_important_permissions_dialog))
                .setMessage(getResources().getString(R.string.imsg_important_permissions))
                .setPositiveButton("Ask Again", requestPermissionListener)
                .setNegativeButton("Quit", quitProgramListener)
                .setCancelable(!TalkSGUtil.isMandantory(processId))
                .create();
        showRequestPermissionsDialog(dialog);
    }

    /**
     * Public and overridable, so a subclass can change how both permission dialogs are shown.
     */
    public void showRequestPermissionsDialog(AlertDialog dialog) {
        TalkSGUtil.showDialog(this, dialog);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BaseApplication sets isUAT when the Flurry key is empty. Session calls also run only
        // below Ice Cream Sandwich.
        if (!TalkSGConstants.isUAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                FlurryAgent.onStartSession(this);
            }
        }
        // Paired with decActivityCount in onStop.
        TalkSGUtil.incActivityCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TalkSGUtil.d("onDestroy BaseActivity");
        TalkSGUtil.dismissDialog();
    }

    protected void onResume() {
        super.onResume();
        TalkSGUtil.appLoadToForeground(this);
    }

    /**
     * Empty hooks for subclasses. processId is the id given to requestPermissions, or the
     * requestCode the system echoes back.
     */
    public void doProcessWithGrantedPermissions(int processId) {
    }

    public void doProcessWithoutPermissions(int processId) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        TalkSGCommonConstants.isAppOnForeground = TalkSGUtil.isAppOnForeground(this);
        TalkSGUtil.decActivityCount();

        if (!TalkSGConstants.isUAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                FlurryAgent.onEndSession(this);
            }
        }
    }
}
