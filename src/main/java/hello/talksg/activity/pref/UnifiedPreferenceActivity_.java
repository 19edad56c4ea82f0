/*
 * Subclass that fills the parent's injected fields and the nsAuthNeeded extra before the parent's
 * onCreate runs, and provides an intent builder for launching this screen. onCreate installs this
 * instance's view-change notifier while init_ and the parent's creation run, then restores the
 * previous one. Each setContentView override notifies the listeners registered on that notifier.
 * IntentBuilder_ remembers whether it was built from a support fragment, a framework fragment or a
 * plain context, and startForResult uses that to choose how to launch.
 */
package hello.talksg.activity.pref;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.TsCacheHelper_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UnifiedPreferenceActivity_
    extends UnifiedPreferenceActivity
    implements HasViews
{

    public final static String NS_AUTH_NEEDED_EXTRA = "nsAuthNeeded";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Listeners registered during init_ and super.onCreate attach to this instance's notifier.
        // The previous notifier is restored afterwards so it is not left in place.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate so that mPref, tsCacheHelper and the extra are
        // already set when the parent's creation and its preference callbacks use them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mPref = new TalkSGPref_(this);
        // Fills the parent's inflater field, which the delayed auth dialog relies on.
        inflater = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
        tsCacheHelper = TsCacheHelper_.getInstance_(this);
        engine = MessagingEngine_.getInstance_(this);
        shThread = SingleHandlerThread_.getInstance_(this);
        injectExtras_();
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

    public static UnifiedPreferenceActivity_ .IntentBuilder_ intent(Context context) {
        return new UnifiedPreferenceActivity_ .IntentBuilder_(context);
    }

    public static UnifiedPreferenceActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new UnifiedPreferenceActivity_ .IntentBuilder_(fragment);
    }

    public static UnifiedPreferenceActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new UnifiedPreferenceActivity_ .IntentBuilder_(supportFragment);
    }

    /**
     * If the bundle is null or lacks the key, nsAuthNeeded keeps its current value rather than
     * being reset.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(NS_AUTH_NEEDED_EXTRA)) {
                nsAuthNeeded = extras_.getString(NS_AUTH_NEEDED_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Extras are read again so that a replacing intent's nsAuthNeeded overwrites the field.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<UnifiedPreferenceActivity_ .IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, UnifiedPreferenceActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), UnifiedPreferenceActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), UnifiedPreferenceActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment takes priority, then the framework fragment, then the context,
            // matching whichever constructor created the builder.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // With a context that is not an Activity, a plain startActivity is used,
                        // so requestCode is dropped and no result comes back.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public UnifiedPreferenceActivity_ .IntentBuilder_ nsAuthNeeded(String nsAuthNeeded) {
            // Stored under NS_AUTH_NEEDED_EXTRA, the same key injectExtras_ reads on the receiving
            // side.
            return super.extra(NS_AUTH_NEEDED_EXTRA, nsAuthNeeded);
        }

    }

}
