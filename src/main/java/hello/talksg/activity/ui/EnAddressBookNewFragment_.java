/*
 * Adds dependency injection and view binding on top of EnAddressBookNewFragment. onCreate first
 * fills the preference, inflater and helper fields, then runs the parent's onCreate. onCreateView
 * inflates en_address_book_new whenever the parent supplies no view. After the view is created,
 * onViewChanged looks up every view field by id and then calls afterView. Four update methods are
 * re-posted so that the parent's version runs on the main thread. Every view reference is dropped
 * in onDestroyView, so a fragment kept on the back stack does not hold views that have been torn
 * down.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.bookworm.widget.TabControlButton;

import hello.talksg.R;
import hello.talksg.entity.dao.enterprise.EnReqNotiCountMap;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnAddressBookNewFragment_
    extends EnAddressBookNewFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier becomes the current one, so the registration inside init_
        // attaches to it. The previous notifier is put back afterwards, leaving other components'
        // notifiers untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate, so the parent's onCreate already sees mPref, the
        // helpers and the engine.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no root view, so lookups return
        // null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        // The cast to T is unchecked, so a wrong view type only fails where the caller assigns the
        // result.
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes priority; the layout is inflated only when the
        // parent returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.en_address_book_new, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after super.onDestroyView so the parent's teardown can still reach the views.
        contentView_ = null;
        epl = null;
        rlAdminGroupHelp = null;
        tvAdminGroupHelp = null;
        tvAdminGroupHelpBtn = null;
        rlAdminSection = null;
        rlInvitePIN = null;
        rlPendingReq = null;
        tvPendingReqCount = null;
        rlUpdating = null;
        tvUpdating = null;
        tcbDirectory = null;
        tcbAlias = null;
        hsvTopBar = null;
        progressBar = null;
    }

    private void init_(Bundle savedInstanceState) {
        mPref = new hello.talksg.activity.pref.TalkSGPref_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        contactHelper = hello.talksg.core.helper.ContactHelper_.getInstance_(getActivity());
        enContactHelper = hello.talksg.core.helper.EnContactHelper_.getInstance_(getActivity());
        engine = hello.talksg.core.MessagingEngine_.getInstance_(getActivity());
        fr = hello.talksg.core.FlightRecorder_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only after super.onViewCreated, which triggers onViewChanged. By then the fields
        // are bound when afterView runs.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EnAddressBookNewFragment_.FragmentBuilder_ builder() {
        return new EnAddressBookNewFragment_.FragmentBuilder_();
    }

    /**
     * Each lookup returns null when the id is missing from the layout, and afterView runs
     * regardless.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        epl = ((ExpandableListView) hasViews.internalFindViewById(R.id.epl_addr_book_en));
        rlAdminGroupHelp = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_admin_group_help));
        tvAdminGroupHelp = ((TextView) hasViews.internalFindViewById(R.id.tv_admin_group_help_link));
        tvAdminGroupHelpBtn = ((TextView) hasViews.internalFindViewById(R.id.tv_admin_group_help));
        rlAdminSection = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_admin_section));
        rlInvitePIN = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_invite_pin_item));
        rlPendingReq = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_pending_req_item));
        tvPendingReqCount = ((TextView) hasViews.internalFindViewById(R.id.tv_pending_req_count));
        rlUpdating = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_updating));
        tvUpdating = ((TextView) hasViews.internalFindViewById(R.id.tv_updating));
        tcbDirectory = ((TabControlButton) hasViews.internalFindViewById(R.id.tcb_directory));
        tcbAlias = ((TabControlButton) hasViews.internalFindViewById(R.id.tcb_alias));
        hsvTopBar = ((HorizontalScrollView) hasViews.internalFindViewById(R.id.hsv_addr_book_en));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar));
        // afterView is called only after all fourteen fields are assigned, so it can use any of
        // them.
        afterView();
    }

    @Override
    protected void updateNotiCount(final EnReqNotiCountMap.OrgRequestNotiCount orgReqNotiCount) {
        // The parent's method is queued on the main thread with no delay rather than called
        // directly. A caller on a background thread can therefore trigger UI changes, but the
        // update has not happened yet when this returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                 // The qualified super call reaches the parent's implementation; a plain call
                 // would re-enter this override and queue itself endlessly.
                 EnAddressBookNewFragment_.super.updateNotiCount(orgReqNotiCount);
            }

        }
        , 0L);
    }

    @Override
    protected void changeAdminGroupNoti(final int count) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                 EnAddressBookNewFragment_.super.changeAdminGroupNoti(count);
            }

        }
        , 0L);
    }

    @Override
    protected void loadView() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                 EnAddressBookNewFragment_.super.loadView();
            }

        }
        , 0L);
    }

    @Override
    protected void setAdminGroupFunction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                 EnAddressBookNewFragment_.super.setAdminGroupFunction();
            }

        }
        , 0L);
    }

    /**
     * build() returns this subclass rather than the parent, so injection and binding happen, and
     * attaches the arguments collected by the builder.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<EnAddressBookNewFragment_.FragmentBuilder_, EnAddressBookNewFragment>
    {


        @Override
        public EnAddressBookNewFragment build() {
            EnAddressBookNewFragment_ fragment_ = new EnAddressBookNewFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
