/*
 * Fills ImagePreviewActivity's fields from the launching intent, binds its views once content is
 * set, and offers a fluent builder that writes the launch intent. onCreate registers this instance
 * as a view listener and injects the extras and the PhotoHelper before super.onCreate runs.
 * setContentView then fires onViewChanged, which looks up the three views and calls initViews, so
 * loading starts only after the views exist. The builder writes each extra under the same key that
 * injectExtras_ reads back.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.ortiz.touch.TouchImageView;

import hello.talksg.R;
import hello.talksg.core.helper.PhotoHelper_;
import hello.talksg.entity.MediaInfo;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ImagePreviewActivity_
    extends ImagePreviewActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys match the parent's BUNDLE_KEY constants; the media info key is the field name,
     * because its Extra annotation gives no key.
     */
    public final static String SAVEABLE_EXTRA = "saveable";
    public final static String MEDIA_INFO_EXTRA = "mediaInfo";
    public final static String BYTES_EXTRA = "bitmap_byte_array";
    public final static String IMG_PATH_EXTRA = "bitmap_full_path";
    public final static String IMG_URL_EXTRA = "bitmap_url";
    /**
     * One notifier per instance; it collects the listener registered in init_ and calls it on
     * every setContentView.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so the registration in init_ lands on it, then puts
        // the previous one back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the extras and the helper are already set during the
        // parent's creation.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Fires onViewChanged, which binds the views and starts initViews.
        setContentView(R.layout.image_preview);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a wrong target type fails with ClassCastException at the caller.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        photoHelper = PhotoHelper_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies, so the views are rebound and initViews runs
        // again each time any of them is called.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ImagePreviewActivity_.IntentBuilder_ intent(Context context) {
        return new ImagePreviewActivity_.IntentBuilder_(context);
    }

    public static ImagePreviewActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ImagePreviewActivity_.IntentBuilder_(supportFragment);
    }

    public static ImagePreviewActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ImagePreviewActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each view is looked up by id; an id missing from the layout leaves that field null.
        ivPreview = ((TouchImageView) hasViews.internalFindViewById(R.id.iv_image_preview));
        videoPreview = ((VideoView) hasViews.internalFindViewById(R.id.vv_video_preview));
        tvMsg = ((TextView) hasViews.internalFindViewById(R.id.tv_msg));
        // Called only after all three view fields are set, since the image and video paths use
        // each of them.
        initViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Without extras every field keeps its default, so saveable stays true.
        if (extras_!= null) {
            // Each field is copied only when its key is present; an intent without the saveable
            // key, for example, leaves saveable true.
            if (extras_.containsKey(BUNDLE_KEY_BITMAP_BYTE_ARRAY)) {
                bytes = extras_.getByteArray(BUNDLE_KEY_BITMAP_BYTE_ARRAY);
            }
            if (extras_.containsKey(MEDIA_INFO_EXTRA)) {
                // The media info is read as a Parcelable and cast to MediaInfo.
                mediaInfo = ((MediaInfo) extras_.getParcelable(MEDIA_INFO_EXTRA));
            }
            if (extras_.containsKey(BUNDLE_KEY_BITMAP_URL)) {
                imgUrl = extras_.getString(BUNDLE_KEY_BITMAP_URL);
            }
            if (extras_.containsKey(BUNDLE_KEY_BITMAP_FULL_PATH)) {
                imgPath = extras_.getString(BUNDLE_KEY_BITMAP_FULL_PATH);
            }
            if (extras_.containsKey(BUNDLE_KEY_SAVEABLE)) {
                saveable = (extras_.getBoolean(BUNDLE_KEY_SAVEABLE));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras from the new intent; the views are not reloaded here.
        injectExtras_();
    }

    /**
     * Intent builder for ImagePreviewActivity_.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ImagePreviewActivity_.IntentBuilder_>
    {

        /**
         * At most one of these is set, by the constructor used, and it decides where the result is
         * delivered.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ImagePreviewActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must be attached, since its activity is used as the context.
            super(fragment.getActivity(), ImagePreviewActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ImagePreviewActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment, then the platform fragment, then an activity context;
            // any other context starts the screen without a result and drops the request code.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The starter wraps the same context used to launch.
            return new PostActivityStarter(context);
        }

        public ImagePreviewActivity_.IntentBuilder_ bytes(byte[] bytes) {
            // Stored under the key the parent reads as the byte array source.
            return super.extra(BYTES_EXTRA, bytes);
        }

        public ImagePreviewActivity_.IntentBuilder_ mediaInfo(MediaInfo mediaInfo) {
            return super.extra(MEDIA_INFO_EXTRA, mediaInfo);
        }

        public ImagePreviewActivity_.IntentBuilder_ imgUrl(String imgUrl) {
            return super.extra(IMG_URL_EXTRA, imgUrl);
        }

        public ImagePreviewActivity_.IntentBuilder_ imgPath(String imgPath) {
            return super.extra(IMG_PATH_EXTRA, imgPath);
        }

        public ImagePreviewActivity_.IntentBuilder_ saveable(boolean saveable) {
            return super.extra(SAVEABLE_EXTRA, saveable);
        }

    }

}
