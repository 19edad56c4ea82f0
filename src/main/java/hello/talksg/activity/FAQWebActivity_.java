/*
 * Subclass of FAQWebActivity that fills its annotated fields and starts its setup. onCreate builds
 * the preference accessor and registers itself for view-change events, then sets the layout. Every
 * setContentView variant then notifies listeners, so onViewChanged binds the WebView and calls
 * initViews. The static intent methods return a builder that can launch this class from a Context,
 * a framework Fragment or a support Fragment.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FAQWebActivity_ extends FAQWebActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps the static current notifier, so registerOnViewChangedListener
        // inside init_ attaches to this instance's notifier. The previous notifier is put back
        // once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so mPref is set and the listener is registered before any
        // base-class onCreate code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here fires notifyViewChanged and then onViewChanged, so initWebView
        // runs during onCreate, after the layout has been inflated.
        setContentView(R.layout.faq_webview);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        mPref = new TalkSGPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the super call guarantees that the views exist when listeners look them
        // up.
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

    public static FAQWebActivity_ .IntentBuilder_ intent(Context context) {
        return new FAQWebActivity_ .IntentBuilder_(context);
    }

    public static FAQWebActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new FAQWebActivity_ .IntentBuilder_(fragment);
    }

    public static FAQWebActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new FAQWebActivity_ .IntentBuilder_(fragment);
    }

    public void onViewChanged(HasViews hasViews) {
        // webView must be bound before initViews, because initWebView uses it straight away.
        webView = ((WebView) hasViews.internalFindViewById(R.id.wv_faq_web));
        initViews();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, FAQWebActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is used as the launching context, while the fragment itself
            // is kept for startForResult.
            super(fragment.getActivity(), FAQWebActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), FAQWebActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // The support-fragment call passes no launch options, so lastOptions is not
                // applied on this route.
                fragmentSupport_ .startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_ .startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive results, so requestCode
                        // is dropped and the activity is simply started.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
