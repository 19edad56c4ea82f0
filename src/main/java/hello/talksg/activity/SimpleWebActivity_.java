/*
 * Prepares the web screen. url is read from the extras before the base onCreate runs, and the
 * faq_webview layout is set afterwards. The view-change callback that follows binds webView and
 * then calls initViews, so initViews sees both the url and the view. The builder writes url under
 * the same key that injectExtras_ reads. A later setIntent updates only the url field.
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

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that reads the url extra and binds the web view, then runs initViews.
 */
public final class SimpleWebActivity_
    extends SimpleWebActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Shared by the url setter and injectExtras_. An intent built with any other key leaves url
     * unset.
     */
    public final static String URL_EXTRA = "url";
    /**
     * Collects the listener registered in init_ and fires it on every setContentView call.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this notifier so init_ registers on it. The previous notifier is restored after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so url is already set when the base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Fires onViewChanged, which assigns webView and calls initViews.
        setContentView(R.layout.faq_webview);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: webView's declared type decides it, and a mismatch fails at that
        // assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on the notifier swapped in by onCreate, not on whichever notifier was current
        // before.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * Every overload notifies, so setting content again reruns initViews.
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
    public static SimpleWebActivity_.IntentBuilder_ intent(Context context) {
        return new SimpleWebActivity_.IntentBuilder_(context);
    }

    public static SimpleWebActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SimpleWebActivity_.IntentBuilder_(fragment);
    }

    public static SimpleWebActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SimpleWebActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Assigned before initViews, so initViews can use both webView and the url injected
        // earlier.
        this.webView = hasViews.internalFindViewById(R.id.wv_faq_web);
        initViews();
    }

    private void injectExtras_() {
        // A missing bundle or url key leaves url as the base class set it.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(URL_EXTRA)) {
                this.url = extras_.getString(URL_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Only url is refreshed. webView and initViews are not touched here.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SimpleWebActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, SimpleWebActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SimpleWebActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SimpleWebActivity_.class);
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


        /**
         * Stores the address under "url", which injectExtras_ assigns to url before initViews
         * runs.
         */
        public SimpleWebActivity_.IntentBuilder_ url(String url) {
            return super.extra(URL_EXTRA, url);
        }

    }

}
