/*
 * Subclass that binds WelcomeGuideActivity to its pager layout and offers intent builders for
 * starting it. onCreate swaps in its own view-change notifier while init_ registers this activity
 * as a listener, runs the parent onCreate, restores the earlier notifier, and only then sets the
 * content view. Each setContentView override notifies the listener, so onViewChanged looks up the
 * pager and calls showPhotos. Because that happens after the parent's onCreate, the title and the
 * back settings are already applied when the photos are loaded.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ortiz.touch.ExtendedViewPager;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WelcomeGuideActivity_
    extends WelcomeGuideActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ attaches to whichever notifier is current, so the swap must come
        // before init_ and the restore after it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here triggers onViewChanged, which is what first fills the pager.
        setContentView(hello.talksg.R.layout.welcome_image_preview_pager);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected type must match the view found under the id.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Only registration is needed here, since this activity has no extras or beans to inject.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each call re-runs onViewChanged, and with it showPhotos, which adds the three images to
        // guideScreens again.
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

    public static WelcomeGuideActivity_.IntentBuilder_ intent(Context context) {
        return new WelcomeGuideActivity_.IntentBuilder_(context);
    }

    public static WelcomeGuideActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new WelcomeGuideActivity_.IntentBuilder_(fragment);
    }

    public static WelcomeGuideActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new WelcomeGuideActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The pager must be assigned before showPhotos, which uses mViewPager straight away.
        mViewPager = ((ExtendedViewPager) hasViews.internalFindViewById(hello.talksg.R.id.view_pager));
        showPhotos();
    }

    /**
     * Builds intents for this activity and keeps the fragment, if one was given, so that a result
     * goes back to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<WelcomeGuideActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WelcomeGuideActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), WelcomeGuideActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), WelcomeGuideActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * The support fragment wins over the platform fragment, which wins over the context. A
         * context that is not an Activity starts the screen with no result.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ == null) {
                if (fragment_ == null) {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                } else {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
            } else {
                // The support fragment call takes no options, so lastOptions is not applied on
                // this path.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            }
            return new PostActivityStarter(context);
        }

    }

}
