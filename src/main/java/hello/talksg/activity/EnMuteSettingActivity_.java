/*
 * Subclass of EnMuteSettingActivity that supplies its helpers and launch data. Before the parent's
 * onCreate, it gets the EnContactHelper_ and EnConversationHelper_ instances and reads the
 * thread_id, en_ns_id and en_mute_until extras. Setting the layout then binds the mute status view
 * and calls initViews, which needs both muteStatus and enMuteUntil to be ready. IntentBuilder_
 * writes the same three extras and starts the screen from an activity or from either kind of
 * fragment.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnMuteSettingActivity_
    extends EnMuteSettingActivity
    implements HasViews, OnViewChangedListener
{


    public final static String THREAD_ID_EXTRA = "thread_id";
    public final static String EN_NS_ID_EXTRA = "en_ns_id";
    public final static String EN_MUTE_UNTIL_EXTRA = "en_mute_until";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is made current only while init_ and the parent's onCreate run,
        // so init_'s registration lands on it; the previous notifier is restored before the layout
        // is set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the previous notifier is back in place; the notification goes through this
        // activity's own notifier, on which init_ registered the activity, so onViewChanged still
        // fires.
        setContentView(R.layout.en_mute_setting);
    }

    @SuppressWarnings({
        "UnusedDeclaration"
    })
    @Override
    public < T extends View > T internalFindViewById(int id) {
        // Unchecked cast: a view of another type under the id fails with ClassCastException where
        // the caller assigns it.
        return ((T)(findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both helpers are assigned before super.onCreate, so they already exist when initViews
        // and later updateUI use them.
        this.enContactHelper = EnContactHelper_.getInstance_(this);
        this.enConversationHelper = EnConversationHelper_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies after the layout is set, which starts view
        // binding in onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EnMuteSettingActivity_.IntentBuilder_ intent(Context context) {
        return new EnMuteSettingActivity_.IntentBuilder_(context);
    }

    public static EnMuteSettingActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnMuteSettingActivity_.IntentBuilder_(supportFragment);
    }

    public static EnMuteSettingActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new EnMuteSettingActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        muteStatus = ((TextView) hasViews.internalFindViewById(R.id.en_mute_status));
        // initViews runs only after muteStatus is bound, because setMuteInfo writes to that view
        // straight away.
        initViews();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(EN_MUTE_UNTIL_EXTRA)) {
                // When the extra is absent, the field keeps its default of 0, which setMuteInfo
                // shows as "Unmuted".
                this.enMuteUntil = extras_.getLong(EN_MUTE_UNTIL_EXTRA);
            }
            if (extras_.containsKey(EN_NS_ID_EXTRA)) {
                this.enNsId = extras_.getString(EN_NS_ID_EXTRA);
            }
            if (extras_.containsKey(THREAD_ID_EXTRA)) {
                this.threadId = extras_.getString(THREAD_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replacement intent's extras overwrite the fields; keys it lacks keep their earlier
        // values.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnMuteSettingActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragment;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, hello.talksg.activity.EnMuteSettingActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), hello.talksg.activity.EnMuteSettingActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), hello.talksg.activity.EnMuteSettingActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch target priority is support fragment, then platform fragment, then an Activity
            // context. A non-Activity context falls back to startActivity, which ignores
            // requestCode and returns no result.
            if (fragment!= null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public EnMuteSettingActivity_.IntentBuilder_ threadId(String threadId) {
            return super.extra("thread_id", threadId);
        }

        public EnMuteSettingActivity_.IntentBuilder_ enNsId(String enNsId) {
            return super.extra("en_ns_id", enNsId);
        }

        public EnMuteSettingActivity_.IntentBuilder_ enMuteUntil(long enMuteUntil) {
            // Stored as a long, which matches the getLong read in injectExtras_.
            return super.extra("en_mute_until", enMuteUntil);
        }

    }

}
