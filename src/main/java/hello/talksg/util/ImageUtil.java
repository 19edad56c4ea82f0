/*
 * Static helpers for images in the messaging UI: measuring text width with a Paint, shrinking
 * photos to JPEG bytes under a size limit, loading images into views through Glide, and sending
 * saved images on to the compose screen or a share chooser. Compression runs from
 * compressImage(Context, ...) to a bitmap from PhotoHelper_, then into the byte-limited loop,
 * which calls the stream-based compressImage again at lower quality each time. The incoming-image
 * path downloads a bitmap, stores it in MediaStore and then either forwards or shares it. It hides
 * the given progress dialog in both the success and the failure callback. The remaining helpers
 * are independent conversions and checks.
 */
package hello.talksg.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import hello.talksg.GlideApp;
import hello.talksg.R;
import hello.talksg.activity.EnComposeNewMessageActivity_;
import hello.talksg.core.helper.PhotoHelper_;
import hello.talksg.entity.MediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class to handle image in an efficient way.
 */
public class ImageUtil {


    /**
     * Returns the pixel width of the widest line, or 0 for null or empty text. Lines are split on
     * \n and each is measured separately, so "ab\ncdef" is as wide as "cdef". String.split drops
     * trailing empty pieces, so a final newline adds nothing.
     */
    public static int getEstimatedWidth(String msg, int textSize, Typeface typeFace) {
        if (msg == null || msg.isEmpty()) {
            return 0;
        }
        // calculation for width max if contains new line
        String newlineStr = "\n";
        String[] newlineMsgArr = msg.split(newlineStr);
        int maxWidth = 0;
        for (String m : newlineMsgArr) {
            int w = getSingleLineEstimatedWidth(m, textSize, typeFace);
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        return maxWidth;
    }

    /**
     * Measures the tight bounding box of the drawn glyphs with a fresh Paint that uses the given
     * typeface and a text size in pixels. A null msg throws on msg.length(), and an empty one
     * gives width 0.
     */
    public static int getSingleLineEstimatedWidth(String msg, int textSize, Typeface typeFace) {
        Paint p = new Paint();
        Rect bounds = new Rect();
        p.setTypeface(typeFace);
        p.setTextSize(textSize);
        p.getTextBounds(msg, 0, msg.length(), bounds);
        return bounds.width();
    }

    /**
     * Returns false and shows a long toast naming the path when decoding produced no bitmap. Any
     * non-null bitmap passes without further checks.
     */
    public static boolean checkImage(Context context, Bitmap bmpOriginal, String path) {
        boolean result = true;
        if (bmpOriginal == null) {
            result = false;
            TalkSGUtil.postToastMessage(context, "Image " + "cannot be process " + path, Toast.LENGTH_LONG);
        }
        return result;
    }

    public static byte[] compressImage(Context context, String fileName, int quality, int maxFileSize) {
        return compressImageNewWay(context, fileName, quality, maxFileSize);
    }

    /**
     * Picks the source bitmap by the limit. A limit exactly equal to the configured
     * IMAGE_MAX_FILE_SIZE loads the full image through processImageStr, and any other limit loads
     * the thumbnail from getThumbnail. Any exception while loading or compressing yields null
     * instead of bytes, and the finally block logs on every path.
     */
    private static byte[] compressImageNewWay(Context context, String fileName, int quality, int maxFileSize) {
        try {
            if (maxFileSize == context.getResources().getInteger(R.integer.IMAGE_MAX_FILE_SIZE)) {
                Bitmap imageToUpload = PhotoHelper_.getInstance_(context).processImageStr(fileName);
                return ImageUtil.compressImage(imageToUpload, quality, maxFileSize);
            } else {
                Bitmap original = PhotoHelper_.getInstance_(context).getThumbnail(fileName);
                return ImageUtil.compressImage(original, quality, maxFileSize);
            }
        } catch (Exception e) {
            return null;
        } finally {
            TalkSGUtil.d("compressImageNewWay end!!!!!!!!!!!!!");
        }
    }

    /**
     * Returns the bytes used by the bitmap's pixels. getByteCount only exists from API 12, so
     * older devices multiply bytes per row by the row count; for example, 100 rows of 400 bytes
     * give 40000.
     */
    public static int sizeOf(Bitmap data) {
        if (Build.VERSION.SDK_INT < 12) {
            return data.getRowBytes() * data.getHeight();
        } else {
            return data.getByteCount();
        }
    }

    /**
     * Compresses to JPEG. While the result is over maxFileSize and quality is above 50, it starts
     * again from the original at 5 points lower. A stubborn image starting at 70 is tried at 70,
     * 65, 60, 55 and 50, and the quality-50 bytes are returned even if they are still too large. A
     * null bitmap makes the stream compress fail inside its catch, so the result is an empty
     * array, which never exceeds the limit.
     */
    public static byte[] compressImage(Bitmap original, int quality, int maxFileSize) {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        byte[] ret;
        try {
            // Recycle is false because the recursive retries compress this same bitmap again;
            // freeing it here would leave them nothing to encode.
            compressImage(original, ba, quality, false);
            ret = ba.toByteArray();
            TalkSGUtil.d("compressImageNewWay fileSize=" + ret.length +
                    ", maxFileSize=" + maxFileSize);
            if (ret.length > maxFileSize) {
                TalkSGUtil.d("compressImageNewWay is still greater than maxFileSize="
                        + maxFileSize + ", quality=" + quality);
                // Each level opens its own stream and returns the deeper result, so only the last
                // attempt's bytes reach the caller.
                if (quality > 50) {
                    ret = compressImage(original, (quality - 5), maxFileSize);
                }
            }
        } finally {
            try {
                ba.close();
            } catch (IOException e) {
                TalkSGUtil.e("Exception occur while close output stream.", e);
            }
        }
        return ret;
    }

    /**
     * Compresses a bitmap as JPEG into the given stream, optionally recycling it afterwards.
     */
    public static void compressImage(Bitmap bmp, OutputStream outputStream, int quality, boolean recycle) {
        // Requests garbage collection before encoding, which allocates memory. Exceptions are only
        // logged, so a failure leaves the stream with whatever was already written and the bitmap
        // unrecycled.
        TalkSGUtil.doGC();
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            if (recycle) {
                ImageUtil.recycle(bmp);
            }
        } catch (Exception e) {
            TalkSGUtil.e("compressImage()", e);
        }
    }

    /**
     * BitmapFactory returns null for data it cannot decode, and a null array throws at
     * data.length.
     */
    public static Bitmap decodeByteArray(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Recycles a bitmap if it is not recycled yet.
     *
     * @param b The bitmap to recycle.
     */
    public static void recycle(Bitmap b) {
        TalkSGUtil.d("recycle(bitmap)" + b);
        // Null and already-recycled bitmaps are skipped, so repeated calls on the same bitmap do
        // nothing after the first.
        if (b != null) {
            if (!b.isRecycled()) {
                TalkSGUtil.d("TalkSGUtil bitmap recycled.");
                b.recycle();
            }
        }
    }

    /*
     * Load as an image into an ImageView.
     */
    public static void loadImage(Activity activity, final Object obj, ImageView imageView, boolean fitCenter) {
        TalkSGUtil.d(String.format("loadAsImageIntoImageView(obj=%s)", obj));
        // fitCenter keeps the whole image visible inside the view, while centerCrop fills the view
        // and cuts off the overflow. Byte arrays bypass Glide's disk cache; URLs, files and other
        // models use the automatic strategy.
        if (fitCenter) {
            GlideApp.with(activity)
                    .load(obj)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.ic_contact_picture)
                    .diskCacheStrategy((obj instanceof byte[]) ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC)
                    .fitCenter()
                    .into(imageView);
        } else {
            GlideApp.with(activity)
                    .load(obj)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.ic_contact_picture)
                    .diskCacheStrategy((obj instanceof byte[]) ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .into(imageView);
        }
    }

    /**
     * Works like the centerCrop branch of the previous overload, but decodes at the given width
     * and height before cropping.
     */
    public static void loadImage(Activity activity, final Object obj, int width, int height, ImageView imageView) {
        TalkSGUtil.d(String.format("loadAsImageIntoImageView(obj=%s)" + "width=%s, height=%s", obj, width, height));
        GlideApp.with(activity).load(obj)
                .placeholder(R.drawable.loading)
                .error(R.drawable.ic_contact_picture)
                .diskCacheStrategy((obj instanceof byte[]) ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC)
                .override(width, height)
                .centerCrop()
                .into(imageView);
    }

    /**
     * A String argument binds to this overload rather than the Object one, so URLs always use the
     * automatic disk cache.
     */
    public static void loadImage(Activity activity, final String url, int width, int height, ImageView imageView) {
        TalkSGUtil.d(String.format("loadAsImageIntoImageView(url=%s)", url));
        GlideApp.with(activity).load(url)
                .placeholder(R.drawable.loading)
                .error(R.drawable.ic_contact_picture)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .override(width, height)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Applies the size override only when both dimensions are positive. Zero or a negative value
     * in either one loads at the view's size, with no override and no crop.
     */
    public static void loadImage(Activity activity, int resId, int width, int height, ImageView imageView) {
        TalkSGUtil.d(String.format("loadAsImageIntoImageView(resourceId=%s)", resId));
        if (width > 0 && height > 0) {
            GlideApp.with(activity).load(resId)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.ic_contact_picture)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .override(width, height)
                    .centerCrop()
                    .into(imageView);
        } else {
            GlideApp.with(activity).load(resId)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.ic_contact_picture)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(imageView);
        }
    }

    /**
     * Only starts the bitmap load; the caller's target receives the result or the failure.
     */
    public static void downloadImage(Activity activity, final String url, SimpleTarget target) {
        TalkSGUtil.d(String.format("downloadImage(url=%s)", url));
        GlideApp.with(activity).asBitmap().load(url).into(target);
    }

    /**
     * Downloads the image as a bitmap and saves it into MediaStore. With no shareIntent, it
     * resolves the content URI to a file path, opens the compose screen and finishes this
     * activity. With a shareIntent, it offers the stored URI to a chooser.
     */
    public static void redirectIncomingImage(final ProgressDialog progress, final Activity activity, final String url, final Intent shareIntent) {
        TalkSGUtil.d(String.format("redirectIncomingImage(url=%s)", url));
        GlideApp.with(activity).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition) {
                if (bmp != null) {
                    // insertImage returns the new content URI as a string, or null when saving
                    // fails; in that case nothing is forwarded or shared.
                    String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bmp, "Image Description", null);
                    if (path == null) {
                        TalkSGUtil.w("Image cannot save " + url);
                    } else {
                        if (shareIntent == null) {
                            String filePath = PhotoHelper_.getInstance_(TalkSGCommonConstants.cContext).getPath(activity, Uri.parse(path));
                            ImageUtil.forwardImageAndFinishCurrent(activity, filePath);
                        } else {
                            ImageUtil.shareImage(activity, path, shareIntent);
                        }
                    }
                } else {
                    TalkSGUtil.w("Bitmap image cannot load " + url);
                }
                progress.hide();
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                TalkSGUtil.w("Bitmap image cannot load " + url);
                progress.hide();
            }
        });
    }

    /**
     * Wraps the file name as an IMAGE MediaInfo and opens the compose screen with it. Finishing
     * the current activity keeps Back from returning here.
     */
    public static void forwardImageAndFinishCurrent(Activity activity, String fileName) {
        MediaInfo mediaInfo = new MediaInfo(fileName, MsgType.IMAGE);
        activity.startActivity(EnComposeNewMessageActivity_.intent(activity).forwardMedia(mediaInfo).get());
        activity.finish();
    }

    /**
     * Same as forwardImageAndFinishCurrent, but takes a ready-made MediaInfo of any type.
     */
    public static void forwardMediaAndFinishCurrent(Activity activity, MediaInfo mediaInfo) {
        activity.startActivity(EnComposeNewMessageActivity_.intent(activity).forwardMedia(mediaInfo).get());
        activity.finish();
    }

    /**
     * Fills the caller's intent in place with the image MIME type and the parsed URI as
     * EXTRA_STREAM, then lets the user pick the target app.
     */
    public static void shareImage(Activity activity, String path, Intent shareIntent) {
        Uri uri = Uri.parse(path);
        TalkSGUtil.i("shared uri = " + uri.toString());
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(Intent.createChooser(shareIntent, "Share from Tok Tok !"));
    }

    /**
     * Reads the declared layout width, which can be a negative constant such as MATCH_PARENT
     * rather than a measured size.
     */
    private int getIVWidth(ImageView iv) {
        return iv.getLayoutParams().width;
    }


    /**
     * Computes a display size and posts it to the handler as a Bundle with keys width and height.
     * Landscape images get MAX_WIDTH_PIXEL as width and a proportional height rounded up; with a
     * limit of 400, a 1600x900 image gives ratio 0.25 and a size of 400x225. Portrait and square
     * images both get a square box with the limit on each side.
     */
    public static void resizeImageViewByScreenSize(int width, int height, Handler imageHandler) {
        TalkSGUtil.d("resizeImageViewByScreenSize(height=" + height + ", width=" + width + ", ivRecommandedSize=" + TalkSGConstants.MAX_WIDTH_PIXEL);
        final int newWidth, newHeight;
        if (height < width) {
            newWidth = TalkSGConstants.MAX_WIDTH_PIXEL;
            double ratio = (double) newWidth / (double) width;
            newHeight = (int) Math.ceil(ratio * height);
        } else {
            newHeight = newWidth = TalkSGConstants.MAX_WIDTH_PIXEL;
        }

        TalkSGUtil.d("resizeImageViewByScreenSize(newHeight=" + newHeight + ", newWidth=" + newWidth);

        Bundle b = new Bundle();
        b.putInt("width", newWidth);
        b.putInt("height", newHeight);
        Message msg = new Message();
        msg.setData(b);
        imageHandler.sendMessage(msg);

    }

    /**
     * Rounds up, so at density 1.5, 11dp gives 16.5 and becomes 17 pixels.
     */
    public static int dipToPixels(Context context, int dipValue) {
        return (int) Math.ceil(dipValue * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Truncates instead, so 17 pixels at density 1.5 give 11dp. Converting back and forth need not
     * return the starting value.
     */
    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int dp = (int) ((px) / displayMetrics.density);
        return dp;
    }


}
