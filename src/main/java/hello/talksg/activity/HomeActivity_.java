/*
 * Subclass of HomeActivity that fills its injected fields, binds its views, reads launch extras
 * and runs two inherited tasks in the background. Before the parent onCreate, init_ creates the
 * preference wrapper, fetches the inflater and input method services and the helper instances,
 * copies extras into fields and calls afterInject. After it, setting home_activity triggers
 * onViewChanged, which binds the share bar and connectivity text and calls initViews. The nested
 * builder writes extras under the same keys that injectExtras_ reads, and setIntent re-reads them
 * for a newly set intent.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnSearchHelper_;
import hello.talksg.util.EnAddressBookCacheUtil_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HomeActivity_
    extends HomeActivity
    implements HasViews, OnViewChangedListener {

    /**
     * Extra keys shared by the builder setters and injectExtras_; a caller that fills an Intent
     * directly must use these same strings.
     */
    public final static String TAB_INDEX_EXTRA = "tab_index";
    public final static String CID_EXTRA = "cid";
    public final static String EID_EXTRA = "eid";
    public final static String PIN_EXTRA = "pin";
    public final static String SHARED_TEXT_EXTRA = "text";
    public final static String IMAGE_URI_EXTRA = "stream";
    public final static String IMAGE_URIS_EXTRA = "list_stream";
    public final static String IS_FROM_TALK_SG_ACTIVITY_EXTRA = "isFromTalkSGActivity";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Helpers and extras are in place before super.onCreate runs, so the parent's onCreate and
        // afterInject can use them; views are still unbound at that point.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Views are bound only when this layout is set, so initViews runs after the parent's
        // onCreate has returned.
        setContentView(R.layout.home_activity);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPref = new TalkSGPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        enSearchHelper = EnSearchHelper_.getInstance_(this);
        engine = MessagingEngine_.getInstance_(this);
        shThread = SingleHandlerThread_.getInstance_(this);
        enAddressBookCacheUtil = EnAddressBookCacheUtil_.getInstance_(this);
        conversationHelper = ConversationHelper_.getInstance_(this);
        encHelper = EnConversationHelper_.getInstance_(this);
        // Extras are copied before afterInject so that method already sees tabIndex, cid and the
        // other launch values.
        injectExtras_();
        afterInject();
    }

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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both views are looked up before initViews, which is called last.
        rlShareInfoBar = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_share_info_bar));
        tvNoConnectivity = ((TextView) hasViews.internalFindViewById(R.id.tv_no_connectivity));
        initViews();
    }

    /**
     * Only keys present in the extras are copied, so a field keeps its previous value when a later
     * intent omits that key; with no extras at all nothing changes. tabIndex, cid, eid, pin and
     * the shared text are read as strings and isFromTalkSGActivity as a boolean, so a value of
     * another type under these keys reads as null or false.
     */
    private void injectExtras_() {
        final Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(TAB_INDEX_EXTRA)) {
                tabIndex = extras_.getString(TAB_INDEX_EXTRA);
            }
            if (extras_.containsKey(CID_EXTRA)) {
                cid = extras_.getString(CID_EXTRA);
            }
            if (extras_.containsKey(EID_EXTRA)) {
                eid = extras_.getString(EID_EXTRA);
            }
            if (extras_.containsKey(PIN_EXTRA)) {
                pin = extras_.getString(PIN_EXTRA);
            }
            if (extras_.containsKey(SHARED_TEXT_EXTRA)) {
                sharedText = extras_.getString(SHARED_TEXT_EXTRA);
            }
            if (extras_.containsKey(IMAGE_URI_EXTRA)) {
                // A single shared image arrives as a Parcelable Uri under the stream key; several
                // arrive as a Uri list under list_stream.
                imageUri = ((Uri) extras_.getParcelable(IMAGE_URI_EXTRA));
            }
            if (extras_.containsKey(IMAGE_URIS_EXTRA)) {
                imageUris = extras_.getParcelableArrayList(IMAGE_URIS_EXTRA);
            }
            if (extras_.containsKey(IS_FROM_TALK_SG_ACTIVITY_EXTRA)) {
                isFromTalkSGActivity = extras_.getBoolean(IS_FROM_TALK_SG_ACTIVITY_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Calling super first makes getIntent return the new intent before the extras are re-read;
        // fields from the old intent survive where the new one lacks a key.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_> {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, HomeActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), HomeActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), HomeActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if ((context instanceof Activity)) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores its value under the matching key constant and returns the builder for
         * chaining.
         */
        public HomeActivity_.IntentBuilder_ tabIndex(String tabIndex) {
            return ((HomeActivity_.IntentBuilder_) super.extra(TAB_INDEX_EXTRA, tabIndex));
        }

        public HomeActivity_.IntentBuilder_ cid(String cid) {
            return ((HomeActivity_.IntentBuilder_) super.extra(CID_EXTRA, cid));
        }

        public HomeActivity_.IntentBuilder_ eid(String eid) {
            return ((HomeActivity_.IntentBuilder_) super.extra(EID_EXTRA, eid));
        }

        public HomeActivity_.IntentBuilder_ pin(String pin) {
            return ((HomeActivity_.IntentBuilder_) super.extra(PIN_EXTRA, pin));
        }

        public HomeActivity_.IntentBuilder_ sharedText(String sharedText) {
            return ((HomeActivity_.IntentBuilder_) super.extra(SHARED_TEXT_EXTRA, sharedText));
        }

        public HomeActivity_.IntentBuilder_ imageUri(Uri imageUri) {
            return ((HomeActivity_.IntentBuilder_) super.extra(IMAGE_URI_EXTRA, imageUri));
        }

        public HomeActivity_.IntentBuilder_ imageUris(ArrayList<Uri> imageUris) {
            return ((HomeActivity_.IntentBuilder_) super.extra(IMAGE_URIS_EXTRA, imageUris));
        }

        public HomeActivity_.IntentBuilder_ isFromTalkSGActivity(boolean isFromTalkSGActivity) {
            return ((HomeActivity_.IntentBuilder_) super.extra(IS_FROM_TALK_SG_ACTIVITY_EXTRA, isFromTalkSGActivity));
        }

    }

    /**
     * Runs the parent permission check as a BackgroundExecutor task delayed by 2000 ms, so this
     * method returns at once. A throwable goes to the default uncaught exception handler instead
     * of ending inside the executor task.
     */
    @Override
    protected void checkOptionalPermission() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2000L, "") {

            @Override
            public void execute() {
                try {
                    HomeActivity_ .super.checkOptionalPermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Uses the same background pattern as checkOptionalPermission: the parent rebuild starts 2000
     * ms later on the executor, so callers cannot assume it has run when this returns.
     */
    @Override
    void startEnSyncRebuild() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2000L, "") {

            @Override
            public void execute() {
                try {
                    HomeActivity_ .super.startEnSyncRebuild();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
