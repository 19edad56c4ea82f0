/*
 * Base activity that ties shared app services into the lifecycle: theme, tiled action-bar
 * background, EventBus, flight-recorder logging, activity counting, the passcode handler,
 * ResourceMap's context and pending alerts. It finishes itself when a RootActivityNotifyObject
 * event arrives and TalkSGUtil reports its tag as older than the root activity. It also runs a
 * runtime-permission flow. requestPermissions sorts the requested permissions and either shows a
 * rationale dialog or asks the system directly. The result reaches the doProcess hooks that
 * subclasses override, or, for mandatory request codes, an ask-again-or-quit dialog.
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

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.core.FlightRecorder;
import hello.talksg.core.FlightRecorder_;
import hello.talksg.core.ResourceMap;
import hello.talksg.core.RootActivityNotifyObject;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SampleBaseSherlockFragmentActivity extends SherlockFragmentActivity {

	private LoginHandler loginHandler;
	private int activityTag;
	protected FlightRecorder fr;

	@Override
	public void onCreate(Bundle bundle) {
	    // The theme must be set before super.onCreate so the views created there use it.
	    setTheme(R.style.Theme_TokTok);
		super.onCreate(bundle);
		TalkSGCommonConstants.cContext = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		/* ActionBar custom background: tiled texture. */
        BitmapDrawable background = (BitmapDrawable) getResources().getDrawable(R.drawable.ab_texture_tile_example);
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        getSupportActionBar().setBackgroundDrawable(background);
		
		// Unregistering first keeps a repeat onCreate on the same object from registering it
		// twice, which EventBus rejects.
		EventBus.getDefault().unregister(this);
		EventBus.getDefault().register(this);
		fr = FlightRecorder_.getInstance_(this);
		String message = "Create = " + this;
		fr.log(message);
	}

	@Override
	protected void onStart() {
		super.onStart();
		TalkSGUtil.incActivityCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TalkSGUtil.appLoadToForeground(this);
		// The tag comes from a shared counter and is compared later in onEventMainThread to decide
		// whether this activity predates the root.
		activityTag = TalkSGUtil.incActivityTag();
		// The handler is kept so onPause can stamp the leave time through loginHandler.onStop.
		loginHandler = TalkSGUtil.startLoginHandler(this);
		ResourceMap.getInstance().setContext(this);
		TalkSGUtil.showPendingAlertDialog(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		loginHandler.onStop();
		// Clearing the context stops ResourceMap from holding a paused activity.
		ResourceMap.getInstance().setContext(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TalkSGCommonConstants.isAppOnForeground = TalkSGUtil.isAppOnForeground(this);
		TalkSGUtil.d("onStop --> isAppOnForeground = " + TalkSGCommonConstants.isAppOnForeground + ",this=" + this);
		TalkSGUtil.decActivityCount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TalkSGUtil.dismissDialog();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus delivers events to this method on the main thread, matched by its name and
	 * parameter type.
	 */
	public void onEventMainThread(RootActivityNotifyObject eventInfo) {
		if (TalkSGUtil.isBeforeRootActivity(activityTag)) {
			finish();
		}
	}

	/**
	 * Each entry is {permission, readable name}. Example: camera and location are both missing and
	 * no rationale is advised for either, so the message becomes "You need to grant access to
	 * camera, location." The substring call trims the trailing ", ". If nothing is missing, the
	 * granted hook runs at once.
	 */
	public void requestPermissions(String[][] permissions, int reqCode) {
		List<String> rational = new ArrayList<String>();
		List<String> permissionNeeded = new ArrayList<String>();
		List<String> permissionName = new ArrayList<String>();
		for (String[] perms : permissions) {
			permissionName.add(perms[0]);
			if (!addPermission(permissionNeeded, perms[0])) {
				rational.add(perms[1]);
			}
		}
		if (permissionNeeded.size() == 0) {
			doProcessWithGrantedPermissions(reqCode);
		} else {
			if (rational.size() > 0) {
				String msg = "You need to grant access to ";
				for (int i = 0; i < rational.size(); i++) {
					msg += rational.get(i) + ", ";
				}
				msg = msg.substring(0, msg.length() - 2) + ".";
				showPermissionRationaleDialog(msg, permissionNeeded.toArray(new String[permissionNeeded.size()]), reqCode);
			} else {
				requestRequiredPermissions(permissionNeeded.toArray(new String[permissionNeeded.size()]), reqCode);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestRequiredPermissions(String[] permissions, int reqCode) {
		// Calls the platform's requestPermissions(String[], int) overload, not this class's
		// String[][] one.
		requestPermissions(permissions, reqCode);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			if (!shouldShowRequestPermissionRationale(permission))
				return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, such as from an interrupted request, counts as a denial.
		boolean denied = grantResults.length == 0;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				denied = true;
				break;
			}
		}
		if (denied) {
			// For optional codes, a toast lists the requested permissions and the subclass
			// continues without them.
			if (TalkSGUtil.isOptional(requestCode)) {
				TalkSGUtil.postToastMessage(this, getResources().getString(R.string.imsg_permissions_denied).replace("{permissions}", Arrays.toString(permissions)), Toast.LENGTH_SHORT);
				doProcessWithoutPermissions(requestCode);
			} else if (TalkSGUtil.isMandantory(requestCode)) {
				// For mandatory codes, the user must ask again or quit.
				rejectedPermissions(permissions, requestCode);
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		} else {
			if (TalkSGUtil.isOptional(requestCode) || TalkSGUtil.isMandantory(requestCode)) {
				doProcessWithGrantedPermissions(requestCode);
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	private void showPermissionRationaleDialog(String msg, final String[] permissions, final int reqCode) {
		android.content.DialogInterface.OnClickListener onClickListener = new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestRequiredPermissions(permissions, reqCode);
			}
		};

		android.content.DialogInterface.OnClickListener onCancelListener = new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (TalkSGUtil.isMandantory(reqCode)) {
					TalkSGUtil.quitApp(SampleBaseSherlockFragmentActivity.this);
				} else {
					doProcessWithoutPermissions(reqCode);
				}
			}
		};

		// For mandatory codes, extra text is appended and the dialog cannot be dismissed without
		// choosing, and CANCEL quits the app instead of continuing without permissions.
		msg += TalkSGUtil.isMandantory(reqCode) ? getResources().getString(R.string.imsg_rational_important_permissions) : "";
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Need permissions").setMessage(msg).setPositiveButton("OK", onClickListener).setNegativeButton("CANCEL", onCancelListener)
				.setCancelable(!TalkSGUtil.isMandantory(reqCode)).create();
		showRequestPermissionsDialog(dialog);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void rejectedPermissions(final String[] permissions, final int reqCode) {
		DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				requestRequiredPermissions(permissions, reqCode);
			}
		};

		android.content.DialogInterface.OnClickListener onQuitListener = new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				TalkSGUtil.quitApp(SampleBaseSherlockFragmentActivity.this);
			}
		};
		// Here only mandatory codes reach this dialog, so it is never cancellable.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.title_important_permissions_dialog)).setMessage(this.getResources().getString(R.string.imsg_important_permissions)).setPositiveButton("Ask Again", onOkListener).setNegativeButton("Quit", onQuitListener)
				.setCancelable(!TalkSGUtil.isMandantory(reqCode)).create();
		showRequestPermissionsDialog(dialog);
	}

	public void showRequestPermissionsDialog(AlertDialog dialog) {
		TalkSGUtil.showDialog(this, dialog);
	}

	/**
	 * Empty hooks for subclasses to override; the permission flow calls the doProcess ones with
	 * the original request code.
	 */
	public void updateUI(Object obj) {
	}

	public void doProcessWithGrantedPermissions(int reqCode) {
	}

	public void doProcessWithoutPermissions(int reqCode) {
	}
}
