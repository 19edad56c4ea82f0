/*
 * Declares camera operations: opening, configuring and choosing a camera, and taking a picture
 * delivered through PhotoCallback.
 */
package hello.talksg.common.camera;

import android.hardware.Camera;

public interface CameraInteface {

    interface PhotoCallback{
        void onPhotoToken(byte[] bytes, Camera camera);
    }

    void safelyOpenCam();
    void adjustCameraParameter();
    void chooseCam();
    void openCamera(int id);
    void takePicture(PhotoCallback callback);
}
