/*
 * Wraps EnNewMessageOptionFragment with injection and view binding. During onCreate, and before
 * the parent's onCreate, it creates the preference and both adapters, then calls afterInject.
 * onCreateView falls back to inflating en_new_message_option when the parent returns no view. Once
 * the view exists, onViewChanged binds the four view fields and calls initViews.
 * showReplyModeDialog is re-posted to the main thread, and onDestroyView clears the view
 * references.
 */
package hello.talksg.activity.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnDurationOptionAdapter_;
import hello.talksg.activity.adapter.EnSelectOptionItemAdapter_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnNewMessageOptionFragment_
    extends EnNewMessageOptionFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in so that registering this fragment in init_ targets its own
        // notifier; the old one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // No root view exists outside onCreateView to onDestroyView, so lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container only when the parent
        // provides no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.en_new_message_option, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Each field set in onViewChanged is nulled so the destroyed view hierarchy is not held.
        rlAdvanceSetting = null;
        tvAdvanceSettingPlaceholder = null;
        rlReplyMode = null;
        tvReplyMode = null;
    }

    private void init_(Bundle savedInstanceState) {
        mPref = new hello.talksg.activity.pref.TalkSGPref_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        replyModeAdapter = EnSelectOptionItemAdapter_.getInstance_(getActivity());
        durationOptionAdapter = EnDurationOptionAdapter_.getInstance_(getActivity());
        // afterInject runs last, after the adapters exist, and reads the arguments the builder set
        // before the fragment was added.
        afterInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This triggers onViewChanged, which binds fields and then runs initViews, so initViews
        // never sees unbound views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EnNewMessageOptionFragment_.FragmentBuilder_ builder() {
        return new EnNewMessageOptionFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rlAdvanceSetting = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_advance_setting));
        tvAdvanceSettingPlaceholder = ((TextView) hasViews.internalFindViewById(R.id.tv_advance_setting_placeholder));
        rlReplyMode = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_reply_mode));
        tvReplyMode = ((TextView) hasViews.internalFindViewById(R.id.tv_reply_mode));
        // initViews needs all four fields, so it is called only after they are looked up.
        initViews();
    }

    @Override
    protected void showReplyModeDialog() {
        // The dialog is queued on the main thread with no delay, so it can be requested from any
        // thread but appears later.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                 // Calls the parent's version directly; calling this override again would re-post
                 // it indefinitely.
                 EnNewMessageOptionFragment_.super.showReplyModeDialog();
            }

        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EnNewMessageOptionFragment_.FragmentBuilder_, EnNewMessageOptionFragment>
    {


        @Override
        public EnNewMessageOptionFragment build() {
            // The subclass is created so that onCreate injection happens, and the builder's
            // arguments are attached before return.
            EnNewMessageOptionFragment_ fragment_ = new EnNewMessageOptionFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
