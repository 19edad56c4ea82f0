/*
 * Subclass that wires MediaImageFragment into AndroidAnnotations at runtime. onCreate registers it
 * as a view-changed listener and obtains the PhotoHelper. onCreateView inflates fragment_image
 * when the superclass supplies no view. onViewCreated then triggers onViewChanged, which binds
 * imageView and calls afterViews. FragmentBuilder_ creates instances that carry the builder's
 * arguments.
 */
package hello.talksg.activity.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hello.talksg.R;
import hello.talksg.core.helper.PhotoHelper_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MediaImageFragment_
    extends MediaImageFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MediaImageFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only around init_, so the registration in init_ lands
        // on this instance's notifier. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups only find views
        // while the view exists.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_image, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing imageView makes handleSaveImage do nothing until the view is recreated.
        contentView_ = null;
        imageView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        photoHelper = PhotoHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, so afterViews runs and reloads the image every time the view is
        // created.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MediaImageFragment_.FragmentBuilder_ builder() {
        return new MediaImageFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        imageView = (ImageView) hasViews.internalFindViewById(R.id.image);
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<MediaImageFragment_.FragmentBuilder_, MediaImageFragment>
    {


        @Override
        public MediaImageFragment build() {
            MediaImageFragment_ fragment_ = new MediaImageFragment_();
            // args holds whatever was put through the builder, and afterViews expects a "path"
            // string among them.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
