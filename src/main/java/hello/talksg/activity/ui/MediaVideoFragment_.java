/*
 * Subclass that wires the fragment's views. onCreate swaps in its own view-change notifier and
 * registers itself with it, then restores the previous notifier. onCreateView inflates
 * fragment_video when the parent returns no view, and onViewCreated fires the notifier, which
 * calls onViewChanged to look up each view by id and then run afterViews. onDestroyView nulls
 * every view field after the parent has cancelled any download. FragmentBuilder_ creates instances
 * carrying the builder's arguments.
 */
package hello.talksg.activity.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import hello.talksg.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MediaVideoFragment_
    extends MediaVideoFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is static, so it is replaced only for the length of init_ and restored
        // afterwards, leaving other components' registrations unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            // Before onCreateView or after onDestroyView there is no content view, so every lookup
            // yields null.
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_video, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing the view fields is why the download callbacks and setUserVisibleHint check them
        // for null.
        mVideoView = null;
        progressBar = null;
        tvProgress = null;
        tvMsg = null;
        ivPlay = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are assigned before afterViews runs, because afterViews reads them and may start
        // the download at once.
        mVideoView = ((VideoView) hasViews.internalFindViewById(R.id.video_view));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar));
        tvProgress = ((TextView) hasViews.internalFindViewById(R.id.tv_progress));
        tvMsg = ((TextView) hasViews.internalFindViewById(R.id.tv_msg));
        ivPlay = ((ImageView) hasViews.internalFindViewById(R.id.iv_play));
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MediaVideoFragment>
    {


        @Override
        public MediaVideoFragment build() {
            MediaVideoFragment_ fragment_ = new MediaVideoFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
