/*
 * Call order: onCreate swaps in this activity's notifier and runs init_, then the base onCreate
 * sets the title. After that, setContentView fires onViewChanged, which binds the grid and empty
 * label and calls initViews. initViews then starts the first load. The builder carries the thread
 * id under the key that injectExtras_ reads back.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.R;
import hello.talksg.activity.task.ImageMessageLoadingTask_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that reads the thread id, injects the loading task, binds the grid, then runs initViews.
 */
public final class MediaGridActivity_
    extends MediaGridActivity
    implements HasViews, OnViewChangedListener
{

    public final static String THREAD_ID_EXTRA = "thread_id";
    /**
     * Collects the listener registered in init_ and fires it whenever content is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this notifier as current so init_ registers on it. The previous notifier is put
        // back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so threadId and the task are ready before the base onCreate
        // and before initViews.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The base onCreate has already set the title. This call triggers view binding and
        // initViews.
        setContentView(R.layout.media_grid);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast. A view of the wrong class fails where the result is assigned.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // The bean is obtained with this activity as context. loadMedia later sets its thread id
        // and context itself.
        imageMessageLoadingTask = ImageMessageLoadingTask_.getInstance_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * Any further setContentView call reruns initViews, which builds a new adapter and loads
     * again.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    /**
     * The overload used decides which host startForResult launches from.
     */
    public static MediaGridActivity_.IntentBuilder_ intent(Context context) {
        return new MediaGridActivity_.IntentBuilder_(context);
    }

    public static MediaGridActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MediaGridActivity_.IntentBuilder_(fragment);
    }

    public static MediaGridActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MediaGridActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both views are assigned before initViews. initViews sets the grid's adapter, and the
        // load callback toggles tvEmpty.
        this.gvMedia = hasViews.internalFindViewById(R.id.gv_media_grid);
        this.tvEmpty = hasViews.internalFindViewById(R.id.tv_media_grid_empty);
        initViews();
    }

    private void injectExtras_() {
        // A missing bundle or key leaves threadId unchanged, null if never set. That value then
        // goes to the task as is.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(THREAD_ID_EXTRA)) {
                this.threadId = extras_.getString(THREAD_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads threadId. The grid is not loaded again here, but the next onRestart's loadMedia
        // uses the new value.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MediaGridActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, MediaGridActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), MediaGridActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MediaGridActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Host order: support fragment, then framework fragment, then an Activity context.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context gets a plain start, and requestCode is ignored.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }


        public MediaGridActivity_.IntentBuilder_ threadId(String threadId) {
            return super.extra(THREAD_ID_EXTRA, threadId);
        }

    }

}
