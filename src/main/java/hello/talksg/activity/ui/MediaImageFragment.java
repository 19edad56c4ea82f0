/*
 * Shows one image in a fragment and, on request, saves whatever is currently displayed to storage.
 * The path comes from the "path" argument and is loaded into the image view once views are bound.
 * handleSaveImage then branches on the type of the displayed drawable. Bitmaps go through
 * TalkSGUtil.saveImage, while GIFs are saved from their source file, which Glide fetches on a
 * worker thread when the path begins with "http". Each outcome is reported as a short toast, and
 * the action-mode callbacks decline to start or handle an action mode.
 */
package hello.talksg.activity.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockFragment;
import hello.talksg.core.helper.PhotoHelper;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_image)
public class MediaImageFragment extends BaseSherlockFragment {

    private static final String TAG = MediaImageFragment.class.getSimpleName();

    /**
     * Injected helper that creates the destination files used by copyFile2UserDir and
     * saveCompressedBitmap.
     */
    @Bean
    protected PhotoHelper photoHelper;

    @ViewById(R.id.image)
    ImageView imageView;
    /**
     * Set from the fragment arguments in afterViews; saveGif reads it, so saving a GIF depends on
     * afterViews having run first.
     */
    private String mImagePath;

    @AfterViews
    public void afterViews() {
        // Requires arguments holding a "path" string; if no arguments were set, getArguments()
        // returns null and this line throws.
        mImagePath = getArguments().getString("path");
        ImageUtil.loadImage(getActivity(), mImagePath, imageView, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false cancels creation of the action mode, so this fragment never starts one
        // of its own.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        TalkSGUtil.d("onDestroyActionMode " + MediaVideoFragment.class.getSimpleName() + ".");
    }

    /**
     * Saves what the view shows at this moment, so a save requested before loading finishes finds
     * a null drawable and gets the retry toast. Nothing happens when imageView is null, which is
     * the case after the view is destroyed.
     */
    public void handleSaveImage() {

        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) {
                TalkSGUtil.postToastMessage(context, "Unable to save the image now. Please try again.", Toast.LENGTH_SHORT);
            } else if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                String saveImagePath = TalkSGUtil.saveImage(bd.getBitmap(), context);
                // A null path from saveImage is treated as a failed save.
                if (saveImagePath != null) {
                    TalkSGUtil.postToastMessage(context, "Image has been saved to " + saveImagePath, Toast.LENGTH_SHORT);
                } else {
                    TalkSGUtil.postToastMessage(context, "Unable to save the image now. Please try again.", Toast.LENGTH_SHORT);
                }
            } else if (drawable instanceof GifDrawable) {
                GifDrawable gd = (GifDrawable) drawable;
                saveGif(gd);
            } else {
                TalkSGUtil.postToastMessage(context, "Not supported type!", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * A path starting with "http" is treated as remote, and any other value as a local file path.
     */
    private void saveGif(final GifDrawable gd) {

        if (mImagePath.startsWith("http")) {
            // Remote gif: fetch the cached file through Glide off the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File gifFile = null;
                    try {
                        // submit().get() blocks until Glide has the file, which is why this runs
                        // on its own thread. On failure gifFile stays null, and saveGifFile shows
                        // the unable-to-save toast.
                        gifFile = Glide.with(MediaImageFragment.this.getActivity()).asFile().load(mImagePath).submit().get();
                    } catch (Exception e) {
                        TalkSGUtil.e("download gif error. ", e);
                    }
                    saveGifFile(gifFile);
                }
            }).start();
        } else {
            saveGifFile(new File(mImagePath));
        }
    }

    /**
     * A null or missing file gets a different message from a failed copy. Both a null and an empty
     * path returned by saveVideo count as a failure.
     */
    private void saveGifFile(File gifFile) {

        if (gifFile != null && gifFile.exists()) {
            String savePath = TalkSGUtil.saveVideo(gifFile, context, true);
            if (savePath != null && savePath.length() > 0) {
                TalkSGUtil.postToastMessage(getContext(), "gif has been saved to " + savePath, Toast.LENGTH_SHORT);
            } else {
                TalkSGUtil.postToastMessage(context, "Save gif error. Please try again.", Toast.LENGTH_SHORT);
            }
        } else {
            TalkSGUtil.postToastMessage(context, "Unable to save the gif now. Please try again.", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Copies the file in 8096-byte chunks into a new file from photoHelper. A copy error is logged
     * and yields null, and both streams are closed in finally however the copy ends.
     */
    private String copyFile2UserDir(File gifFile) throws IOException {

        // The target is created before the existence check, so when gifFile is null or missing no
        // bytes are copied but this file's path is still returned.
        File saveFile = photoHelper.createGifFile();
        FileInputStream in = null;
        FileOutputStream out = null;

        if (gifFile != null && gifFile.exists()) {

            try {
                in = new FileInputStream(gifFile);
                out = new FileOutputStream(saveFile);

                byte buf[] = new byte[8096];
                int len;

                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);

                }
                out.flush();
            } catch (Exception e) {
                TalkSGUtil.e("saveVideoFile: ", e);
                return null;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    TalkSGUtil.e("saveVideoFile: finally ", e);
                }
            }
        }
        return saveFile.getAbsolutePath();
    }

    /**
     * Logs an IOException from saveCompressedBitmap and returns null instead of throwing.
     */
    private String saveBitmap(Bitmap bitmap) {

        String saveImgPath = null;
        try {
            TalkSGUtil.d("try saveImage bitmap=" + bitmap);
            saveImgPath = saveCompressedBitmap(bitmap);

        } catch (IOException e) {
            TalkSGUtil.e("unable to save image", e);
        }
        return saveImgPath;
    }

    /**
     * A null bitmap returns null without creating a file. Otherwise the bitmap is compressed at
     * the R.integer.DEFAULT_IMAGE_QUALITY setting.
     */
    public String saveCompressedBitmap(Bitmap bitmap) throws IOException {

        if (bitmap == null) {
            return null;
        }

        File imageFile = photoHelper.createImageFile();

        OutputStream outStream;

        outStream = new FileOutputStream(imageFile);
        try {
            ImageUtil.compressImage(bitmap, outStream, context.getResources().getInteger(R.integer.DEFAULT_IMAGE_QUALITY),
                    false);
            outStream.flush();
        } finally {
            // Closing in finally releases the file even when compression throws; the exception
            // still reaches the caller.
            outStream.close();
        }

        // The scan intent makes the new file visible to media apps. The path is returned only if
        // the file exists afterwards.
        TalkSGUtil.sendScanMediaFileIntent(context, imageFile);
        return imageFile.exists() ? imageFile.getAbsolutePath() : null;
    }
}
