/*
 * Shows the messages in a conversation thread that need acknowledging, and sends the
 * acknowledgement. afterInject loads the thread by its id extra. If a thread is found, initViews
 * sets the list adapter, builds two response handlers, wires the send button and queues a "get"
 * request on the messaging engine. The get handler either fills the shared messages list and idSet
 * and shows them, or, when nothing is returned, marks local unacked messages as acked and moves
 * on. The button sends a "set" request listing idSet; on success a local note is saved, the ids
 * are marked acked and the conversation list opens.
 */
package hello.talksg.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.EnProcessAckHandler;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.message.enterprise.EnProcessAckMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.conversation_message_ack)
public class EnConversationMessageAckActivity extends BaseSherlockActivity {

    @ViewById(R.id.sv_message_ack)
    protected ScrollView svMsgAck;

    @ViewById(R.id.tv_from)
    protected TextView tvFrom;

    @ViewById(R.id.tv_message_ack_description)
    protected TextView tvMsgAckDescrip;

    @ViewById(R.id.btn_message_ack_send)
    protected Button btnMessageAck;

    @ViewById(R.id.lv_ack_msg)
    protected ScrollDisabledListView lvAckMessages;

    /**
     * Kept as a field so the anonymous handlers and listeners can reach the activity as a Context.
     */
    private Context context = this;
    private ArrayAdapter<String> mAdapter;
    private EnProcessAckHandler enProcessAckGetHandler;
    private EnProcessAckHandler enProcessAckSetHandler;
    private String threadId;
    private EnConversationThread enct;
    /**
     * Ids of the messages to acknowledge. It is replaced by the get handler or by noAckRequire,
     * and read by the button and by ackSuccess.
     */
    private Set<String> idSet;
    /**
     * The adapter holds this same list, so it is changed in place (clear, then add) and followed
     * by notifyDataSetChanged.
     */
    private List<String> messages = new ArrayList<String>();

    @Bean
    protected EnConversationHelper enConversationHelper;

    @Bean
    protected MessagingEngine engine;

    @Extra("my_id")
    protected String myId;

    @Extra("thread_id")
    protected String threadIdStr;

    @Extra("parent_id")
    protected String parentIdStr;

    @Extra("unread_msg_count")
    protected long unreadMsgCount = 0;

    @Extra("parent_creator")
    protected String parentCreator;

    @Extra("parent_type")
    protected int parentType;

    protected String enNsId;

    @AfterInject
    void afterInject() {
        // With no thread id the thread stays null, and initViews then does nothing beyond showing
        // the layout.
        if (threadIdStr != null) {
            threadId = threadIdStr;
            enct = enConversationHelper.getThreadById(threadId);
        }
    }

    @AfterViews
    void initViews() {
        // Every later step depends on the thread: its eid, its creator's name and its id are all
        // used in requests and text.
        if (enct != null) {
            enNsId = enct.getEid();
            mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, messages);
            lvAckMessages.setAdapter(mAdapter);
            initHandler();
            initAckBtn();
            loadAckMessages();
        }
    }

    private void initHandler() {
        enProcessAckGetHandler = new EnProcessAckHandler(context) {
            public void onPostExecute() {
                hidePd();
                // An empty or null reply means nothing needs acknowledging, and noAckRequire
                // closes the screen.
                if (null == getcMessages() || getcMessages().size() == 0) {
                    noAckRequire();
                } else {
                    messages.clear();
                    // A fresh set per reply, so ids from an earlier reply are not carried over.
                    idSet = new HashSet<String>(getcMessages().size());
                    for (ConversationMessage message : getcMessages()) {
                        // 1000: message type that asks for an acknowledgement
                        if (message != null && message.getType() == 1000) {
                            // Text and id are added together, so the list shown and the ids sent
                            // cover the same messages. Other entries are only logged.
                            messages.add(message.getText());
                            idSet.add(message.getId());
                        } else
                            TalkSGUtil.d("cMessage is null for returning acknowledgement");
                    }
                    // Passes the count of kept messages. For example, 5 returned with 3 of type
                    // 1000 gives 3.
                    updateUI(messages.size());
                }
            }
        };

        enProcessAckSetHandler = new EnProcessAckHandler(context) {
            public void myHandleSuccessMessage() {
                hidePd();
                ackSuccess(idSet);
            }

            // When skipPopup is true nothing is shown and the activity stays open.
            public void myHandleFailMessage(Message inputMessage, boolean skipPopup) {
                if (!skipPopup) {
                    new SecureDialog(context) {
                        public void setButton() {
                            this.getAlertDialogBuilder().setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Dismissing with OK or cancelling the dialog both close the
                                    // activity.
                                    finish();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                        }
                    }.buildAlertDialog("Failed", "Acknowledgement sending process was failed. Please try again.");
                    TalkSGUtil.d("Acknowledgement cannot send because of unknown error.");
                }
            }
        };
    }

    private void hidePd() {
        TalkSGUtil.dismissDialog();
    }

    private void initAckBtn() {
        btnMessageAck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EnProcessAckMessage message = new EnProcessAckMessage();
                // Carries the same eid, thread and sender as the "get" request, plus the ids
                // joined by commas. A set of "a" and "b" becomes "a,b" or "b,a", because HashSet
                // order is not fixed.
                message.setCmdSub("set");
                message.setEid(enNsId);
                message.setCid(threadId);
                message.setSender(myId);
                message.setMsgRef(TalkSGUtil.getConcatStringByCollection(idSet, ","));
                engine.addMessage(message, enProcessAckSetHandler);
                // The progress dialog shown here is dismissed by the success handler.
                TalkSGUtil.showPd(context, null, "Please wait....", true, false);
            }
        });
    }

    @UiThread
    protected void updateUI(int msgCount) {
        String msg = tvMsgAckDescrip.getText().toString();
        // Replaces the placeholders in the layout's text. Once they are replaced the text no
        // longer contains them, so a second call would leave the sender and count unchanged.
        msg = msg.replace("{sender}", enct.getCreator().getName()).replace("{msgCount}", String.valueOf(msgCount));
        tvMsgAckDescrip.setText(msg);
        String from = tvFrom.getText().toString();
        from = from.replace("{sender}", enct.getCreator().getName());
        tvFrom.setText(from);
        tvMsgAckDescrip.setVisibility(View.VISIBLE);
        tvFrom.setVisibility(View.VISIBLE);
        btnMessageAck.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();
        // The list sits inside a ScrollView and does not scroll itself, so its height is
        // recalculated after the data changes.
        ScrollDisabledListView.updateListViewHeight(lvAckMessages);
        // Scrolls back to the top so the description and the first messages are visible.
        svMsgAck.smoothScrollTo(0, 0);
    }

    protected void noAckRequire() {
        // Looks up the thread's unacked messages for its creator from local storage and marks them
        // acked, so this thread does not ask again.
        List<ConversationMessage> messages = enConversationHelper.getAllUnackedMessages(threadId, enct.getCreator());
        idSet = new HashSet<String>();
        if (messages != null)
            for (ConversationMessage message : messages)
                idSet.add(message.getId());
        enConversationHelper.updateMessageAckStatus(idSet);
        enConversationHelper.updateUnreadStatus(threadId);
        // Opens the conversation list with ackedStatus 0, meaning nothing was sent, and then
        // closes this screen.
        startActivityForResult(ConversationListActivity_.intent(context).threadIdStr(threadId.toString()).unreadMsgCount(unreadMsgCount).ackedStatus(0).get(), 10004);
        finish();
    }

    protected void ackSuccess(Set<String> idSet) {
        // Saves a local message of type 903, marked as the user's own, recording when the
        // acknowledgement was made.
        ConversationMessage messageSentInfo = new ConversationMessage();
        messageSentInfo.setDeliveryStatus(0);
        messageSentInfo.setType(903);
        messageSentInfo.setMyself(true);
        messageSentInfo.setText("Messages acknowledged at " + DateUtil.formatTime(DateUtil.getCurrentDate(), this));
        messageSentInfo.setThreadId(threadId);
        messageSentInfo.setTimestamp(DateUtil.getCurrentDate());
        enConversationHelper.createOrUpdateMessage(messageSentInfo);
        // Marks the sent ids acked and clears the thread's unread state before opening the list
        // with ackedStatus 1.
        enConversationHelper.updateMessageAckStatus(idSet);
        enConversationHelper.updateUnreadStatus(threadId);
        startActivityForResult(ConversationListActivity_.intent(context).threadIdStr(threadId.toString()).unreadMsgCount(unreadMsgCount).ackedStatus(1).get(), 10004);
        finish();
    }

    /**
     * Queues the "get" request; its answer arrives in enProcessAckGetHandler, which hides the
     * progress dialog shown here.
     */
    void loadAckMessages() {
        EnProcessAckMessage message = new EnProcessAckMessage();
        message.setCmdSub("get");
        message.setEid(enNsId);
        message.setCid(threadId);
        message.setSender(myId);
        engine.addMessage(message, enProcessAckGetHandler);
        TalkSGUtil.showPd(context, null, "Please wait....", true, false);
    }
}
