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
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.ArrayList;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that reads the namespace and recipient extras, binds the role list and the everyone box, then runs initViews.
 */
public final class EnRoleSelectNewActivity_
    extends EnRoleSelectNewActivity
    implements HasViews, OnViewChangedListener
{

    public final static String EN_NS_ID_EXTRA = "en_ns_id";
    public final static String SELECTED_EN_RECIPS_EXTRA = "selected_en_recips";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.en_addr_book_role_select);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    public static EnRoleSelectNewActivity_.IntentBuilder_ intent(Context context) {
        return new EnRoleSelectNewActivity_.IntentBuilder_(context);
    }

    public static EnRoleSelectNewActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EnRoleSelectNewActivity_.IntentBuilder_(fragment);
    }

    public static EnRoleSelectNewActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnRoleSelectNewActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.lvRoles = hasViews.internalFindViewById(R.id.lv_en_addr_book_role_select);
        this.cbEveryone = hasViews.internalFindViewById(R.id.cb_en_addr_book_everyone);
        View view_cb_en_addr_book_everyone = hasViews.internalFindViewById(R.id.cb_en_addr_book_everyone);
        if (view_cb_en_addr_book_everyone!= null) {
            view_cb_en_addr_book_everyone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EnRoleSelectNewActivity_.this.checkedChangeCBEveryone();
                }

            }
            );
        }
        initViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(EN_NS_ID_EXTRA)) {
                this.enNsId = extras_.getString(EN_NS_ID_EXTRA);
            }
            if (extras_.containsKey(SELECTED_EN_RECIPS_EXTRA)) {
                this.selectedEnRecips = extras_.getParcelableArrayList(SELECTED_EN_RECIPS_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnRoleSelectNewActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, EnRoleSelectNewActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnRoleSelectNewActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnRoleSelectNewActivity_.class);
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
            return new PostActivityStarter(context);
        }


        public EnRoleSelectNewActivity_.IntentBuilder_ enNsId(String enNsId) {
            return super.extra(EN_NS_ID_EXTRA, enNsId);
        }

        public EnRoleSelectNewActivity_.IntentBuilder_ selectedEnRecips(ArrayList<EnterpriseRecipient> selectedEnRecips) {
            return super.parcelableArrayListExtra(SELECTED_EN_RECIPS_EXTRA, selectedEnRecips);
        }

    }

}
