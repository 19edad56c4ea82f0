/*
 * Subclass of EnInvitePINDetailActivity that prepares the invite PIN detail screen. Before the
 * parent's onCreate runs, it gets the MessagingEngine_ instance and copies the eid, group id,
 * group name, PIN and role extras into inherited fields. It then sets the layout, which binds the
 * PIN text views and the copy, share, QR code and reset rows and calls afterViews. The nested
 * IntentBuilder_ writes those same extras and starts the screen from an activity, a support
 * fragment or a platform fragment, and the extras are read again whenever setIntent replaces the
 * intent.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.core.MessagingEngine_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnInvitePINDetailActivity_
    extends EnInvitePINDetailActivity
    implements HasViews, OnViewChangedListener
{


    public final static String GROUP_ID_EXTRA = "group_id";
    public final static String GROUP_NAME_EXTRA = "group_name";
    public final static String EID_EXTRA = "eid";
    public final static String PIN_EXTRA = "pin";
    public final static String ROLE_EXTRA = "role";
    /**
     * Per-instance notifier: only listeners registered while it is the current notifier are told
     * when this activity's content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is made current so that init_ registers the activity on it, and
        // the previous notifier is restored after super.onCreate so other instances keep theirs.
        // The layout is set only after that, so onViewChanged and afterViews run after the
        // parent's onCreate has finished.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so engine and the extra fields already hold their
        // values while the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.en_invite_pin_detail_layout);
    }

    @SuppressWarnings({
        "UnusedDeclaration"
    })
    @Override
    public < T extends View > T internalFindViewById(int id) {
        // Unchecked cast: the type the caller assigns to decides T, so a view of the wrong type
        // for the id fails with ClassCastException at the caller's assignment.
        return ((T)(findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.engine = MessagingEngine_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies only after the layout is in place, and that
        // notification is what starts the view lookups in onViewChanged.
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

    public static EnInvitePINDetailActivity_.IntentBuilder_ intent(Context context) {
        return new EnInvitePINDetailActivity_.IntentBuilder_(context);
    }

    public static EnInvitePINDetailActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnInvitePINDetailActivity_.IntentBuilder_(supportFragment);
    }

    public static EnInvitePINDetailActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new EnInvitePINDetailActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup gives null if the id is not in the current layout; afterViews is called only
        // once all six fields have been assigned.
        tvPin = ((TextView) hasViews.internalFindViewById(R.id.tv_pin));
        tvPinExpiry = ((TextView) hasViews.internalFindViewById(R.id.tv_pin_expiry));
        copyPin = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_copy_pin));
        sharePin = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_share_pin));
        genQRCode = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_gen_qr_code));
        resetPin = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_reset_pin));
        afterViews();
    }

    private void injectExtras_() {
        // Only keys that are present overwrite fields, so a missing key leaves its field as it was
        // (null on the first injection), and a null extras bundle changes nothing.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(EID_EXTRA)) {
                this.eid = extras_.getString(EID_EXTRA);
            }
            if (extras_.containsKey(GROUP_ID_EXTRA)) {
                this.groupId = extras_.getString(GROUP_ID_EXTRA);
            }
            if (extras_.containsKey(GROUP_NAME_EXTRA)) {
                this.groupName = extras_.getString(GROUP_NAME_EXTRA);
            }
            if (extras_.containsKey(PIN_EXTRA)) {
                this.pin = extras_.getString(PIN_EXTRA);
            }
            if (extras_.containsKey(ROLE_EXTRA)) {
                this.role = extras_.getString(ROLE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading after setIntent lets a new intent's extras replace the fields; keys missing
        // from the new intent keep their previous values.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnInvitePINDetailActivity_.IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, depending on which constructor was used; both
         * are null when the builder was made from a Context.
         */
        private android.support.v4.app.Fragment fragment;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, hello.talksg.activity.EnInvitePINDetailActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            // The fragment's host activity serves as the builder's context.
            super(fragment.getActivity(), hello.talksg.activity.EnInvitePINDetailActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), hello.talksg.activity.EnInvitePINDetailActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch target priority is support fragment, then platform fragment, then the context
            // as an Activity. Only the last fallback, a non-Activity context, uses plain
            // startActivity, so requestCode is dropped there and no result comes back.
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

        public EnInvitePINDetailActivity_.IntentBuilder_ eid(String eid) {
            // The literal key matches EID_EXTRA, which injectExtras_ reads on the receiving side;
            // each setter below pairs with its constant in the same way.
            return super.extra("eid", eid);
        }

        public EnInvitePINDetailActivity_.IntentBuilder_ groupId(String groupId) {
            return super.extra("group_id", groupId);
        }

        public EnInvitePINDetailActivity_.IntentBuilder_ groupName(String groupName) {
            return super.extra("group_name", groupName);
        }

        public EnInvitePINDetailActivity_.IntentBuilder_ pin(String pin) {
            return super.extra("pin", pin);
        }

        public EnInvitePINDetailActivity_.IntentBuilder_ role(String role) {
            return super.extra("role", role);
        }

    }

}
