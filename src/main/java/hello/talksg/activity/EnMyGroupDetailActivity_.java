/*
 * Subclass of EnMyGroupDetailActivity that injects its services, helper, adapter and launch
 * extras, binds its views and builds launch intents. onCreate runs injection and afterInject
 * before the parent onCreate, then sets the group layout; that triggers onViewChanged, which looks
 * up the views and calls afterViews, which starts loading the group. updateUI is overridden so the
 * load result is applied on the main thread.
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
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnMyGroupDetailActivity_
    extends EnMyGroupDetailActivity
    implements HasViews, OnViewChangedListener {

    /**
     * IntentBuilder_ writes these keys and injectExtras_ reads them; EnMyGroupCreateActivity_ uses
     * the same strings.
     */
    public static final String EN_ALIAS_ID_EXTRA = "en_alias_id";
    public static final String EN_NS_ID_EXTRA = "en_ns_id";
    public static final String NEXT_ACTIVITY_EXTRA = "next_activity";
    public static final String PICKER_MODE_EXTRA = "is_picker_mode";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is installed only for init_ and the parent onCreate, so the
        // listener registered in init_ lands on onViewChangedNotifier_; the old notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This is the layout named in the parent's @EActivity annotation; setting it fires the
        // notifier and so starts the group load.
        setContentView(R.layout.en_my_group_main_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The caller's cast fixes the view type; a wrong class fails with ClassCastException at
        // that cast.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        enContactHelper = EnContactHelper_.getInstance_(this);
        enMyGroupMemberAdapter = EnMyGroupMemberItemAdapter_.getInstance_(this);
        injectExtras_();
        // By now enAliasId holds the extra if it was sent, and afterInject still runs before the
        // parent onCreate.
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the view is set lets onViewChanged find the new views; calling
        // setContentView again rebinds them and runs afterViews, which loads the group again.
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

    public static EnMyGroupDetailActivity_.IntentBuilder_ intent(Context context) {
        return new EnMyGroupDetailActivity_.IntentBuilder_(context);
    }

    public static EnMyGroupDetailActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EnMyGroupDetailActivity_.IntentBuilder_(fragment);
    }

    public static EnMyGroupDetailActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnMyGroupDetailActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        llFooterLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_en_my_group_info_footer_layout));
        llMemberSection = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_en_my_group_contacts_section));
        lvMembers = ((ScrollDisabledListView) hasViews.internalFindViewById(R.id.lv_en_my_group_contacts));
        tvName = ((TextView) hasViews.internalFindViewById(R.id.tv_my_group_name));
        // afterViews runs only after the four fields are set, because the load it starts writes
        // into tvName and lvMembers.
        afterViews();
    }

    private void injectExtras_() {
        // Fields change only for keys that are present; absent keys or missing extras keep the
        // current values.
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
        super.setIntent(newIntent);
        // A new intent updates the fields but does not rerun afterInject or reload the group.
        injectExtras_();
    }

    @Override
    protected void updateUI(final EnterpriseAliasDuo enAliasDuo) {
        // The parent's updateUI is posted to the main thread with no delay, so the load callback
        // may call it from any thread and the group, list and views are still updated on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches EnMyGroupDetailActivity.updateUI; an
                // unqualified call would re-enter this override and keep posting itself.
                EnMyGroupDetailActivity_.super.updateUI(enAliasDuo);
            }
        }, 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnMyGroupDetailActivity_.IntentBuilder_>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, EnMyGroupDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnMyGroupDetailActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnMyGroupDetailActivity_.class);
            this.fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Support fragment first, then framework fragment, then an Activity context, so the
            // result returns to whichever started it; a plain context uses startActivity and no
            // result comes back.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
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

        public EnMyGroupDetailActivity_.IntentBuilder_ pickerMode(boolean pickerMode) {
            // Setters chain by returning the builder; each writes the key injectExtras_ reads.
            return super.extra(PICKER_MODE_EXTRA, pickerMode);
        }

        public EnMyGroupDetailActivity_.IntentBuilder_ nextActivity(int nextActivity) {
            return super.extra(NEXT_ACTIVITY_EXTRA, nextActivity);
        }

        public EnMyGroupDetailActivity_.IntentBuilder_ enNsId(String enNsId) {
            return super.extra(EN_NS_ID_EXTRA, enNsId);
        }

        public EnMyGroupDetailActivity_.IntentBuilder_ enAliasId(String enAliasId) {
            return super.extra(EN_ALIAS_ID_EXTRA, enAliasId);
        }

    }

}
