/*
 * Shared integer constants: two request codes and two result codes named for camera photo and
 * video.
 */
package hello.talksg.common.camera;

public class ConstUtil {
    public static final int REQUEST_PHOTO = 1000;
    public static final int SEND_VIDEO_FILE = 1001;
    public static final int RESULT_CAM_IMAGE = 2000;
    public static final int RESULT_CAM_VIDEO = 2001;
}
