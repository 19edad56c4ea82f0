/*
 * Shows one conversation message together with its per-recipient delivery status, in three tabs
 * with paged loading and an email export. Choosing a tab clears the collected data, creates a new
 * reply handler and requests page 0 for that status on a background thread through the messaging
 * engine. Each reply updates the three tab counts and merges its members into a status → role →
 * contact map, which is then flattened into one list for the adapter. Scrolling the status view to
 * the bottom requests the next page while the server reports more. Export asks for an address and
 * sends an export request from the shared handler thread.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnConversationMessageInfoAdapter;
import hello.talksg.activity.adapter.MessageListItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.ExportHandler;
import hello.talksg.activity.handler.ExportHandler.EXPORT_TYPE;
import hello.talksg.activity.ui.MyScrollView;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.entity.EnContactReadInfoItem;
import hello.talksg.entity.EnReadStatusItem;
import hello.talksg.entity.EnRecipItem;
import hello.talksg.entity.EnRoleItem;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.message.enterprise.EnExportMsgStatusMessage;
import hello.talksg.entity.message.enterprise.EnGetMsgStatusMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil_;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.bson.BSONObject;

@EActivity(R.layout.en_conversation_msg_info)
public class EnConversationMessageInfoActivity extends BaseSherlockActivity {
    /**
     * Kept so the anonymous handlers and runnables can pass this activity as a Context.
     */
    private Context context = this;

    @ViewById(R.id.lv_conversation_list)
    protected ScrollDisabledListView msgList;

    private MessageListItemAdapter msgListItemAdapter;

    @Extra("en_ns_id")
    protected String enNsId;
    /**
     * Set from threadIdStr in afterView. initViews builds the footer and scroll paging only when
     * it is non-null.
     */
    private String threadId;
    @Extra("thread_id")
    protected String threadIdStr;
    @Extra("my_id")
    protected String myId;
    @Extra("msg_ref")
    protected String msgRef;
    @Extra("is_ack")
    protected boolean isAck;

    @ViewById(R.id.lv_en_msg_info_items)
    protected ScrollDisabledListView lv;
    @ViewById(R.id.sv_msg_info_status)
    protected MyScrollView sv;
    @ViewById(R.id.rg_message_info_mode)
    protected RadioGroup rgStatus;
    @ViewById(R.id.rb_message_info_delivered)
    protected RadioButton rbDelivered;
    @ViewById(R.id.rb_message_info_not_delivered)
    protected RadioButton rbPending;
    @ViewById(R.id.rb_message_info_read)
    protected RadioButton rbRead;

    @Bean
    protected EnConversationHelper encHelper;
    @Bean
    protected MessagingEngine engine;
    @Bean
    protected SingleHandlerThread shThread;

    @SystemService
    protected LayoutInflater inflater;

    private EnConversationMessageInfoAdapter mAdapter;
    private View footerView;
    private AbstractHandler enConvMsgInfoHandler;

    // paging and paging parameters
    private int page = 1;
    /**
     * Current tab: 0 for Sent, 1 for Delivered, 2 for Read or Acknowledged, matching the
     * count0/count1/count2 reply fields. It starts at 2, the tab first loaded.
     */
    private int status = 2;

    // Data holder
    private Map<EnReadStatusItem, Map<EnRoleItem, List<EnContactReadInfoItem>>> readStatusDataMap = new LinkedHashMap<EnReadStatusItem, Map<EnRoleItem, List<EnContactReadInfoItem>>>();
    /**
     * Updated from the reply's hasMore flag; the scroll handler requests another page only while
     * it is true.
     */
    private boolean more = false;
    /**
     * Set when a next-page request starts and cleared on success or failure, so repeated scroll
     * events cannot send overlapping requests.
     */
    private boolean loadingMore = false;

    @AfterViews
    public void afterView() {
        // Only the message adapter is created here. Data for the first tab is loaded by the
        // changeRadioGroupSelection call at the end.
        if (threadIdStr != null)
            threadId = threadIdStr;

        // If no stored message matches msgRef, the message row stays empty, but the status tabs
        // still load.
        ConversationMessage message = encHelper.getMessageById(msgRef);

        if (message != null) {
            if (msgListItemAdapter == null) {
                msgListItemAdapter = new MessageListItemAdapter(this,
                                                                threadId,
                                                                message,
                                                                true,
                                                                enNsId,
                                                                myId,
                                                                TalkSGCommonConstants.threadType);
                msgList.setAdapter(msgListItemAdapter);
                updateMsgListHeight();
            }
        }

        rgStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                changeRadioGroupSelection(checkedId);
            }

        });

        if (isAck) {
            // For acknowledgement messages the third tab reads "Acknowledged" before any counts
            // arrive. The reply handler later rewrites it with the count.
            rbRead.setText("Acknowledged");
        }

        // Loads the Read/Acknowledged tab at start by calling the selection logic directly rather
        // than through the radio listener.
        changeRadioGroupSelection(R.id.rb_message_info_read);
    }

    private void changeRadioGroupSelection(int checkId) {
        // Clearing the map and replacing the handler come before the request, so rows from the old
        // tab are dropped and late replies to its handler are ignored.
        readStatusDataMap.clear();
        initHandler();
        page = 0;
        if (checkId == R.id.rb_message_info_read) {
            status = 2;
        } else if (checkId == R.id.rb_message_info_delivered) {
            status = 1;
        } else if (checkId == R.id.rb_message_info_not_delivered) {
            status = 0;
        }
        loadMessageInfo(status);
    }

    @Background(delay = 2000L)
    protected void updateMsgListHeight() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ScrollDisabledListView.updateListViewHeight(msgList);
            }
        });
    }

    @Background
    protected void loadMessageInfo(int status) {
        EnGetMsgStatusMessage message = new EnGetMsgStatusMessage();
        message.setAck(isAck);
        message.setMsgRef(msgRef);
        message.setSender(myId);
        message.setCid(threadIdStr);
        message.setEid(enNsId);
        message.setStatus(status);
        // Sends the current page and then advances it: after a tab change the first request asks
        // for page 0 and the next for page 1.
        message.setPage(page++);
        engine.addMessage(message, enConvMsgInfoHandler);
    }

    @AfterViews
    void initViews() {
        if (this.threadId != null) {
            this.footerView = this.inflater.inflate(R.layout.en_conversation_msg_info_list_footer, this.lv, false);

            initListView();
        }
    }

    /**
     * Each call builds a new handler. Every callback first checks that it is still the current
     * one, so replies to a replaced handler change nothing.
     */
    void initHandler() {
        this.enConvMsgInfoHandler = new AbstractHandler(Looper.getMainLooper(), this.context) {

            @Override
            public void myHandleMessage(Message msg) {
                if (this != enConvMsgInfoHandler) {
                    return;
                }
                TalkSGUtil.d("resultData for poll_info = " + getBsonObj());
                // Only "Y" in any letter case means more pages. A missing field counts as no more.
                String hasMore = TalkSGUtil.getStringValue(getBsonObj(), "hasMore");
                if (hasMore != null) {
                    more = hasMore.equalsIgnoreCase("Y");
                } else {
                    more = false;
                }

                // A missing count field shows as 0. The counts refresh all three tab labels,
                // whichever tab asked.
                int count = TalkSGUtil.getValue(getBsonObj(), "count0", Integer.class, 0);
                rbPending.setText("Sent (" + count + ")");
                count = TalkSGUtil.getValue(getBsonObj(), "count1", Integer.class, 0);
                rbDelivered.setText("Delivered (" + count + ")");
                count = TalkSGUtil.getValue(getBsonObj(), "count2", Integer.class, 0);
                if (isAck) {
                    rbRead.setText("Acknowledged (" + count + ")");
                } else {
                    rbRead.setText("Read (" + count + ")");
                }

                // The reply's members object is grouped as status key → role name → contact key →
                // contact fields.
                BSONObject membersObj = (BSONObject) getBsonObj().get("members");
                if (membersObj != null) {
                    processMembers(membersObj);
                }
            }

            @Override
            public void myHandleFailMessage(Message msg, boolean logout) {
                if (this != enConvMsgInfoHandler) {
                    return;
                }
                loadingMore = false;
                // Takes back the page advanced by loadMessageInfo, so the next scroll retries the
                // same page.
                page--;
            }

            /**
             * Groups the members by status, then by role, then by contact
             * (name, status and optional date).
             */
            @SuppressWarnings("unchecked")
            private void processMembers(BSONObject membersObj) {

                // Each status key becomes a display label, and the label becomes the outer map
                // key. An unknown key falls into "INDIVIDUALS".
                for (String statusKey : membersObj.keySet()) {
                    BSONObject roleObj = (BSONObject) membersObj.get(statusKey);
                    EnReadStatusItem statusItem = new EnReadStatusItem();
                    statusItem.setId(getDisplayLabelForStatus(statusKey));
                    // If an equal status item is already a key, its role map is reused, so later
                    // pages add to it instead of replacing it.
                    if (!readStatusDataMap.containsKey(statusItem)) {
                        readStatusDataMap.put(statusItem, new LinkedHashMap<EnRoleItem, List<EnContactReadInfoItem>>());
                    }
                    for (String roleName : roleObj.keySet()) {
                        // Strips a trailing count from the role name to make the id, e.g.
                        // "Managers (3 of 10 people)" gives id "Managers". The full name is kept
                        // for display.
                        String roleId = roleName.replaceFirst("\\W\\(\\d+\\Wof\\W\\d+\\Wpeople\\)", "");
                        EnRoleItem roleItem = new EnRoleItem();
                        roleItem.setId(roleId);
                        roleItem.setName(roleName);
                        List<EnContactReadInfoItem> contactItem;
                        // An existing contact list for an equal role is reused, so contacts from
                        // later pages are added to the end of the same role group.
                        if (readStatusDataMap.get(statusItem).containsKey(roleItem)) {
                            contactItem = readStatusDataMap.get(statusItem).get(roleItem);
                        } else {
                            contactItem = new ArrayList<EnContactReadInfoItem>();
                        }

                        readStatusDataMap.get(statusItem).put(roleItem, contactItem);
                        BSONObject contactsObj = (BSONObject) roleObj.get(roleName);
                        for (String contactKey : contactsObj.keySet()) {
                            BSONObject contact = (BSONObject) contactsObj.get(contactKey);
                            String name = (String) contact.get("name");
                            String statusStr = (String) contact.get("status");
                            TalkSGUtil.d("Contact = " + contact);
                            long date = 0;
                            // Contacts without a date keep readDate 0.
                            if (contact.containsField("date")) {
                                date = (Long) contact.get("date");
                            }
                            EnContactReadInfoItem item = new EnContactReadInfoItem();
                            item.setName(name);
                            item.setReadStatus(statusStr);
                            item.setReadDate(date);
                            contactItem.add(item);
                        }
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // Always passes false, so any footer is removed after each reply for the current tab.
                if (this != enConvMsgInfoHandler) {
                    return;
                }
                // Clears the paging guard before refreshing the list, so the next bottom-of-scroll
                // event can load another page.
                loadingMore = false;
                EnConversationMessageInfoActivity.this.updateUI(false);
            }
        };
    }

    private String getDisplayLabelForStatus(String statusKey) {
        switch (statusKey) {
            case "read":
                return "READ";
            case "ack":
                return "ACKNOWLEDGED";
            case "fetch":
                return "DELIVERED";
            case "pending":
                return "SENT TO SERVER";
            case "dereg":
                return "NOT REGISTERED";
            default:
                return "INDIVIDUALS";
        }

    }

    /**
     * With true the footer is added; with false it is removed, if there is one. The adapter is
     * created once and later only given fresh data.
     */
    void updateUI(boolean loadMore) {
        if (loadMore) {
            this.lv.addFooterView(this.footerView);
        } else if (this.lv.getFooterViewsCount() > 0) {
            this.lv.removeFooterView(this.footerView);
        }
        if (this.mAdapter == null) {
            this.mAdapter = new EnConversationMessageInfoAdapter(getEnRecipItemList(), this.context);
            this.lv.setAdapter(this.mAdapter);
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The list is rebuilt from the whole map on each refresh, so rows from all pages
                // loaded for the tab are shown together.
                mAdapter.setData(getEnRecipItemList());
                mAdapter.notifyDataSetChanged();
                ScrollDisabledListView.updateListViewHeight(lv);
            }
        });
    }

    /**
     * Flattens the map into the list's rows. With status 0 each status label comes first as a
     * header row, then each role and its contacts. For example, {READ: {Managers: [a, b]}} gives
     * [Managers, a, b] on the Read tab, but [READ, Managers, a, b] on the Sent tab.
     */
    private List<EnRecipItem> getEnRecipItemList() {
        List<EnRecipItem> list = new ArrayList<>();
        for (Entry<EnReadStatusItem, Map<EnRoleItem, List<EnContactReadInfoItem>>> entry : readStatusDataMap.entrySet()) {
            if (status == 0) {
                list.add(entry.getKey());
            }
            for (Entry<EnRoleItem, List<EnContactReadInfoItem>> entry2 : entry.getValue().entrySet()) {
                list.add(entry2.getKey());
                List<EnContactReadInfoItem> readInfoList = entry2.getValue();
                for (EnContactReadInfoItem readInfoItem : readInfoList) {
                    list.add(readInfoItem);
                }
            }
        }
        return list;
    }

    void initListView() {
        // The scroll view reports scroll changes through this handler, and each report checks
        // whether another page should be loaded.
        this.sv.setScrollChangedHandler(new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (EnConversationMessageInfoActivity.this.more && (EnConversationMessageInfoActivity.this.lv != null) && !loadingMore) {
                    // The last row is visible, meaning the user has scrolled to the end of the
                    // loaded rows.
                    if (EnConversationMessageInfoActivity.this.lv.getLastVisiblePosition() >= (EnConversationMessageInfoActivity.this.lv.getCount() - 1)) {
                        loadingMore = true;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Checking the count first keeps the loading footer from being
                                // added twice.
                                if (EnConversationMessageInfoActivity.this.lv.getFooterViewsCount() == 0) {
                                    EnConversationMessageInfoActivity.this.lv.addFooterView(footerView);
                                }
                                // The adapter is set again after the footer is added, then the
                                // list jumps to its last row, the footer, before the next page is
                                // requested.
                                EnConversationMessageInfoActivity.this.lv.setAdapter(mAdapter);
                                EnConversationMessageInfoActivity.this.mAdapter.notifyDataSetChanged();
                                EnConversationMessageInfoActivity.this.lv.setSelection(EnConversationMessageInfoActivity.this.lv.getCount() - 1);
                                loadMessageInfo(status);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getSupportMenuInflater();
        inflator.inflate(R.menu.en_msg_info_status_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mi_msg_info_export) {
            export();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void export() {
        final EditText input = new EditText(context);
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Pre-fills the address saved by the last successful export.
        input.setText(TokTokUtil_.getInstance_(context).getExportEmail());

        new AlertDialog.Builder(context).setTitle("Export Message Status")
                                        .setMessage("Export message status file to the following email address")
                                        .setView(input)
                                        .setPositiveButton("Send", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                executeExport(input);
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .show();
    }

    private void executeExport(final EditText input) {
        // The export runs on the shared single handler thread's looper, not on the main thread.
        Handler mHandler = new Handler(this.shThread.getHandlerThread().getLooper());
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The address is trimmed and lowercased with a fixed locale before validation, so
                // the saved and sent address is the same normalized string.
                String emailString = input.getText().toString().trim().toLowerCase(Locale.US);
                if (TalkSGUtil.validateEmail(emailString)) {
                    // The address is saved before the request is sent, so the next export dialog
                    // offers it even if this export fails.
                    TokTokUtil_.getInstance_(context).setExportEmail(emailString);

                    EnExportMsgStatusMessage message = new EnExportMsgStatusMessage();
                    message.setTo(emailString);
                    message.setEid(enNsId);
                    message.setCid(threadId);
                    message.setMsgRef(msgRef);
                    message.setSender(myId);
                    engine.addMessage(message, new ExportHandler(context, EXPORT_TYPE.EXPORT_MSG_STATUS, emailString));
                } else {
                    // An invalid address sends nothing and only shows a short toast.
                    TalkSGUtil.postToastMessage(context, "Invalid email addresss! Please enter a valid email address.", Toast.LENGTH_SHORT);
                }
            }
        });
    }

}
