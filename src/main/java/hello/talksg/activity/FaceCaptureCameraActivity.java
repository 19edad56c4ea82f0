/*
 * Takes a front-camera photo and returns it to the caller only if a face is found in it. When a
 * photo arrives, the callback hides the capture button, shows a progress dialog and decodes the
 * bytes into mBitmap with PhotoHelper_. It then runs FindFaceInPhotoTask, which detects faces in
 * the background. If a face is found, the bitmap is compressed and returned as the "capture_media"
 * extra with RESULT_OK. Otherwise the preview restarts so the user can try again. mBitmap is
 * shared between the callback, the task and both result paths, and each path that recycles it also
 * sets it to null.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import hello.talksg.R;
import hello.talksg.activity.base.FullScreenActivity;
import hello.talksg.common.camera.CameraInteface;
import hello.talksg.common.camera.CameraView;
import hello.talksg.common.camera.FaceDetectCameraButton;
import hello.talksg.core.helper.PhotoHelper_;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.face_capture_camera)
public class FaceCaptureCameraActivity extends FullScreenActivity {
	private static final String TAG = "CameraActivity";
	private Context context;
	
	@ViewById(R.id.camera)
	CameraView mCameraView;
	@ViewById(R.id.camera_button)
	FaceDetectCameraButton mCameraButton;
	private ProgressDialog progressDialog;
	
	private Bitmap mBitmap;
	/**
	 * Compressed image output; null after compression means no result is set and the activity
	 * stays open.
	 */
	byte[] bytes;
	
	public boolean isPhotoTaken;
	/**
	 * Written by the background task and reset to null in onCreate.
	 */
	private SparseArray<Face>faces;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		
		// This is a static field, so it applies to every CameraView; it is set here, before the
		// views are bound and initLayout runs.
		CameraView.camFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		faces = null;
	}
	
	@AfterViews
	void initLayout() {
		mCameraButton.setText("Register");
		mCameraButton.setVisibility(View.VISIBLE);
		initListener();
	}
	
	private CameraInteface.PhotoCallback getPhotoCallback() {
		return new CameraInteface.PhotoCallback() {
			@Override
			public void onPhotoToken(byte[] bytes, Camera camera) {
				TalkSGUtil.d("onPhotoToken");
				isPhotoTaken = true;
				showCameraButton(false);
				// Find Face in Photo
				showProgressDialog();
				// If decoding yields null, the button is restored and the dialog hidden without
				// running detection.
				mBitmap = PhotoHelper_.getInstance_(context).processImageByteArr(bytes);
				if (mBitmap != null) {
					new FindFaceInPhotoTask().execute();
				}
				else {
					showCameraButton(true);
					hideProgressDialog();
				}
				// Runs as soon as the task has been started, not when detection finishes.
				mCameraButton.setTakingPhoto(false);
				TalkSGUtil.d("Done onPhotoToken");
			}
		};
	}
	
	private void initListener() {
		mCameraButton.bindCameraView(mCameraView);
		mCameraButton.setPhotoCallback(getPhotoCallback());
	}
	
	private void showCameraButton(boolean isShow) {
		mCameraButton.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with request 1001 is handled: the received intent is passed back
		// unchanged as this activity's result, and the activity finishes.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1001:
				String videoPath = data
						.getStringExtra("compressed_video_Path");
				TalkSGUtil.i("onActivityResult: compressed VideoPath = " + videoPath);
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		}
	}
	
	private void convertBitmapToBytes() {
		// Quality and maximum file size come from integer resources. The bitmap is recycled
		// afterwards to free its pixels, leaving bytes as the only copy.
		bytes = ImageUtil.compressImage(mBitmap,
				context.getResources().getInteger(R.integer.DEFAULT_IMAGE_QUALITY),
				context.getResources().getInteger(R.integer.IMAGE_MAX_FILE_SIZE));
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	@UiThread
	private void goBackToPreviousActivity() {
		convertBitmapToBytes();
		// If compression returned null, no result is set and the activity does not finish.
		if (bytes != null) {
			Intent intent = new Intent();
			intent.putExtra("capture_media", bytes);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@UiThread
	protected void retakePhoto() {
		if (!mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		// The button is shown and the preview restarted so the user can take another photo.
		showCameraButton(true);
		mCameraView.startPreview();
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "Face not detected. Please try again.", Toast.LENGTH_LONG).show();	
			}
		});

		isPhotoTaken = false;
	}
	
	@UiThread
	protected void showProgressDialog() {
		// An existing dialog is reused, but hideProgressDialog sets the field to null, so most
		// calls create a fresh one.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Detecting Face in Photo ...");
		}
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	@UiThread
	protected void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}
	
	public class FindFaceInPhotoTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean rb = false;
			// A new detector is built for each run and released at the end, even when it was not
			// operational.
			FaceDetector faceDetector = new FaceDetector.Builder(context)
					.setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
					.setTrackingEnabled(true).setLandmarkType(FaceDetector.ALL_LANDMARKS)
					.setProminentFaceOnly(true).build();

			// A detector that cannot be set up leaves rb false, which leads to the retake path.
			if (!faceDetector.isOperational()) {
				TalkSGUtil.e("Could not set up the face detector!");
			}
			else {
				TalkSGUtil.d("FindFaceInPhotoTask created faceDetector");
				// The bitmap is passed with no rotation, so faces are searched for in the bitmap
				// as it was decoded.
				Frame frame = new Frame.Builder().setBitmap(mBitmap)
						.setRotation(Frame.ROTATION_0).build();
				TalkSGUtil.d("FindFaceInPhotoTask created frame");
				faces = faceDetector.detect(frame);
				TalkSGUtil.d("FindFaceInPhotoTask check detect");
				if (faces != null) {
					TalkSGUtil.d("FrontCameraActivity faces = " + faces.size());
					// Any detected face counts as a success; for example, size 1 gives true and
					// size 0 gives false.
					if (faces.size() > 0) {
						rb = true;
					}
					else {
						rb = false;
					}

				}

			}
			faceDetector.release();
			return rb;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideProgressDialog();
			// The finally block recycles mBitmap on either path. Both paths normally set it to
			// null already, so the check prevents recycling twice.
			try {
				// Unboxing is safe because doInBackground always returns a non-null Boolean.
				if (result) {
					goBackToPreviousActivity();
				}
				else {
					retakePhoto();
				}

			}
			finally {
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
			}

		}
	}
}
