/*
 * A Button that takes a picture through its bound CameraView on each click, passing the result to
 * the PhotoCallback set on it. Clicks do nothing while no callback is set, and each handled click
 * raises the isTakingPhoto flag, which nothing in this class lowers again.
 */
package hello.talksg.common.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class FaceDetectCameraButton extends Button {
    private static final String TAG = "CameraButton";
    private Context mContext;

    private CameraView mCameraView;
    private CameraInteface.PhotoCallback mPhotoCallback;

    /**
     * Raised by each handled click; stays true until setTakingPhoto(false) is called.
     */
    private boolean isTakingPhoto;

    public FaceDetectCameraButton(Context context) {
        this(context,null);
    }

    public FaceDetectCameraButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPhotoCallback != null) {
                    setTakingPhoto(true);
                    mCameraView.takePicture(mPhotoCallback);
                }
            }
        });
    }

    public void bindCameraView(CameraView cameraView) {
        // A null view is ignored, so any previously bound view stays in place.
        if (cameraView!=null) {
            mCameraView = cameraView;
        }
    }

    public void setPhotoCallback(CameraInteface.PhotoCallback photoCallback) {
        mPhotoCallback = photoCallback;
    }

    public CameraInteface.PhotoCallback getPhotoCallback() {
        return mPhotoCallback;
    }

    public boolean isTakingPhoto() {
        return isTakingPhoto;
    }

    public void setTakingPhoto(boolean takingPhoto) {
        isTakingPhoto = takingPhoto;
    }
}
