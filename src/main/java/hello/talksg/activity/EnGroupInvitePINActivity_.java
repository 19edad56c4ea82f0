/*
 * Concrete subclass of EnGroupInvitePINActivity that carries out what its annotations ask for: it
 * reads the three string extras, gets the MessagingEngine, looks up the views by id and calls
 * afterViews once the content view is set. onCreate installs this instance's OnViewChangedNotifier
 * around init_, so the listener registered there lands on it. Each setContentView overload then
 * fires that notifier, which runs onViewChanged. updateUI is forwarded to the UI thread through
 * UiThreadExecutor. IntentBuilder_ builds intents that start this activity from a Context or from
 * either kind of Fragment.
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
import android.widget.ScrollView;
import android.widget.TextView;

import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.MessagingEngine_;

import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnGroupInvitePINActivity_
    extends EnGroupInvitePINActivity
    implements HasViews, OnViewChangedListener
{

    public final static String EID_EXTRA = "eid";
    public final static String GROUP_ID_EXTRA = "group_id";
    public final static String GROUP_NAME_EXTRA = "group_name";
    /**
     * Owned by this instance; listeners registered while it is the installed notifier end up here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was installed before, so it can be put back
        // once super.onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the old notifier keeps registrations made elsewhere off this instance's
        // notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged and then afterViews, which uses the engine and
        // extras, so init_ has to run before this call.
        setContentView(hello.talksg.R.layout.en_group_invite_pin_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; a view of the wrong type fails with ClassCastException at the
        // assignment in onViewChanged.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Assigned before the views are bound, because afterViews calls loadGroupPIN, which uses
        // engine.
        engine = MessagingEngine_.getInstance_(this);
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
        // afterViews is called only after all three view fields have been assigned.
        sv = ((ScrollView) hasViews.internalFindViewById(hello.talksg.R.id.sv_group_invite_pins));
        lvRoles = ((ScrollDisabledListView) hasViews.internalFindViewById(hello.talksg.R.id.lv_roles));
        tvDescription = ((TextView) hasViews.internalFindViewById(hello.talksg.R.id.tv_group_invite_pin_descip2));
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // A missing bundle or key leaves the field as it was, which is null on first creation.
        if (extras_!= null) {
            if (extras_.containsKey(EID_EXTRA)) {
                eid = extras_.getString(EID_EXTRA);
            }
            if (extras_.containsKey(GROUP_ID_EXTRA)) {
                groupId = extras_.getString(GROUP_ID_EXTRA);
            }
            if (extras_.containsKey(GROUP_NAME_EXTRA)) {
                groupName = extras_.getString(GROUP_NAME_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras so the fields follow the new intent; it does not start a reload by
        // itself.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    protected void updateUI(final Map<String, String> rolePinMap, final int errCode, final String errMsg) {
        // Runs the parent's updateUI on the main thread with no delay and an empty task id.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EnGroupInvitePINActivity_.super.updateUI(rolePinMap, errCode, errMsg);
            }
        }, 0);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnGroupInvitePINActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, EnGroupInvitePINActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnGroupInvitePINActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnGroupInvitePINActivity_.class);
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
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Handed back so callers can chain what happens after the start.
            return new PostActivityStarter(context);
        }

        public EnGroupInvitePINActivity_.IntentBuilder_ eid(String eid) {
            // Each setter stores its value under the same key that injectExtras_ reads and returns
            // the builder for chaining.
            return super.extra(EID_EXTRA, eid);
        }

        public EnGroupInvitePINActivity_.IntentBuilder_ groupId(String groupId) {
            return super.extra(GROUP_ID_EXTRA, groupId);
        }

        public EnGroupInvitePINActivity_.IntentBuilder_ groupName(String groupName) {
            return super.extra(GROUP_NAME_EXTRA, groupName);
        }

    }

}
