/*
 * Base SherlockActivity that themes the action bar with a tiled texture and listens on the default
 * EventBus. It keeps per-resume state: a login handler, ResourceMap's context and an activity tag
 * from TalkSGUtil. A RootActivityNotifyObject event finishes each instance for which
 * TalkSGUtil.isBeforeRootActivity accepts its tag. The home button finishes the screen unless back
 * is cleared. It also has the same permission flow as BaseActivity: {permission, label} rows lead
 * to an immediate granted callback, a direct system request or a rationale dialog, and the result,
 * keyed by processId, goes to the empty hooks or the mandatory-permission dialog.
 */
package hello.talksg.activity.base;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.core.FlightRecorder;
import hello.talksg.core.FlightRecorder_;
import hello.talksg.core.ResourceMap;
import hello.talksg.core.RootActivityNotifyObject;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseSherlockActivity extends SherlockActivity {
    private LoginHandler loginHandler;
    protected FlightRecorder fr;
    /**
     * When false, the action-bar home button no longer finishes the activity.
     */
    private boolean back = true;
    /**
     * Takes a new value from TalkSGUtil.incActivityTag on every onResume, and onEventMainThread
     * checks it.
     */
    private int ActivityTag;

    public boolean isBack() {
        return back;
    }

    public void setBack(boolean back) {
        this.back = back;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home: {

            if (isBack()) {
                finish();
            }

            // Returns false whether or not the activity finished, so the home item is not reported
            // as consumed.
            return false;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window and action bar are
        // created.
        setTheme(R.style.Theme_TokTok);
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The cast needs the drawable to be a bitmap; REPEAT on both axes tiles it across the bar.
        BitmapDrawable bd = (BitmapDrawable)this.getResources().getDrawable(R.drawable.ab_texture_tile_example);

        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        getSupportActionBar().setBackgroundDrawable(bd);

        // Registered here and unregistered in onDestroy, so events reach the activity for its
        // whole life, including while paused.
        EventBus.getDefault().register(this);
        TalkSGCommonConstants.cContext = this;
        fr = FlightRecorder_.getInstance_(this);
        fr.log("Create = " + this);

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!TalkSGConstants.isUAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                FlurryAgent.onStartSession(this);
            }
        }

        TalkSGUtil.incActivityCount();
    }

    protected void onResume() {
        super.onResume();

        TalkSGUtil.appLoadToForeground(this);
        ActivityTag = TalkSGUtil.incActivityTag();
        // loginHandler exists only between onResume and onPause, where it is stopped. ResourceMap
        // likewise holds this activity only while it is resumed.
        loginHandler = TalkSGUtil.startLoginHandler(this);
        ResourceMap.getInstance().setContext(this);
        TalkSGUtil.showPendingAlertDialog(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        loginHandler.onStop();
        ResourceMap.getInstance().setContext(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TalkSGUtil.dismissDialog();
        EventBus.getDefault().unregister(this);

    }

    /**
     * The method name follows the greenrobot EventBus convention, so each posted
     * RootActivityNotifyObject is delivered here on the main thread.
     */
    public void onEventMainThread(RootActivityNotifyObject ro) {
        if (TalkSGUtil.isBeforeRootActivity(ActivityTag)) {
            this.finish();
        }
    }

    /**
     * Rows are {permission name, display label}. Index 1 is read only for an ungranted permission
     * whose rationale is not to be shown, so those rows need two entries. processId becomes the
     * request code.
     */
    public void requestPermissions(String[][] permissionInfo, int processId) {

        List<String> requiredPermissions = new ArrayList<String>();
        List<String> declinedPermissions = new ArrayList<String>();
        List<String> allPermissions = new ArrayList<String>();
        for (String[] ap : permissionInfo) {
            allPermissions.add(ap[0]);
            if (!addPermission(requiredPermissions, ap[0]))
                declinedPermissions.add(ap[1]);
        }

        // An empty list means every permission is already held, so the granted hook runs at once.
        if (requiredPermissions.size() > 0) {
            if (declinedPermissions.size() > 0) {
                String message = "You need to grant access to ";
                for (int i = 0; i < declinedPermissions.size(); i++)
                    message = message + declinedPermissions.get(i) + ", ";
                // declinedPermissions is non-empty here, so there is always a final ", " to trim
                // before the period. Example: labels "camera" and "contacts" give "You need to
                // grant access to camera, contacts."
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

    @TargetApi(23)
    private void requestRequiredPermissions(String[] allPermissions, final int processId) {
        // Calls the platform's requestPermissions(String[], int), not the String[][] method above;
        // the reply arrives later in onRequestPermissionsResult.
        requestPermissions(allPermissions, processId);
    }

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
     * The first denial decides the outcome and returns. An empty grantResults (an interrupted
     * request) is treated as denied, and unknown codes go to super.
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
                    // e.g. "[android.permission.CAMERA]" replaces {permissions}.
                    TalkSGUtil.postToastMessage(this, getResources().getString(R.string.imsg_permissions_denied).replace("{permissions}", Arrays.toString(permissions)), Toast.LENGTH_SHORT);
                    doProcessWithoutPermissions(requestCode);
                } else if (TalkSGUtil.isMandantory(requestCode))
                    rejectedPermissions(permissions, requestCode);
                else
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
        // Every result was granted to get here.
        if (TalkSGUtil.isOptional(requestCode) || TalkSGUtil.isMandantory(requestCode)) {
            doProcessWithGrantedPermissions(requestCode);
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Non-mandatory ids get a cancelable dialog whose CANCEL runs doProcessWithoutPermissions.
     * Mandatory ids get the extra rationale text, a non-cancelable dialog and a CANCEL that quits
     * the app.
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
                    TalkSGUtil.quitApp(BaseSherlockActivity.this);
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
     * onRequestPermissionsResult calls this only with a mandatory id. "Ask Again" repeats the
     * system request with the same code, and "Quit" quits the app.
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
                TalkSGUtil.quitApp(BaseSherlockActivity.this);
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

    public void showRequestPermissionsDialog(AlertDialog dialog) {
        TalkSGUtil.showDialog(this, dialog);
    }

    /**
     * Empty hook that subclasses override.
     */
    public void updateUI(Object obj) {
    }

    /**
     * processId is the requestCode the system returned, or the id passed to requestPermissions
     * when everything was already granted.
     */
    public void doProcessWithGrantedPermissions(int processId) {
    }

    public void doProcessWithoutPermissions(int processId) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recorded before decActivityCount, which pairs with incActivityCount in onStart.
        TalkSGCommonConstants.isAppOnForeground = TalkSGUtil.isAppOnForeground(this);

        TalkSGUtil.decActivityCount();

        if (!TalkSGConstants.isUAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                FlurryAgent.onEndSession(this);
            }
        }
    }
}
