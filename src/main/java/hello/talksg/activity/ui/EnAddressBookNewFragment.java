/*
 * Shows an enterprise directory as an expandable list, one group at a time, with a second tab for
 * alias lists, all nested inside a parent AddressBookNewFragment. Each group load sends an
 * EnGetGrpInfoMessage through MessagingEngine, and the reply listener hands the lists to
 * updateUINew, which fills EnAddressBookItemNewAdapter page by page using the shared paging state
 * mCurrentPage, mHasMore and isLoading. Opening a child group pushes the current id on
 * groupIdStack and doBack pops it, so the stack depth decides the title and whether back leaves
 * the screen. In picker mode, per-item Handlers add and remove chosen groups, contacts and aliases
 * in the shared EnRecipientCollectionSingleton. Event-bus NotiTokens drive request badges, the
 * sync banner and reloads.
 */
package hello.talksg.activity.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.bookworm.widget.TabControlButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.AddressBookNewActivity;
import hello.talksg.activity.AddressBookNewActivity_;
import hello.talksg.activity.EnAddContactActivity_;
import hello.talksg.activity.EnCreateGroupActivity_;
import hello.talksg.activity.EnGroupInvitePINActivity_;
import hello.talksg.activity.EnMyGroupCreateActivity_;
import hello.talksg.activity.EnMyGroupDetailActivity_;
import hello.talksg.activity.EnMyRequestsActivity_;
import hello.talksg.activity.HomeActivity;
import hello.talksg.activity.SimpleWebActivity_;
import hello.talksg.activity.adapter.EnAddressBookItemNewAdapter;
import hello.talksg.activity.adapter.EnAliasItemAdapter;
import hello.talksg.activity.adapter.EnAliasItemAdapter_;
import hello.talksg.activity.base.BaseSherlockFragment;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.handler.EnGetGrpInfoHandler;
import hello.talksg.activity.handler.EnGetRecipInfoHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.EnMyGroupsLoadingTask;
import hello.talksg.activity.task.EnMyGroupsLoadingTask_;
import hello.talksg.core.FlightRecorder;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.EnAddressBookStackItem;
import hello.talksg.entity.NotiToken;
import hello.talksg.entity.dao.BaseDao;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnReqNotiCountMap;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.enterprise.EnGetGrpInfoMessage;
import hello.talksg.entity.message.enterprise.EnGetRecipInfoMessage;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokPropMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

@EFragment(R.layout.en_address_book_new)
public class EnAddressBookNewFragment extends BaseSherlockFragment implements PullToRefreshAttacher.OnRefreshListener {

    private static final String TAG = "EnAddressBookNewFragmen";
    @ViewById(R.id.tv_updating)
    protected TextView tvUpdating;
    @ViewById(R.id.hsv_addr_book_en)
    protected HorizontalScrollView hsvTopBar;
    @ViewById(R.id.rl_updating)
    protected RelativeLayout rlUpdating;
    @ViewById(R.id.tv_admin_group_help)
    protected TextView tvAdminGroupHelpBtn;
    @ViewById(R.id.rl_admin_section)
    protected RelativeLayout rlAdminSection;
    @SystemService
    protected LayoutInflater inflater;
    @Bean
    protected ContactHelper contactHelper;
    @Bean
    protected MessagingEngine engine;
    @Bean
    protected EnContactHelper enContactHelper;
    @ViewById(R.id.progressBar)
    protected ProgressBar progressBar;
    @ViewById(R.id.epl_addr_book_en)
    protected ExpandableListView epl;

    @ViewById(R.id.tcb_directory)
    protected TabControlButton tcbDirectory;
    @ViewById(R.id.tcb_alias)
    protected TabControlButton tcbAlias;
    @ViewById(R.id.tv_admin_group_help_link)
    protected TextView tvAdminGroupHelp;
    @ViewById(R.id.rl_admin_group_help)
    protected RelativeLayout rlAdminGroupHelp;
    @ViewById(R.id.rl_invite_pin_item)
    protected RelativeLayout rlInvitePIN;
    @ViewById(R.id.rl_pending_req_item)
    protected RelativeLayout rlPendingReq;
    @ViewById(R.id.tv_pending_req_count)
    protected TextView tvPendingReqCount;
    @Pref
    protected TalkSGPref_ mPref;

    /**
     * Taken from the host only when it is a HomeActivity and stays null otherwise, which is why
     * every use of it first checks for null.
     */
    private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * Group id of the top of the directory. afterView requests it when no start group was given,
     * and hideTcbBar and setAdminGroupFunction compare curEnGroupId against it to show the
     * root-only views.
     */
    public final static String DIR_ROOT = "";

    /**
     * Created only in picker mode and registered in the shared TalkSGUtil.enAddrBookHandlerSet;
     * any message sent to it finishes the host activity. onDestroy removes it from the set again.
     */
    private Handler enAddrBookHandler;
    private Handler enGroupHandler;
    private Handler enContactHandler;
    private Handler enGroupArrowHandler;
    private Handler enAliasCheckHandler;
    private Handler enAliasClickHandler;
    private Handler enAliasLongClickHandler;
    private Handler enSyncFailHandler;
    private Handler enSyncFinishHandler;

    private Stack<EnAddressBookStackItem> enGroupStacks = new Stack<EnAddressBookStackItem>();

    private AddressBookNewFragment addressBookFragment;
    private AlertDialog pd;

    private EnNameSpace enNs;
    private String enNsId = null;
    private String startGroupId = null;
    private String startGroupName = null;
    private boolean startGroupIsAdminGroup = false;

    /**
     * Recomputed from the first list of each directory reply until a reply has at least one admin
     * group, then left alone; an ADDR_BOOK_CHANGE token recounts both fields through
     * EnContactHelper.
     */
    private boolean hasAdminGroups = false;
    private int adminGroupCount = 0;
    private long maxEnRoleId;

    private List<String> requestForRoles = null;
    /**
     * From the en_picker_mode argument. When true, items toggle recipients instead of opening
     * screens, the admin section stays hidden and the create-group menu item is off in directory
     * mode.
     */
    private boolean pickerMode = false;
    /**
     * Integer from the next_activity argument. Values 5 and 6 make doBack clear the shared
     * recipients and make a finished picker return an empty intent; 8 sets the directory adapter's
     * isAlias flag.
     */
    private int nextActivity = 0;
    /**
     * Selection state of the group just opened through its arrow, taken from the arrow message and
     * pushed to the adapter on each reply.
     */
    private boolean parentSelected = false;
    private boolean enabled = true;

    /**
     * Filled from the selected_en_recips argument and handed to the directory adapter; without
     * arguments it keeps this empty list.
     */
    private ArrayList<EnterpriseRecipient> selectedEnRecips = new ArrayList<EnterpriseRecipient>();
    private boolean hasTargetStart;
    /**
     * Controls whether the Directory/Alias tab bar can be shown; without arguments it defaults to
     * true.
     */
    private boolean aliasModeOn = false;
    /**
     * Only DIRECTORY and ALIAS are assigned in this fragment. A group reply is dropped and
     * startLoading does nothing unless this is DIRECTORY, so a late reply after switching tabs
     * cannot replace the alias list.
     */
    private Mode currentMode = Mode.DIRECTORY;

    /**
     * True while the latest ADDR_BOOK_UPDATING token carried a message; switching back to the
     * directory tab uses it to show the updating banner again.
     */
    private boolean isEnSyncing = false;

    private List<List<? extends BaseDao>> data = new ArrayList<>();
    /**
     * Organisation-wide request count cached by loadNotiCount, 0 when the map has no entry for
     * enNsId; updateUINew passes it to the adapter as the pending request count.
     */
    private int orgNotiCount;
    /**
     * Ids of the groups above the one shown, pushed when an arrow opens a child and popped by
     * doBack. Empty means the starting level, which drives the title, the drawer indicator and
     * isInTopDirectory.
     */
    private Stack<String> groupIdStack = new Stack<>();
    private int mTouchSlop;
    private int mDistanceY;
    /**
     * Built in prepareFooterView; its onScroll starts the next page whenever canLoadData holds.
     */
    private GestureDetector mGestureDetector;
    /**
     * Guard against overlapping page requests, shared by every trigger that can call startLoading.
     */
    private boolean isLoading = false;

    /**
     * The shown group. curEnGroupId is set before each request and again from the reply, while the
     * arrow handler fills all three from its message, so the admin dialogs and createGroup act on
     * the new group even before its reply arrives.
     */
    private String curEnGroupId;
    private boolean curIsAdminGroup;
    private String curEnGroupName;

    private EnAliasItemAdapter enAliasItemAdapter;
    private EnAddressBookItemNewAdapter enAddrItemAdapter;
    /**
     * Footer row added in prepareFooterView; it reads Loading... while pages may follow and All
     * Loaded at the end.
     */
    private TextView textFooter;

    @Bean
    protected FlightRecorder fr;
    private AlertDialog alertDialog;

    /**
     * Reads launch options from the arguments. Without arguments it runs as a plain browser: no
     * picker, alias tab allowed, start at the root and no role filter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalkSGUtil.d("EnAddressBookNewFragment onCreate");
        // The parent must be the generated AddressBookNewFragment_, since menu items, the search
        // view and the refresh item are toggled through it.
        addressBookFragment = (AddressBookNewFragment_) getParentFragment();
        if (getArguments() != null) {
            pickerMode = getArguments().getBoolean("en_picker_mode");
            selectedEnRecips = getArguments().getParcelableArrayList("selected_en_recips");
            nextActivity = getArguments().getInt("next_activity");
            startGroupId = getArguments().getString("group_id");
            startGroupIsAdminGroup = getArguments().getBoolean("group_is_admin_group");
            startGroupName = getArguments().getString("group_name");
            requestForRoles = getArguments().getStringArrayList("request_for_roles");
            // A start group given here also bounds doBack: reaching that id counts as the starting
            // level.
            hasTargetStart = startGroupId != null;
            aliasModeOn = getArguments().getBoolean("alias_mode_on");
        } else {
            pickerMode = false;
            aliasModeOn = true;
            startGroupId = null;
            startGroupName = null;
            startGroupIsAdminGroup = false;
            requestForRoles = null;
        }
    }

    /**
     * Runs once views and beans are injected, and the order matters. The namespace is loaded
     * before loadInvalidRecip uses it, and the handlers exist before showDirectoryLayout passes
     * them to the adapter. The directory tab is checked before its listener is attached, so that
     * first check fires no listener.
     */
    @AfterViews
    public void afterView() {
        TalkSGUtil.d("EnAddressBookNewFragment afterView");
        enNsId = TalkSGCommonConstants.enNsId;
        enNs = TsCacheHelper_.getInstance_(context).getNs(enNsId);
        // Called with no extra ids, so only the ids returned by EnContactHelper.getAliasRecipIds
        // are checked.
        loadInvalidRecip("");
        initHandler();
        initEnAddrBookHandler();
        initAdminGroupControlHandler();
        initPullRefresher();
        tvAdminGroupHelpBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An unset or empty preference falls back to the bundled help URL resource.
                String url = mPref.url_admin_help().getOr("");
                if (url.length() == 0) {
                    url = getResources().getString(R.string.url_admin_group_help);
                }
                Intent intent = SimpleWebActivity_.intent(context)
                        .url(url)
                        .get();
                context.startActivity(intent);
                TalkSGUtil.d("url_admin_help = " + url);
            }
        });

        // The admin-groups menu item is offered only outside picker mode; invalidating the options
        // menu makes the activity rebuild it with the new flags.
        addressBookFragment.setViewAdminGroupsMenuItem(!pickerMode);
        ((SherlockFragmentActivity) activity).supportInvalidateOptionsMenu();
        prepareTcbDirectory();
        prepareTcbAlias();
        switchToDirectory();
        // A null or empty start id loads the root. mCurrentPage is still 0 here, so this is the
        // page 0 request that replaces the list.
        refreshDirectory(TextUtils.isEmpty(startGroupId) ? "" : startGroupId);
        showProgressBar(View.VISIBLE);
        showTcbBar();
        prepareFooterView();
    }

    /**
     * Only a HomeActivity host supplies the attacher. It is registered on the list and set to the
     * finished state, so no spinner shows at start.
     */
    private void initPullRefresher() {
        if (activity instanceof HomeActivity) {
            mPullToRefreshAttacher = ((HomeActivity) activity).getPullToRefreshAttacher();
            mPullToRefreshAttacher.addRefreshableView(epl, this);
            mPullToRefreshAttacher.setRefreshComplete();
        }
    }

    /**
     * Stops the pull spinner only if one is running, but always hides the updating banner, even
     * while a sync is still in progress.
     */
    private void completeRefresher() {
        if (mPullToRefreshAttacher != null
                && mPullToRefreshAttacher.isRefreshing()) {
            mPullToRefreshAttacher.setRefreshComplete();
        }
        rlUpdating.setVisibility(View.GONE);
    }

    private void enableRefresher(boolean enable) {
        if (mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.setEnabled(enable);
        }
    }

    /**
     * Sends one page request for groupId at the page held in mCurrentPage, so callers set that
     * first: 0 for a new group, or incremented by startLoading. The reply is applied only if the
     * activity is alive and not finishing, the list exists and the directory tab is still active.
     * In that case it takes mHasMore and mCurrentPage from the server before updateUINew runs.
     */
    private void refreshDirectory(String groupId) {
        curEnGroupId = groupId;
        EnGetGrpInfoMessage message = new EnGetGrpInfoMessage();
        // This local shadows the enNs field. It reads the shared constant and falls back to the
        // cache's current namespace when that is null.
        EnNameSpace enNs = TalkSGCommonConstants.enNs;
        if (enNs == null) {
            TalkSGUtil.i("refreshDirectory error: TalkSGCommonConstants.enNs is null");
            enNs = TsCacheHelper_.getInstance_(context).getCurrentNs(true);
        }
        message.setGrp_id(groupId);
        message.setSender(enNs.getMyId());
        message.setEid(enNs.getNsId());
        message.setPage(mCurrentPage);


        EnGetGrpInfoHandler handler = new EnGetGrpInfoHandler(context);
        handler.setOnGroupUpdateListener(new EnGetGrpInfoHandler.OnGroupUpdateListener() {

            @Override
            public void onGroupUpdate(List<List<? extends BaseDao>> list, EnGroup enGroup, boolean hasMore, int page, EnGetGrpInfoHandler.GroupInfo groupInfo) {
                if (getActivity() != null
                        && !getActivity().isFinishing()
                        && epl != null
                        && currentMode == Mode.DIRECTORY) {
                    mHasMore = hasMore;
                    mCurrentPage = page;
                    updateUINew(list, enGroup, groupInfo);
                }
            }
        });
        engine.addMessage(message, handler);
    }

    /**
     * Applies one page reply. Page 0 replaces the adapter content and forgets the collapsed
     * groups, and later pages are appended. The first list in the reply is read as the admin
     * groups. After the adapter is filled, groups are expanded with collapseArray passed in, then
     * the title, admin section and footer are refreshed and a follow-up page may be requested.
     */
    private void updateUINew(List<List<? extends BaseDao>> list, EnGroup enGroup, EnGetGrpInfoHandler.GroupInfo glInfo) {
        TalkSGUtil.i("EnAddressBookNewFragment updateUINew: " + list.size());
        // An empty reply or a missing group is treated as a failed request. The spinner is stopped
        // and isLoading cleared, but the method returns before endLoading, so the footer text keeps
        // its current value.
        if (list.size() == 0 || enGroup == null) {
            TalkSGUtil.i("refreshDirectory failed, maybe network is not working.");
            completeRefresher();
            isLoading = false;
            return;
        }
        // Reloading the counts first means orgNotiCount is current when it is pushed to the
        // adapter further down.
        updateNotiCount(loadNotiCount());
        //reset pull to refresh icon
        completeRefresher();
        // Needs curEnGroupId, so it runs only after a non-empty reply; the id itself is taken from
        // the reply just below, so these views follow the group of the previous reply.
        hideTcbBar();
        showProgressBar(View.GONE);
        curEnGroupId = enGroup.getGroupId();
        curIsAdminGroup = enGroup.isAdminGroup();
        curEnGroupName = enGroup.getName();
        if (list.size() == 0) {
            return;
        }
        if (!hasAdminGroups) {
            hasAdminGroups = list.get(0).size() > 0;
            adminGroupCount = list.get(0).size();
            addressBookFragment.setViewCreateGrpMenuItem(hasAdminGroups && !pickerMode);
        }
        ((SherlockFragmentActivity) activity).supportInvalidateOptionsMenu();
        // Settings for the shown group are pushed to the adapter before its data changes.
        enAddrItemAdapter.setParentGroupId(curEnGroupId);
        enAddrItemAdapter.setAdminGroup(curIsAdminGroup);
        enAddrItemAdapter.setParentSelected(parentSelected);
        enAddrItemAdapter.setPendingReqCount(orgNotiCount);
        enAddrItemAdapter.setGroupInfo(glInfo);
        // Example: opening a group sets mCurrentPage to 0, so its first reply replaces the list.
        // Reaching the bottom raises the page to 1, and that reply is appended.
        if (mCurrentPage == 0) {
            enAddrItemAdapter.updateAdapter(list);
            collapseArray.clear();
        } else {
            enAddrItemAdapter.appendAdapter(list);
        }
        // The alias tab swaps in its own adapter; the directory adapter is put back only when it
        // is not already the one attached.
        if (!(epl.getExpandableListAdapter() instanceof EnAddressBookItemNewAdapter)) {
            epl.setAdapter(enAddrItemAdapter);
        }
        enAddrItemAdapter.expandAllGroup(epl, collapseArray);
        changeTitle();
        setAdminGroupFunction();
        // endLoading must run before checkIfNeedToLoadMore, which skips any request while
        // isLoading is still set.
        endLoading();
        checkIfNeedToLoadMore();
    }

    /**
     * After a page is drawn, waits 500 ms for layout, then asks for the next page if the bottom of
     * the list is visible and more pages exist. A first page shorter than the screen therefore
     * keeps loading until the screen fills or mHasMore turns false.
     */
    private void checkIfNeedToLoadMore() {
        Log.i(TAG, "checkIfNeedToLoadMore: hasMore = " + mHasMore);
        // not enough to load
        epl.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (epl != null) {
                    if (reachBottom() && !isLoading && mHasMore) {

                        startLoading();
                    }
                }
            }
        }, 500);
    }

    private int mCurrentPage;

    /**
     * Called after each reply. The tab bar and the admin help panel stay visible only at the root
     * group, and the tab bar never shows when aliasModeOn is false.
     */
    private void hideTcbBar() {
        if (aliasModeOn) {
            hsvTopBar.setVisibility(curEnGroupId.equals(DIR_ROOT) ? View.VISIBLE : View.GONE);
        } else {
            hsvTopBar.setVisibility(View.GONE);
        }

        rlAdminGroupHelp.setVisibility(curEnGroupId.equals(DIR_ROOT) ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the tab bar before any reply arrives; it returns early if the views are not bound yet.
     */
    private void showTcbBar() {
        if (hsvTopBar == null) return;
        if (aliasModeOn) {
            hsvTopBar.setVisibility(View.VISIBLE);
        } else {
            hsvTopBar.setVisibility(View.GONE);
        }
    }

    /**
     * A pull reloads the shown group from page 0, so the reply replaces the list rather than being
     * appended.
     */
    @Override
    public void onRefreshStarted(View view) {
        mCurrentPage = 0;
        refreshDirectory(curEnGroupId);
    }


    /**
     * Offers two ways to add people to the shown group, picking from the directory or an invite
     * PIN screen, both given enNsId and the current group id and name. The guard returns only when
     * the group is not an admin group and no id is known.
     */
    private void showAddInviteMembersDialog() {
        if (!(curIsAdminGroup || curEnGroupId != null)) {
            return;
        }
        View contentView = inflater.inflate(R.layout.add_members_dialog, null);
        Button btnAddFromDir = (Button) contentView.findViewById(R.id.btn_add_from_directory);
        btnAddFromDir.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each choice dismisses the dialog before starting the next screen, so it is not
                // still showing on return.
                TalkSGUtil.dismissAlertDialog(alertDialog);
                Intent intent = EnAddContactActivity_.intent(context)
                        .eid(enNsId)
                        .groupId(curEnGroupId)
                        .groupName(curEnGroupName)
                        .get();
                context.startActivity(intent);
            }
        });
        Button btnAddPIN = (Button) contentView.findViewById(R.id.btn_invite_pin);
        btnAddPIN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TalkSGUtil.dismissAlertDialog(alertDialog);
                Intent intent = EnGroupInvitePINActivity_.intent(context)
                        .eid(enNsId)
                        .groupId(curEnGroupId)
                        .groupName(curEnGroupName)
                        .get();
                context.startActivity(intent);
            }
        });

        Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TalkSGUtil.dismissAlertDialog(alertDialog);
            }
        });

        alertDialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.title_add_members))
                .setView(contentView)
                .create();
        TalkSGUtil.showDialog(context, alertDialog);
        TalkSGUtil.alignDialogTitleCenter(context, alertDialog);
    }

    /**
     * Wires the two rows of the admin section. Both read the current group when clicked, not when
     * wired, so they follow later navigation.
     */
    private void initAdminGroupControlHandler() {
        rlInvitePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddInviteMembersDialog();
            }
        });
        rlPendingReq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!(curIsAdminGroup || curEnGroupId != null)) {
                    return;
                }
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
     * Builds a new directory adapter each time it is called.
     */
    private void switchToDirectory() {
        showDirectoryLayout();
    }


    /**
     * Event-bus callback for NotiToken events; other event types are ignored. It returns if no
     * namespace is known yet or the fragment is not visible, so tokens that arrive while hidden
     * are dropped. Incoming requests refresh the counts, a sent request shows a dialog once, an
     * address book change reloads and recounts admin groups, an updating token toggles the sync
     * banner, and an outgoing request reloads.
     */
    public void onEventMainThread(final Object event) {
        TalkSGUtil.i("received eventBus event for EnAddressBookNewFragment!");
        if (event instanceof NotiToken) {
            if (enNsId == null) {
                return;
            }
            final NotiToken token = (NotiToken) event;
            if (getActivity() == null || !isVisible()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    TalkSGUtil.d("EnAddressBookNewFragment.onEventMainThread run!!! token=" + token);
                    if (token.getType() == NotiToken.NOTI_TYPE.IN_SUB_REQUEST) {
                        updateNotiCount(loadNotiCount());
                        changeAdminGroupNoti(orgNotiCount);
                        if (enAddrItemAdapter != null) {
                            enAddrItemAdapter.notifyDataSetChanged();
                        }
                    } else if (token.getType() == NotiToken.NOTI_TYPE.SENT_MY_REQUEST) {
                        TalkSGUtil.d("EnAddressBookNewFragment.onEventMainThread()");
                        TalkSGUtil.d(NotiToken.NOTI_TYPE.SENT_MY_REQUEST + " show message!!!");
                        if (token.getMessage() != null) {
                            TalkSGUtil.d(NotiToken.NOTI_TYPE.SENT_MY_REQUEST + " show message inner!!!");
                            TalkSGUtil.showMyRequestDialog(context, token.getMessage());
                            // Clearing the message means the dialog shows only once even if the
                            // same token object is posted again.
                            token.setMessage(null);
                            loadView();
                        }
                    } else if (token.getType() == NotiToken.NOTI_TYPE.ADDR_BOOK_CHANGE && token.getEid().equals(enNsId)) {
                        if (token.getMessage() != null) {
                            TalkSGUtil.postToastMessage(context, token.getMessage(), Toast.LENGTH_SHORT);
                        }
                        loadView();
                        // The count comes from EnContactHelper rather than a server reply. It also
                        // updates adminGroupCount, which the admin help text uses.
                        hasAdminGroups = (adminGroupCount = enContactHelper.getEnAdminGroupCount(enNsId)) > 0;
                        if (!pickerMode) {
                            addressBookFragment.setViewCreateGrpMenuItem(hasAdminGroups);
                        }
                        if (isVisible()) {
                        }
                    } else if (token.getType() == NotiToken.NOTI_TYPE.ADDR_BOOK_UPDATING && token.getEid().equals(enNsId)) {
                        TalkSGUtil.i("EnSync start. received notified message = " + token.getMessage());
                        // A token with a message marks the start of a sync and its text goes into
                        // the banner; a token without a message marks its end.
                        if (token.getMessage() != null) {
                            // the attacher only exists when hosted by HomeActivity
                            if (mPullToRefreshAttacher != null) {
                                mPullToRefreshAttacher.setRefreshing(true);
                            }
                            isEnSyncing = true;
                            tvUpdating.setText(token.getMessage());
                            // The banner shows only on the directory tab; the tab listener brings
                            // it back later through isEnSyncing.
                            if (currentMode == Mode.DIRECTORY) {
                                rlUpdating.setVisibility(View.VISIBLE);
                            }
                            // The parent's refresh item is disabled for the length of the sync and
                            // enabled again when it ends.
                            addressBookFragment.setItemRefreshEnable(false);
                        } else {
                            isEnSyncing = false;
                            rlUpdating.setVisibility(View.GONE);
                            if (mPullToRefreshAttacher != null) {
                                mPullToRefreshAttacher.setRefreshComplete();
                            }
                            addressBookFragment.setItemRefreshEnable(true);
                        }
                    } else if (token.getType() == NotiToken.NOTI_TYPE.OUT_SUB_REQUEST) {
                        loadView();
                    }
                }
            });
        }
    }

    /**
     * Reads the request counts for enNsId from the shared EnReqNotiCountMap. It caches the
     * organisation total in orgNotiCount and returns the whole entry, so callers can look up a
     * single group.
     */
    private EnReqNotiCountMap.OrgRequestNotiCount loadNotiCount() {
        EnReqNotiCountMap.OrgRequestNotiCount orgReqNotiCount = EnReqNotiCountMap.getInstance().getOrgReqNotiCount(enNsId);
        orgNotiCount = orgReqNotiCount == null ? 0 : orgReqNotiCount.getOrgCount();
        return orgReqNotiCount;
    }

    @UiThread
    protected void updateNotiCount(EnReqNotiCountMap.OrgRequestNotiCount orgReqNotiCount) {
        if (!isVisible()) {
            return;
        }
        EnReqNotiCountMap.GroupRequestNotiCount groupReqNotiCount = null;
        if (curEnGroupId != null) {
            groupReqNotiCount = orgReqNotiCount == null ? null : orgReqNotiCount.getGroupReqNotiCount(curEnGroupId);
            int count = groupReqNotiCount == null ? 0 : groupReqNotiCount.getGroupCount();
            tvPendingReqCount.setText(String.valueOf(count));
            if (count == 0) {
                tvPendingReqCount.setVisibility(View.GONE);
            } else {
                tvPendingReqCount.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNotiCount(loadNotiCount());
    }

    @UiThread
    protected void changeAdminGroupNoti(int orgNotiCount2) {
        if (!isVisible()) {
            return;
        }
        if (enAddrItemAdapter != null) {
            enAddrItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The title follows depth. At the starting level it is Cancel inside AddressBookNewActivity,
     * or the namespace name elsewhere; deeper levels show the group name. Any other host is cast
     * to HomeActivity, whose drawer indicator is shown only at the starting level.
     */
    private void changeTitle() {
        String title;
        if (activity instanceof AddressBookNewActivity) {
            title = groupIdStack.size() == 0 ? "Cancel" : curEnGroupName;
        } else {
            ((HomeActivity) activity).setDrawerIndicatorEnabled(groupIdStack.size() == 0);
            title = groupIdStack.size() == 0 ? getEnNs().getName() : curEnGroupName;
        }
        ((SherlockFragmentActivity) activity).getSupportActionBar().setTitle(title);
    }

    /**
     * Creates a new adapter wired to the contact, group and arrow handlers, so initHandler must
     * have run first. isAlias is true only when nextActivity is 8.
     */
    private void showDirectoryLayout() {
        TalkSGUtil.d("EnAddressBookNewFragment showDirectoryLayout");
        boolean isAlias = nextActivity == 8;
        enAddrItemAdapter = new EnAddressBookItemNewAdapter(context,
                pickerMode, data, enGroupArrowHandler,
                selectedEnRecips, enContactHandler, enGroupHandler, isAlias, parentSelected);
        epl.setAdapter(enAddrItemAdapter);
    }

    /**
     * Creates the alias handlers and gives them to the alias adapter: only the check handler in
     * picker mode, or the click and long-click handlers otherwise. Callers invoke it only while
     * enAliasItemAdapter is still null.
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

    private void initEnAliasHandler() {
        if (pickerMode) {
            enAliasCheckHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    // A checked alias is added to the shared recipient collection, tagged with
                    // this namespace. When the last alias is removed, the collection is marked
                    // unselected even if groups or contacts are still chosen.
                    EnterpriseAliasDuo enAliasDuo = msg.getData().getParcelable("selected_en_alias");
                    if (msg.getData().getBoolean("is_en_selected")) {
                        TalkSGUtil.d("add my group name = " + enAliasDuo.getName() + ", id=" + enAliasDuo.getId());
                        EnRecipientCollectionSingleton.getInstance().setEnNsId(enNsId);
                        EnRecipientCollectionSingleton.getInstance().addEnAliasDuo(enAliasDuo);
                    } else {
                        TalkSGUtil.d("remove my group name = " + enAliasDuo.getName() + ", id=" + enAliasDuo.getId());
                        boolean removed = EnRecipientCollectionSingleton.getInstance().removeEnAliasDuo(enAliasDuo);
                        TalkSGUtil.i("removed = " + removed);
                        if (EnRecipientCollectionSingleton.getInstance().getEnAliasDuos().size() == 0) {
                            EnRecipientCollectionSingleton.getInstance().setReceiptSelected(false);
                        }
                        TalkSGUtil.i(selectedEnRecips.isEmpty() + " and " + EnRecipientCollectionSingleton.getInstance().isEmpty());
                    }
                    return true;
                }
            });
        } else {
            enAliasClickHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    // Opens the alias detail screen through the host activity with request code
                    // 20008, one of the codes onActivityResult answers by reloading aliases.
                    final String enCurAliasId = msg.getData().getString("en_cur_alias_id");
                    Intent intent = EnMyGroupDetailActivity_.intent(context)
                            .get();
                    intent.putExtra("en_alias_id", enCurAliasId);
                    intent.putExtra("en_ns_id", enNsId);
                    intent.putExtra("en_picker_mode", pickerMode);
                    activity.startActivityForResult(intent, 20008);
                    return false;
                }
            });
            enAliasLongClickHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    // A long press asks for confirmation, then runs the DELETE task; the task's
                    // handler reloads the alias list when it reports back.
                    final EnterpriseAliasDuo enCurAlias = msg.getData().getParcelable("en_cur_alias");
                    // Any earlier dialog is dismissed before the new one is stored, so alertDialog
                    // tracks one dialog at a time.
                    alertDialog = (AlertDialog) TalkSGUtil.dismissAlertDialog(alertDialog);
                    alertDialog = new AlertDialog.Builder(context)
                            .setTitle("Delete My Group")
                            .setMessage("Are you sure you want to delete " + enCurAlias.getName() + " ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                    EnMyGroupsLoadingTask_ task = EnMyGroupsLoadingTask_.getInstance_(context);
                                    task.setTask(EnMyGroupsLoadingTask.Task.DELETE);
                                    task.setHandler(new Handler(new Handler.Callback() {

                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            loadEnAlias();
                                            return true;
                                        }
                                    }));
                                    task.setEnAliasDuo(enCurAlias);
                                    task.doInBackground();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            })
                            .create();
                    TalkSGUtil.showDialog(context, alertDialog);
                    return true;
                }
            });
        }
    }

    /**
     * Shows a cancelable progress dialog unless one is already up, then runs the LOAD task. The
     * callback fills the alias list only when data arrives, but it closes the dialog either way,
     * so a null result still ends the spinner.
     */
    private void loadEnAlias() {
        if (pd == null || !pd.isShowing()) {
            pd = new ProgressDialog(context);
            pd.setMessage("Loading Alias Contacts...");
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(true);
            pd.show();
        }
        EnMyGroupsLoadingTask_ task = EnMyGroupsLoadingTask_.getInstance_(context);
        task.setTask(EnMyGroupsLoadingTask.Task.LOAD);
        task.doInBackground(new UiCallBack<List<EnterpriseAliasDuo>>() {

            @Override
            public void runOnUiThread(List<EnterpriseAliasDuo> message) {
                if (message != null) {
                    updateEnAliasUI(message);
                }
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                    pd = null;
                }
            }
        });
    }

    /**
     * Skipped while hidden. Otherwise it posts to the UI thread to set the data and picker flag,
     * reattach the alias adapter and mark the footer All Loaded, since aliases come as one list
     * with no paging.
     */
    void updateEnAliasUI(final List<EnterpriseAliasDuo> data) {
        if (!isVisible()) {
            return;
        }
        if (enAliasItemAdapter == null) {
            showAliasLayout();
        }
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    enAliasItemAdapter.setData(data);
                    enAliasItemAdapter.setPickerMode(pickerMode);
                    epl.setAdapter(enAliasItemAdapter);
                    enAliasItemAdapter.notifyDataSetChanged();
                    textFooter.setText("All Loaded");
                }
            });
        }
    }

    /**
     * Only the checked state acts here. Entering the alias tab disables pull-to-refresh, hides the
     * directory-only panels, loads aliases and enables the create menu item; createGroup in alias
     * mode then opens the alias creation screen.
     */
    private void prepareTcbAlias() {
        tcbAlias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableRefresher(false);
                    rlAdminGroupHelp.setVisibility(View.GONE);
                    rlAdminSection.setVisibility(View.GONE);
                    rlUpdating.setVisibility(View.GONE);
                    if (enAliasItemAdapter == null) {
                        showAliasLayout();
                    }
                    loadEnAlias();
                    // Set before the spinner is hidden, so any directory reply arriving from now
                    // on is ignored.
                    currentMode = Mode.ALIAS;
                    addressBookFragment.setViewCreateGrpMenuItem(true);
                    addressBookFragment.setSearchViewVisiblility(false);
                    ((SherlockFragmentActivity) activity).supportInvalidateOptionsMenu();
                    showProgressBar(View.GONE);
                }
            }
        });
    }

    /**
     * Restores the directory view without a new request. The existing adapter is reattached and
     * expanded with collapseArray, the updating banner reappears if a sync is still running, and
     * the menus are reset for directory mode.
     */
    private void prepareTcbDirectory() {
        tcbDirectory.setChecked(true);
        tcbDirectory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableRefresher(true);
                    rlAdminGroupHelp.setVisibility(View.VISIBLE);
                    if (isEnSyncing) {
                        rlUpdating.setVisibility(View.VISIBLE);
                    }
                    setAdminGroupFunction();
                    if (enAddrItemAdapter != null) {
                        epl.setAdapter(enAddrItemAdapter);
                        enAddrItemAdapter.expandAllGroup(epl, collapseArray);
                    }
                    currentMode = Mode.DIRECTORY;
                    addressBookFragment.setViewCreateGrpMenuItem(hasAdminGroups && !pickerMode);
                    addressBookFragment.setSearchViewVisiblility(true);
                    ((SherlockFragmentActivity) activity).supportInvalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Creates the three adapter callbacks. The null checks keep the same Handler objects if it is
     * called again, so adapters built earlier stay connected.
     */
    private void initHandler() {
        TalkSGUtil.d("EnAddressBookNewFragment initHandler");
        if (enGroupHandler == null) {
            enGroupHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    // A checked group is added to the shared collection, tagged with this
                    // namespace. Removing the last group marks the collection unselected.
                    EnterpriseGroupDuo enGroupDuo = msg.getData().getParcelable("selected_en_group");
                    if (msg.getData().getBoolean("is_en_selected")) {
                        TalkSGUtil.d("add group " + enGroupDuo.getName() + " " + enGroupDuo.getGroupId());
                        EnRecipientCollectionSingleton.getInstance().setEnNsId(enNsId);
                        EnRecipientCollectionSingleton.getInstance().addGroupDuo(enGroupDuo);
                    } else {
                        TalkSGUtil.d("remove group " + enGroupDuo.getName() + " " + enGroupDuo.getGroupId());
                        boolean removed = EnRecipientCollectionSingleton.getInstance().removeGroupDuo(enGroupDuo);
                        TalkSGUtil.i("removed = " + removed);
                        if (EnRecipientCollectionSingleton.getInstance().getGroupDuos().size() == 0) {
                            EnRecipientCollectionSingleton.getInstance().setReceiptSelected(false);
                        }
                        TalkSGUtil.i(selectedEnRecips.isEmpty() + " and " + EnRecipientCollectionSingleton.getInstance().isEmpty());
                    }
                    return true;
                }
            });
        }

        if (enContactHandler == null) {
            enContactHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    // onActivityResult also sends to this handler, through createHandlerMessage,
                    // to replay selections returned from another screen.
                    EnterpriseContactDuo enContactDuo = msg.getData().getParcelable("selected_en_contact");
                    boolean pickerState = msg.getData().getBoolean("is_en_selected");
                    changeRecipientList(enContactDuo, pickerState);
                    return true;
                }
            });
        }

        if (enGroupArrowHandler == null) {
            enGroupArrowHandler = new Handler(new Handler.Callback() {

                // Opens a child group. The current id is pushed before it is replaced, so doBack
                // can return to it. The list is emptied and the footer reset at once, and the
                // child is then requested from page 0.
                @Override
                public boolean handleMessage(Message msg) {
                    parentSelected = msg.getData().getBoolean("is_selected");
                    enabled = msg.getData().getBoolean("is_enabled");
                    addressBookFragment.isArrowButtonClicked = true;
                    groupIdStack.push(curEnGroupId);
                    curEnGroupId = msg.getData().getString("en_cur_group_id");
                    curEnGroupName = msg.getData().getString("en_cur_group_name");
                    curIsAdminGroup = msg.getData().getBoolean("en_cur_is_admin_group");
                    enAddrItemAdapter.updateAdapter(new ArrayList<List<? extends BaseDao>>());
                    showProgressBar(View.VISIBLE);
                    textFooter.setText("Loading...");
                    mCurrentPage = 0;
                    refreshDirectory(curEnGroupId);
                    return true;
                }
            });
        }
    }

    private void showProgressBar(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @UiThread
    protected void loadView() {
        if (!isVisible()) {
            TalkSGUtil.d("EnAddressBookNewFragment loadView() isVisible=" + isVisible());
            return;
        }
        loadEnterpriseContacts();
    }


    private void loadEnterpriseContacts() {
    }

    /**
     * In picker mode this fragment registers a Handler that finishes its activity, so
     * clearEnAddrBookActivity can close every stacked picker at once. A non-picker instance
     * empties the shared set instead, which drops handlers that other instances registered.
     */
    private void initEnAddrBookHandler() {
        TalkSGUtil.d("EnAddressBookNewFragment initEnAddrBookHandler");
        if (pickerMode) {
            enAddrBookHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    activity.finish();
                    return true;
                }
            });
            TalkSGUtil.enAddrBookHandlerSet.add(enAddrBookHandler);
        } else {
            TalkSGUtil.enAddrBookHandlerSet.clear();
        }
    }

    /**
     * Alias mode opens the alias creation screen with next_activity 6. Directory mode allows a
     * subgroup only when the user has admin groups and the shown group is one of them; otherwise a
     * dialog explains which rule failed.
     */
    public void createGroup() {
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
                    Intent intent = EnCreateGroupActivity_.intent(context)
                            .enNsId(enNsId).parentId(curEnGroupId).parentName(curEnGroupName).get();
                    activity.startActivityForResult(intent, 20009);
                } else {
                    TalkSGUtil.showMessageDialog(context, "Group Cannot Create",
                            getString(R.string.lbl_not_allow_under_root));
                }
            } else {
                TalkSGUtil.showMessageDialog(context, "Group Cannot Create",
                        getString(R.string.lbl_no_admin_groups_message));
            }
        }
    }

    /**
     * Adds or removes one contact in the shared collection; on add, the collection is first tagged
     * with enNsId.
     */
    private void changeRecipientList(EnterpriseContactDuo enContactDuo, boolean pickerState) {
        TalkSGUtil.d("EnAddressBookNewFragment changeRecipientList");
        if (pickerState) {
            TalkSGUtil.i("add contact " + enContactDuo.getName());
            EnRecipientCollectionSingleton.getInstance().setEnNsId(enNsId);
            EnRecipientCollectionSingleton.getInstance().addContactDuo(enContactDuo);
        } else {
            TalkSGUtil.i("remove contact " + enContactDuo.getName());
            EnRecipientCollectionSingleton.getInstance().removeContactDuo(enContactDuo);
        }
    }

    /**
     * True when no group has been opened from the starting level.
     */
    public boolean isInTopDirectory() {
        return groupIdStack.empty();
    }

    /**
     * At the starting group, or with nothing to go back to, it leaves: inside
     * AddressBookNewActivity the activity finishes, and elsewhere next_activity 5 or 6 clears the
     * shared recipients. If the stack still has an entry, that group is then reloaded from page 0.
     * Example: root, then A, then B leaves the stack as [root, A] with B shown; back pops A and
     * requests it, leaving [root].
     */
    protected void doBack() {
        TalkSGUtil.d("EnAddressBookNewFragment doBack");
        if (curEnGroupId == null || curEnGroupId.equals(startGroupId) || groupIdStack.empty()) {
            if (activity instanceof AddressBookNewActivity) {
                activity.finish();
            } else {
                if (nextActivity == 6 || nextActivity == 5) {
                    EnRecipientCollectionSingleton.getInstance().clear();
                }
            }
        }
        if (!groupIdStack.isEmpty()) {
            String prevGroupId = groupIdStack.pop();
            enAddrItemAdapter.updateAdapter(new ArrayList<List<? extends BaseDao>>());
            showProgressBar(View.VISIBLE);
            mCurrentPage = 0;
            refreshDirectory(prevGroupId);
        }
    }

    @UiThread
    protected void setAdminGroupFunction() {
        TalkSGUtil.d("setAdminGroupFunction()" + curIsAdminGroup + curEnGroupId);
        if (rlAdminSection == null) {
            return;
        }
        rlAdminSection.setVisibility(curIsAdminGroup && !pickerMode ? View.VISIBLE : View.GONE);
        if (curEnGroupId.equals(DIR_ROOT) && !pickerMode) {
            if (hasAdminGroups) {
                tvAdminGroupHelp.setText(TokTokPropMgr.getMessage(context, R.string.lbl_admin_groups_help,
                        new Integer[]{adminGroupCount}));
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
     * Falls back to the cache's current namespace when enNsId is null or empty, and otherwise
     * looks it up by id; changeTitle shows its name at the top level.
     */
    private EnNameSpace getEnNs() {
        TalkSGUtil.d("EnAddressBookNewFragment getEnNs");
        if (enNsId == null || enNsId.isEmpty()) {
            return TsCacheHelper_.getInstance_(context).getCurrentNs(false);
        } else {
            return TsCacheHelper_.getInstance_(context).getNs(enNsId);
        }
    }

    /**
     * Sends an empty message to every registered picker handler, each of which finishes its
     * activity, then empties the set. Handler.sendMessage only queues, so the activities finish
     * after this returns.
     */
    private void clearEnAddrBookActivity() {
        TalkSGUtil.d("EnAddressBookNewFragment clearEnAddrBookActivity");
        for (Handler handler : TalkSGUtil.enAddrBookHandlerSet) {
            handler.sendMessage(new Message());
        }
        TalkSGUtil.enAddrBookHandlerSet.clear();
    }

    /**
     * Builds a message with the keys enContactHandler reads: the contact under selected_en_contact
     * and its new state under is_en_selected.
     */
    private Message createHandlerMessage(EnterpriseContactDuo enContactDuo, boolean pickerState) {
        TalkSGUtil.d("EnAddressBookNewFragment createHandlerMessage");
        Message enMessage = new Message();
        Bundle enBundle = new Bundle();
        enMessage.setData(enBundle);
        enBundle.putParcelable("selected_en_contact", enContactDuo);
        if (pickerState) {
            enBundle.putBoolean("is_en_selected", true);
        } else {
            enBundle.putBoolean("is_en_selected", false);
        }
        return enMessage;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TalkSGUtil.d("EnAddressBookNewFragment onActivityResult");
        if (requestCode == 20001) {
            if (resultCode == Activity.RESULT_OK) {
                if (nextActivity == 5 || nextActivity == 6) {
                    Intent intent = new Intent();
                    activity.setResult(Activity.RESULT_OK, intent);
                    clearEnAddrBookActivity();
                } else {
                    activity.setResult(Activity.RESULT_OK, data);
                    clearEnAddrBookActivity();
                }
            }
        } else if (requestCode == 20003) {
            if (resultCode == 90001 || resultCode == 90002) {
                // contacts and isSelects are parallel arrays; the flag at index i is the new state
                // of contact i.
                List<EnterpriseContactDuo> contacts = data.getParcelableArrayListExtra("selected_contacts");
                boolean[] isSelects = data.getBooleanArrayExtra("is_en_selected");
                if (contacts != null) {
                    for (int i = 0; i < contacts.size(); i++) {
                        enContactHandler.sendMessage(createHandlerMessage(contacts.get(i), isSelects[i]));
                    }
                }
                // 90001 hands the finished selection to the host, which must be the generated
                // AddressBookNewActivity_; 90002 stays here and reloads.
                if (resultCode == 90001) {
                    ((AddressBookNewActivity_) activity).doneSelectContacts();
                } else {
                    loadAndShow();
                }
            }
        } else if (requestCode == 20009) {
            loadAndShow();
        } else if (requestCode == 20007 || requestCode == 20008) {
            loadEnAlias();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TalkSGUtil.d("current object is " + this + ", activity=" + activity);
        enGroupStacks.clear();
        if (enAddrBookHandler != null) {
            TalkSGUtil.enAddrBookHandlerSet.remove(enAddrBookHandler);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        TalkSGUtil.d("onDestroyActionMode EnAddressBookNewFragment");
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    /**
     * Returning false cancels action mode, so this fragment never enters it.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        TalkSGUtil.dismissDialog();
    }

    /**
     * Makes sure a directory adapter exists before reloading.
     */
    private void loadAndShow() {
        if (enAddrItemAdapter == null) {
            showDirectoryLayout();
        }
        loadEnterpriseContacts();
    }


    /**
     * Which list the fragment shows; replies and paging act only in DIRECTORY.
     */
    enum Mode {
        DIRECTORY,
        ALIAS,
        FAVOURITES,
        ADMIN_GROUP;
    }

    /**
     * Adds a fixed 150 px footer with 18 sp text and hooks the page triggers: the list settling at
     * its bottom, a group collapsing, and the gesture detector's scroll. Collapse and expand
     * events are recorded in collapseArray so later pages can keep them.
     */
    private void prepareFooterView() {
        textFooter = new TextView(context);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                150);
        textFooter.setLayoutParams(layoutParams);
        textFooter.setGravity(Gravity.CENTER);
        textFooter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textFooter.setTextColor(Color.GRAY);
        textFooter.setText("Loading...");
        epl.addFooterView(textFooter);
        epl.setFooterDividersEnabled(true);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                mDistanceY = (int) distanceY;
                if (canLoadData()) {
                    startLoading();
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        epl.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Waiting for the idle state means a fling triggers at most one request, once it
                // stops.
                if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
                    if (reachBottom() && !isLoading) {
                        startLoading();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        epl.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Collapsing shortens the list and can bring the bottom into view, so it may also
                // start the next page.
                collapseArray.put(groupPosition, true);
                if (reachBottom() && !isLoading) {
                    startLoading();
                }
            }
        });
        epl.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                collapseArray.put(groupPosition, false);
            }
        });
    }

    /**
     * Maps group position to a collapsed flag. It is cleared when page 0 arrives, because
     * positions then refer to a new list.
     */
    private SparseBooleanArray collapseArray = new SparseBooleanArray();

    /**
     * Set from each reply. False stops startLoading and lets endLoading show All Loaded; it starts
     * false, so no paging happens before the first reply.
     */
    private boolean mHasMore;

    private boolean canLoadData() {
        return reachBottom() && !isLoading;
    }

    /**
     * The count includes the footer. Example: 20 rows plus the footer give a count of 21, so a
     * last visible position of 19 or more counts as the bottom.
     */
    private boolean reachBottom() {
        return epl.getLastVisiblePosition() >= epl.getCount() - 2;
    }

    private boolean isPullingUp() {
        return mDistanceY > mTouchSlop;
    }

    /**
     * This is the single entry point for paging. It does nothing outside DIRECTORY mode or when
     * the last reply said there is no more. isLoading stays set until updateUINew clears it
     * (endLoading or the failed-reply return), which blocks duplicate page requests meanwhile.
     */
    private void startLoading() {
        if (currentMode != Mode.DIRECTORY) {
            return;
        }
        if (!mHasMore) {
            Log.i(TAG, "startLoading: no more");
            return;
        }
        isLoading = true;
        textFooter.setText("Loading...");
        // The page is raised before the request; the reply then sets mCurrentPage to the page the
        // server reports.
        mCurrentPage++;
        refreshDirectory(curEnGroupId);
    }

    /**
     * Clears the guard. The footer changes only when the server reported no more pages; otherwise
     * it keeps Loading... for the next page.
     */
    private void endLoading() {
        isLoading = false;
        if (mHasMore == false) {
            textFooter.setText("All Loaded");
        }
    }

    /**
     * Appends recipIds to the alias recipient ids from EnContactHelper. If the combined string is
     * empty, nothing is sent; otherwise an EnGetRecipInfoMessage is queued, and
     * EnGetRecipInfoHandler deals with the reply. enNs must already be loaded.
     */
    private void loadInvalidRecip(String recipIds) {
        TalkSGUtil.i("loadInvalidRecip extraIds: " + recipIds);
        recipIds = enContactHelper.getAliasRecipIds() + recipIds;

        if ("".equals(recipIds)) {
            return;
        }
        TalkSGUtil.i("loadInvalidRecip recipIds: " + recipIds);
        EnGetRecipInfoMessage message = new EnGetRecipInfoMessage();
        message.setEid(enNs.getNsId());
        message.setSender(enNs.getMyId());
        message.setRecip(recipIds);
        engine.addMessage(message, new EnGetRecipInfoHandler(getContext()));
    }
}
