/*
 * Wires EnAddContactActivity at runtime by injecting the system service, beans and intent extras,
 * binding views and click listeners, running initViews and posting showSelectRoleDialog to the UI
 * thread. In onCreate a private notifier is swapped in so that init_ registers this activity as
 * its listener. setContentView then makes that notifier call onViewChanged, which looks up the
 * views and finishes with initViews. The nested IntentBuilder_ packs the four extras under the
 * keys that injectExtras_ reads, and starts the activity from a context, a framework fragment or a
 * support fragment.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnSelectOptionItemAdapter_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.ArrayList;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnAddContactActivity_
    extends EnAddContactActivity
    implements HasViews, OnViewChangedListener
{

    public final static String GROUP_ID_EXTRA = "group_id";
    public final static String EID_EXTRA = "eid";
    public final static String SELECTED_EN_RECIPS_EXTRA = "selected_en_contact";
    public final static String GROUP_NAME_EXTRA = "group_name";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so that
        // registerOnViewChangedListener in init_ lands on this activity's own notifier; the
        // previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras and beans are set before super.onCreate, so the parent's onCreate and anything it
        // triggers already see them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged through the override below; the view fields are
        // filled only from this point on.
        setContentView(R.layout.en_add_contact);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong type parameter fails only at the caller's assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        engine = MessagingEngine_.getInstance_(this);
        selectOptionItemAdapter = EnSelectOptionItemAdapter_.getInstance_(this);
        enContactHelper = EnContactHelper_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload reruns onViewChanged, so views are looked up and listeners
        // attached again whenever the content is replaced.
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

    public static EnAddContactActivity_.IntentBuilder_ intent(Context context) {
        return new EnAddContactActivity_.IntentBuilder_(context);
    }

    public static EnAddContactActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EnAddContactActivity_.IntentBuilder_(fragment);
    }

    public static EnAddContactActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnAddContactActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rlRole = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_role));
        tvRoleSelect = ((TextView) hasViews.internalFindViewById(R.id.tv_role_select));
        btnAddContact = ((Button) hasViews.internalFindViewById(R.id.btn_en_add_contact_action));
        btnCancel = ((Button) hasViews.internalFindViewById(R.id.btn_en_add_contact_cancel));
        // A view missing from the layout leaves its field null and gets no listener; the other
        // views are still wired.
        if (btnAddContact!= null) {
            btnAddContact.setOnClickListener(new View.OnClickListener() {


                                                 @Override
                                                 public void onClick(View view) {
                                                     clickOnAddContact();
                                                 }

                                             }
            );
        }
        if (btnCancel!= null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {


                                             @Override
                                             public void onClick(View view) {
                                                 clickOnCancel();
                                             }

                                         }
            );
        }
        if (rlRole!= null) {
            rlRole.setOnClickListener(new View.OnClickListener() {


                                          @Override
                                          public void onClick(View view) {
                                              clickOnSelectRole();
                                          }

                                      }
            );
        }
        // initViews runs last, after every view field and listener has been set.
        initViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Keys missing from the intent leave their fields unchanged instead of resetting them to
        // null.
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
            if (extras_.containsKey(SELECTED_EN_RECIPS_EXTRA)) {
                selectedEnRecips = extras_.getParcelableArrayList(SELECTED_EN_RECIPS_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent rereads the extras, overwriting only the fields whose keys it carries.
        injectExtras_();
    }

    @Override
    protected void showSelectRoleDialog() {
        // The parent body is posted to the main thread with no delay, so this method may be called
        // from any thread, including from the role fetch handler.
        UiThreadExecutor.runTask("", new Runnable() {
    @Override
    public void run() {
        EnAddContactActivity_.super.showSelectRoleDialog();
    }
}
        , 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnAddContactActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EnAddContactActivity_.class);
        }

        /**
         * Uses the fragment's activity as the context and keeps the fragment so that
         * startForResult can route the result back to it.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnAddContactActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnAddContactActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Starts from the support fragment first, then the framework fragment, then an Activity
         * context. A context that is not an Activity can only start the activity plainly and gets
         * no result back. The support fragment path does not pass lastOptions.
         */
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
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores one extra under its key and returns the builder so calls can be
         * chained.
         */
        public EnAddContactActivity_.IntentBuilder_ eid(String eid) {
            return ((EnAddContactActivity_.IntentBuilder_) super.extra(EID_EXTRA, eid));
        }

        public EnAddContactActivity_.IntentBuilder_ groupId(String groupId) {
            return ((EnAddContactActivity_.IntentBuilder_) super.extra(GROUP_ID_EXTRA, groupId));
        }

        public EnAddContactActivity_.IntentBuilder_ groupName(String groupName) {
            return ((EnAddContactActivity_.IntentBuilder_) super.extra(GROUP_NAME_EXTRA, groupName));
        }

        public EnAddContactActivity_.IntentBuilder_ selectedEnRecips(ArrayList<EnterpriseRecipient> selectedEnRecips) {
            return ((EnAddContactActivity_.IntentBuilder_) super.extra(SELECTED_EN_RECIPS_EXTRA, selectedEnRecips));
        }

    }

}
