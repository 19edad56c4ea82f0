package hello.talksg.common.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round shutter button of the camera screen: a white ring around a white disc that shrinks
 * while pressed. A tap takes a photo with the bound CameraView and hands it to the photo
 * callback.
 */
public class CameraButton extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraView mCameraView;
    private CameraInteface.PhotoCallback mPhotoCallback;

    public CameraButton(Context context) {
        this(context, null);
    }

    public CameraButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setContentDescription("Take photo");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraView != null && mPhotoCallback != null) {
                    mCameraView.takePicture(mPhotoCallback);
                }
            }
        });
    }

    /**
     * A null view keeps the earlier binding.
     */
    public void bindCameraView(CameraView cameraView) {
        if (cameraView != null) {
            mCameraView = cameraView;
        }
    }

    public void setPhotoCallback(CameraInteface.PhotoCallback photoCallback) {
        mPhotoCallback = photoCallback;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float ring = radius * 0.1f;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ring);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius - ring / 2, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(isPressed() ? Color.LTGRAY : Color.WHITE);
        canvas.drawCircle(cx, cy, radius * (isPressed() ? 0.7f : 0.78f), mPaint);
    }
}
