/*
 * Shows an enterprise directory as an expandable list, where the user can step into groups, pick
 * contacts, groups or aliases as recipients, and switch to an alias tab. onCreate reads the launch
 * arguments and afterView wires the handlers and starts the first load. loadEnterpriseContacts
 * runs a loading task whose callback hands its result to updateUI, which fills the adapter. The
 * arrow handler pushes the current group onto enGroupStacks before entering a child, and doBack
 * pops it to return. Syncs go through doEnSync with finish and fail handlers, and EventBus
 * NotiToken events refresh badges and reload the view; selections accumulate in the shared
 * EnRecipientCollectionSingleton.
 */
package hello.talksg.activity.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.bookworm.widget.TabControlButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.AddressBookActivity;
import hello.talksg.activity.AddressBookActivity_;
import hello.talksg.activity.EnAddContactActivity_;
import hello.talksg.activity.EnCreateGroupActivity_;
import hello.talksg.activity.EnGroupInvitePINActivity_;
import hello.talksg.activity.EnMyGroupCreateActivity_;
import hello.talksg.activity.EnMyGroupDetailActivity_;
import hello.talksg.activity.EnMyRequestsActivity_;
import hello.talksg.activity.HomeActivity;
import hello.talksg.activity.SimpleWebActivity_;
import hello.talksg.activity.adapter.EnAddressBookItemAdapter;
import hello.talksg.activity.adapter.EnAliasItemAdapter;
import hello.talksg.activity.adapter.EnAliasItemAdapter_;
import hello.talksg.activity.base.BaseSherlockFragment;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.EnAddressBookLoadingTask_;
import hello.talksg.activity.task.EnMyGroupsLoadingTask;
import hello.talksg.activity.task.EnMyGroupsLoadingTask_;
import hello.talksg.core.FlightRecorder;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.EnAddressBookStackItem;
import hello.talksg.entity.NotiToken;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnReqNotiCountMap;
import hello.talksg.entity.dao.enterprise.EnRole;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.DateUtil;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokPropMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

@EFragment(R.layout.en_address_book_new)
public class EnAddressBookFragment extends BaseSherlockFragment implements PullToRefreshAttacher.OnRefreshListener {

    /**
     * currentMode is compared against DIRECTORY and ALIAS to decide whether a late load result may
     * still touch the list.
     */
    enum Mode {
        DIRECTORY, ALIAS, FAVOURITES, ADMIN_GROUP
    }

    /**
     * The parent fragment, taken in onCreate; it is used to toggle menu items, the search view and
     * the refresh item, and to flag arrow navigation.
     */
    private AddressBookFragment addressBookFragment;

    /**
     * Set from the helper in afterView and again after each address-book change event;
     * hasAdminGroups is simply this count being above zero.
     */
    private int adminGroupCount;
    /**
     * Gates both the create-group menu item and the create path in createGroup's directory branch.
     */
    private boolean hasAdminGroups;
    /**
     * Shared by the add-members dialog and the delete-alias dialog; each new dialog overwrites it,
     * and the button handlers dismiss whatever it holds.
     */
    private AlertDialog alertDialog;

    /**
     * Declares the two menu toggles that this class calls by the same names on its parent
     * fragment.
     */
    public interface ManageMenuViews {
        void setViewAdminGroupsMenuItem(boolean showItem);

        void setViewCreateGrpMenuItem(boolean isIconShow);
    }

    @Pref protected TalkSGPref_ mPref;
    @SystemService protected LayoutInflater inflater;
    @Bean protected EnContactHelper enContactHelper;
    @Bean protected ContactHelper contactHelper;
    @Bean protected MessagingEngine engine;
    @ViewById(R.id.epl_addr_book_en) protected ExpandableListView epl;
    @ViewById(R.id.hsv_addr_book_en) protected HorizontalScrollView hsvTopBar;
    @ViewById(R.id.rl_admin_section) protected RelativeLayout rlAdminSection;
    @ViewById(R.id.rl_admin_group_help) protected RelativeLayout rlAdminGroupHelp;
    @ViewById(R.id.tv_admin_group_help_link) protected TextView tvAdminGroupHelp;
    @ViewById(R.id.rl_pending_req_item) protected RelativeLayout rlPendingReq;
    @ViewById(R.id.rl_invite_pin_item) protected RelativeLayout rlInvitePIN;
    @ViewById(R.id.tv_pending_req_count) protected TextView tvPendingReqCount;
    @ViewById(R.id.rl_updating) protected RelativeLayout rlUpdating;
    @ViewById(R.id.tv_updating) protected TextView tvUpdating;
    @ViewById(R.id.tcb_directory) protected TabControlButton tcbDirectory;
    @ViewById(R.id.tcb_alias) protected TabControlButton tcbAlias;
    @Bean protected FlightRecorder fr;
    private EnAddressBookItemAdapter enAddrItemAdapter;
    private EnAliasItemAdapter enAliasItemAdapter;
    /**
     * Navigation history; an empty stack means the top directory. The arrow handler pushes the
     * group being left, a target start pushes the start group, and doBack pops; the id "TOP" marks
     * the root level.
     */
    private Stack<EnAddressBookStackItem> enGroupStacks = new Stack<EnAddressBookStackItem>();
    /**
     * A null id means the top level; the loader passes no group id in that case and the admin rows
     * adjust to it.
     */
    private String curEnGroupId;
    private String curEnGroupName;
    private boolean curIsAdminGroup;
    /**
     * Read once in afterView and passed to every new directory adapter.
     */
    private long maxEnRoleId;
    private Handler enContactHandler;
    private Handler enGroupHandler;
    private Handler enGroupArrowHandler;
    /**
     * Read from the arguments; the code compares it with 5, 6 and 8 to choose adapter flags, back
     * behaviour and result handling.
     */
    private int nextActivity;
    private String enNsId = null;
    private String startGroupId = null;
    private String startGroupName = null;
    private boolean startGroupIsAdminGroup = false;
    /**
     * Handed to the loading task only when non-null.
     */
    private List<String> requestForRoles = null;
    /**
     * Consumed once by loadEnterpriseContacts and then reset; enSyncFinish sets it again whenever
     * startGroupId is non-empty.
     */
    private boolean hasTargetStart;
    private boolean pickerMode = false;
    /**
     * Passed to the adapter; it comes from the arrow message when entering a group and is restored
     * by doBack from the popped stack item.
     */
    private boolean parentSelected = false;
    private Handler enAddrBookHandler;
    private Handler enSyncFinishHandler;
    private Handler enSyncFailHandler;
    /**
     * Comes from the arrow message and is saved in the stack item when the user goes one level
     * deeper.
     */
    private boolean enabled = true;
    /**
     * onCreate replaces this with the argument list, which Bundle returns as null when the key is
     * absent.
     */
    private ArrayList<EnterpriseRecipient> selectedEnRecips = new ArrayList<>();
    /**
     * Controls whether the directory/alias tab bar is shown; it defaults to true when the fragment
     * has no arguments.
     */
    private boolean aliasModeOn = false;
    private Handler enAliasCheckHandler;
    private Handler enAliasClickHandler;
    private Handler enAliasLongClickHandler;
    /**
     * A load callback that arrives after the user has switched to the alias tab sees ALIAS here
     * and drops its result.
     */
    private Mode currentMode = Mode.DIRECTORY;
    private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;
    /**
     * Set by doEnSync and cleared by doneEnSync; switching back to the directory tab shows the
     * updating banner only while this is true.
     */
    private boolean isEnSyncing = false;
    /**
     * Cached by loadNotiCount and pushed into the adapter as the org-wide pending request count.
     */
    private int orgNotiCount;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        TalkSGUtil.d("EnAddressBookFragment onCreate");
        // Requires this fragment to be a child of the generated AddressBookFragment subclass; the
        // cast fails for any other parent.
        addressBookFragment = (AddressBookFragment_) this.getParentFragment();
        if (getArguments() != null) {
            pickerMode = getArguments().getBoolean("en_picker_mode");
            selectedEnRecips = getArguments().getParcelableArrayList("selected_en_recips");
            nextActivity = getArguments().getInt("next_activity");

            startGroupId = getArguments().getString("group_id");
            startGroupIsAdminGroup = getArguments().getBoolean("group_is_admin_group");
            startGroupName = getArguments().getString("group_name");
            requestForRoles = getArguments().getStringArrayList("request_for_roles");
            // Any group_id argument makes the first load open that group instead of the top level.
            hasTargetStart = startGroupId != null;
            aliasModeOn = getArguments().getBoolean("alias_mode_on");
        } else {
            // Without arguments the fragment browses normally with the alias tabs shown and starts
            // at the top level.
            pickerMode = false;
            aliasModeOn = true;
            startGroupId = null;
            startGroupName = null;
            startGroupIsAdminGroup = false;
            requestForRoles = null;
        }
    }

    @AfterViews
    public void afterView() {
        TalkSGUtil.d("EnAddressBookFragment afterView");
        // The namespace id comes from a global constant; the three-argument switchToEnterprise
        // later sets the same value again.
        enNsId = TalkSGCommonConstants.enNsId;
        enNs = TsCacheHelper_.getInstance_(context).getNs(enNsId);
        maxEnRoleId = enContactHelper.getMaxRoleId(enNsId);

        // The sync handlers must exist before any sync can start, and the click listeners are set
        // before the first load; showDirectoryLayout, called inside switchToEnterprise, creates
        // the list handlers lazily.
        initEnAddrBookHandler();
        initAdminGroupControlHandler();
        switchToEnterprise(Mode.DIRECTORY);
        // Registration is paired with the unregister call in onDestroyView.
        EventBus.getDefault().register(this);

        /* enterprise normal user's help page link */
        rlAdminGroupHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty preference value falls back to the help URL stored as a string
                // resource.
                String adminGroupHelpUrl = mPref.url_admin_help().getOr("");
                if (adminGroupHelpUrl.length() == 0) {
                    adminGroupHelpUrl = getResources().getString(R.string.url_admin_group_help);
                }
                Intent intent = SimpleWebActivity_.intent(context).url(adminGroupHelpUrl).get();
                context.startActivity(intent);
                TalkSGUtil.d("url_admin_help = " + adminGroupHelpUrl);
            }
        });

        // The view-admin-groups item is shown whenever not picking; create-group also needs at
        // least one admin group.
        adminGroupCount = enContactHelper.getEnAdminGroupCount(enNsId);
        hasAdminGroups = adminGroupCount > 0;
        addressBookFragment.setViewAdminGroupsMenuItem(!pickerMode);
        addressBookFragment.setViewCreateGrpMenuItem(hasAdminGroups && !pickerMode);
        ((SherlockFragmentActivity) activity).supportInvalidateOptionsMenu();
        // Directory is checked before its listener is attached, so the initial check does not
        // trigger a reload.
        prepareTcbDirectory();
        prepareTcbAlias();
        // When alias mode is off this rebuilds the adapter and loads again after the load at 197;
        // with alias mode on it only shows the tab bar and attaches pull-to-refresh.
        switchToEnterprise(Mode.DIRECTORY, TalkSGCommonConstants.enNsId, startGroupId != null);
    }

    /**
     * Returns early if the views are not yet bound; only eid is read from the parameters.
     */
    private void switchToEnterprise(Mode mode, String eid, boolean targetStart) {
        if (hsvTopBar == null) return;
        this.enNsId = eid;
        if (aliasModeOn) {
            hsvTopBar.setVisibility(View.VISIBLE);
        } else {
            hsvTopBar.setVisibility(View.GONE);
            showDirectoryLayout();
            loadEnterpriseContacts();
        }

        // Pull-to-refresh exists only under HomeActivity; a pull calls onRefreshStarted, and
        // setRefreshComplete clears any leftover indicator.
        if (activity instanceof HomeActivity) {
            mPullToRefreshAttacher = ((HomeActivity) activity).getPullToRefreshAttacher();
            mPullToRefreshAttacher.addRefreshableView(epl, this);
            mPullToRefreshAttacher.setRefreshComplete();
        }
    }

    /**
     * Posting to the list's queue runs the check after the current UI work. updateUI calls this
     * only once per raised global flag.
     */
    private void autoEnSync() {
        TalkSGUtil.d("autoEnSync() !!!!");
        epl.post(new Runnable() {
            public void run() {
                EnNameSpace enNs = enContactHelper.getEnterpriseNameSpace(enNsId);
                if (enNs == null) return;

                /* Re-sync if a sync has been flagged as running for over a minute (treated as failed),
                 * or if no sync is running and no top groups are stored yet. */
                long ONE_MINUTE_IN_MS = 1000 * 60;
                // The cutoff comes from DateUtil.getOldTime for a one-minute span; a sync whose
                // start time is earlier than it counts as stale.
                long currentTime = DateUtil.getOldTime(ONE_MINUTE_IN_MS);

                TalkSGUtil.i("EnSyncContactTask autoEnSync eid=" + enNs.getNsId() +
                        ", getSyncStart=" + enNs.getSyncStart() +
                                ", syncing=" + enNs.isSyncing() +
                                ", currentTime=" + currentTime
                );
                /* previous sync was started before ONE_MINUTE_IN_MS, so sync again */
                if (enNs.isSyncing() && enNs.getSyncStart() > 0 && enNs.getSyncStart() < currentTime) {
                    TalkSGUtil.d("start autoEnSync() !!!! bc previous en_sync was failed. , syncing=" + enNs.isSyncing());
                    doEnSync();
                } else if (!enNs.isSyncing() && enContactHelper.getTopEnGroups(enNsId).isEmpty()) {
                    TalkSGUtil.d("start autoEnSync() !!!! bc no top groups found in DB.");
                    doEnSync();
                }
            }
        });
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull gesture always starts a full sync; doneEnSync later stops the indicator.
        doEnSync();
    }

    /**
     * Shows the dialog for adding or inviting members to the current group.
     */
    private void showAddInviteMembersDialog() {
        // There is nothing to add members to at the top level unless the current group is an admin
        // group.
        if (!curIsAdminGroup && curEnGroupId == null) return;
        if (!curIsAdminGroup && curEnGroupId == null) {
            return;
        }
        // The view is inflated without a parent because the dialog hosts it.
        View dialogBody = inflater.inflate(R.layout.add_members_dialog, null);
        Button btnAddFromDirectory = (Button) dialogBody.findViewById(R.id.btn_add_from_directory);
        btnAddFromDirectory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each choice closes the dialog first, then opens its screen with the current
                // namespace, group id and group name.
                TalkSGUtil.dismissAlertDialog(alertDialog);
                Intent intent = EnAddContactActivity_.intent(context)
                        .eid(enNsId)
                        .groupId(curEnGroupId)
                        .groupName(curEnGroupName)
                        .get();
                context.startActivity(intent);
            }
        });

        Button btnInvitePIN = (Button) dialogBody.findViewById(R.id.btn_invite_pin);
        btnInvitePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TalkSGUtil.dismissAlertDialog(alertDialog);
                Intent intent = EnGroupInvitePINActivity_.intent(context)
                        .eid(enNsId)
                        .groupId(curEnGroupId)
                        .groupName(curEnGroupName)
                        .get();
                context.startActivity(intent);
            }
        });

        Button btnCancel = (Button) dialogBody.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TalkSGUtil.dismissAlertDialog(alertDialog);
            }
        });
        // Kept in the field so every button handler above dismisses this exact dialog.
        alertDialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.title_add_members))
                .setView(dialogBody)
                .create();
        TalkSGUtil.showDialog(context, alertDialog);
        // The title is centred after the dialog is shown.
        TalkSGUtil.alignDialogTitleCenter(context, alertDialog);
    }

    /**
     * The invite row opens the add-members dialog; the pending row opens the requests list with
     * type 0 for the current group, behind the same guard as the dialog.
     */
    private void initAdminGroupControlHandler() {
        rlInvitePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddInviteMembersDialog();
            }
        });
        rlPendingReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!curIsAdminGroup && curEnGroupId == null) return;
                Intent intent = EnMyRequestsActivity_.intent(context)
                        .type(0)
                        .eid(enNsId)
                        .groupId(curEnGroupId)
                        .get();
                context.startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds the directory adapter and reloads it; the mode is only logged.
     */
    private void switchToEnterprise(Mode mode) {
        TalkSGUtil.d("EnAddressBookFragment switchToEnterprise mode=" + mode + ", hasTargetStart=" + hasTargetStart);
        showDirectoryLayout();
        loadEnterpriseContacts();
    }

    /**
     * Receives EventBus notifications.
     */
    public void onEventMainThread(Object event) {
        TalkSGUtil.i("received eventBus event for EnAddressBookFragment!");

        if (event instanceof NotiToken) {
            // Events that arrive before afterView sets the namespace id are ignored.
            if(enNsId == null) return;
            final NotiToken token = (NotiToken) event;
            // Events that arrive while the fragment is detached or hidden are dropped, not queued.
            if (getActivity() == null || !isVisible()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TalkSGUtil.d("EnAddressBookFragment.onEventMainThread run!!! token=" + token);

                    // A new incoming request refreshes the current group's badge and the org-wide
                    // count shown by the adapter.
                    if (token.getType() == NotiToken.NOTI_TYPE.IN_SUB_REQUEST) {
                        final EnReqNotiCountMap.OrgRequestNotiCount orgReqNotiCount = loadNotiCount();
                        updateNotiCount(orgReqNotiCount);
                        changeAdminGroupNoti(orgNotiCount);
                        if (enAddrItemAdapter != null) {
                            enAddrItemAdapter.notifyDataSetChanged();
                        }
                    } else if (token.getType() == NotiToken.NOTI_TYPE.SENT_MY_REQUEST) {
                        TalkSGUtil.d("EnAddressBookFragment.onEventMainThread()");
                        TalkSGUtil.d(NotiToken.NOTI_TYPE.SENT_MY_REQUEST + " show message!!!");
                        if (token.getMessage() != null) {
                            TalkSGUtil.d(NotiToken.NOTI_TYPE.SENT_MY_REQUEST + " show message inner!!!");
                            TalkSGUtil.showMyRequestDialog(context, token.getMessage());
                            token.setMessage(null);
                            loadView();
                        }
                    } else if (token.getType() == NotiToken.NOTI_TYPE.ADDR_BOOK_CHANGE && token.getEid().equals(enNsId)) {
                        EnAddressBookFragment.this.doneEnSync(false);
                        if (token.getMessage() != null) {
                            TalkSGUtil.postToastMessage(context, token.getMessage(), Toast.LENGTH_SHORT);
                        }
                        loadView();
                        adminGroupCount = enContactHelper.getEnAdminGroupCount(enNsId);
                        hasAdminGroups = adminGroupCount > 0;
                        if (!pickerMode) {
                            addressBookFragment.setViewCreateGrpMenuItem(hasAdminGroups);
                        }
                        isVisible();

                    } else if (token.getType() == NotiToken.NOTI_TYPE.ADDR_BOOK_UPDATING &&
                            token.getEid().equals(enNsId)) {
                        TalkSGUtil.i("EnSync start. received notified message = " + token.getMessage());
                        if (token.getMessage() != null) {
                            if (mPullToRefreshAttacher != null) {
                                mPullToRefreshAttacher.setRefreshing(true);
                            }
                            tvUpdating.setText(token.getMessage());
                            // The banner text always updates, but the banner only appears on the
                            // directory tab.
                            if (currentMode == Mode.DIRECTORY) {
                                rlUpdating.setVisibility(View.VISIBLE);
                            }
                            // While the sync runs, the parent's refresh item is turned off with
                            // setItemRefreshEnable(false).
                            addressBookFragment.setItemRefreshEnable(false);
                        } else {
                            rlUpdating.setVisibility(View.GONE);
                            if (mPullToRefreshAttacher != null) {
                                mPullToRefreshAttacher.setRefreshComplete();
                            }
                        }
                    } else if (token.getType() == NotiToken.NOTI_TYPE.OUT_SUB_REQUEST) {
                        loadView();
                    }
                }
            });
        }
    }

    /**
     * Reads the shared count map for this namespace. As a side effect it sets orgNotiCount, which
     * is 0 when the namespace has no entry, and it returns the raw entry, which may be null.
     */
    private EnReqNotiCountMap.OrgRequestNotiCount loadNotiCount() {
        EnReqNotiCountMap notiCountMap = EnReqNotiCountMap.getInstance();
        EnReqNotiCountMap.OrgRequestNotiCount orgReqNotiCount = notiCountMap.getOrgReqNotiCount(enNsId);
        orgNotiCount = orgReqNotiCount == null ? 0 : orgReqNotiCount.getOrgCount();
        return orgReqNotiCount;
    }

    /**
     * The generated subclass dispatches this to the UI thread.
     */
    @UiThread
    protected void updateNotiCount(EnReqNotiCountMap.OrgRequestNotiCount orgReqNotiCount) {
        if (!isVisible()) return;
        // The badge is only set inside a group, and at the top level it is left as it was. For
        // example, a count of 3 shows "3", and a count of 0 hides the badge.
        if (curEnGroupId != null) {
            EnReqNotiCountMap.GroupRequestNotiCount reqNotiCount = orgReqNotiCount == null ? null : orgReqNotiCount.getGroupReqNotiCount(curEnGroupId);
            int count = reqNotiCount == null ? 0 : reqNotiCount.getGroupCount();
            tvPendingReqCount.setText(String.valueOf(count));
            if (count == 0) {
                tvPendingReqCount.setVisibility(View.GONE);
            } else {
                tvPendingReqCount.setVisibility(View.VISIBLE);
            }
        }
    }

    @UiThread
    protected void changeAdminGroupNoti(int orgNotiCount) {
        if (!isVisible()) return;
        if (enAddrItemAdapter != null) {
            enAddrItemAdapter.setPendingReqCount(orgNotiCount);
            enAddrItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This is the central directory loader: it resolves the target start, configures the task,
     * runs it for the current group, and updates the title and admin rows right away.
     */
    private void loadEnterpriseContacts() {
        TalkSGUtil.d("EnAddressBookFragment loadEnterpriseContacts hasTargetStart=" + hasTargetStart);
        // The progress dialog appears only above 100 links and only if none is already showing, so
        // 101 shows it and 100 does not. The count is taken before a target start replaces
        // curEnGroupId.
        long contactCount = enContactHelper.getGCLinksCountUnderGroup(enNsId, curEnGroupId);
        if (contactCount > 100 && !CustomProgressDialog.isShowingPd()) {
            TalkSGUtil.showPd(context, "", "Loading Enterprise Contacts...");
        }

        // The tab bar is visible only at the top level, while the stack is empty.
        if (aliasModeOn) {
            if (enGroupStacks.empty()) hsvTopBar.setVisibility(View.VISIBLE);
            else hsvTopBar.setVisibility(View.GONE);
        }

        // The start group becomes the current group and is pushed as a stack entry marked enabled.
        // hasTargetStart is cleared right after, so this happens once per arming.
        if (hasTargetStart) {
            curEnGroupId = startGroupId;
            curEnGroupName = startGroupName;
            curIsAdminGroup = startGroupIsAdminGroup;
            enGroupStacks.push(new EnAddressBookStackItem(curEnGroupId, curEnGroupName, curIsAdminGroup, parentSelected, true));
        }
        hasTargetStart = false;

        // Admin-only filtering is always off here; roles are set only when the launch arguments
        // supplied them.
        EnAddressBookLoadingTask_ loadingTask = EnAddressBookLoadingTask_.getInstance_(context);
        loadingTask.setEnNsId(enNsId);
        loadingTask.setMyId(getEnNs().getMyId());
        loadingTask.setPickerMode(pickerMode);
        loadingTask.setOnlyAdminGroups(false);
        if (requestForRoles != null) {
            loadingTask.setRequestForRoles(requestForRoles);
        }

        UiCallBack<List<Object>> callback = new UiCallBack<List<Object>>() {
            @Override
            public void runOnUiThread(final List<Object> result) {
                // The result is posted to the main queue with no delay when visible and 500 ms
                // otherwise. Because it is posted, any mode switch made in the same UI event has
                // already happened when currentMode is checked.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (currentMode != Mode.DIRECTORY) return;
                        updateUI(result, enAddrItemAdapter);
                        TalkSGUtil.dismissDialog();
                    }
                }, isVisible() ? 0 : 500);

            }
        };
        // A null group array asks for the top level.
        loadingTask.doInBackground(callback, curEnGroupId == null ? null : new String[]{curEnGroupId});

        // The title and admin rows use the current group state now, before the loaded data
        // arrives.
        changeTitle();
        setAdminGroupFunction();
    }

    /**
     * Under AddressBookActivity the top level shows "Cancel". Any other host is cast to
     * HomeActivity: the drawer indicator is on only at the top, and the top title is the namespace
     * name.
     */
    private void changeTitle() {
        String title;
        if (activity instanceof AddressBookActivity) {
            title = (enGroupStacks.size() == 0) ? "Cancel" : curEnGroupName;
        } else {
            ((HomeActivity) activity).setDrawerIndicatorEnabled(enGroupStacks.size() == 0);
            title = (enGroupStacks.size() == 0) ? getEnNs().getName() : curEnGroupName;
        }
        ((SherlockFragmentActivity) activity).getSupportActionBar().setTitle(title);
    }

    /**
     * Creates a fresh adapter with empty data, so the list is blank until updateUI fills it. The
     * handlers passed in are created only once by initHandler, and one flag is the result of
     * nextActivity == 8.
     */
    private void showDirectoryLayout() {
        TalkSGUtil.d("EnAddressBookFragment showDirectoryLayout");
        initHandler();
        enAddrItemAdapter = new EnAddressBookItemAdapter(
                context, new TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>>(),
                enContactHandler, pickerMode, nextActivity == 8, false,
                parentSelected, new ArrayList<List<EnGroup>>(),
                enGroupHandler, enGroupArrowHandler, nextActivity,
                curEnGroupId, selectedEnRecips, maxEnRoleId, 0
        );
        epl.setAdapter(enAddrItemAdapter);
    }

    /**
     * In picker mode the alias adapter gets only the check handler; otherwise it gets the click
     * and long-click handlers.
     */
    private void showAliasLayout() {
        initEnAliasHandler();
        enAliasItemAdapter = EnAliasItemAdapter_.getInstance_(context);
        if (pickerMode) {
            enAliasItemAdapter.setEnCheckHandler(enAliasCheckHandler);
        } else {
            enAliasItemAdapter.setEnClickHandler(enAliasClickHandler);
            enAliasItemAdapter.setEnLongClickHandler(enAliasLongClickHandler);
        }
        epl.setAdapter(enAliasItemAdapter);
    }

    /**
     * Unlike initHandler, this replaces the handlers on every call.
     */
    private void initEnAliasHandler() {
        if (pickerMode) {
            enAliasCheckHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    EnterpriseAliasDuo curDuo = msg.getData().getParcelable("selected_en_alias");
                    // Selecting records the namespace and adds the alias. Deselecting removes it
                    // and clears the receipt-selected flag once no alias duos remain, without
                    // checking selected contacts or groups.
                    if (msg.getData().getBoolean("is_en_selected")) {
                        TalkSGUtil.d("add my group name = " + curDuo.getName() + ", id=" + curDuo.getId());
                        EnRecipientCollectionSingleton.getInstance().setEnNsId(enNsId);
                        EnRecipientCollectionSingleton.getInstance().addEnAliasDuo(curDuo);
                    } else {
                        TalkSGUtil.d("remove my group name = " + curDuo.getName() + ", id=" + curDuo.getId());
                        boolean removed = EnRecipientCollectionSingleton.getInstance().removeEnAliasDuo(curDuo);
                        TalkSGUtil.i("removed = " + removed);
                        if (EnRecipientCollectionSingleton.getInstance().getEnAliasDuos().size() == 0) {
                            EnRecipientCollectionSingleton.getInstance().setReceiptSelected(false);
                        }
                        TalkSGUtil.i(selectedEnRecips.isEmpty() + " and " + EnRecipientCollectionSingleton.getInstance().isEmpty());
                    }

                }
            };
        } else {
            enAliasClickHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Opens the alias detail with request code 20008, and onActivityResult reloads
                    // the alias list when it returns.
                    String enAliasId = msg.getData().getString("en_cur_alias_id");
                    Intent intent = EnMyGroupDetailActivity_.intent(context).get();
                    intent.putExtra("en_alias_id", enAliasId);
                    intent.putExtra("en_ns_id", enNsId);
                    intent.putExtra("en_picker_mode", pickerMode);
                    activity.startActivityForResult(intent, 20008);
                }
            };
            enAliasLongClickHandler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    final EnterpriseAliasDuo enAliasDuo = msg.getData().getParcelable("en_cur_alias");
                    // Any open shared dialog is dismissed first, and the returned value is kept in
                    // the field.
                    alertDialog = (AlertDialog) TalkSGUtil.dismissAlertDialog(alertDialog);
                    alertDialog = new AlertDialog.Builder(context).setTitle("Delete My Group")
                            .setMessage("Are you sure you want to delete " + enAliasDuo.getName() + " ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The delete task gets its own handler, which reloads the
                                    // alias list once the task messages it.
                                    EnMyGroupsLoadingTask_ loadingTask = EnMyGroupsLoadingTask_.getInstance_(context);
                                    loadingTask.setTask(EnMyGroupsLoadingTask.Task.DELETE);
                                    loadingTask.setHandler(new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            loadEnAlias();
                                        }
                                    });
                                    loadingTask.setEnAliasDuo(enAliasDuo);
                                    loadingTask.doInBackground();
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // User hit the Cancel button; dismiss dialog
                                    dialog.dismiss();
                                }
                            }).create();
                    TalkSGUtil.showDialog(context, alertDialog);
                }
            };
        }
    }

    /**
     * Holds a ProgressDialog; it is null when no alias load dialog is open.
     */
    private AlertDialog pd;

    private void loadEnAlias() {
        // A dialog that is already showing is reused, so repeated loads do not stack dialogs.
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(context);
            pd.setMessage("Loading Alias Contacts...");
            pd.setCancelable(true);
            // when touched outside of the dialog, the dialog disappears
            pd.setCanceledOnTouchOutside(true);
            pd.show();
        }

        // A null result skips the list update but still dismisses the dialog.
        EnMyGroupsLoadingTask_ loadingTask = EnMyGroupsLoadingTask_.getInstance_(context);
        loadingTask.setTask(EnMyGroupsLoadingTask.Task.LOAD);
        loadingTask.doInBackground(new UiCallBack<List<EnterpriseAliasDuo>>() {
            @Override
            public void runOnUiThread(List<EnterpriseAliasDuo> result) {
                if (result != null) updateEnAliasUI(result);
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                    // ensure dialog disappeared
                    pd = null;
                }
            }
        });
    }

    /**
     * Ignored while hidden; the alias adapter is created on first use, and the update runs only
     * when the context is an Activity.
     */
    void updateEnAliasUI(final List<EnterpriseAliasDuo> enAlias) {
        if (!isVisible()) return;
        if (enAliasItemAdapter == null) {
            showAliasLayout();
        }
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enAliasItemAdapter.setData(enAlias);
                    enAliasItemAdapter.setPickerMode(pickerMode);
                    // Setting the adapter here swaps the list from the directory adapter to the
                    // alias adapter.
                    epl.setAdapter(enAliasItemAdapter);
                    enAliasItemAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void prepareTcbAlias() {
        // Only a check reacts. The directory-only rows are hidden, aliases are loaded,
        // create-group is always offered, and search is hidden.
        tcbAlias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    rlAdminGroupHelp.setVisibility(View.GONE);
                    rlAdminSection.setVisibility(View.GONE);
                    rlUpdating.setVisibility(View.GONE);
                    if (enAliasItemAdapter == null) showAliasLayout();
                    loadEnAlias();
                    currentMode = Mode.ALIAS;
                    addressBookFragment.setViewCreateGrpMenuItem(true);
                    addressBookFragment.setSearchViewVisiblility(false);
                    ((SherlockFragmentActivity) activity).supportInvalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * A check shows the help row, shows the banner only while a sync is running, and reloads the
     * directory before setting the mode. The load result is posted, so it sees DIRECTORY by the
     * time it runs.
     */
    private void prepareTcbDirectory() {
        tcbDirectory.setChecked(true);
        tcbDirectory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    rlAdminGroupHelp.setVisibility(View.VISIBLE);
                    if (isEnSyncing) {
                        rlUpdating.setVisibility(View.VISIBLE);
                    }
                    loadEnterpriseContacts();
                    // The adapter is ensured after the load call; this is enough because the
                    // posted callback reads enAddrItemAdapter only when it runs.
                    if (enAddrItemAdapter == null) {
                        showDirectoryLayout();
                    }
                    epl.setAdapter(enAddrItemAdapter);
                    enAddrItemAdapter.notifyDataSetChanged();
                    currentMode = Mode.DIRECTORY;
                    addressBookFragment.setViewCreateGrpMenuItem(hasAdminGroups && !pickerMode);
                    addressBookFragment.setSearchViewVisiblility(true);
                    ((SherlockFragmentActivity) activity).supportInvalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Each handler is created once and survives later adapter rebuilds.
     */
    private void initHandler() {
        TalkSGUtil.d("EnAddressBookFragment initHandler");
        if (enGroupHandler == null) {
            enGroupHandler = new Handler() {
                public void handleMessage(Message msg) {
                    EnterpriseGroupDuo curDuo = msg.getData().getParcelable("selected_en_group");
                    // Group selection works like alias selection: add with the namespace set, or
                    // remove and clear the receipt flag once no group duos remain.
                    if (msg.getData().getBoolean("is_en_selected")) {
                        TalkSGUtil.d("add group " + curDuo.getName() + " " + curDuo.getGroupId());
                        EnRecipientCollectionSingleton.getInstance().setEnNsId(enNsId);
                        EnRecipientCollectionSingleton.getInstance().addGroupDuo(curDuo);
                    } else {
                        TalkSGUtil.d("remove group " + curDuo.getName() + " " + curDuo.getGroupId());
                        boolean removed = EnRecipientCollectionSingleton.getInstance().removeGroupDuo(curDuo);
                        TalkSGUtil.i("removed = " + removed);
                        if (EnRecipientCollectionSingleton.getInstance().getGroupDuos().size() == 0) {
                            EnRecipientCollectionSingleton.getInstance().setReceiptSelected(false);
                        }
                        TalkSGUtil.i(selectedEnRecips.isEmpty() + " and " + EnRecipientCollectionSingleton.getInstance().isEmpty());
                    }
                }
            };
        }
        if (enContactHandler == null) {
            // Also fed by onActivityResult, which replays selections from the contact picker
            // through this handler.
            enContactHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    EnterpriseContactDuo curDuo = msg.getData().getParcelable("selected_en_contact");
                    boolean isEnSelected = msg.getData().getBoolean("is_en_selected");
                    changeRecipientList(curDuo, isEnSelected);
                }
            };
        }
        if (enGroupArrowHandler == null) {
            // Entering a child saves the current position: "TOP" at the root, or the current group
            // with its selected and enabled flags. Example: root→A pushes TOP and sets cur=A; A→B
            // pushes A and sets cur=B; back pops A, and back again pops TOP to null.
            enGroupArrowHandler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    if (curEnGroupId == null) {
                        enGroupStacks.push(new EnAddressBookStackItem("TOP", "TOP", false));
                    } else {
                        enGroupStacks.push(new EnAddressBookStackItem(curEnGroupId, curEnGroupName, curIsAdminGroup, parentSelected, enabled));
                    }
                    // These flags describe the group being entered, and they are stored only when
                    // the user moves deeper again.
                    parentSelected = msg.getData().getBoolean("is_selected");
                    enabled = msg.getData().getBoolean("is_enabled");
                    addressBookFragment.isArrowButtonClicked = true;
                    curEnGroupId = msg.getData().getString("en_cur_group_id");
                    curEnGroupName = msg.getData().getString("en_cur_group_name");
                    curIsAdminGroup = msg.getData().getBoolean("en_cur_is_admin_group");
                    // Needs the fragment to be attached, because getActivity() is used directly.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadView();
                        }
                    });
                }
            };
        }
    }

    @UiThread
    protected void loadView() {
        // Reloads are skipped while hidden.
        if (!isVisible()) {
            TalkSGUtil.d("EnAddressBookFragment loadView() isVisible="+isVisible());
            return;
        }
        loadEnterpriseContacts();
    }

    private void initEnAddrBookHandler() {
        TalkSGUtil.d("EnAddressBookFragment initEnAddrBookHandler");
        // In picker mode a handler that finishes this activity joins a shared static set, so
        // clearEnAddrBookActivity can close every stacked picker. Outside picker mode the set is
        // emptied.
        if (pickerMode) {
            enAddrBookHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    activity.finish();
                }
            };
            TalkSGUtil.enAddrBookHandlerSet.add(enAddrBookHandler);
        } else {
            TalkSGUtil.enAddrBookHandlerSet.clear();
        }

        // These handlers are built on the UI thread, so the sync routine's finish and fail
        // messages run there.
        enSyncFinishHandler = new Handler(new Handler.Callback() {
            @Override public boolean handleMessage(final Message msg) {
                EnAddressBookFragment.this.enSyncFinish();
                return true;
            }
        });

        enSyncFailHandler = new Handler(new Handler.Callback() {
            @Override public boolean handleMessage(final Message msg) {
                // On failure the dialog is dismissed and the sync UI ends without reloading.
                TalkSGUtil.dismissDialog();
                EnAddressBookFragment.this.doneEnSync(false);
                return true;
            }
        });
    }

    private void enSyncFinish() {
        // A non-empty start group re-arms the target start, so the reload after a sync opens that
        // group again.
        if (startGroupId != null && !startGroupId.isEmpty()) {
            hasTargetStart = true;
        } else {
            hasTargetStart = false;
        }
        doneEnSync(true);
    }

    private void doneEnSync(final boolean sdbEnable) {
        // The work runs only while the activity is alive and not finishing. The reload, banner and
        // indicator are touched only when visible, but isEnSyncing is cleared in either case.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        if (sdbEnable) {
                            loadAndShow();
                        }
                        if (rlUpdating != null) {
                            rlUpdating.setVisibility(View.GONE);
                        }
                        if (mPullToRefreshAttacher != null) {
                            mPullToRefreshAttacher.setRefreshComplete();
                        }
                    }
                    isEnSyncing = false;
                }
            });
        }
    }

    public void createGroup() {
        // In alias mode this opens the alias group creator (request 20007). In the directory it
        // creates a child of the current admin group (request 20009); the top level and non-admin
        // groups get a message dialog instead.
        if (currentMode == Mode.ALIAS) {
            Intent intent = new Intent(context, EnMyGroupCreateActivity_.class);
            intent.putExtra("is_picker_mode", pickerMode);
            intent.putExtra("next_activity", 6);
            intent.putExtra("en_ns_id", TalkSGCommonConstants.enNsId);
            activity.startActivityForResult(intent, 20007);
        }
        if (currentMode == Mode.DIRECTORY) {
            if (hasAdminGroups) {
                if (curIsAdminGroup) {
                    Intent intent = EnCreateGroupActivity_.intent(context).enNsId(enNsId).parentId(curEnGroupId).get();
                    activity.startActivityForResult(intent, 20009);
                } else {
                    TalkSGUtil.showMessageDialog(context, "Group Cannot Create", getString(R.string.lbl_not_allow_under_root));
                }
            } else {
                TalkSGUtil.showMessageDialog(context, "Group Cannot Create", getString(R.string.lbl_no_admin_groups_message));
            }
        }
    }

    public void doEnSync() {
        // getEnNs falls back to the current namespace when enNsId is empty, so a sync can start
        // before afterView sets the id.
        isEnSyncing = true;
        TalkSGUtil.d("EnAddressBookFragment doEnSync");
        final EnNameSpace ens = getEnNs();
        doEnSync(ens.getNsId(), ens.getMyId());
    }

    private void doEnSync(String eid, String myId) {
        TalkSGUtil.d("EnAddressBookFragment doEnSync eid=" + eid + ", myId=" + myId);
        // The sync routine receives both handlers under these keys; the three zeros are passed
        // through unchanged.
        Map<String, Object> handlerMap = new HashMap<String, Object>();
        handlerMap.put("en_sync_finish_handler", enSyncFinishHandler);
        handlerMap.put("en_sync_fail_handler", enSyncFailHandler);
        TalkSGUtil.doEnSync(context, eid, myId, 0, 0, 0, handlerMap);
    }

    /**
     * Index 0 of the result is the role-to-contacts map, and index 1 is the list of group lists.
     * The badge is refreshed first, then the adapter gets the data and current group state, then
     * groups are expanded.
     */
    void updateUI(final List<Object> result, final EnAddressBookItemAdapter adapter) {
        TalkSGUtil.d("EnAddressBookFragment updateUI");
        if (!isVisible()) {
            TalkSGUtil.d("EnAddressBookFragment updateUI isVisible="+isVisible());
            return;
        }
        updateNotiCount(loadNotiCount());
        List<List<EnGroup>> expandGroups = (List<List<EnGroup>>) result.get(1);
        TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> contactMap = (TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>>) result.get(0);
        adapter.updateEnGroupsAndContacts(contactMap, expandGroups);
        adapter.setParentGroupId(curEnGroupId);
        adapter.setAdminGroup(curIsAdminGroup);
        adapter.setParentSelected(parentSelected);
        adapter.setPendingReqCount(orgNotiCount);
        epl.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        expandGroup(expandGroups, contactMap);
        // The global flag is cleared after the check is posted, so only the first load after the
        // flag is raised may auto-sync.
        if (TalkSGCommonConstants.shouldAutoEnSync) {
            autoEnSync();
            TalkSGCommonConstants.shouldAutoEnSync = false;
        }
    }

    @UiThread
    protected void expandGroup(List<List<EnGroup>> expandGroups, TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> contactMap) {
        if (!isVisible()) return;
        int numGroup = 0;
        boolean hasExpanded = false;
        if (expandGroups.get(0) != null && !expandGroups.get(0).isEmpty()) {
            epl.expandGroup(numGroup);
            hasExpanded = true;
            numGroup++;
        }
        if (expandGroups.get(1) != null && !expandGroups.get(1).isEmpty()) {
            epl.expandGroup(numGroup);
            hasExpanded = true;
        }
        if (!hasExpanded && contactMap.size() > 0) {
            epl.expandGroup(0);
        }
    }

    /**
     * Adding records the namespace first; removal leaves the receipt-selected flag untouched.
     */
    private void changeRecipientList(EnterpriseContactDuo curDuo, boolean isSelected) {
        TalkSGUtil.d("EnAddressBookFragment changeRecipientList");
        if (isSelected) {
            TalkSGUtil.i("add contact " + curDuo.getName());
            EnRecipientCollectionSingleton.getInstance().setEnNsId(enNsId);
            EnRecipientCollectionSingleton.getInstance().addContactDuo(curDuo);
        } else {
            TalkSGUtil.i("remove contact " + curDuo.getName());
            EnRecipientCollectionSingleton.getInstance().removeContactDuo(curDuo);
        }
    }

    //  ################### push & pop ###################
    public boolean isInTopDirectory() {
        return enGroupStacks.empty();
    }

    protected void doBack() {
        TalkSGUtil.d("EnAddressBookFragment doBack");
        // At the root or at the start group, AddressBookActivity finishes, or the recipient
        // collection is cleared for nextActivity 5 or 6. A stack entry is still popped afterwards.
        if (curEnGroupId == null || curEnGroupId.equals(startGroupId)) {
            if (activity instanceof AddressBookActivity) {
                activity.finish();
            } else if (nextActivity == 6 || nextActivity == 5) {
                EnRecipientCollectionSingleton.getInstance().clear();
            }
        }
        if (!enGroupStacks.isEmpty()) {
            EnAddressBookStackItem groupItem = enGroupStacks.pop();
            // The "TOP" marker restores the root state, with no group and no admin flag.
            if (groupItem.getEnGroupId().equals("TOP")) {
                curEnGroupId = null;
                curEnGroupName = null;
                curIsAdminGroup = false;
            } else {
                curEnGroupId = groupItem.getEnGroupId();
                curEnGroupName = groupItem.getEnGroupName();
                curIsAdminGroup = groupItem.isAdminGroup();
            }
            // parentSelected becomes true only when the popped level was selected but not enabled.
            if (groupItem.isSelected() && !groupItem.isEnabled()) {
                parentSelected = true;
            } else {
                parentSelected = false;
            }
            loadView();
        }
    }

    // show/hide group level layout
    @UiThread
    protected void setAdminGroupFunction() {
        TalkSGUtil.d("setAdminGroupFunction()" + curIsAdminGroup + curEnGroupId);
        // The admin section appears only in an admin group outside picker mode. The help row shows
        // only at the root outside picker mode, and only on the directory tab; at the root in
        // alias mode its visibility is left unchanged.
        rlAdminSection.setVisibility(curIsAdminGroup && !pickerMode ? View.VISIBLE : View.GONE);
        if (curEnGroupId == null && !pickerMode) {
            if (hasAdminGroups) {
                // The admin group count is formatted into the help text, so for example 2 admin
                // groups produce the message built from the argument 2.
                tvAdminGroupHelp.setText(TokTokPropMgr.getMessage(context, R.string.lbl_admin_groups_help, new Integer[]{adminGroupCount}));
            } else {
                tvAdminGroupHelp.setText(getResources().getString(R.string.lbl_no_admin_groups_info));
            }
            if (currentMode == Mode.DIRECTORY) {
                rlAdminGroupHelp.setVisibility(View.VISIBLE);
            }
        } else {
            rlAdminGroupHelp.setVisibility(View.GONE);
        }
    }

    /**
     * Assigned in afterView; getEnNs does not read it and looks the namespace up again on each
     * call.
     */
    private EnNameSpace enNs;

    private EnNameSpace getEnNs() {
        TalkSGUtil.d("EnAddressBookFragment getEnNs");
        // A null or empty id falls back to the current namespace from the cache helper.
        if (enNsId == null || enNsId.isEmpty()) {
            return TsCacheHelper_.getInstance_(context).getCurrentNs(false);
        }
        return TsCacheHelper_.getInstance_(context).getNs(enNsId);
    }

    private void clearEnAddrBookActivity() {
        TalkSGUtil.d("EnAddressBookFragment clearEnAddrBookActivity");
        // Each registered picker handler gets an empty message and finishes its activity; the set
        // is then emptied.
        for (Handler handler : TalkSGUtil.enAddrBookHandlerSet) {
            Message msg = new Message();
            handler.sendMessage(msg);
        }
        TalkSGUtil.enAddrBookHandlerSet.clear();
    }

    /**
     * Builds the same bundle keys that enContactHandler reads.
     */
    private Message createHandlerMessage(EnterpriseContactDuo curDuo, boolean isEnSelected) {
        TalkSGUtil.d("EnAddressBookFragment createHandlerMessage");
        Message msg = new Message();
        Bundle data = new Bundle();
        msg.setData(data);
        data.putParcelable("selected_en_contact", curDuo);
        if (isEnSelected) {
            data.putBoolean("is_en_selected", true);
        } else {
            data.putBoolean("is_en_selected", false);
        }
        return msg;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TalkSGUtil.d("EnAddressBookFragment onActivityResult");
        // For request 20001 with RESULT_OK, nextActivity 5 or 6 returns an empty intent and any
        // other value forwards data. Every picker screen is then closed.
        if (requestCode == 20001) {
            if (resultCode == Activity.RESULT_OK) {
                if (nextActivity == 6 || nextActivity == 5) {
                    activity.setResult(Activity.RESULT_OK, new Intent());
                    clearEnAddrBookActivity();
                } else {
                    activity.setResult(Activity.RESULT_OK, data);
                    clearEnAddrBookActivity();
                }
            }
        } else if (requestCode == 20003) {
            // For 90001 and 90002, selections are replayed in order, pairing entry i of the
            // contact list with entry i of the flag array. 90001 then completes selection in the
            // host activity, and 90002 reloads.
            if (resultCode == 90001 || resultCode == 90002) {
                ArrayList<EnterpriseContactDuo> enUps = data.getParcelableArrayListExtra("selected_contacts");
                boolean[] isSelecteArr = data.getBooleanArrayExtra("is_en_selected");
                if (enUps != null) {
                    for (int i = 0; i < enUps.size(); i++) {
                        enContactHandler.sendMessage(createHandlerMessage(enUps.get(i), isSelecteArr[i]));
                    }
                }
                if (resultCode == 90001) {
                    ((AddressBookActivity_) activity).doneSelectContacts();
                } else {
                    loadAndShow();
                }
            }
        } else if (requestCode == 20009) {
            // A group was created (request 20009), so the current level reloads.
            loadAndShow();
        } else if (requestCode == 20007 || requestCode == 20008) {
            // After creating (20007) or viewing (20008) an alias group, the alias list reloads.
            loadEnAlias();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Returning false cancels the action mode, so none is ever started from this fragment.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TalkSGUtil.d("current object is " + this + ", activity=" + this.activity);
        // Removing this instance's handler stops clearEnAddrBookActivity from messaging a
        // destroyed picker.
        enGroupStacks.clear();
        if (enAddrBookHandler != null) {
            TalkSGUtil.enAddrBookHandlerSet.remove(enAddrBookHandler);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in afterView, so events stop once the view is gone.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        TalkSGUtil.d("onDestroyActionMode EnAddressBookFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the same TalkSGUtil dialog that load and sync-failure paths dismiss, so it
        // does not outlive the paused screen.
        TalkSGUtil.dismissDialog();
    }

    /**
     * Creates the directory adapter if needed, then reloads; used after a sync, a picker return
     * and group creation.
     */
    private void loadAndShow() {
        if (enAddrItemAdapter == null) {
            showDirectoryLayout();
        }
        loadEnterpriseContacts();
    }
}
