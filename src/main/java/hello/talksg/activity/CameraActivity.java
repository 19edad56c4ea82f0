/*
 * Full-screen activity that takes one photo and returns it to its caller. The capture callback
 * wired to the camera button decodes the shot into mBitmap and switches the controls to retake/use
 * mode. Use saves that bitmap to a file and finishes with RESULT_OK and a MediaInfo under
 * "capture_media". Retake recycles the bitmap and restarts the preview. mBitmap is the state these
 * three handlers share, and a result for request code 1001 is relayed back unchanged.
 */
package hello.talksg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.base.FullScreenActivity;
import hello.talksg.common.camera.CameraButton;
import hello.talksg.common.camera.CameraInteface;
import hello.talksg.common.camera.CameraUtil;
import hello.talksg.common.camera.CameraView;
import hello.talksg.core.helper.PhotoHelper_;
import hello.talksg.entity.MediaInfo;
import hello.talksg.util.TalkSGUtil;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_camera)
public class CameraActivity extends FullScreenActivity {

    private static final String TAG = "CameraActivity";
    private Context context;

    private Bitmap mBitmap;

    @ViewById(R.id.camera)
    CameraView mCameraView;

    @ViewById(R.id.image)
    ImageView mIvShowImage;

    @ViewById(R.id.camera_button)
    CameraButton mCameraButton;

    @ViewById(R.id.face)
    ImageView mIvSwitchFacing;

    @ViewById(R.id.close)
    ImageView mIvClose;

    @ViewById(R.id.prompt)
    TextView mTvPrompt;

    @ViewById(R.id.progressBar)
    ProgressBar mProgressBar;

    @ViewById(R.id.retake)
    ImageView mIvRetake;

    @ViewById(R.id.use)
    ImageView mIvUse;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // camFacing is a static on CameraView, so it is reset to the back camera on every
        // creation; otherwise a switch made in an earlier session would carry over.
        CameraView.camFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @AfterViews
    void initLayout() {
        // Retake and Use stay hidden until a photo exists; showUseController reveals them after
        // capture.
        mIvRetake.setVisibility(View.INVISIBLE);
        mIvUse.setVisibility(View.INVISIBLE);
        initListener();

        if(TalkSGUtil.isPersonal()){
            mTvPrompt.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void initListener() {
        mIvSwitchFacing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraView != null)
                    mCameraView.switchCamera();
            }
        });

        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mIvUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a captured bitmap. If saving returns null, the activity
                // stays open with no result set.
                if (mBitmap != null) {
                    File file = CameraUtil.savePhoto(CameraActivity.this, mBitmap);
                    if (file != null) {
                        Intent intent = new Intent();
                        intent.putExtra("capture_media", new MediaInfo(file.getAbsolutePath()));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });

        mIvRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recycling frees the pixel memory, and clearing the reference makes Use do
                // nothing until the next capture. The preview restarts in either case.
                if (!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                    mBitmap = null;
                    showUseController(false);
                }
                mCameraView.startPreview();
            }
        });

        // Links the button to the camera view it triggers and hands the view the progress bar to
        // drive.
        mCameraButton.bindCameraView(mCameraView);
        mCameraView.setPromptProgressBar(mProgressBar);

        mCameraButton.setPhotoCallback(new CameraInteface.PhotoCallback() {
            @Override
            public void onPhotoToken(byte[] data, Camera camera) {
                // Replaces mBitmap with the image decoded from the captured bytes, then swaps the
                // controls to retake/use mode.
                mBitmap = PhotoHelper_.getInstance_(context).processImageByteArr(data);
                showUseController(true);
            }
        });
    }

    /**
     * This function will show or dismiss some control button such as retake or Use photo button
     */
    private void showUseController(boolean show){
        // The two values are always opposite. With show=true, retake and use become VISIBLE while
        // the capture button, close and switch controls become INVISIBLE; show=false reverses
        // that. The prompt follows the capture controls except in personal mode, where it stays
        // hidden.
        int useVisiblity = show ? View.VISIBLE : View.INVISIBLE;
        int showVisiblity = show ? View.INVISIBLE : View.VISIBLE;
        mIvRetake.setVisibility(useVisiblity);
        mIvUse.setVisibility(useVisiblity);

        if(TalkSGUtil.isPersonal()){
            mTvPrompt.setVisibility(View.INVISIBLE);
        } else {
            mTvPrompt.setVisibility(showVisiblity);
        }

        mCameraButton.setVisibility(showVisiblity);
        mIvClose.setVisibility(showVisiblity);
        mIvSwitchFacing.setVisibility(showVisiblity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 1001 is handled: its data, carrying
        // "compressed_video_Path", becomes this activity's result and the activity finishes. Other
        // codes and unsuccessful results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    TalkSGUtil.i("onActivityResult: compressed VideoPath = " + data.getStringExtra("compressed_video_Path"));
                    setResult(RESULT_OK, data);
                    finish();
                break;
            }

        }
    }


}
