/*
 * Fills the injected fields of EnAddressBookFragment when the fragment is created and supplies the
 * en_address_book_new layout when the parent returns no view. Once the view exists it binds twelve
 * views and then calls afterView. Five methods (updateNotiCount, changeAdminGroupNoti, loadView,
 * expandGroup and setAdminGroupFunction) are routed through UiThreadExecutor, so a caller on any
 * thread reaches the parent's body on the main thread. FragmentBuilder_ creates this subclass with
 * its arguments, so injection and view binding take place.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.FlightRecorder_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnReqNotiCountMap;
import hello.talksg.entity.dao.enterprise.EnRole;

import java.util.List;
import java.util.TreeMap;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects the helpers and views of the old directory fragment and runs its
 * @UiThread methods on the main thread.
 */
public final class EnAddressBookFragment_
    extends EnAddressBookFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * The root view from onCreateView. It is null before that call and after onDestroyView, and
     * internalFindViewById then returns null for every id.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's own notifier so that the registerOnViewChangedListener call in
        // init_ attaches to it. The previous notifier is put back afterwards so other components
        // are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the preferences, helpers and engine are already set when
        // the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T extends View> T internalFindViewById(int id) {
        return ((T)(contentView_ == null?null:contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is kept if it returns one. Otherwise the layout is inflated with
        // attachToRoot false, because the fragment manager adds the returned view to the container
        // itself.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.en_address_book_new, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every bound view, so the fragment holds no old view tree while it lives without a
        // view. Code that runs after this point sees null fields.
        this.contentView_ = null;
        this.epl = null;
        this.hsvTopBar = null;
        this.rlAdminSection = null;
        this.rlAdminGroupHelp = null;
        this.tvAdminGroupHelp = null;
        this.rlPendingReq = null;
        this.rlInvitePIN = null;
        this.tvPendingReqCount = null;
        this.rlUpdating = null;
        this.tvUpdating = null;
        this.tcbDirectory = null;
        this.tcbAlias = null;
    }

    private void init_(Bundle savedInstanceState) {
        // The helpers come from getInstance_, so every fragment built with the same activity
        // context gets the same objects.
        mPref = new TalkSGPref_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        enContactHelper = EnContactHelper_.getInstance_(getActivity());
        contactHelper = ContactHelper_.getInstance_(getActivity());
        engine = MessagingEngine_.getInstance_(getActivity());
        fr = FlightRecorder_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after super.onViewCreated has returned, so the views are bound
        // and afterView runs last.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EnAddressBookFragment_.FragmentBuilder_ builder() {
        return new EnAddressBookFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.epl = hasViews.internalFindViewById(R.id.epl_addr_book_en);
        this.hsvTopBar = hasViews.internalFindViewById(R.id.hsv_addr_book_en);
        this.rlAdminSection = hasViews.internalFindViewById(R.id.rl_admin_section);
        this.rlAdminGroupHelp = hasViews.internalFindViewById(R.id.rl_admin_group_help);
        this.tvAdminGroupHelp = hasViews.internalFindViewById(R.id.tv_admin_group_help_link);
        this.rlPendingReq = hasViews.internalFindViewById(R.id.rl_pending_req_item);
        this.rlInvitePIN = hasViews.internalFindViewById(R.id.rl_invite_pin_item);
        this.tvPendingReqCount = hasViews.internalFindViewById(R.id.tv_pending_req_count);
        this.rlUpdating = hasViews.internalFindViewById(R.id.rl_updating);
        this.tvUpdating = hasViews.internalFindViewById(R.id.tv_updating);
        this.tcbDirectory = hasViews.internalFindViewById(R.id.tcb_directory);
        this.tcbAlias = hasViews.internalFindViewById(R.id.tcb_alias);
        // Runs once all twelve fields are set. A view missing from the layout stays null here.
        afterView();
    }

    @Override
    protected void updateNotiCount(final EnReqNotiCountMap.OrgRequestNotiCount orgReqNotiCount) {
        // The argument is final so the Runnable can capture it. The parent's code runs on the main
        // thread whatever thread called this method.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EnAddressBookFragment_.super.updateNotiCount(orgReqNotiCount);
            }

        }
        , 0L);
    }

    @Override
    protected void changeAdminGroupNoti(final int orgNotiCount) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EnAddressBookFragment_.super.changeAdminGroupNoti(orgNotiCount);
            }

        }
        , 0L);
    }

    @Override
    protected void loadView() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EnAddressBookFragment_.super.loadView();
            }

        }
        , 0L);
    }

    /**
     * Both the group lists and the sorted role map are captured as they are. The parent works on
     * these same objects when the task runs on the main thread.
     */
    @Override
    protected void expandGroup(final List<List<EnGroup>> expandGroups, final TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> contactMap) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EnAddressBookFragment_.super.expandGroup(expandGroups, contactMap);
            }

        }
        , 0L);
    }

    @Override
    protected void setAdminGroupFunction() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EnAddressBookFragment_.super.setAdminGroupFunction();
            }

        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EnAddressBookFragment_.FragmentBuilder_, EnAddressBookFragment>
    {


        @Override
        public EnAddressBookFragment build() {
            // Builds the subclass, so the fragment gets injection and view binding. The builder's
            // bundle becomes the fragment's arguments.
            EnAddressBookFragment_ fragment_ = new EnAddressBookFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
