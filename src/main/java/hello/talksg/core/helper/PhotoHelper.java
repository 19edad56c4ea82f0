/*
 * Turns image sources into display-sized bitmaps and creates empty files for new photos. A path,
 * file: or content: string goes through decode. decode reads the bounds once to pick a
 * power-of-two sample size, then decodes again with it. scaleDown shrinks the result to the side
 * limit, and upright turns it by its EXIF orientation. Camera bytes take the same steps in
 * processImageByteArr. Both scaleDown and upright recycle the bitmap they replace, so callers keep
 * only the returned one. The shared context field must be set by the singleton subclass before the
 * file, save or decode methods are used.
 */
package hello.talksg.core.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import hello.talksg.common.camera.CameraUtil;
import hello.talksg.util.TalkSGUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Decodes photos for display and upload (scaled down and turned upright by their EXIF
 * orientation), and makes the files photos are written to.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PhotoHelper {

    /**
     * Longest side of a full image and of a thumbnail, in pixels. Images are compressed to the
     * size limits afterwards.
     */
    private static final int FULL_IMAGE_MAX_SIDE = 1600;
    /**
     * Thumbnail example: a 4000 by 3000 photo is sampled by 16 to about 250 by 188, then scaled to
     * about 240 by 180.
     */
    private static final int THUMBNAIL_MAX_SIDE = 240;

    /**
     * Filled in by the subclass's init_; getPath does not read it and uses its own context
     * argument instead.
     */
    @RootContext
    protected Context context;

    /**
     * A new empty jpg in the app's pictures directory, which the file provider serves, so the
     * camera app can write to it.
     */
    public File createImageFile() throws IOException {
        return createFile(CameraUtil.createImageFileName());
    }

    public File createGifFile() throws IOException {
        // Derives a gif name from the jpg name by swapping a leading IMG_ for GIF_ and a trailing
        // .jpg for .gif. A name lacking either part keeps that part unchanged.
        return createFile(CameraUtil.createImageFileName().replaceFirst("^IMG_", "GIF_").replaceFirst("\\.jpg$", ".gif"));
    }

    private File createFile(String name) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable, so a pictures
        // folder under internal storage is used instead.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        // mkdirs is tried only when the folder is missing, so its false result here means creation
        // failed.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        File file = new File(dir, name);
        // An existing file of the same name is returned as it is, not emptied; createNewFile
        // returning false here means the file could not be made.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Cannot create file " + file);
        }
        return file;
    }

    /**
     * Saves to the user's pictures, where the gallery shows it.
     */
    public void saveBitmap(Bitmap bitmap) throws IOException {
        // A null bitmap and a null result from saveImage both end as the same IOException, so
        // callers catch a single failure.
        if (bitmap == null || TalkSGUtil.saveImage(bitmap, context) == null) {
            throw new IOException("Unable to save the image");
        }
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned, not a copy, so recycling it also affects the
        // drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no size report -1 here, and createBitmap rejects sides below 1, so each
        // side is forced to at least one pixel.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The file path behind a file or media store URI, or null when the provider gives none.
     */
    public String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file: URI already carries the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Only the DATA column is requested; a provider without it gives index -1, and the
            // method returns null.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(index);
                    }
                } finally {
                    // Closed in finally, so the cursor is also released when the method returns
                    // from inside the try.
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * A file path, a file: or a content: URI, decoded for upload or full-screen display. Null
     * when it cannot be read.
     */
    public Bitmap processImageStr(String path) {
        return decode(path, FULL_IMAGE_MAX_SIDE);
    }

    public Bitmap getThumbnail(String path) {
        return decode(path, THUMBNAIL_MAX_SIDE);
    }

    /**
     * Decodes a photo taken by the camera.
     */
    public Bitmap processImageByteArr(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels, so the sample size is known
        // before the full decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Bytes that are not an image leave the bounds at -1, so sampleSize gives 1 and the second
        // decode returns null.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, FULL_IMAGE_MAX_SIDE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // Reading EXIF from a stream needs API 24; on older versions the photo stays as decoded.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                orientation = new ExifInterface(new ByteArrayInputStream(data))
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                TalkSGUtil.e("Cannot read the photo's orientation", e);
            }
        }
        // Scaling comes before rotating, so the rotation copies the already reduced bitmap.
        return upright(scaleDown(bitmap, FULL_IMAGE_MAX_SIDE), orientation);
    }

    private Bitmap decode(String path, int maxSide) {
        if (path == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds pass consumes the stream, so the source is opened again for the pixel
            // pass.
            InputStream in = open(path);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSide);
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            in = open(path);
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                return null;
            }
            // Orientation is read from the source once more, separately from the decoded pixels.
            return upright(scaleDown(bitmap, maxSide), readOrientation(path));
        } catch (IOException e) {
            // A missing file arrives here as FileNotFoundException and, like a content URI with no
            // stream, yields null.
            TalkSGUtil.e("Cannot decode image " + path, e);
            return null;
        }
    }

    private InputStream open(String path) throws IOException {
        // content: strings go through the content resolver, file: strings are cut down to their
        // path, and anything else is opened as a plain file path.
        if (path.startsWith("content:")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(path));
            if (in == null) {
                throw new IOException("No stream for " + path);
            }
            return in;
        }
        if (path.startsWith("file:")) {
            return new FileInputStream(Uri.parse(path).getPath());
        }
        return new FileInputStream(path);
    }

    private int readOrientation(String path) {
        try {
            if (path.startsWith("content:")) {
                // Without the API 24 stream constructor, content URIs are treated as upright.
                if (Build.VERSION.SDK_INT < 24) {
                    return ExifInterface.ORIENTATION_NORMAL;
                }
                InputStream in = open(path);
                try {
                    return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } finally {
                    in.close();
                }
            }
            String file = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
            return new ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // Unreadable metadata counts as no rotation, so the decode still succeeds.
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * The largest power of two that keeps the longer side at or above maxSide.
     */
    private static int sampleSize(int width, int height, int maxSide) {
        int longer = Math.max(width, height);
        int sample = 1;
        // Example with a 4000 pixel side and maxSide 1600: 4000/2 = 2000 passes, 4000/4 = 1000
        // fails, so sample is 2 and about 2000 pixels are decoded. Bounds of -1, or an image
        // already under maxSide, give 1.
        while (longer / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxSide) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Images within the limit come back unchanged. Otherwise both sides take the same factor,
        // so 2000 by 1500 at 1600 becomes 1600 by 1200.
        if (longer <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // createScaledBitmap can hand back the input itself, which must not be recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static Bitmap upright(Bitmap bitmap, int orientation) {
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            // Only the three pure rotations are handled; any other orientation value, mirrored
            // ones included, returns the bitmap as is.
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled only when a new bitmap was made.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
