/*
 * Subclass of ContactDetailActivity that fills the contact helper and the intent extras, binds the
 * layout's views, and offers a fluent intent builder for launching it. onCreate installs this
 * activity's own OnViewChangedNotifier. While it is current, init_ registers the activity as a
 * listener, sets contactHelper and reads contactId and phone from the intent. The previous
 * notifier is then restored. The later setContentView call notifies that listener, so
 * onViewChanged looks up the five views and only then calls initViews. Whenever setIntent replaces
 * the intent, the extras are read again.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.core.helper.ContactHelper_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactDetailActivity_
  extends ContactDetailActivity
  implements HasViews, OnViewChangedListener
{

    public final static String CONTACT_ID_EXTRA = "contact_id";
    public final static String PHONE_EXTRA = "contact_phone";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current, so this one must be
        // installed before init_ runs. Restoring the previous one afterwards keeps later
        // registrations off this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The instance field still holds this activity as a listener after the swap is undone, so
        // the setContentView override below triggers onViewChanged.
        setContentView(R.layout.contact_detail);
    }

    /**
     * The cast is unchecked and T comes from the caller's expected type, so a wrong view type
     * fails with ClassCastException where the result is assigned, not here.
     */
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
            // Assigned before super.onCreate, so contactHelper is already set when the base
            // class's onCreate and initViews run.
            contactHelper = ContactHelper_.getInstance_(this);
        this.injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies only after the content is in place, so
        // onViewChanged can find the views; calling any of them again rebinds the fields and
        // reruns initViews.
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

    public static ContactDetailActivity_.IntentBuilder_ intent(Context context) {
        return new ContactDetailActivity_.IntentBuilder_(context);
    }

    public static ContactDetailActivity_.IntentBuilder_ intent(android.app.Fragment supportFragment) {
        return new ContactDetailActivity_.IntentBuilder_(supportFragment);
    }

    public static ContactDetailActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new ContactDetailActivity_.IntentBuilder_(fragment);
    }

    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id missing from the current layout, which would leave
        // the matching field null.
        ivPhoto = ((ImageView) hasViews.internalFindViewById(R.id.iv_contact_detail_pic));
        ivRegistered = ((ImageView) hasViews.internalFindViewById(R.id.iv_contact_detail_talksg));
        tvName = ((TextView) hasViews.internalFindViewById(R.id.tv_contact_detail_name));
        btnCall = ((Button) hasViews.internalFindViewById(R.id.b_contact_detail_call));
        btnSendMsg = ((Button) hasViews.internalFindViewById(R.id.b_contact_detail_send_msg));
        // Called only after all five view fields are assigned.
        initViews();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // A missing bundle or key leaves contactId and phone unchanged rather than resetting them.
        if (extras_!= null) {
            if (extras_.containsKey(CONTACT_ID_EXTRA)) {
                contactId = extras_.getLong(CONTACT_ID_EXTRA);
            }
            if (extras_.containsKey(PHONE_EXTRA)) {
                phone = extras_.getString(PHONE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras so the fields follow the new intent; views already bound are not
        // refreshed here.
        super.setIntent(newIntent);
        this.injectExtras_();
    }

    /**
     * contactId and phone store their values under the same keys that injectExtras_ reads back.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ContactDetailActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ContactDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ContactDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ContactDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch source is chosen in priority order: support fragment (without the options
            // bundle), framework fragment, activity context, and last a plain context, which uses
            // startActivity and so drops the request code.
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
            return new PostActivityStarter(context);
        }

        public ContactDetailActivity_.IntentBuilder_ contactId(long contactId) {
            return super.extra(CONTACT_ID_EXTRA, contactId);
        }

        public ContactDetailActivity_.IntentBuilder_ phone(String phone) {
            return super.extra(PHONE_EXTRA, phone);
        }

    }

}
