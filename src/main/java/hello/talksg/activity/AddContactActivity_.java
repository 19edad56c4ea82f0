/*
 * Concrete subclass of AddContactActivity that wires its annotated members and offers an intent
 * builder for starting it. onCreate registers itself as the view listener, fills contactHelper and
 * engine from the helpers' getInstance_ factories and reads the phone extra before the base
 * onCreate runs. setContentView then fires onViewChanged, which binds the views, hooks the add
 * button to clickOnAdd and calls initViews. IntentBuilder_ carries the phone extra and launches
 * from a Context, a framework Fragment or a support Fragment.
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
import android.widget.EditText;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.ContactHelper_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddContactActivity_
    extends AddContactActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Must match the key on AddContactActivity's phone extra; both the builder and injectExtras_
     * use it.
     */
    public final static String PHONE_EXTRA = "add_phone_number";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only for init_ and super.onCreate, and the previous
        // one is put back afterwards, so listeners registered here go to this activity's own
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the extras are read, so initViews, reached through onViewChanged, already
        // sees phone.
        setContentView(R.layout.add_contact);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        contactHelper = ContactHelper_.getInstance_(this);
        engine = MessagingEngine_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView form notifies the listener, so views are bound again whenever the
        // content is replaced.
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

    public static AddContactActivity_.IntentBuilder_ intent(Context context) {
        return new AddContactActivity_.IntentBuilder_(context);
    }

    public static AddContactActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AddContactActivity_.IntentBuilder_(fragment);
    }

    public static AddContactActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new AddContactActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tvPhone = ((TextView) hasViews.internalFindViewById(R.id.tv_add_contact_num));
        etFirstName = ((EditText) hasViews.internalFindViewById(R.id.et_add_contact_first_name));
        etMiddleName = ((EditText) hasViews.internalFindViewById(R.id.et_add_contact_middle_name));
        etLastName = ((EditText) hasViews.internalFindViewById(R.id.et_add_contact_last_name));
        btnAdd = ((Button) hasViews.internalFindViewById(R.id.btn_add_contact));
        // Guards layouts without the add button; the other view fields are simply assigned
        // whatever the lookup returns.
        if (btnAdd!= null) {
            btnAdd.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    AddContactActivity_.this.clickOnAdd();
                }

            });
        }
        // Called last so every view field is set before initViews reads tvPhone.
        initViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Leaves phone untouched when there are no extras or the key is absent, so it stays
            // null on a launch without the extra.
            if (extras_.containsKey(PHONE_EXTRA)) {
                phone = extras_.getString(PHONE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Reads the extras again so a replacement Intent updates phone; tvPhone, already showing
        // the old number, is not refreshed here.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AddContactActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AddContactActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), AddContactActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), AddContactActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Prefers the support fragment, then the framework fragment, so the result goes back
            // to the fragment that asked. A plain non-Activity Context can only start the screen
            // without a result, so requestCode is dropped in that case.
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

        public AddContactActivity_.IntentBuilder_ phone(String phone) {
            return super.extra(PHONE_EXTRA, phone);
        }

    }

}
