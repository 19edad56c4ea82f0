/*
 * Subclass of FaceCaptureCameraActivity that binds its annotated views and starts its layout
 * setup. onCreate registers the subclass for view-change events and then sets the camera layout.
 * Every setContentView variant notifies listeners, and onViewChanged looks up the camera view and
 * the capture button before calling initLayout. The static intent methods return a builder that
 * can launch this class from a Context, a framework Fragment or a support Fragment.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.R;
import hello.talksg.common.camera.CameraView;
import hello.talksg.common.camera.FaceDetectCameraButton;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FaceCaptureCameraActivity_
    extends FaceCaptureCameraActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance notifier becomes the current static one while init_ registers the listener,
        // and the previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // super.onCreate sets the front-camera flag before the layout below is set, so the camera
        // view finds it already in place.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here fires onViewChanged, so initLayout runs during onCreate once the
        // views exist.
        setContentView(R.layout.face_capture_camera);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Listeners are notified only after the content view is in place, so their lookups find
        // the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FaceCaptureCameraActivity_ .IntentBuilder_ intent(Context context) {
        return new FaceCaptureCameraActivity_ .IntentBuilder_(context);
    }

    public static FaceCaptureCameraActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new FaceCaptureCameraActivity_ .IntentBuilder_(fragment);
    }

    public static FaceCaptureCameraActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new FaceCaptureCameraActivity_ .IntentBuilder_(fragment);
    }

    public void onViewChanged(HasViews hasViews) {
        mCameraView = ((CameraView) hasViews.internalFindViewById(R.id.camera));
        mCameraButton = ((FaceDetectCameraButton) hasViews.internalFindViewById(R.id.camera_button));
        // Both views must be bound first, because initLayout and initListener use them straight
        // away.
        initLayout();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, FaceCaptureCameraActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the launching context, and the fragment is kept for
            // startForResult.
            super(fragment.getActivity(), FaceCaptureCameraActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), FaceCaptureCameraActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // No launch options are passed on this route, so lastOptions is ignored here.
                fragmentSupport_ .startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_ .startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot get a result back, so
                        // requestCode is dropped.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
