/*
 * Sets up the image preview pager screen through AndroidAnnotations. Before the base onCreate
 * runs, it fills in the helper beans and the extras. Afterwards it sets the image_preview_pager
 * layout, and that call binds the view pager and runs initViews. updateUI is moved to the main
 * thread and waitSaveFinish to a background task, and each still calls the base method. The nested
 * builder writes the same extra keys that injectExtras_ reads, so launching through intent(...)
 * keeps both sides in step.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.R;
import hello.talksg.activity.task.ImageMessageLoadingTask_;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.PhotoHelper_;
import hello.talksg.entity.ImageConversationMessageDto;
import hello.talksg.entity.MediaInfo;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects the helpers and extras, binds the pager, and moves updateUI to the main thread and waitSaveFinish to a background thread.
 */
public final class ImagePreviewPagerActivity_
    extends ImagePreviewPagerActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * These strings are the only link between the builder setters and injectExtras_. They cannot
     * be inferred from field names: attachMedias travels under "paths" and messages under
     * "img_messages".
     */
    public final static String THREAD_ID_EXTRA = "thread_id";
    public final static String CID_EXTRA = "cid";
    public final static String ATTACH_PHOTOS_EXTRA = "attachPhotos";
    public final static String ATTACH_MEDIAS_EXTRA = "paths";
    public final static String IS_COMPOSE_NEW_EXTRA = "isComposeNew";
    public final static String THREAD_TYPE_EXTRA = "thread_type";
    public final static String MESSAGES_EXTRA = "img_messages";
    public final static String ALLOW_ADD_CAPTION_EXTRA = "allowAddCaption";
    /**
     * Per-activity notifier. It collects the listener registered in init_ and fires it on each
     * setContentView call.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier the current one, so the registerOnViewChangedListener call inside
        // init_ lands on it. The previous notifier is restored right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the helpers and injected extras are already set when the
        // base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored. The override below fires onViewChanged, which
        // binds mViewPager and then calls initViews.
        setContentView(R.layout.image_preview_pager);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the type comes from the assignment target. A view of a different class
        // only fails, with a ClassCastException, where the result is assigned.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Each helper comes from getInstance_ with this activity as context. All four are assigned
        // before onViewChanged can reach initViews.
        conversationHelper = ConversationHelper_.getInstance_(this);
        enConversationHelper = EnConversationHelper_.getInstance_(this);
        imageMessageLoadingTask = ImageMessageLoadingTask_.getInstance_(this);
        photoHelper = PhotoHelper_.getInstance_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * Every setContentView overload notifies. Calling any of them again rebinds the pager and runs
     * initViews a second time.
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
     * The overload chosen here decides which host startForResult later launches from.
     */
    public static ImagePreviewPagerActivity_.IntentBuilder_ intent(Context context) {
        return new ImagePreviewPagerActivity_.IntentBuilder_(context);
    }

    public static ImagePreviewPagerActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ImagePreviewPagerActivity_.IntentBuilder_(fragment);
    }

    public static ImagePreviewPagerActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ImagePreviewPagerActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Looked up in the layout set by onCreate. initViews runs only after this field is
        // assigned.
        this.mViewPager = hasViews.internalFindViewById(R.id.view_pager);
        initViews();
    }

    private void injectExtras_() {
        // A null bundle leaves every field as the base class set it. A missing key leaves just
        // that field untouched. For example, a launch carrying only cid keeps threadType at its
        // prior value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(THREAD_ID_EXTRA)) {
                this.threadId = extras_.getString(THREAD_ID_EXTRA);
            }
            if (extras_.containsKey(CID_EXTRA)) {
                this.cid = extras_.getString(CID_EXTRA);
            }
            if (extras_.containsKey(ATTACH_PHOTOS_EXTRA)) {
                // Unchecked cast of a serializable extra. It works when the value was stored as an
                // ArrayList of String arrays, as the attachPhotos setter does.
                this.attachPhotos = (ArrayList<String[]>) extras_.getSerializable(ATTACH_PHOTOS_EXTRA);
            }
            if (extras_.containsKey(ATTACH_MEDIAS_EXTRA)) {
                // Read as a parcelable list, matching the parcelableArrayListExtra call in the
                // attachMedias setter.
                this.attachMedias = extras_.getParcelableArrayList(ATTACH_MEDIAS_EXTRA);
            }
            if (extras_.containsKey(IS_COMPOSE_NEW_EXTRA)) {
                this.isComposeNew = extras_.getBoolean(IS_COMPOSE_NEW_EXTRA);
            }
            if (extras_.containsKey(THREAD_TYPE_EXTRA)) {
                this.threadType = extras_.getInt(THREAD_TYPE_EXTRA);
            }
            if (extras_.containsKey(MESSAGES_EXTRA)) {
                this.messages = (ArrayList<ImageConversationMessageDto>) extras_.getSerializable(MESSAGES_EXTRA);
            }
            if (extras_.containsKey(ALLOW_ADD_CAPTION_EXTRA)) {
                this.allowAddCaption = extras_.getBoolean(ALLOW_ADD_CAPTION_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads every extra from the new intent. The pager is not rebound and initViews is not
        // rerun here.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void updateUI() {
        // Posts the base updateUI to the main thread with zero delay, so this method may be called
        // from any thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ImagePreviewPagerActivity_.super.updateUI();
            }

        }
        , 0L);
    }

    @Override
    protected void waitSaveFinish(final Handler messageHandler) {
        // Returns at once. The base method runs later on a background thread, after a 1000 ms
        // delay, with the same handler it was given.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {

            @Override
            public void execute() {
                try {
                    ImagePreviewPagerActivity_.super.waitSaveFinish(messageHandler);
                } catch (final Throwable e) {
                    // Any throwable goes to the default uncaught-exception handler with the worker
                    // thread, the same path a crash on that thread would take.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ImagePreviewPagerActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, ImagePreviewPagerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ImagePreviewPagerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ImagePreviewPagerActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Host order: support fragment first, then framework fragment, then an Activity
            // context. The result is delivered to whichever host launched.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so requestCode is
                        // dropped and a plain start is made.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }


        /**
         * Each setter stores its value under the key injectExtras_ reads back. For example,
         * cid("c1") puts "c1" under "cid", and it later lands in the cid field.
         */
        public ImagePreviewPagerActivity_.IntentBuilder_ threadId(String threadId) {
            return super.extra(THREAD_ID_EXTRA, threadId);
        }

        public ImagePreviewPagerActivity_.IntentBuilder_ cid(String cid) {
            return super.extra(CID_EXTRA, cid);
        }

        public ImagePreviewPagerActivity_.IntentBuilder_ attachPhotos(ArrayList<String[]> attachPhotos) {
            return super.extra(ATTACH_PHOTOS_EXTRA, attachPhotos);
        }

        public ImagePreviewPagerActivity_.IntentBuilder_ attachMedias(ArrayList<MediaInfo> attachMedias) {
            return super.parcelableArrayListExtra(ATTACH_MEDIAS_EXTRA, attachMedias);
        }

        public ImagePreviewPagerActivity_.IntentBuilder_ isComposeNew(boolean isComposeNew) {
            return super.extra(IS_COMPOSE_NEW_EXTRA, isComposeNew);
        }

        public ImagePreviewPagerActivity_.IntentBuilder_ threadType(int threadType) {
            return super.extra(THREAD_TYPE_EXTRA, threadType);
        }

        public ImagePreviewPagerActivity_.IntentBuilder_ messages(ArrayList<ImageConversationMessageDto> messages) {
            return super.extra(MESSAGES_EXTRA, messages);
        }

        public ImagePreviewPagerActivity_.IntentBuilder_ allowAddCaption(boolean allowAddCaption) {
            return super.extra(ALLOW_ADD_CAPTION_EXTRA, allowAddCaption);
        }

    }

}
