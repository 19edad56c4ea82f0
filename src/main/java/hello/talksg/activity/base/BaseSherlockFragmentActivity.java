/*
 * Base activity that sets up a custom action bar, registers with the default EventBus and keeps
 * shared counters, tags and a login handler in step with its lifecycle. The lifecycle callbacks
 * come in pairs, onStart with onStop and onResume with onPause: what one increments, starts or
 * sets, the other decrements, stops or clears, so subclasses must call through to super. Each
 * resume takes a fresh activity tag, which the event handler passes to TalkSGUtil to decide
 * whether to finish. It also carries the same permission flow as BaseSherlockFragment, with two
 * differences: requests go straight to the system, and mandatory dialogs cannot be dismissed with
 * back.
 */
package hello.talksg.activity.base;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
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

public class BaseSherlockFragmentActivity extends SherlockFragmentActivity {
	/**
	 * Set on every onResume; it is zero until the first resume.
	 */
	private int activityTag;
	protected FlightRecorder fr;
	/**
	 * Created in onResume and stopped in onPause, so it is null before the first resume.
	 */
	private LoginHandler loginHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Static context shared through TalkSGCommonConstants; each instance overwrites it on
		// create, so it points to the most recently created activity.
		TalkSGCommonConstants.cContext = this;

		getSupportActionBar().setIcon(R.drawable.action_bar_icon);
		ActionBar abActionBar = getSupportActionBar();
		LayoutInflater inflater = LayoutInflater.from(this);
		// A custom layout with a fixed title in its title_text view replaces the action bar's own
		// title, which is switched off below.
		View v = inflater.inflate(R.layout.custom_actionbar, null);
		TextView titleView = (TextView) v.findViewById(R.id.title_text);

		titleView.setText("Tok-Tok!");
		// -1 MATCH_PARENT
		v.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		abActionBar.setCustomView(v);

		abActionBar.setDisplayShowTitleEnabled(false);
		abActionBar.setDisplayShowCustomEnabled(true);

		// The drawable is cast to BitmapDrawable so its tile mode can be set to repeat in both
		// directions; a non-bitmap resource would fail this cast.
		BitmapDrawable background = (BitmapDrawable) getResources().getDrawable(R.drawable.ab_texture_tile_example);
		background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		abActionBar.setBackgroundDrawable(background);

		// This registration is matched by unregister in onDestroy, and it is what lets
		// onEventMainThread receive events.
		EventBus.getDefault().register(this);
		fr = FlightRecorder_.getInstance_(this);
		fr.log("Create = " + this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Flurry sessions start only outside UAT and below Ice Cream Sandwich; onStop ends them
		// under the same condition, so start and end stay paired.
		if (!TalkSGConstants.isUAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			FlurryAgent.onStartSession(this);
		}
		// The count goes up on start and back down in onStop, so the shared count tracks started
		// activities.
		TalkSGUtil.incActivityCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TalkSGUtil.appLoadToForeground(this);

		// Each resume takes a new value from the shared counter, which onEventMainThread later
		// passes to isBeforeRootActivity.
		activityTag = TalkSGUtil.incActivityTag();
		loginHandler = TalkSGUtil.startLoginHandler(this);
		// ResourceMap holds this activity while it is resumed and null after onPause; the next
		// line then cancels every notification this app has posted on each resume.
		ResourceMap.getInstance().setContext(this);

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Relies on onResume having set loginHandler; the framework always resumes an activity
		// before pausing it.
		loginHandler.onStop();
		ResourceMap.getInstance().setContext(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The foreground flag is recomputed on every stop and stored in the shared static.
		TalkSGCommonConstants.isAppOnForeground = TalkSGUtil.isAppOnForeground(this);

		TalkSGUtil.decActivityCount();

		if (!TalkSGConstants.isUAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			FlurryAgent.onEndSession(this);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TalkSGUtil.dismissDialog();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus calls this on the main thread for each posted RootActivityNotifyObject; the
	 * activity finishes itself when TalkSGUtil judges its tag to be before the root activity.
	 */
	public void onEventMainThread(RootActivityNotifyObject rootActivityNotifyObject) {
		if (TalkSGUtil.isBeforeRootActivity(activityTag)) {
			finish();
		}
	}

	/**
	 * Same flow as the fragment version: the texts of permissions that are missing and have no
	 * pending system rationale are joined into the dialog message, so "camera" and "storage" give
	 * "You need to grant access to camera, storage.".
	 */
	public void requestPermissions(String[][] permissionGroups, int requestResultCode) {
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
				String finalMsg = "You need to grant access to ";
				for (int a = 0; a < rationalMsg.size(); a++) {
					finalMsg += rationalMsg.get(a) + ", ";
				}
				finalMsg = finalMsg.substring(0, finalMsg.length() - 2) + ".";
				showPermissionRationaleDialog(finalMsg, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestResultCode);
			} else {
				requestRequiredPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestResultCode);
			}
		} else {
			doProcessWithGrantedPermissions(requestResultCode);
		}
	}

	@TargetApi(23)
	private void requestRequiredPermissions(String[] permissions, int requestResultCode) {
		// Calls the platform Activity.requestPermissions(String[], int) directly, with no
		// visibility check, so the result comes back to onRequestPermissionsResult below.
		requestPermissions(permissions, requestResultCode);
	}

	@TargetApi(23)
	private boolean addPermission(List<String> permissionsList, String permission) {
		// Returns false only when the permission is missing and the system would show no
		// rationale; every missing permission is added to the list, whichever value is returned.
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			if (!shouldShowRequestPermissionRationale(permission))
				return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestResultCode, String permissions[], int[] grantResults) {
		// The first denied result decides the outcome and returns. An empty grantResults (an
		// interrupted request) is handled as denied.
		if (grantResults.length == 0) {
			grantResults = new int[] {PackageManager.PERMISSION_DENIED};
		}
		for (int index = 0; index < grantResults.length; index++) {
			if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
				// Optional codes show the denied names in a toast and fall back to
				// doProcessWithoutPermissions; mandatory codes open the ask-again dialog; any
				// other code goes to the superclass.
				if (TalkSGUtil.isOptional(requestResultCode)) {
					TalkSGUtil.postToastMessage(this, (getResources().getString(R.string.imsg_permissions_denied)).replace("{permissions}", Arrays.toString(permissions)), Toast.LENGTH_SHORT);
					doProcessWithoutPermissions(requestResultCode);
				} else if (TalkSGUtil.isMandantory(requestResultCode)) {
					rejectedPermissions(permissions, requestResultCode);
				} else {
					super.onRequestPermissionsResult(requestResultCode, permissions, grantResults);
				}

				return;
			}
		}
		// Reached only when every result is granted; codes that are neither optional nor mandatory
		// still go to the superclass.
		if (TalkSGUtil.isOptional(requestResultCode) || TalkSGUtil.isMandantory(requestResultCode)) {
			doProcessWithGrantedPermissions(requestResultCode);
		} else {
			super.onRequestPermissionsResult(requestResultCode, permissions, grantResults);
		}
	}

	private void showPermissionRationaleDialog(final String message, final String[] permissions, final int requestResultCode) {
		DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestRequiredPermissions(permissions, requestResultCode);
			}
		};
		DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// CANCEL on a mandatory request quits the app; otherwise the work continues
				// without the permissions.
				if (TalkSGUtil.isMandantory(requestResultCode))
					TalkSGUtil.quitApp(BaseSherlockFragmentActivity.this);
				else {
					doProcessWithoutPermissions(requestResultCode);
				}
			}
		};

		// Unlike the fragment version, the dialog is shown directly. For mandatory codes
		// setCancelable(false) stops back or outside taps from dismissing it, which leaves OK or
		// CANCEL as the only way out.
		showRequestPermissionsDialog(new AlertDialog.Builder(this).setTitle("Need permissions")
				.setMessage(message + (TalkSGUtil.isMandantory(requestResultCode) ? getResources().getString(R.string.imsg_rational_important_permissions) : "")).setPositiveButton("OK", okBtnListener)
				.setNegativeButton("CANCEL", cancelBtnListener).setCancelable(!TalkSGUtil.isMandantory(requestResultCode)).create());
	}

	/**
	 * Ask Again re-requests with the same code, so another denial returns here, and Quit ends the
	 * app; the dialog is cancelable only for non-mandatory codes.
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
				TalkSGUtil.quitApp(BaseSherlockFragmentActivity.this);
			}
		};

		showRequestPermissionsDialog(new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.title_important_permissions_dialog))
				.setMessage(getResources().getString(R.string.imsg_important_permissions)).setPositiveButton("Ask Again", okBtnListener).setNegativeButton("Quit", quitBtnListener)
				.setCancelable(!TalkSGUtil.isMandantory(requestResultCode)).create());

	}

	/**
	 * Single exit point for both permission dialogs, handed to TalkSGUtil with this activity as
	 * context; overriding it changes how they appear.
	 */
	public void showRequestPermissionsDialog(AlertDialog alertDialog) {
		TalkSGUtil.showDialog(this, alertDialog);
	}

	/**
	 * Empty hook, run when all requested permissions are granted, including at once when none was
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
}
