/*
 * Subclass of EnMyGroupCreateActivity that fills in its injected fields and view references and
 * builds launch intents for it. In onCreate it installs its own view-change notifier, injects
 * system services, the contact helper, the member adapter and the intent extras, runs afterInject,
 * then calls the parent onCreate and sets the group layout. Each setContentView call fires the
 * notifier, which calls onViewChanged to look up the four views and then run afterViews, so
 * afterViews sees views from the current layout. IntentBuilder_ writes the same extra keys that
 * injectExtras_ reads back.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnMyGroupMemberItemAdapter_;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.helper.EnContactHelper_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnMyGroupCreateActivity_
    extends EnMyGroupCreateActivity
    implements HasViews, OnViewChangedListener {

    /**
     * These key strings are written by IntentBuilder_ and read by injectExtras_; changing one side
     * alone leaves the matching field at its previous value.
     */
    public static final String EN_ALIAS_ID_EXTRA = "en_alias_id";
    public static final String EN_NS_ID_EXTRA = "en_ns_id";
    public static final String NEXT_ACTIVITY_EXTRA = "next_activity";
    public static final String PICKER_MODE_EXTRA = "is_picker_mode";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier before init_ makes the
        // registerOnViewChangedListener call in init_ attach to onViewChangedNotifier_; the
        // previous notifier is restored after the parent onCreate, so later registrations go to it
        // again.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection and afterInject run before the parent onCreate, so the parent already finds
        // the services, helper, adapter and extras set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged, which binds the views and calls afterViews,
        // so view binding always follows injection.
        setContentView(R.layout.en_my_group_main_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; the caller's cast decides the view type, and a mismatched class
        // fails with ClassCastException there.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        enContactHelper = EnContactHelper_.getInstance_(this);
        enMyGroupMemberAdapter = EnMyGroupMemberItemAdapter_.getInstance_(this);
        // afterInject is called after the extras are read, so it sees pickerMode, nextActivity,
        // enNsId and enAliasId for any keys the intent carried.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the parent has set the view lets findViewById in onViewChanged search
        // the new hierarchy; each of the three overloads does this, so any way of setting content
        // rebinds the views.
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

    public static EnMyGroupCreateActivity_.IntentBuilder_ intent(Context context) {
        return new EnMyGroupCreateActivity_.IntentBuilder_(context);
    }

    public static EnMyGroupCreateActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EnMyGroupCreateActivity_.IntentBuilder_(fragment);
    }

    public static EnMyGroupCreateActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnMyGroupCreateActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        llFooterLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_en_my_group_info_footer_layout));
        llMemberSection = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_en_my_group_contacts_section));
        lvMembers = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_en_my_group_contacts));
        tvName = ((TextView) hasViews.internalFindViewById(R.id.tv_my_group_name));
        afterViews();
    }

    /**
     * Each field is set only when its key is present; a missing key, or no extras at all, keeps
     * the value it already had. For example an intent carrying only en_alias_id changes enAliasId
     * and leaves pickerMode as it was.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(PICKER_MODE_EXTRA)) {
                this.pickerMode = extras_.getBoolean(PICKER_MODE_EXTRA);
            }
            if (extras_.containsKey(NEXT_ACTIVITY_EXTRA)) {
                this.nextActivity = extras_.getInt(NEXT_ACTIVITY_EXTRA);
            }
            if (extras_.containsKey(EN_NS_ID_EXTRA)) {
                this.enNsId = extras_.getString(EN_NS_ID_EXTRA);
            }
            if (extras_.containsKey(EN_ALIAS_ID_EXTRA)) {
                this.enAliasId = extras_.getString(EN_ALIAS_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Replacing the intent re-reads the extras into the fields, but afterInject and afterViews
        // are not run again.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnMyGroupCreateActivity_.IntentBuilder_>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, EnMyGroupCreateActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnMyGroupCreateActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnMyGroupCreateActivity_.class);
            this.fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order is support fragment, then framework fragment, then an Activity context,
            // so the result goes back to whichever of these started it.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so it starts
                        // the activity plainly and the request code is not used.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public EnMyGroupCreateActivity_.IntentBuilder_ pickerMode(boolean pickerMode) {
            // Each setter returns the builder from extra(...) for chaining and writes the key
            // injectExtras_ looks for.
            return super.extra(PICKER_MODE_EXTRA, pickerMode);
        }

        public EnMyGroupCreateActivity_.IntentBuilder_ nextActivity(int nextActivity) {
            return super.extra(NEXT_ACTIVITY_EXTRA, nextActivity);
        }

        public EnMyGroupCreateActivity_.IntentBuilder_ enNsId(String enNsId) {
            return super.extra(EN_NS_ID_EXTRA, enNsId);
        }

        public EnMyGroupCreateActivity_.IntentBuilder_ enAliasId(String enAliasId) {
            return super.extra(EN_ALIAS_ID_EXTRA, enAliasId);
        }

    }

}
