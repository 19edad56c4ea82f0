/*
 * Subclass of ReceiveShareContentActivity that fills its fields from the incoming share Intent and
 * runs afterView once the layout is set. onCreate reads the extras and registers on this
 * instance's notifier before the base onCreate, then sets the toktok_main layout. The notifier
 * then calls onViewChanged, which hands straight to afterView, so the forward to the main screen
 * happens during onCreate. IntentBuilder_ writes the same standard share keys that the injection
 * reads.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.R;

import java.util.ArrayList;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReceiveShareContentActivity_
    extends ReceiveShareContentActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Keys are the platform's share extras, so a share Intent from another app fills these fields
     * directly.
     */
    public final static String SHARED_TEXT_EXTRA = "android.intent.extra.TEXT";
    public final static String IMAGE_URI_EXTRA = "android.intent.extra.STREAM";
    public final static String IMAGE_URIS_EXTRA = "android.intent.extra.STREAM";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this notifier for init_ and the base onCreate makes the registration land on
        // it; the old notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are read here, before super.onCreate, so sharedText and imageUri are set before
        // afterView runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged and with it afterView, which starts the next
        // activity and finishes this one.
        setContentView(R.layout.toktok_main);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever type the caller assigns the result to.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies after each content change, so any later setContentView call would run afterView
        // again.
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

    public static ReceiveShareContentActivity_.IntentBuilder_ intent(Context context) {
        return new ReceiveShareContentActivity_.IntentBuilder_(context);
    }

    public static ReceiveShareContentActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ReceiveShareContentActivity_.IntentBuilder_(fragment);
    }

    public static ReceiveShareContentActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ReceiveShareContentActivity_.IntentBuilder_(supportFragment);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // A share without extras leaves all the fields null; only keys that exist overwrite a
        // field.
        if (extras_!= null) {
            if (extras_.containsKey(SHARED_TEXT_EXTRA)) {
                sharedText = extras_.getString(SHARED_TEXT_EXTRA);
            }
            if (extras_.containsKey(IMAGE_URI_EXTRA)) {
                imageUri = ((Uri) extras_.getParcelable(IMAGE_URI_EXTRA));
            }
            if (extras_.containsKey(IMAGE_URIS_EXTRA)) {
                imageUris = extras_.getParcelableArrayList(IMAGE_URIS_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A new Intent re-runs injection so the fields match the newest share.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // No views are bound here; the callback only runs afterView.
        afterView();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ReceiveShareContentActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, ReceiveShareContentActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ReceiveShareContentActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ReceiveShareContentActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: support fragment, then framework fragment, then an Activity context,
            // and finally a plain start without a result for any other context.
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
            return new PostActivityStarter(context);
        }

        public ReceiveShareContentActivity_.IntentBuilder_ sharedText(String sharedText) {
            // Stored under the standard text extra key; returns this builder for chaining.
            return super.extra(SHARED_TEXT_EXTRA, sharedText);
        }

        public ReceiveShareContentActivity_.IntentBuilder_ imageUri(Uri imageUri) {
            // Stored as a Parcelable under the stream key.
            return super.extra(IMAGE_URI_EXTRA, imageUri);
        }

        public ReceiveShareContentActivity_.IntentBuilder_ imageUris(ArrayList<Uri> imageUris) {
            return super.extra(IMAGE_URIS_EXTRA, imageUris);
        }

    }

}
