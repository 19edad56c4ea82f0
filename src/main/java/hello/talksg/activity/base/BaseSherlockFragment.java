/*
 * Base fragment for SherlockFragmentActivity hosts that logs its creation, asks TalkSGUtil to
 * dismiss its dialog on destroy and runs a runtime-permission flow. A subclass passes name/text
 * pairs to requestPermissions, which checks each permission and then takes one of three paths: it
 * calls doProcessWithGrantedPermissions at once, asks the system directly, or first shows a
 * rationale dialog that lists the texts. The system answer arrives in onRequestPermissionsResult,
 * which routes on whether the request code is optional or mandatory. Granted calls the granted
 * hook, an optional denial shows a toast and calls doProcessWithoutPermissions, and a mandatory
 * denial shows an ask-again-or-quit dialog. The context and activity fields are set in onAttach,
 * and every later step uses them.
 */
package hello.talksg.activity.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.core.FlightRecorder;
import hello.talksg.core.FlightRecorder_;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses must supply the three ActionMode callbacks and may override the empty permission
 * hooks and updateUI.
 */
public abstract class BaseSherlockFragment extends SherlockFragment {
	/**
	 * Both fields hold the host activity from onAttach and stay null until then, so onCreate and
	 * every permission step depend on attach having run first.
	 */
	protected Context context;
	protected Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is already set here because onAttach runs before onCreate.
		FlightRecorder fr = FlightRecorder_.getInstance_(context);
		fr.log("BaseSherlockFragment this = " + this, "gateway");
	}

	@Override
	public void onAttach(Activity activity) {
		// Attaching to any other kind of activity fails at once with IllegalStateException, so a
		// wrong host is caught at attach time rather than later.
		if (!(activity instanceof SherlockFragmentActivity)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a " + "SherlockFragmentActivity.");
		}
		this.context = this.getActivity();
		this.activity = this.getActivity();
		super.onAttach(activity);
	}

	/**
	 * Called when fragment is finishing
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Asks TalkSGUtil to dismiss its dialog; this is the same helper that shows the permission
		// dialogs below.
		TalkSGUtil.dismissDialog();
		TalkSGUtil.d("onDestroy fragment!!!" + this);
	}

	/**
	 * Called when view associated with this fragment is destroyed
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		TalkSGUtil.d("onDestroyView fragment!!!" + this);
	}

	/**
	 * ActionMode callbacks that each subclass must implement; this base class never calls them
	 * itself.
	 */
	public abstract boolean onCreateActionMode(ActionMode mode, Menu menu);

	public abstract boolean onActionItemClicked(ActionMode mode, MenuItem item);

	public abstract void onDestroyActionMode(ActionMode mode);

	/**
	 * Request permissions with permissionGroups
	 * @param permissionGroups
	 *            each entry holds the permission name followed by the text
	 *            shown for it in the rationale message
	 * @param requestResultCode
	 *            request code passed on to the permission request and callbacks
	 */
	public void requestPermissions(String[][] permissionGroups, int requestResultCode) {
		// rationalMsg gathers display texts for the dialog and permissionsNeeded gathers every
		// permission not yet granted; each group is read as {name, text}, and the text at index 1
		// is read only when addPermission returns false.
		List<String> rationalMsg = new ArrayList<String>();
		List<String> permissions = new ArrayList<String>();
		List<String> permissionsNeeded = new ArrayList<String>();
		for (String[] permissionGroup : permissionGroups) {
			permissions.add(permissionGroup[0]);
			// collect the text of permissions which are not granted and have
			// no rationale to be shown by the system
			if (!addPermission(permissionsNeeded, permissionGroup[0])) {
				rationalMsg.add(permissionGroup[1]);
			}
		}

		// if there is permission required(is a list), then go
		if (permissionsNeeded.size() > 0) {
			// if there is additional msg to be shown
			if (rationalMsg.size() > 0) {
				// With texts "camera" and "storage" the loop builds "You need to grant access to
				// camera, storage, ", and the substring drops the trailing comma and space, giving
				// "You need to grant access to camera, storage.".
				String finalMsg = "You need to grant access to ";
				for (int a = 0; a < rationalMsg.size(); a++) {
					finalMsg += rationalMsg.get(a) + ", ";
				}
				finalMsg = finalMsg.substring(0, finalMsg.length() - 2) + ".";
				showPermissionRationaleDialog(finalMsg, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestResultCode);
			} else {
				// Every missing permission has a system rationale pending, so the request goes
				// straight to the system without this class's own dialog.
				requestRequiredPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestResultCode);
			}
		} else {
			// Nothing is missing, so the granted hook runs synchronously and no system callback
			// follows.
			doProcessWithGrantedPermissions(requestResultCode);
		}
	}

	@TargetApi(23)
	private void requestRequiredPermissions(String[] permissions, int requestResultCode) {
		// The request is sent only while the host is an Activity that is not finishing and the
		// fragment is visible; otherwise it is dropped and neither hook is called.
		final Context requestContext = context;
		if (requestContext instanceof Activity && !((Activity) requestContext).isFinishing() && isVisible()) {
			// This resolves to the fragment's String[] overload, not the String[][] method above,
			// so the result comes back to this fragment's onRequestPermissionsResult.
			requestPermissions(permissions, requestResultCode);
		}
	}

	/**
	 * Returns false only for a permission that is not granted and whose rationale the system would
	 * not show. A missing permission is added to the list in both cases, and a granted one returns
	 * true without being added.
	 */
	@TargetApi(23)
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			if (!shouldShowRequestPermissionRationale(permission))
				return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestResultCode, String permissions[], int[] grantResults) {
		// The first denied result decides the outcome for the whole request and returns. An empty
		// grantResults (an interrupted request) is handled as denied.
		if (grantResults.length == 0) {
			grantResults = new int[] {PackageManager.PERMISSION_DENIED};
		}
		for (int index = 0; index < grantResults.length; index++) {
			if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
				if (TalkSGUtil.isOptional(requestResultCode)) {
					// Arrays.toString renders the names as, for example,
					// "[android.permission.CAMERA]", and that text replaces the {permissions}
					// placeholder in the string resource.
					TalkSGUtil.postToastMessage(context, (context.getResources().getString(R.string.imsg_permissions_denied)).replace("{permissions}", Arrays.toString(permissions)), Toast.LENGTH_SHORT);
					doProcessWithoutPermissions(requestResultCode);
				} else if (TalkSGUtil.isMandantory(requestResultCode)) {
					rejectedPermissions(permissions, requestResultCode);
				} else {
					// Codes that are neither optional nor mandatory are left to the superclass.
					super.onRequestPermissionsResult(requestResultCode, permissions, grantResults);
				}

				return;
			}
		}
		// Reached only when every result is granted; the same optional/mandatory split decides
		// whether the granted hook runs.
		if (TalkSGUtil.isOptional(requestResultCode) || TalkSGUtil.isMandantory(requestResultCode)) {
			doProcessWithGrantedPermissions(requestResultCode);
		} else {
			super.onRequestPermissionsResult(requestResultCode, permissions, grantResults);
		}
	}

	private void showPermissionRationaleDialog(final String message, final String[] permissions, final int requestResultCode) {
		final DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK goes through the same guarded request path, so the system prompt appears only
				// if the fragment is still visible.
				requestRequiredPermissions(permissions, requestResultCode);
			}
		};
		final DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// CANCEL on a mandatory request quits the app; on an optional one the work
				// continues without the permissions.
				if (TalkSGUtil.isMandantory(requestResultCode))
					TalkSGUtil.quitApp((Activity) context);
				else {
					doProcessWithoutPermissions(requestResultCode);
				}
			}
		};

		// The dialog is built and shown from a zero-delay post to the main looper, so it runs on
		// the UI thread after the current message finishes.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				// For mandatory codes an extra string resource is appended after the listed
				// permissions.
				showRequestPermissionsDialog(new AlertDialog.Builder(context).setTitle("Need permissions")
						.setMessage(message + (TalkSGUtil.isMandantory(requestResultCode) ? getResources().getString(R.string.imsg_rational_important_permissions) : ""))
						.setPositiveButton("OK", okBtnListener).setNegativeButton("CANCEL", cancelBtnListener).create());
			}
		}, 0);

	}

	/**
	 * Shown after a mandatory denial. Ask Again re-runs the guarded system request with the same
	 * code, so a further denial lands here again, and Quit ends the app.
	 */
	@TargetApi(23)
	public void rejectedPermissions(final String[] permissions, final int requestResultCode) {
		DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestRequiredPermissions(permissions, requestResultCode);
			}
		};
		DialogInterface.OnClickListener quitBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TalkSGUtil.quitApp((Activity) context);
			}
		};

		showRequestPermissionsDialog(new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.title_important_permissions_dialog))
				.setMessage(getResources().getString(R.string.imsg_important_permissions)).setPositiveButton("Ask Again", okBtnListener).setNegativeButton("Quit", quitBtnListener).create());

	}

	/**
	 * Both permission dialogs pass through here, so a subclass can override this one method to
	 * change how they are shown.
	 */
	public void showRequestPermissionsDialog(AlertDialog alertDialog) {
		TalkSGUtil.showDialog(context, alertDialog);
	}

	/**
	 * Empty hook, run when every requested permission is granted, including at once when none was
	 * missing.
	 */
	public void doProcessWithGrantedPermissions(int requestResultCode) {

	};

	/**
	 * Empty hook, run after an optional denial or when CANCEL is pressed on a non-mandatory
	 * rationale dialog.
	 */
	public void doProcessWithoutPermissions(int requestResultCode) {

	};

	/**
	 * Empty hook with no caller in this class; a subclass can override it to accept an update
	 * object.
	 */
	public void updateUI(Object obj) {
	};

}
