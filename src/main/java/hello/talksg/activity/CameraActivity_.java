/*
 * Extends the camera activity with view binding and a launcher. onCreate installs its own notifier
 * while registering, runs the parent's onCreate, restores the previous notifier and then sets
 * activity_camera. That setContentView fires onViewChanged, which fills each view field by id and
 * only then calls initLayout. The nested IntentBuilder_ starts CameraActivity_ from a fragment,
 * support fragment or context, and adds no extras of its own.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.common.camera.CameraButton;
import hello.talksg.common.camera.CameraView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CameraActivity_
    extends CameraActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in so the registration in init_ targets this activity's notifier. The earlier
        // notifier is made current again right after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the parent's onCreate, which has already reset CameraView.camFacing to the
        // back camera, so binding and initLayout happen with that setting in place.
        setContentView(R.layout.activity_camera);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of the wrong class fails at the caller's cast in onViewChanged,
        // and an absent id yields null.
        return ((T) findViewById(id));
    }

    public static CameraActivity_.IntentBuilder_ intent(Context context) {
        return new CameraActivity_.IntentBuilder_(context);
    }

    public static CameraActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CameraActivity_.IntentBuilder_(fragment);
    }

    public static CameraActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new CameraActivity_.IntentBuilder_(supportFragment);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers into whatever notifier is current, which onCreate has just made
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies, so replacing the content view rebinds the fields and runs
        // initLayout again, attaching listeners to the new views.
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

    @Override
    public void onViewChanged(HasViews hasViews) {
        // All fields must be assigned before initLayout, which dereferences the camera view,
        // button and control views, so the layout must contain each of these ids.
        mCameraView = ((CameraView) hasViews.internalFindViewById(R.id.camera));
        mIvShowImage = ((ImageView) hasViews.internalFindViewById(R.id.image));
        mCameraButton = ((CameraButton) hasViews.internalFindViewById(R.id.camera_button));
        mIvSwitchFacing = ((ImageView) hasViews.internalFindViewById(R.id.face));
        mIvClose = ((ImageView) hasViews.internalFindViewById(R.id.close));
        mTvPrompt = ((TextView) hasViews.internalFindViewById(R.id.prompt));
        mProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar));
        mIvRetake = ((ImageView) hasViews.internalFindViewById(R.id.retake));
        mIvUse = ((ImageView) hasViews.internalFindViewById(R.id.use));
        initLayout();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CameraActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, CameraActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CameraActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CameraActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Same route as the other launchers: support fragment, then framework fragment, then
            // an Activity context with requestCode. Otherwise a plain start is used, which cannot
            // return a result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
