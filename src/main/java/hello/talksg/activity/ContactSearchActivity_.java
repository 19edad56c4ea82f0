/*
 * Subclass of ContactSearchActivity that reads the selected_en_recips extra, binds the
 * RecyclerView and ExpandableListView, and offers a fluent intent builder. onCreate swaps in this
 * activity's own OnViewChangedNotifier so that init_ can register the activity and read the extras
 * before super.onCreate. It then restores the previous notifier and sets the layout. That
 * setContentView call notifies the registered listener, so onViewChanged binds both views and
 * calls afterView. setIntent re-reads the extra for a new intent.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import hello.talksg.R;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.ArrayList;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactSearchActivity_
  extends ContactSearchActivity
  implements HasViews, OnViewChangedListener
{

    public final static String SELECTED_EN_RECIPS_EXTRA = "selected_en_recips";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come before init_ so the registration lands on this activity's notifier;
        // restoring afterwards keeps later registrations off it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The field still lists this activity after the restore, so this call leads to
        // onViewChanged and afterView.
        setContentView(R.layout.activity_contact_search);
    }

    /**
     * T is taken from the caller's expected type; a mismatched view fails with ClassCastException
     * where the result is assigned.
     */
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.injectExtras_();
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
        // Any later content change rebinds both fields and runs afterView again, which creates a
        // new adapter.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ContactSearchActivity_.IntentBuilder_ intent(Context context) {
        return new ContactSearchActivity_.IntentBuilder_(context);
    }

    public static ContactSearchActivity_.IntentBuilder_ intent(android.app.Fragment supportFragment) {
        return new ContactSearchActivity_.IntentBuilder_(supportFragment);
    }

    public static ContactSearchActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new ContactSearchActivity_.IntentBuilder_(fragment);
    }

    public void onViewChanged(HasViews hasViews) {
        mRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.search_list));
        elv = ((ExpandableListView) hasViews.internalFindViewById(R.id.elv));
        // Called only after both view fields are assigned, since afterView sets up mRecyclerView.
        afterView();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SELECTED_EN_RECIPS_EXTRA)) {
                // Replaces the default empty list only when the key is present; a key stored with
                // a null value makes selectedEnRecips null.
                selectedEnRecips = extras_.getParcelableArrayList(SELECTED_EN_RECIPS_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Keeps selectedEnRecips in step with the replaced intent.
        this.injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ContactSearchActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ContactSearchActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ContactSearchActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ContactSearchActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: support fragment (without options), framework fragment, activity
            // context, then a plain context, which uses startActivity and so drops the request
            // code.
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
         * Stores the list under the same key that injectExtras_ reads.
         */
        public ContactSearchActivity_.IntentBuilder_ selectedEnRecips(ArrayList<EnterpriseRecipient> selectedEnRecips) {
            return super.extra(SELECTED_EN_RECIPS_EXTRA, selectedEnRecips);
        }

    }

}
