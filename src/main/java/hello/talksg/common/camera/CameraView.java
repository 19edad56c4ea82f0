package hello.talksg.common.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ProgressBar;

import hello.talksg.util.TalkSGUtil;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview on a SurfaceView. The camera facing camFacing is opened when the surface appears
 * and released when it goes away. With a prompt progress bar set, an organisation's camera
 * screen counts the prompt down while the preview runs.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, CameraInteface {

    /**
     * Shared by every CameraView: the screens set it before their view opens the camera, and
     * switchCamera flips it.
     */
    public static int camFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Preview sizes above this many pixels are not used.
     */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    private Camera mCamera;
    private int mCameraId = -1;
    private boolean mSurfaceReady;
    private boolean mTakingPicture;
    private ProgressBar mPromptProgressBar;
    private CountDownTask mCountDownTask;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setPromptProgressBar(ProgressBar progressBar) {
        mPromptProgressBar = progressBar;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        safelyOpenCam();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null && !mTakingPicture) {
            mCamera.stopPreview();
            adjustCameraParameter();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        releaseCamera();
    }

    /**
     * Releases whatever camera is open, then opens the one facing camFacing.
     */
    @Override
    public void safelyOpenCam() {
        releaseCamera();
        chooseCam();
    }

    /**
     * Picks the first camera facing camFacing, or the first camera when none faces that way.
     */
    @Override
    public void chooseCam() {
        int count = Camera.getNumberOfCameras();
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == camFacing) {
                id = i;
                break;
            }
        }
        if (id < 0 && count > 0) {
            id = 0;
        }
        if (id >= 0) {
            openCamera(id);
        } else {
            TalkSGUtil.e("CameraView: no camera on this device");
        }
    }

    /**
     * A camera that is missing or held by another app leaves the view without a camera.
     */
    @Override
    public void openCamera(int id) {
        try {
            mCamera = Camera.open(id);
        } catch (RuntimeException e) {
            TalkSGUtil.e("CameraView: cannot open camera " + id, e);
            mCamera = null;
            return;
        }
        mCameraId = id;
        adjustCameraParameter();
        startPreview();
    }

    /**
     * Turns the preview and the saved photo upright for the current display rotation and picks
     * the preview and picture sizes.
     */
    @Override
    public void adjustCameraParameter() {
        if (mCamera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = displayRotationDegrees();
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int displayOrientation = front
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        mCamera.setDisplayOrientation(displayOrientation);

        Camera.Parameters params = mCamera.getParameters();
        params.setRotation(front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360);
        Camera.Size preview = largest(params.getSupportedPreviewSizes(), MAX_PREVIEW_PIXELS);
        if (preview != null) {
            params.setPreviewSize(preview.width, preview.height);
        }
        Camera.Size picture = largest(params.getSupportedPictureSizes(), Integer.MAX_VALUE);
        if (picture != null) {
            params.setPictureSize(picture.width, picture.height);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        mCamera.setParameters(params);
    }

    private int displayRotationDegrees() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private static Camera.Size largest(List<Camera.Size> sizes, int maxPixels) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int pixels = size.width * size.height;
                if (pixels <= maxPixels && (best == null || pixels > best.width * best.height)) {
                    best = size;
                }
            }
        }
        return best;
    }

    /**
     * Shows the preview again, for example after a photo was taken and the user chose to retake
     * it. Opens the camera first when none is open yet.
     */
    public void startPreview() {
        if (mCamera == null) {
            if (mSurfaceReady) {
                safelyOpenCam();
            }
            return;
        }
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            TalkSGUtil.e("CameraView: cannot start preview", e);
            return;
        }
        startCountDown();
    }

    /**
     * Flips between the front and back cameras.
     */
    public void switchCamera() {
        camFacing = camFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (mSurfaceReady) {
            safelyOpenCam();
        }
    }

    /**
     * The jpg arrives through the callback on the main thread; the preview stays frozen on the
     * photo until startPreview. A second call before the photo arrives is ignored.
     */
    @Override
    public void takePicture(final PhotoCallback callback) {
        if (mCamera == null || mTakingPicture) {
            return;
        }
        mTakingPicture = true;
        stopCountDown();
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                mTakingPicture = false;
                if (callback != null) {
                    callback.onPhotoToken(data, camera);
                }
            }
        });
    }

    /**
     * The prompt shows only for organisations, the same rule the camera screen uses for it.
     */
    private void startCountDown() {
        if (mPromptProgressBar == null || TalkSGUtil.isPersonal()) {
            return;
        }
        stopCountDown();
        mCountDownTask = new CountDownTask(mPromptProgressBar);
        // On the shared pool: the default serial executor would hold up every other AsyncTask of
        // the app for the whole count.
        mCountDownTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void stopCountDown() {
        if (mCountDownTask != null) {
            mCountDownTask.cancel(true);
            mCountDownTask = null;
        }
    }

    private void releaseCamera() {
        stopCountDown();
        mTakingPicture = false;
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
