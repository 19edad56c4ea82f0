package hello.talksg.common.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import hello.talksg.R;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File names, directories and byte conversions for camera photos and chat videos.
 */
public class CameraUtil {

    private static final String VIDEO_CACHE_DIR = "video";
    /**
     * Longest side, in pixels, of the frame a video thumbnail is made from.
     */
    private static final int VIDEO_THUMBNAIL_MAX_SIDE = 320;

    private static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static String createImageFileName() {
        return "IMG_" + timestamp() + ".jpg";
    }

    public static String createVideoFileName() {
        return "VID_" + timestamp() + ".mp4";
    }

    /**
     * The cache directory compressed videos are written to before they are sent.
     */
    public static File createVideoDir(Context context) {
        File dir = new File(context.getCacheDir(), VIDEO_CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The directory videos are saved to when the user saves one.
     */
    public static File createVideoUserSaveDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Where a received video is downloaded to: the saved-media directory, named after the last
     * path segment of its URL plus ".mp4", the same file the video page downloads to.
     */
    public static File getLocalVideoFromUrl(Context context, String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        return new File(TalkSGUtil.getSavedMediaPath(context), name + ".mp4");
    }

    /**
     * Removes the app's own copy of a deleted video message: the download of a received video, or
     * the compressed copy of a sent one. Files outside the app's video cache are left alone.
     */
    public static void deleteVideo(String url, Context context) {
        if (url == null) {
            return;
        }
        File file = null;
        if (url.startsWith("http")) {
            file = getLocalVideoFromUrl(context, url);
        } else if (!url.startsWith("content:")) {
            File candidate = new File(url);
            if (createVideoDir(context).equals(candidate.getParentFile())) {
                file = candidate;
            }
        }
        if (file != null && file.exists() && !file.delete()) {
            TalkSGUtil.w("deleteVideo: cannot delete " + file);
        }
    }

    /**
     * Saves a camera photo as a jpg in the app's pictures directory. Null when it cannot be
     * written.
     */
    public static File savePhoto(Context context, Bitmap bitmap) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, createImageFileName());
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG,
                    context.getResources().getInteger(R.integer.DEFAULT_IMAGE_QUALITY), out);
            out.flush();
        } catch (IOException e) {
            TalkSGUtil.e("savePhoto: ", e);
            return null;
        } finally {
            close(out);
        }
        return file.exists() ? file : null;
    }

    /**
     * The whole content of a file path or content: URI, or null when it cannot be read.
     */
    public static byte[] File2byte(String path, Context context) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = path.startsWith("content:")
                    ? context.getContentResolver().openInputStream(Uri.parse(path))
                    : new FileInputStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            TalkSGUtil.e("File2byte: ", e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * A jpg of the video's first frame within the thumbnail size limit, or null when no frame can
     * be read.
     */
    public static byte[] getThumbnailBytes(String path, Context context) {
        if (path == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            if (path.startsWith("content:")) {
                retriever.setDataSource(context, Uri.parse(path));
            } else {
                retriever.setDataSource(path);
            }
            frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            TalkSGUtil.e("getThumbnailBytes: ", e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                TalkSGUtil.w("getThumbnailBytes: release failed " + e);
            }
        }
        if (frame == null) {
            return null;
        }
        int longer = Math.max(frame.getWidth(), frame.getHeight());
        if (longer > VIDEO_THUMBNAIL_MAX_SIDE) {
            float scale = (float) VIDEO_THUMBNAIL_MAX_SIDE / longer;
            Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
            if (scaled != frame) {
                frame.recycle();
            }
            frame = scaled;
        }
        byte[] bytes = ImageUtil.compressImage(frame,
                context.getResources().getInteger(R.integer.DEFAULT_IMAGE_QUALITY),
                context.getResources().getInteger(R.integer.TN_IMAGE_MAX_FILE_SIZE));
        frame.recycle();
        return bytes;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                TalkSGUtil.w("close: " + e);
            }
        }
    }
}
