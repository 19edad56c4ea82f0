/*
 * Starts face registration. After the views are set up, devices on API 23 or later ask for camera
 * and storage permissions through the base class, and older devices open the capture screen at
 * once. If permission is granted, the capture screen opens for request 10001; if it is refused, a
 * toast is shown and the activity finishes. A successful capture with non-empty bytes is stored
 * through TalkSGUtil.updateFaceRegisterInfo, after which the activity finishes.
 */
package hello.talksg.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.face_reg)
public class FaceRegistrationActivity extends BaseSherlockActivity {
	
	@Pref
	TalkSGPref_ mPref;
	
	private Context context = this;
	
	@AfterViews
	void initViews() {
		if (Build.VERSION.SDK_INT >= 23) {
			// Each row pairs a permission constant with a label string, and the grid goes to the
			// base class with action 9002.
			String[][] perms = { { Manifest.permission.CAMERA, "CAMERA" },
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
					"WRITE_EXTERNAL_STORAGE" } };
			requestPermissions(perms, 9002);
		}
		else {
			gotoCameraActivity();
		}
	}
	
	@Override
	public void doProcessWithGrantedPermissions(int action) {
		// The action code is not checked because this activity makes only one permission request.
		gotoCameraActivity();
	}
	
	@Override
	public void doProcessWithoutPermissions(int action) {
		Toast.makeText(FaceRegistrationActivity.this,
				"Cannot register face without camera permission.", Toast.LENGTH_LONG)
				.show();
		finish();
	}
	
	public void gotoCameraActivity() {
		Intent intent = FaceCaptureCameraActivity_.intent(context).get();
		startActivityForResult(intent, 10001);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10001:
				byte[] bytes = data.getByteArrayExtra("capture_media");
				// An OK result with null or empty bytes leaves this activity open.
				if (bytes != null && bytes.length > 0) {
					TalkSGUtil.updateFaceRegisterInfo(context, bytes);
					finish();

				}
				break;
			}
		}
		else {
			// Any result other than OK, such as a cancelled capture, ends registration.
			finish();
		}
	}
}
