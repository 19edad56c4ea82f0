/*
 * Shows the messages of a single chat thread and lets the user send text and media, quote,
 * forward, share and delete messages, and place audio calls. After injection, initAfterInject
 * resolves the thread (enterprise when TalkSGCommonConstants.threadType is 1, personal otherwise)
 * and derives the ack, creator and callee-only flags. initViews wires the input widgets and
 * triggers the first load through loadMessages, which feeds updateMessageUI and the
 * MessageListItemAdapter. Sends, resends, subject changes and deletions are queued as
 * MessageProcessingTask maps keyed by "task_type". Their callbacks post UnackToken lists on
 * EventBus, and onEventMainThread turns those into reloads. onResume starts two timers, one
 * re-checking stuck deliveries and one polling connectivity, and onPause stops them.
 */
package hello.talksg.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bumptech.glide.Glide;
import com.iceteck.silicompressorr.SiliCompressor;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.adapter.MessageListItemAdapter;
import hello.talksg.activity.adapter.PictureMenuListItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.EnConversationInfoHandler;
import hello.talksg.activity.handler.EnGetContactInfoHandler;
import hello.talksg.activity.handler.EnNewMessageHandler;
import hello.talksg.activity.handler.NewMessageHandler;
import hello.talksg.activity.task.MessageLoadingTask_;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.activity.ui.CustomProgressDialog;
import hello.talksg.activity.ui.MyFontPictureEditText;
import hello.talksg.activity.ui.MyFontTextView;
import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.common.camera.CameraUtil;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.NewAsyncTask;
import hello.talksg.core.ResourceMap;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.MessageHelper;
import hello.talksg.core.helper.PhoneHelper;
import hello.talksg.core.helper.PhotoHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.MediaInfo;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.enterprise.EnConversationInfoMessage;
import hello.talksg.entity.message.enterprise.EnGetContactInfoMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGConstants;
import hello.talksg.util.TalkSGUtil;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.conversation_list_layout)
public class ConversationListActivity extends BaseSherlockActivity {
	/**
	 * Aliases of this, so the many anonymous listeners below can hand over the activity without
	 * writing ConversationListActivity.this.
	 */
	private Context context = this;
	private Activity activity = this;
    /**
     * Copied into threadId by initAfterInject. When the extra is absent, threadId stays null, and
     * every lookup, draft key and task map below is keyed by that threadId.
     */
    @Extra("thread_id")
	protected String threadIdStr;
    /**
     * When set, send and the resend path add refId, pType 0 and pCreator to the task map, and
     * viewChatInfo passes the parent data to the info screens.
     */
    @Extra("parent_id")
    protected String parentIdStr;
    /**
     * Only read by viewChatInfo, where 21 selects the enterprise info screen for a thread that has
     * a parent.
     */
    @Extra("parent_type")
    protected int parentType;
    @Extra("parent_creator")
    protected String parentCreator;
	private String threadId;
	private String parentId;
	@ViewById(R.id.rl_conversation_list_subject_layout)
	protected RelativeLayout rlSubjectLayout;
	@ViewById(R.id.tv_conversation_list_subject)
	protected MyFontTextView tvSubject;
	@ViewById(R.id.tv_reply_mode_status)
	protected MyFontTextView tvReplyModeStatus; // notice bar
	@ViewById(R.id.tv_conversation_list_info)
	protected MyFontTextView tvConversationInfo;
	@ViewById(R.id.et_conversation_list_msg)
	protected MyFontPictureEditText etMessageInput;
	@ViewById(R.id.b_conversation_list_send)
	protected Button btSend; // send button
	@ViewById(R.id.ib_conversation_list_camera_roll)
	protected ImageButton ibTakePicture; // send photo button
	@ViewById(R.id.ll_ack_messge_status)               // notice bar
	protected LinearLayout llMsgStatus;
	@ViewById(R.id.ll_only_callee_status)
    protected LinearLayout llOnlyCalleeStatus; // notice bar
	@ViewById(R.id.tv_ack_messge_status)
	protected MyFontTextView tvAckMessageStatus; // notice bar
	@ViewById(R.id.tv_only_callee_status)
	protected MyFontTextView tvOnlyCalleeStatus;  // notice bar
	@ViewById(R.id.lv_conversation_list)
	protected ListView lv;
	@ViewById(R.id.tv_no_connectivity)
	protected TextView tvNoConnectivity; // notice bar
	@ViewById(R.id.v_conversation_list_dummy)
	protected View dummyView;
	protected int searchedConvMsgRowNo;
	/**
	 * Passed to the loading task; when non-empty, the first updateMessageUI scrolls to the row
	 * number the task returns as "searchRowNumber".
	 */
	@Extra("searchedCovMsgId")
    protected String searchedCovMsgId;
	@Extra("searchedText")
    protected String searchedText;
	/**
	 * Only forwarded to the adapter constructor.
	 */
	@Extra("isNewThreadByMyself")
	protected boolean isNewThreadByMyself;
	@Bean
	protected SingleHandlerThread htThread;
	private MessageListItemAdapter mAdapter;
	/**
	 * The list currently bound to the adapter. It is replaced on each updateMessageUI and mutated
	 * in place by the timer scan and updateMsgStatus, all on the main thread.
	 */
	private List<ConversationMessage> listData;
	@SystemService
	protected InputMethodManager imm;
	/**
	 * A null timerTask means the delivery scan is not scheduled. cancelTimerTask nulls the task
	 * but keeps timer, so the same Timer thread is reused when onResume schedules a new task.
	 */
	private TimerTask timerTask;
	private Timer timer;
	ConversationThread cThread;
	EnConversationThread ecThread;
	/**
	 * Handed to the adapter. Its messages carry either a positive "loadTimes" or a "msgId" to
	 * resend; see initResendHandler.
	 */
	private Handler resendHandler;
	/**
	 * Handed to the adapter; in delete mode each row check or uncheck arrives here to keep
	 * delCount and the action-mode title current.
	 */
	private Handler deleteHandler;
	@Bean
    protected ConversationHelper conversationHelper;
	@Bean
    protected EnConversationHelper enConversationHelper;
	@Bean
    protected ContactHelper contactHelper;
	@Bean
    protected EnContactHelper enContactHelper;
	@Bean
	protected MessageHelper msgHelper;
	@Bean
	protected PhotoHelper photoHelper;
	/**
	 * Number of unread messages on entry. The first updateMessageUI uses it to place the unread
	 * divider and the initial scroll, then resets it to 0 so later reloads add no divider.
	 */
	@Extra("unread_msg_count")
	protected long unreadMsgCount = 0;
	/**
	 * Added to unreadMsgCount when positioning the unread divider; also passed to the adapter.
	 */
	@Extra("acked_status")
    protected long ackedStatus = 0;
	private int subjectMaxLines = 1;
	/**
	 * Written only by resendHandler. loadMessages declares a local of the same name, so this field
	 * does not feed it.
	 */
	private int loadTimes = 1;
	/**
	 * Pairs of {local path, url}, filled from the request 10003 result with a null url.
	 */
	private ArrayList<String[]> attachPhotos = new ArrayList<>();
	/**
	 * Media waiting for the next send. The gallery result replaces the whole list, the camera and
	 * shared-image paths append to it, and clearImages empties it once send has queued a copy.
	 */
	private ArrayList<MediaInfo> attachMedias = new ArrayList<>();
	private String fullPhotoPath;
	/**
	 * One new-message handler per attached media, built in send and emptied by clearImages.
	 */
	private List<AbstractHandler> imageHandlers = new ArrayList<>();
	/**
	 * True between onStop and onRestart. While it is set, matching EventBus tokens cause no
	 * reload, and onRestart reloads once to catch up.
	 */
	private boolean isOnStop = false;
	private MenuItem changeSubjectItem;
	private MenuItem leaveChatItem;
	private MenuItem audioCallItem;
	/**
	 * Set in initAfterInject for enterprise threads: isAckMsg when msgMode is "force_ack",
	 * isMyThread when the creator's contact id equals myId, and isAckMsgCreator when both hold.
	 */
	private boolean isAckMsg;
	private boolean isMyThread;
	private boolean isAckMsgCreator;
	/**
	 * Filled from the loading result. gotoMsgInfoActivity compares it with the chosen message to
	 * decide the isAck flag.
	 */
	String firstTextMsgId;
    /**
     * Set in initAfterInject for one-to-one enterprise chats and rewritten by getContactDetail.
     * When true, it shows the callee-only banner, is passed to the adapter, and makes
     * makeAudioCall refuse.
     */
    private boolean isCalleeOnly;
    private String eid;
    /**
     * Starts as an empty string rather than null, so the myId.equals(...) checks throughout
     * receive a non-null receiver even when no namespace was found.
     */
    private String myId = "";
	/**
	 * Kept so the SMS confirmation dialog and permission request 9008 can send the same text
	 * later.
	 */
	private String sendText;
	private boolean isVideoMsg = false;
	/**
	 * Unregistered numbers from sendPersonalMessage. send passes them with the text to
	 * TalkSGUtil.sendSMSForPersonal.
	 */
	private List<String> unRegNumberList = new ArrayList<>();
	/**
	 * Set by getContactDetail from the contact's registration state; onPrepareOptionsMenu shows
	 * the audio-call item only when this is true.
	 */
	private boolean isOne2OneTargetRegistered = false;
	@Bean
	MessagingEngine engine;

    /**
     * Resolves the thread and the per-user flags before any view exists. The early returns for a
     * missing enterprise thread or namespace also skip the handler setup and getContactDetail at
     * the end of this method, leaving resendHandler, deleteHandler and callHandler null.
     */
    @AfterInject
	void initAfterInject(){
		TalkSGUtil.d("ConversationListActivity > initAfterInject threadIdStr=" + threadIdStr);
		if(this.threadIdStr != null) {
			threadId = threadIdStr;
			// threadType 1 selects the enterprise model (EnConversationThread, namespace,
			// recipients). Any other value uses the personal ConversationThread and leaves the
			// enterprise flags false.
			if(TalkSGCommonConstants.threadType == 1) {
				ecThread = enConversationHelper.getThreadById(threadId);
				if(ecThread == null)return;
				eid = ecThread.getEid();
				EnNameSpace enNs = TsCacheHelper_.getInstance_(context).getNs(eid);
				if(enNs != null){
					myId = enNs.getMyId();
				}else{
					return;
				}
				isAckMsg = ecThread.getMsgMode() != null && ecThread.getMsgMode().equals("force_ack");
				isMyThread = myId.equals(ecThread.getCreator().getContactId());
				isAckMsgCreator = isAckMsg && isMyThread;
				EnterpriseRecipient myEr = TalkSGUtil.getRecipient(ecThread.getRecipients(), myId);
                // For a one-to-one chat the user did not create, isCalleeOnly is set when
                // TalkSGUtil.getRecipient finds no recipient for myId, or when that recipient's
                // contact is not in the local enterprise contact store. getContactDetail may
                // overturn this once the server answers.
                if(!isMyThread && TalkSGUtil.isOne2OneChat(context,TalkSGCommonConstants.enNsId, ecThread.getRecipients(), myId, null)) {
                    TalkSGUtil.d("It is direct chat.");
                    if(myEr == null) {
                        isCalleeOnly = true;
                    }else{
	                    EnContact enContact = enContactHelper.getEnContact(TalkSGCommonConstants.enNsId,
			                    myEr.getContactId());
	                    if(enContact == null) {
                            isCalleeOnly = true;
                        }
                    }
                }
			} else {
				cThread = conversationHelper.getThreadById(threadId);
			}
		}
		TalkSGUtil.i("threadId = " + threadId + ", threadType = " + TalkSGCommonConstants.threadType);
		if(this.parentIdStr != null) {
			parentId = parentIdStr;
		}
		TalkSGUtil.i("parentId = " + parentId + ", parentType = " + parentType + ", parentCreator = " + parentCreator);

		// The handlers are built here so they already exist when the first updateMessageUI passes
		// them to the adapter constructor.
		this.initResendHandler();
		this.initDeleteHandler();
		this.initCallHandler();
		this.getContactDetail();
	}
	/**
	 * The order matters: listeners and the draft are set up before showMessages, which binds the
	 * adapter and may immediately send shared content through the input widgets.
	 */
	@AfterViews
    void initViews(){
        this.initSubject();
	    this.initConversationInfo();
        this.initEditTextWithPicture();
        this.initAddMedia();
        this.initSendButton();
        // Initial banner only. getContactDetail can hide it later but never shows it again.
        if(isCalleeOnly){
            tvOnlyCalleeStatus.setVisibility(View.VISIBLE);
            llOnlyCalleeStatus.setVisibility(View.VISIBLE);
        }
        this.showMessages();
    }
	/**
	 * For one-to-one enterprise chats only, sends an EnGetContactInfoMessage for the recipient
	 * returned by TalkSGUtil.getRecipient through the messaging engine. The listener then corrects
	 * isCalleeOnly and isOne2OneTargetRegistered from the contact's registration state, refreshes
	 * the menu and adapter, and hides the callee-only banner when the contact is registered.
	 */
	private void getContactDetail(){
		if(ecThread == null){
			return;
		}
		if(!TalkSGUtil.isOne2OneChat(context,TalkSGCommonConstants.enNsId,
				ecThread.getRecipients(), myId, null)){
			return;
		}
		EnterpriseRecipient myEnterpriseRecipient = TalkSGUtil.getRecipient(
				ecThread.getRecipients(), myId);
		if(myEnterpriseRecipient == null){
			return;
		}
		String ext_id = myEnterpriseRecipient.getContactId();
		EnGetContactInfoMessage message = new EnGetContactInfoMessage();
		message.setEid(TalkSGCommonConstants.enNsId);
		message.setSender(TalkSGCommonConstants.enNs.getMyId());
		message.setExt_id(ext_id);
		EnGetContactInfoHandler handler = new EnGetContactInfoHandler(context);
		handler.setOnUpdateListener(new EnGetContactInfoHandler.onUpdateListener() {

			@Override
			public void onDetailUpdate(EnContact enContact) {
				// The reply can arrive after the activity started finishing; a null contact leaves
				// the current flags untouched.
				if(isFinishing() || enContact == null){
					return;
				}
				 if(enContact.isRegistered()){
					 isCalleeOnly = false;
		             isOne2OneTargetRegistered = true;
				 }else {
					 isCalleeOnly = true;
		             isOne2OneTargetRegistered = false;
				 }
				// Makes onPrepareOptionsMenu run again, so audioCallItem follows the new
				// isOne2OneTargetRegistered value.
				supportInvalidateOptionsMenu();
				if(mAdapter != null){
					mAdapter.setCalleeOnly(isCalleeOnly);
					mAdapter.notifyDataSetChanged();
				}
				if(!isCalleeOnly){
					tvOnlyCalleeStatus.setVisibility(View.GONE);
		            llOnlyCalleeStatus.setVisibility(View.GONE);
				}

			}

			@Override
			public void onUpdateFailed(String msg) {
				TalkSGUtil.e("getContactDetail failed!");
			}

		});
		engine.addMessage(message, handler);
	}

	/**
	 * Runs once from initViews. It loads messages, starts the delivery scan with isInit true, and
	 * then consumes any content shared into the app.
	 */
	private void showMessages(){

		initMessages();

		// initViews runs during creation, before onResume, so this isInit=true task is the one
		// that runs first; onResume's scheduleTimerTask(false) then finds a task already
		// scheduled. Later resumes after onPause schedule a fresh task with isInit false.
		scheduleTimerTask(true);

		if(TalkSGCommonConstants.sharedText != null || TalkSGCommonConstants.sharedImage != null) {
			askPermissionAndShareMessage();
		}
	}

	/**
	 * Text takes precedence over an image. Each branch clears the static fields it consumed so a
	 * later showMessages does not send them again. An image without sharedImageFile sends nothing
	 * and leaves the statics as they are.
	 */
	private void shareMessage(){
		if(TalkSGCommonConstants.sharedText != null){
			sendMessage(TalkSGCommonConstants.sharedText);
			TalkSGCommonConstants.sharedText = null;
		}else if(TalkSGCommonConstants.sharedImage != null
				&& TalkSGCommonConstants.sharedImageFile != null){
			// The shared image travels as an attachment and is sent with empty text, which send
			// accepts because attachMedias is non-empty.
			MediaInfo mediaInfo = new MediaInfo(TalkSGCommonConstants.sharedImageFile.getAbsolutePath());
			attachMedias.add(mediaInfo);
			sendMessage("");
			TalkSGCommonConstants.sharedImage = null;
			TalkSGCommonConstants.sharedImageFile = null;
		}

	}

	/**
	 * Receives lists of UnackToken posted on EventBus, delivered on the main thread as the
	 * onEventMainThread name asks of EventBus. Only the first token matching this thread, or the
	 * all-conversations id, is acted on.
	 */
	public void onEventMainThread(List<UnackToken> unackTokens) {
		if(unackTokens != null){
			for(UnackToken token: unackTokens){
				if (threadId.equals(TalkSGConstants.UUID_ALL_CONVERSATIONS) || threadId.equals(token.getRefId())) {
					if(!isOnStop) {
						TalkSGUtil.i("updateMsgStatus reload UI because found matching thread id.");
						// Tokens with no params reload while keeping the list position. Tokens
						// carrying "isCreateMyself", posted by updateSentMessage, reload and
						// scroll to the end. Tokens with any other params cause no reload.
						if(token.getParams().isEmpty()) {
							loadMessages(false, token.getTime(), false);
						}else {
							if(token.getParams().containsKey("isCreateMyself")) {
								loadMessages(false, token.getTime(), true);
							}
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Schedules the delivery check unless one is already scheduled. Each tick looks for messages
	 * still in delivery status 1 that are over 45 s old, or, on the initial run with at most 5
	 * rows, any status-1 message. It then reconciles them with the database copy.
	 */
	private void scheduleTimerTask(boolean isInit){
		if(timer == null) {
			timer = new Timer("ConversationListTimer");
		}
		if(timerTask == null) {
			timerTask = new TimerTask() {
				static final long SENDING_TIMEOUT = 45 * 1000;
				static final long SENDING_BUCKET = 30 * 1000;
				static final long MAX_SENT_BUCKET = 30 * 1000;

				@Override
				public void run() {
					TalkSGUtil.i("timer task running");
					// The scan and the adapter refresh run on the main thread because listData and
					// mAdapter are changed there. The database lookups in getValidMessageById
					// therefore run on the main thread as well.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
					// Example for a picture message at status 1 whose database copy is still
					// non-zero: at 50 s old it passes the 45 s test but stays 1 because 50 < 30 +
					// 30; at 61 s old it is set to 99 and stored with the current time. A
					// text-only message goes to 99 on the first tick after 45 s.
					if (listData != null && listData.size() > 0) {
						boolean isFound = false;
						for (int i = 0; i < listData.size(); i++) {
							ConversationMessage cm = listData.get(i);
							if (cm.getDeliveryStatus() == 1
									&& (cm.getTimestamp().getTime() + SENDING_TIMEOUT < DateUtil.getCurrentTime()
									|| (isInit && listData.size() <= 5))) {
								isFound = true;
								//check if this message has been sent or not from DB at first.
								ConversationMessage validMsg = conversationHelper.getValidMessageById(cm.getId());
								// A message missing from the database, or stored with status 0, is
								// shown with status 0 again without writing anything back.
								if (validMsg == null) {
									cm.setDeliveryStatus(0); // resend is possible
								} else if (validMsg.getDeliveryStatus() == 0) {
									cm.setDeliveryStatus(0); // resend is possible
								} else {
									// If message has picture url, then should check if picture
									// has been uploaded yet.
									if (validMsg.getImageURL() != null && !validMsg.getImageURL().isEmpty()) {
										if (cm.getTimestamp().getTime() + SENDING_BUCKET + MAX_SENT_BUCKET < DateUtil.getCurrentTime()) {
											cm.setDeliveryStatus(99); // Failed sent, resend is cancelled
											conversationHelper.updateMessageTimeAndStatus(cm.getId(),
													DateUtil.getCurrentTime(), 99);
										}
									} else {
										cm.setDeliveryStatus(99);// Failed sent, resend is cancelled
										conversationHelper.updateMessageTimeAndStatus(cm.getId(),
												DateUtil.getCurrentTime(), 99);
									}
								}

							}
						}
						// The scan runs on the UI thread, where listData is changed. Rows are
						// changed in place in listData, and notifying the adapter is enough to
						// redraw them.
						if (isFound) {
							TalkSGUtil.i("timerTask found entries to be changed.");
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mAdapter.notifyDataSetChanged();

								}
							});
						}

					}
						}
					});
				}
			};

			// Fixed-rate scheduling: first run 3 s after scheduling, then every 10 s until
			// cancelTimerTask or onDestroy.
			timer.scheduleAtFixedRate(timerTask, 3 * 1000,
					10 * 1000);
			TalkSGUtil.i("timer starts");
		}else{
			TalkSGUtil.i("timer already started");
		}
	}

	/**
	 * Cancels only the task, so scheduleTimerTask can create a new one on the same Timer.
	 * mAdapter.endTask is also called here, so the adapter is told on every pause.
	 */
	private void cancelTimerTask(){
		if(timer != null && timerTask != null) {
			TalkSGUtil.i("timer cancelled");
			timerTask.cancel();
			timerTask = null;
		}
		if(mAdapter != null){
			mAdapter.endTask();
		}
	}

	/**
	 * Unlike cancelTimerTask, this also cancels the Timer itself. Both fields are nulled even when
	 * only one was set, because startCheckConnectivityTask starts only when both are null.
	 */
	private void cancelCheckConnectivity(){
		if(checkConnectivityTimer != null && checkConnectivityTask != null) {
			TalkSGUtil.i("timer cancelled");
			checkConnectivityTask.cancel();
			checkConnectivityTask = null;
			checkConnectivityTimer.cancel();
		}
		checkConnectivityTimer = null;
		checkConnectivityTask = null;
	}

	/**
	 * The adapter posts two kinds of messages. A positive "loadTimes" is stored and nothing else
	 * happens. Otherwise "msgId" is resent as task_type 6 on the serial executor, with a
	 * thread-type-specific handler whose onPostExecute renames the row and triggers a reload
	 * scrolled to the end.
	 */
	private void initResendHandler(){
		// Created in initAfterInject on the main thread, so this Handler is bound to the main
		// looper and handleMessage runs there.
		resendHandler = new Handler(){

			@Override
            public void handleMessage(Message msg) {
				int resendTimes = msg.getData().getInt("loadTimes", 0);
				if(resendTimes > 0){
					loadTimes = resendTimes;
					return;
				}
				String msgRef = msg.getData().getString("msgId");
				AbstractHandler handler = null;
				if(TalkSGCommonConstants.threadType != 1) {
					handler = new NewMessageHandler(context,
							new HashMap<String, Object>()) {


						@Override
						public void onPostExecute() {
							String newMsgId = (String) getParams().get("msgId");
							String oldMsgId = (String) getParams().get("oldMsgId");
							updateMsgStatus(oldMsgId, newMsgId);
							updateSentMessage();
						}
					};
				} else {
					handler = new EnNewMessageHandler(context,
							new HashMap<String, Object>()) {

						@Override
						public void onPostExecute() {
							// Enterprise replies can lack params, and a missing "isSpinOffChat"
							// counts as false. A spin-off reply leaves the row untouched because
							// the reply belongs to another thread.
							if(getParams() != null
									&& !getParams().isEmpty()){
								boolean isSpinOffChat = TalkSGUtil.getValue(getParams(),
										"isSpinOffChat",Boolean.class,false);
								if(!isSpinOffChat) {
									String newMsgId = (String) getParams().get("msgId");
									String oldMsgId = (String) getParams().get("oldMsgId");
									updateMsgStatus(oldMsgId, newMsgId);
									updateSentMessage();
								}
							}
						}
					};
				}

				 MessageProcessingTask msgTask = new MessageProcessingTask(context) {
			            @Override
			            public void onPostExecute(Object obj) {
							if(obj == null){
								return;
							}
							// Only enterprise threads apply the task result directly to the list,
							// then post a token without params, which reloads while keeping the
							// list position.
							if(ecThread != null) {
								if(mAdapter != null) {
									mAdapter.setHasNewMsg(true);
								}
								updateMessageUI((Map<String, Object>) obj,false);

								UnackToken unackToken = new UnackToken(UnackToken.CHAT, null, threadId, null);
								List<UnackToken> unackList = new ArrayList<UnackToken>();
								unackList.add(unackToken);
								EventBus.getDefault().post(unackList);
							}
			            }
			        };
			    Map<String, Object> obj = new HashMap<String, Object>();
             	obj.put("task_type", 6);
             	obj.put("msgId", msgRef);
             	obj.put("callbackHandler", handler);
				if(parentId != null) {
					obj.put("refId", parentId);
					obj.put("pType", 0);
					obj.put("pCreator", parentCreator);
				}
			    // The serial executor keeps resends in the same queue order as normal sends from
			    // send.
			    msgTask.executeOnExecutor(NewAsyncTask.SERIAL_EXECUTOR, obj);
			}
		};
	}

	/**
	 * Builds the subject listeners but does not attach them; addSubjectClickable attaches them
	 * after every updateMessageUI. A tap opens chat info. A long press opens the subject editor
	 * for personal threads, and for enterprise threads only when isMyThread.
	 */
	private void initSubject(){

		tvSubjectOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewChatInfo();
			}
		};
		tvSubjectOnLongClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if(TalkSGCommonConstants.threadType == 1) {
					if(isMyThread) {
						changeSubject();
					}
				}else{
					changeSubject();
				}
				return false;
			}
		};
	}

	private void initEditTextWithPicture(){
		etMessageInput.setFuzz(15);
		// Restores the draft that onPause stored under this threadId.
		if(ResourceMap.getDraftMap().containsKey(threadId)){
			etMessageInput.setText(ResourceMap.getDraftMap().get(threadId));
		}
	}
	/**
	 * Replaces the input with a quote header and puts the cursor after it. For example, a text
	 * from Ann reading "See you at ten" becomes "\"Ann: See you at ten\"\n------------\n". Text
	 * longer than 40 characters is cut to 40 followed by "...". Images and videos quote as
	 * "[Image]" and "[Video]".
	 */
	private void quoteMessage(ConversationMessage cm){
		TalkSGUtil.i("quoteMessage cm = "+cm);
		// The author is compared with myId; for the user's own messages the name comes from the
		// stored User instead of the message's sender.
		String cmRecipientId = cm.getEfrom() == null ? null : cm.getEfrom().getContactId();

		boolean isMyself = myId.equals(cmRecipientId);
		String recipientName = "";
		if(isMyself){
        	User user = UserHelper_.getInstance_(context).getUser();
        	if(user != null) {
				recipientName = user.getName();
			}
        }else{
        	if (cm.getEfrom() != null) {
				recipientName = cm.getEfrom().getName();
			}
        }
		String quoteMessage = null;
		// The quick-action menus offer Quote only for types 1000, 1001 and 1003, the three types
		// given text here.
		if(cm.getType() == 1000){
			quoteMessage = cm.getText().length()>40 ? cm.getText().substring(0,40)+"..." : cm.getText();
		}else if(cm.getType() == 1001){
			quoteMessage = "[Image]";
		}else if (cm.getType() == 1003) {
			quoteMessage = "[Video]";
		}
		String quoteMsgText = String.format("\"%s: %s\"\n------------\n", recipientName, quoteMessage);
		etMessageInput.setText(quoteMsgText);
		etMessageInput.requestFocus();
		// The cursor placement and keyboard are posted 50 ms later, so they run after the new text
		// and the focus request have been handled.
		etMessageInput.postDelayed(() -> {
			etMessageInput.setSelection(etMessageInput.length());
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.showSoftInput(etMessageInput, 0);
		},50);
	}
	/**
	 * Chooses a forwarding path by message type. Text opens the compose screen with the body and
	 * finishes this activity. Images, GIFs and videos go through the ImageUtil media helpers. Any
	 * other type gets an informational dialog.
	 */
	private void forwardConversationMessage(final ConversationMessage cm){
		if(cm.getType() == 1000){
			Intent intent = EnComposeNewMessageActivity_.intent(context).
	        		messageBody(cm.getText()).get();
	        context.startActivity(intent);
	        activity.finish();
		}else if(cm.getType() == 1001){
            // Images received from others, or own images without a thumbnail, go through the
            // storage-permission path (request 9005) with a null intent. Own images that have a
            // thumbnail are forwarded directly from their URL.
            if(!cm.isMyself() || cm.getThumbnail() == null) {
				askPermissionAndRedirectImage(cm.getImageURL(), null);
            }else{
                ImageUtil.forwardImageAndFinishCurrent(activity,cm.getImageURL());
            }
		}else if(cm.getType() == 1004){
			forwardGif(cm.getImageURL());
		}else if(cm.getType() == 1003){
			forwardVideo(cm.getImageURL());
		}else{
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Forwarding file not supported.")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            TalkSGUtil.showDialog(context, alert);
        }
	}
	/**
	 * Text is shared as text/plain through the system chooser. Images get an ACTION_SEND intent
	 * carrying the URL as EXTRA_STREAM, which goes through the same own/thumbnail split as
	 * forwarding. Other types, including video and GIF, only show the dialog.
	 */
	private void shareConversationMessage(final ConversationMessage cm){
		if(cm.getType() == 1000){
	        Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, cm.getText());
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "Share from Tok Tok !"));
		}else if(cm.getType() == 1001){
            Intent sendIntent = new Intent();
            Uri imageUri = Uri.parse(cm.getImageURL());
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            if(!cm.isMyself() || cm.getThumbnail() == null) {
				askPermissionAndRedirectImage(cm.getImageURL(), sendIntent);
            }else{
                ImageUtil.shareImage(this, cm.getImageURL(), sendIntent);
            }
		}else{
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Forwarding file not supported.")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            TalkSGUtil.showDialog(context, alert);
	    }
	}

	/**
	 * Kept in fields because the permission result arrives later, in
	 * doProcessWithGrantedPermissions case 9005, which reads them back. shareIntent is null when
	 * the call came from forwarding.
	 */
	private String imageUrl;
	private Intent shareIntent;
	private void askPermissionAndRedirectImage(String imageUrl, Intent sendIntent) {
		this.imageUrl = imageUrl;
		this.shareIntent = sendIntent;
		// Runtime permissions exist only from API 23. The base activity's requestPermissions takes
		// {permission, label} pairs and reports through doProcessWithGrantedPermissions or
		// doProcessWithoutPermissions with the same request code.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[][] permissions = new String[][]{
					{Manifest.permission.WRITE_EXTERNAL_STORAGE, "WRITE_EXTERNAL_STORAGE"}
			};
			requestPermissions(permissions, 9005);
		} else {
			TalkSGUtil.showPd(activity, "Loading", "Please wait, loading Image...");
			ImageUtil.redirectIncomingImage(CustomProgressDialog.getInstance(context), this, imageUrl, sendIntent);
		}
	}

	/**
	 * A remote video is forwarded only once CameraUtil's local copy of that URL exists; otherwise
	 * the user is asked to download it first. A content: URI or an existing local path is
	 * forwarded as is.
	 */
	private void forwardVideo(String imageUrl) {

		if (imageUrl.startsWith("http")) {

			File local = CameraUtil.getLocalVideoFromUrl(context, imageUrl);

			if (!local.exists()) {
				TalkSGUtil.showMessageDialog(context, "", "The video is not fully downloaded yet. " +
						"Please tap the video to download before forwarding.");
			} else {
				ImageUtil.forwardMediaAndFinishCurrent(activity, new MediaInfo(local.getAbsolutePath(), 1003));
			}

		} else if (imageUrl.startsWith("content:") || (new File(imageUrl)).exists()) {
			ImageUtil.forwardMediaAndFinishCurrent(activity, new MediaInfo(imageUrl, 1003));
		}else{
			TalkSGUtil.postToastMessage(context, "local video file has been delete.",0);
		}
	}

	private void forwardGif(String imageUrl) {
		if (imageUrl.startsWith("http")) {

			// The Glide submit().get() call blocks until the file is downloaded, so the download
			// runs on its own thread. The forward helper is then called from that thread, and
			// failures are only logged.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						File downloadFile = Glide.with(context)
								.asFile()
								.load(imageUrl)
								.submit()
								.get();

						ImageUtil.forwardMediaAndFinishCurrent(activity,
								new MediaInfo(downloadFile.getAbsolutePath(), 1004));
					}catch (Exception e){
						TalkSGUtil.e("download gif error. ",e);
					}

				}
			}).start();



		} else if ((new File(imageUrl)).exists()) {
			ImageUtil.forwardMediaAndFinishCurrent(activity, new MediaInfo(imageUrl, 1004));
		}else{
			TalkSGUtil.postToastMessage(context, "local video file has been delete.",0);
		}
	}

	/**
	 * Request 9006 asks for read and write storage; when that is denied,
	 * doProcessWithoutPermissions shows an error and drops the shared content.
	 */
	public void askPermissionAndShareMessage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[][] permissions = new String[][]{
					{Manifest.permission.READ_EXTERNAL_STORAGE, "READ_EXTERNAL_STORAGE"},
					{Manifest.permission.WRITE_EXTERNAL_STORAGE, "WRITE_EXTERNAL_STORAGE"},
			};
			requestPermissions(permissions, 9006);
		} else {
			shareMessage();
		}
	}

	/**
	 * Builds the long-press menu for one message type. Forward and Delete appear for 1000, 1001,
	 * 1003 and 1004; Share appears only for 1000 and 1001. Info is added for own messages, and
	 * Quote for 1000, 1001 and 1003 unless replyMode is 2. Call entries 1010–1012 get Delete only,
	 * and any other type gets an empty menu. For example, an own text in reply mode 1 yields
	 * Forward, Share, Delete, Info, Quote.
	 */
	private List<ActionItem> getActionItems(int contentType,boolean isMyself,boolean isAckMsg){
		List<ActionItem> receiverActionItems = new ArrayList<ActionItem>();
    	switch(contentType){
    	case 1000:
			receiverActionItems.add(getActionItem(FORWARD," Forward Message ", R.drawable.forward));
			receiverActionItems.add(getActionItem(SHARE," Share Message ", R.drawable.share_1));
			receiverActionItems.add(getActionItem(DELETE," Delete Message ", R.drawable.delete_1));
			if(isMyself){
				receiverActionItems.add(getActionItem(INFO," Message Info ", R.drawable.info));
			}
			if(replyMode != 2){
				receiverActionItems.add(getActionItem(QUOTE," Quote ", R.drawable.info));
			}
    		break;
        case 1001:
			receiverActionItems.add(getActionItem(FORWARD," Forward Message ", R.drawable.forward));
        		receiverActionItems.add(getActionItem(SHARE," Share Message ", R.drawable.share_1));
        		receiverActionItems.add(getActionItem(DELETE," Delete Message ", R.drawable.delete_1));
        		if(isMyself){
        			receiverActionItems.add(getActionItem(INFO," Message Info ", R.drawable.info));
        		}
        		if(replyMode != 2){
					receiverActionItems.add(getActionItem(QUOTE, " Quote ", R.drawable.info));
				}
        	break;
		case 1004:
			receiverActionItems.add(getActionItem(FORWARD," Forward Message ", R.drawable.forward));
			receiverActionItems.add(getActionItem(DELETE," Delete Message ", R.drawable.delete_1));
			if(isMyself){
				receiverActionItems.add(getActionItem(INFO," Message Info ", R.drawable.info));
			}
			break;
		case 1003:
			receiverActionItems.add(getActionItem(FORWARD," Forward Message ", R.drawable.forward));
			receiverActionItems.add(getActionItem(DELETE," Delete Message ", R.drawable.delete_1));
			if(isMyself){
				receiverActionItems.add(getActionItem(INFO," Message Info ", R.drawable.info));
			}
			if(replyMode != 2){
				receiverActionItems.add(getActionItem(QUOTE, " Quote ", R.drawable.info));
			}
			break;
        // audio call entries
        case 1010:
        case 1011:
        case 1012:
            receiverActionItems.add(getActionItem(DELETE," Delete Message ", R.drawable.delete_1));
        	break;
    	}

    	return receiverActionItems;

    }

	/**
	 * Action ids matched in getQuickAction's click switch; INFO shares the default branch there,
	 * so any unmatched id also opens message info.
	 */
	private final int COPY = 1, FORWARD = 2, SHARE = 3, DELETE = 4, INFO = 6, QUOTE = 7;
	/**
	 * Flag-based variant. The call flags are tested in the order received, missed, initiated, and
	 * the first true one decides. Only the plain-content branch can add Copy, when hasTextContent
	 * is set.
	 */
	private List<ActionItem> getActionItems(boolean hasTextContent,boolean hasPhotoContent
			,boolean isAckMsg,boolean isReceivedAudioCall, boolean isMissedAudioCall ,  boolean isInitiateAudioCall ){

    	List<ActionItem> receiverActionItems = new ArrayList<ActionItem>();
    	if(isReceivedAudioCall) {
        	receiverActionItems.add(getActionItem(DELETE," Delete Message ", R.drawable.delete_1));
        }else if(isMissedAudioCall) {
        	receiverActionItems.add(getActionItem(FORWARD," Forward Message ", R.drawable.forward));
        	receiverActionItems.add(getActionItem(DELETE," Delete Message ", R.drawable.delete_1));
        	if(isAckMsg){
        		receiverActionItems.add(getActionItem(INFO," Message Info ", R.drawable.info));
        	}
        }else if(isInitiateAudioCall) {
        	receiverActionItems.add(getActionItem(FORWARD," Forward Message ", R.drawable.forward));
        	receiverActionItems.add(getActionItem(DELETE," Delete Message ", R.drawable.delete_1));
        	if(isAckMsg){
        		receiverActionItems.add(getActionItem(INFO," Message Info ", R.drawable.info));
        	}
        }else{
        	if(hasTextContent) {
	        	receiverActionItems.add(getActionItem(COPY," Copy Message ", R.drawable.copy));
	        }
	        receiverActionItems.add(getActionItem(FORWARD," Forward Message ", R.drawable.forward));
	        receiverActionItems.add(getActionItem(SHARE," Share Message ", R.drawable.share_1));
	        receiverActionItems.add(getActionItem(DELETE," Delete Message ", R.drawable.delete_1));
	        if(isAckMsg){
	        	receiverActionItems.add(getActionItem(INFO," Message Info ", R.drawable.info));
	        }
        }

        return receiverActionItems;
    }
    /**
     * The ActionItem is built from the id and title only, with a null icon.
     */
    private ActionItem getActionItem(int id,String title, int iconId){
		return new ActionItem(id,title,null);
	}
    private QuickAction quickActionMenu;
    /**
     * Set from the loading result for enterprise threads and left at 0 for personal ones. Value 2
     * hides Quote and, for users who did not create the thread, keeps the input disabled.
     */
    private int replyMode;
    /**
     * The click listener looks the message up by cmId in the adapter's current data at click time
     * rather than holding a reference. A reload in between therefore still finds the right object,
     * and a message deleted meanwhile makes the click do nothing.
     */
    private QuickAction getQuickAction(int contentType,boolean isMyself,boolean isAckMsg){
		quickActionMenu = new QuickAction(context, QuickAction.VERTICAL);
		for(ActionItem ai : this.getActionItems(contentType,isMyself,isAckMsg)){
			quickActionMenu.addActionItem(ai);
		}
		quickActionMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ConversationMessage cm = null;
				for(ConversationMessage aCM: mAdapter.getData()){
					if(cmId.equals(aCM.getId())){
						cm = aCM;
	            		break;
	            	}
				}
				if(cm == null)return;
				switch(actionId){
				case QUOTE:
					quoteMessage(cm);
					break;
				case COPY:
					TalkSGUtil.copyToClipboard(context, cm.getText());
					break;
				case FORWARD:
					forwardConversationMessage(cm);
					break;
				case SHARE:
					shareConversationMessage(cm);
					break;
				case DELETE:
					deleteConversationMessage(cm);
					break;
				case INFO:
				default:
					gotoMsgInfoActivity(cm);
					break;
				}
			}
		});
		quickActionMenu.setOnDismissListener(new QuickAction.OnDismissListener(){

			@Override
			public void onDismiss() {
				quickActionMenu = null;
			}
		});
		return quickActionMenu;
    }
    /**
     * Asks for confirmation, then deletes this single id through conversationHelper on the main
     * thread. The row is removed from the list only when exactly one record was deleted. A deleted
     * video (1003) also has its local file removed, and the count and thread preview are
     * refreshed.
     */
    private void deleteConversationMessage(final ConversationMessage cm){

    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Confirm to delete message?")
               	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				boolean isOk = true;
				int records = conversationHelper.deleteMessagesByIdSet(new HashSet<String>(Arrays.asList(new String[] { cm.getId() })));
				if (records != 1)
					isOk = false;
				if(isOk){
		    		activity.runOnUiThread(new Runnable(){
			    		@Override
			    		public void run() {
				    		mAdapter.remove(cm);
							if (cm.getType() == 1003) {
								CameraUtil.deleteVideo(cm.getImageURL(),context);
							}
				    		mAdapter.setMsgCount(conversationHelper.getMessageCountForThreadId(threadId));
					    	mAdapter.notifyDataSetChanged();
					    	updateMessagePreview(cm.getThreadId());
			    		}
		    		});
				}
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
        });

        AlertDialog alert = builder.create();
        alert.show();
        }
     /**
      * Id of the last long-pressed message; set in doMessageLongClick and read by the quick-action
      * click listener.
      */
     private String cmId;
     /**
      * isAck is true only when the user created a force-ack thread and this message is the first
      * text message, per firstTextMsgId.
      */
     public void gotoMsgInfoActivity(ConversationMessage myContent) {
    		Intent intent = EnConversationMessageInfoActivity_.intent(context)
    				.enNsId(eid).msgRef(myContent.getId())
    				.threadIdStr(threadIdStr)
    				.myId(myId)
    				.isAck(isAckMsgCreator && myContent.getId().equals(firstTextMsgId)).get();
			startActivity(intent);
		}

	private void initMessages(){
		lv.setCacheColorHint(0);
		// The first load, with isInit true; it also runs the ack check and the 5 s delayed
		// conversation-info refresh in loadMessages.
		loadMessages(true, 0, false);
		lv.setSmoothScrollbarEnabled(true);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				doMessageLongClick(view, position);
				return true;
			}
		});
	}

	 /**
	  * Adapter row 0 is not a message (updateMessageUI also treats one leading row as a header),
	  * so list position n maps to data index n−1. Position 0, or a position past the data, is
	  * ignored, as is a message without an id.
	  */
	 public void doMessageLongClick(View v,int position){
    	if(position-1>=0&&position-1<=mAdapter.getData().size()-1){
    		ConversationMessage cm = mAdapter.getData().get(position-1);
    		if(cm==null || cm.getId() == null){
    			return;
    		}else{
    			cmId = cm.getId();
    		}
        	boolean hasTextContent = cm.getType()==1000;
            boolean hasImageContent = cm.getType()==1001 || cm.getType()==1002;
            boolean hasVideoContent = cm.getType()==1003;
            boolean hasGifContent = cm.getType()==1004;
            boolean hasPhotoContent = hasImageContent||(hasVideoContent)||hasGifContent;
            boolean isAudioCall = cm.getType() == 1010 || cm.getType() == 1011 || cm.getType() == 1012;
    		// Call entries open a menu without further checks. Any other type that is neither text
    		// nor media opens no menu.
    		if(!hasTextContent&&!hasPhotoContent){
    			if(isAudioCall){
    				getQuickAction(cm.getType(),false,false).show(v);
    			}
    			return;
    		}
    		QuickAction menu = null;
    		// Personal threads (type 0) never mark a message as the user's own, so their menus
    		// have no Info. Enterprise threads compare the sender's contact id with myId. Any
    		// other thread type shows nothing.
    		switch(TalkSGCommonConstants.threadType){
    		case 0:
    			menu = getQuickAction(cm.getType(),false,false);
    			break;
    		case 1:
    			String cmRecipientId = cm.getEfrom() == null ? null : cm.getEfrom().getContactId();
    			boolean isMyself = myId.equals(cmRecipientId);
    			menu = getQuickAction(cm.getType(),isMyself,isAckMsgCreator);
    			break;
    		default:
    			return;
    		}
    		menu.show(v);
    	}
    }
    /**
     * The media button opens a picker dialog. Row 0 leads to the camera (request 9002 for camera,
     * storage and audio) and any other row to the gallery (request 9003). Before API 23 the
     * screens open directly.
     */
    private void initAddMedia (){

		ibTakePicture.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {

    			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			View layout = inflater.inflate(R.layout.picture_menu, (ViewGroup) findViewById(R.id.ll_pic_menu_action));
    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			builder.setView(layout);
    			final AlertDialog alertDialog = builder.create();
    			ListView pictureLv = (ListView) layout.findViewById(R.id.lv_pic_menu_actions);
    			PictureMenuListItemAdapter pictureMenuAdapter = new PictureMenuListItemAdapter(context);
    			pictureLv.setAdapter(pictureMenuAdapter);
    			pictureLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	    				alertDialog.dismiss();
    					if(position != 0) {
    						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	    						String[][] permissions = new String[][]{
	    								{Manifest.permission.READ_EXTERNAL_STORAGE, "WRITE_EXTERNAL_STORAGE"}
	    						};
	    						requestPermissions(permissions, 9003);
	    					} else {
	    						gotoGalleryActivity();
	    					}
    					} else {
    						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	    						String[][] permissions = new String[][]{
	    								{Manifest.permission.CAMERA, "CAMERA"},
	    								{Manifest.permission.WRITE_EXTERNAL_STORAGE, "WRITE_EXTERNAL_STORAGE"},
	    								{Manifest.permission.RECORD_AUDIO, "RECORD_AUDIO"},
	    						};
	    						requestPermissions(permissions, 9002);
	    					} else {
    							gotoCameraActivity();
	    					}
    					}
    				}
    			});
		    	TalkSGUtil.showDialog(context,alertDialog);
    		}
    	});
    }

	/**
	 * Result code 10001 comes back to onActivityResult, which sends the captured media at once.
	 */
	public void gotoCameraActivity() {
		startActivityForResult(CameraActivity_.intent(context).get(),10001);
	}
	/**
	 * Result code 10008 returns the picked list, which goes to the preview screen before sending.
	 */
	public void gotoGalleryActivity() {
		startActivityForResult(GalleryMainActivity_.intent(context).get(), 10008);
	}

	@Override
	public void showRequestPermissionsDialog(AlertDialog dialog) {
		TalkSGUtil.showDialog(context, dialog);
	}

	/**
	 * Request codes map to the action that was waiting for permission: 9002 camera, 9003 gallery,
	 * 9005 image forward or share using the stored imageUrl and shareIntent, 9006 shared content,
	 * 9008 sending sendText again.
	 */
	@Override
	public void doProcessWithGrantedPermissions(int requestCode) {
		switch (requestCode) {
			case 9002:
				gotoCameraActivity();
				break;
			case 9003:
				gotoGalleryActivity();
				break;
			case 9005:
				TalkSGUtil.showPd(activity, "Loading","Please wait, loading Image...");
				ImageUtil.redirectIncomingImage(CustomProgressDialog.getInstance(context),this, imageUrl, shareIntent);
				break;
			case 9006:
				shareMessage();
				break;
			case 9008:
				send(sendText);
				break;
		}
	}

	/**
	 * Only 9006 and 9008 give feedback when denied. A denied 9006 also clears the shared text and
	 * image so they are not offered again.
	 */
	@Override
	public void doProcessWithoutPermissions(int requestCode) {
		switch (requestCode) {
			case 9006:
				TalkSGUtil.showSecureDialog(this, "Error", getResources().getString(R.string.emsg_p_share));
				TalkSGCommonConstants.sharedText = null;
				TalkSGCommonConstants.sharedImage = null;
				break;
			case 9008:
				TalkSGUtil.showSecureDialog(this, "Send Failed", getResources().getString(R.string.emsg_p_sms));
				break;
		}
	}

	/**
	 * Result routing. 10003 turns a pipe-separated path list into attachPhotos and opens the
	 * preview. 10001 sends the camera media at once. 10008 replaces attachMedias and opens the
	 * preview. A confirmed preview (10007) compresses and sends, while a cancelled preview reopens
	 * the gallery.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 10003) {
				String data = intent.getStringExtra("data");
				// For example, data "a.jpg|b.jpg" gives two entries, {"a.jpg", null} and {"b.jpg",
				// null}.
				String[] fullPhotoPaths = data.split("\\|");
				attachPhotos.clear();
				for (String imgPath : fullPhotoPaths){
					String photoUrl = null;
					attachPhotos.add(new String[]{imgPath, photoUrl});
				}
				showImagePreviewPagerActivity();
				isVideoMsg = false;
			} else if (requestCode == 10001) { /*camera */
				MediaInfo mediaInfo = intent.getParcelableExtra("capture_media");
				if (mediaInfo != null){
					sendMediaMsg(mediaInfo);
				}
			} else if (requestCode == 10008){
				ArrayList<MediaInfo> sendMediaList = intent.getParcelableArrayListExtra("pickedList");
				if (sendMediaList == null || sendMediaList.size() == 0) {
					return;
				}
				// The list object returned by the gallery becomes attachMedias itself, so
				// clearImages later empties that same list.
				attachMedias = sendMediaList;
				showImagePreviewPagerActivity();
			}else if(requestCode ==10007){
				sendCompressMsg();
			} else {
				TalkSGUtil.d("Can't handle onActivityResult(requestCode=" + requestCode + ",resultCode="+resultCode);
			}
		} else if(resultCode ==RESULT_CANCELED){
			if(requestCode ==10007){
				gotoGalleryActivity();
			}
		}
		// Runs for every result, before onResume; the start method's null guard makes onResume's
		// later call do nothing.
		startCheckConnectivityTask();
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// Videos larger than 4 MB are compressed before sending.
	private void sendCompressMsg(){
		// The size is compared in bytes: a 5 MB video (5,242,880 > 4,194,304) is compressed, a 3
		// MB one is sent as is. The loop returns on the first oversized video, and
		// sendWithVideoMsg's later sendMessage("") sends every attachment.
		for (MediaInfo mediaInfo : attachMedias){
			if (mediaInfo.getType() == 1003 && mediaInfo.getSize() > 4194304L){
				sendWithVideoMsg(mediaInfo);
				return;
			}
		}
		sendMessage("");
	}

	/**
	 * Runs the slow work on a new thread. It copies the video from public storage, compresses the
	 * copy into the app's video directory, deletes the copy, and points the MediaInfo at the
	 * result. Back on the main thread, a result over 20 MB (20,971,520 bytes) is rejected with a
	 * dialog; otherwise all attachments are sent.
	 */
	private void sendWithVideoMsg(final MediaInfo item){
		new Thread(new Runnable() {
			@Override
			public void run() {
				TalkSGUtil.postToastMessage(context, "Compressing video...", Toast.LENGTH_LONG);
				TalkSGUtil.d("Pick from Gallery and  before compress the video. size=" + item.getSize());
				String cacheVideoPath = CameraUtil.createVideoDir(context).getAbsolutePath();
				String compressPath = null;
				try {
					String videoPath = TalkSGUtil.copyMediaFromPublic(context, item.getData());
					TalkSGUtil.doGC();
					// Only URISyntaxException is caught; in that case compressPath stays null and
					// the failure branch below clears the attachments.
					compressPath = SiliCompressor.with(ConversationListActivity.this).compressVideo(videoPath, cacheVideoPath);
					if(videoPath != null) {
						boolean isDelete = new File(videoPath).delete();
						Log.i("TAG", "sendWithVideoMsg: deleted: " + isDelete);
					}
				}catch (URISyntaxException e){
					TalkSGUtil.e("run: compress video error: ", e);
				}

				if (compressPath != null){
					item.setData(compressPath);
					// The new size is stored as an int, so the 20 MB check below uses the
					// compressed length.
					item.setSize((int)new File(compressPath).length());
					TalkSGUtil.d("Pick from Gallery and after compress the video. size=" + item.getSize());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (item.getSize() > 20971520L){
								TalkSGUtil.showMessageDialog(context,"Video File is Too Large",getString(R.string.emsg_video_upload));
								clearImages();
							}else {
								sendMessage("");
							}
						}
					});
				} else {
					TalkSGUtil.e("compress video error!");
					TalkSGUtil.postToastMessage(context, "Failed to compress video.", Toast.LENGTH_LONG);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clearImages();
						}
					});
				}
			}
		}).start();

	}
	/**
	 * Camera captures skip the preview screen and are sent straight away with empty text.
	 */
	private void sendMediaMsg(MediaInfo mediaInfo){
		attachMedias.add(mediaInfo);
		sendMessage("");
	}
	/**
	 * The preview screen returns with request 10007, handled in onActivityResult.
	 */
	private void showImagePreviewPagerActivity(){
   	   	Intent photoPreviewIntent = ImagePreviewPagerActivity_.intent(context).allowAddCaption(true)
		.attachMedias(attachMedias).get();
    	activity.startActivityForResult(photoPreviewIntent, 10007);
	}
	/**
	 * Sets the reply-mode banner. Mode 1 hides it. Modes 0 and 3 explain the creator-only rule,
	 * with different wording for creator and recipients. Mode 2 names who may post, or says the
	 * chat was deleted when there are no recipients. An unknown mode shows the banner with its
	 * previous text.
	 */
	private void changeReplyModeStatus(int replyMode,String creatorName,int recipientCount){
		String mode = null;
		String msg= "Your reply will only be sent to \"" + creatorName + "\".";
		String msg1="Your reply will only be sent to \"" + creatorName + "\" (spin off a new thread).";
		String msgCreatorOnly = "All replies from recipients will be sent to you only, " +
				"while your replies will be seen by everybody.";
		switch(replyMode){
		// This also hides llMsgStatus, the container that initForceAckStatus makes visible for the
		// ack banner.
		case 1:
			tvReplyModeStatus.setVisibility(View.GONE);
			llMsgStatus.setVisibility(View.GONE);
			return;
		case 0:
			mode = "This is a \"Reply to Chat Creator only (spin off a new thread)\" chat."
					+ (!isMyThread ?  (msg1 )
					: msgCreatorOnly);
			break;
		case 3:
			mode = "This is a \"Reply to Chat Creator only\" chat."
					+ (!isMyThread ? (msg)
					: msgCreatorOnly);
			break;
		// Example: a recipient in mode 2 of a chat created by Ann reads "Only chat creator (Ann)
		// is allowed to send messages."; with a recipient count of 0 the text becomes the deletion
		// notice instead.
		case 2:
			mode = "This is a \"No reply allowed\" chat. Only chat creator (" + (isMyThread ? "You" : creatorName)+ ") is allowed to send messages.";
			if(recipientCount < 1){
				mode = "This chat was deleted by creator.";
			}
			break;
		default:
			break;
		}
		if(mode != null) {
			tvReplyModeStatus.setText(mode);
		}
		tvReplyModeStatus.setVisibility(View.VISIBLE);
		llMsgStatus.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs once, on the initial enterprise load before updateMessageUI, so a later
	 * changeReplyModeStatus(1) can hide the same container again.
	 */
	private void initForceAckStatus(){
		if(isAckMsgCreator){
			tvAckMessageStatus.setVisibility(View.VISIBLE);
			llMsgStatus.setVisibility(View.VISIBLE);
		}
	}
	private void initSendButton() {
        btSend = (Button) findViewById(R.id.b_conversation_list_send);
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Input that is blank after trimming is ignored; media-only sends reach
				// sendMessage with "" from the media paths instead.
				String msg = etMessageInput.getText().toString().trim();
				if(msg.length() == 0){
					return;
				}
            	sendMessage(msg);
            }
		});
	}
	/**
	 * The send button and the media button are always switched together.
	 */
	private void enableSend(boolean enabled){
		btSend.setEnabled(enabled);
		ibTakePicture.setEnabled(enabled);
	}
	private void enableEt(boolean enabled){
		etMessageInput.setEnabled(enabled);
	}

	/**
	 * Personal threads go through the SMS check in sendPersonalMessage; enterprise threads go
	 * straight to send.
	 */
	private void sendMessage(String text){
		if(TalkSGCommonConstants.threadType != 1){
			sendPersonalMessage(text);
		}else{
			send(text);
		}
	}

    /**
     * Resolves the groups and recipients into contacts, leaving out the user's own mobile number.
     * When some contacts are not on the service and there is text, the user must confirm delivery
     * by SMS first, and "No" sends nothing. Media-only sends skip the check.
     */
    private void sendPersonalMessage(String text){
		if(cThread == null){
			return;
		}
		sendText = text;

		List<Contact> contactList = this.contactHelper.shrinkGroupAndRecipients(
				cThread.getGroupIds(), cThread
						.getRecipients(), TsCacheHelper_.getInstance_(context)
						.getUserMobile());
		if (contactList == null) {
			TalkSGUtil.showMessageDialog(this, "No Recipient",
					"Recipient list is empty.");
			return;
		}
		if(TalkSGUtil.isContainNonTokTokContact(contactList) && !TextUtils.isEmpty(sendText)){
			unRegNumberList = TalkSGUtil.getUnregisterNumbers(contactList);
			new AlertDialog.Builder(context)
					.setTitle("Message Delivery via SMS")
					.setMessage(getResources().getString(R.string.wmsg_sms_warn))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							send(sendText);
						}
					})

					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();

			enableSend(true);
		} else {
			send(sendText);
		}
    }

	/**
	 * Queues one MessageProcessingTask: task_type 52 for enterprise threads, 2 otherwise. It then
	 * clears the input, attachments and draft without waiting for the result. For example, "hi"
	 * with two photos gives a textHandler, two imageHandlers and two photoPaths.
	 */
	private void send(String text){
		TalkSGUtil.d("Send message !!!");
		// Whitespace-only text with no attachments sends nothing and leaves the input as it is.
		if((text.trim().isEmpty() && attachMedias.size() == 0)){
			return;
		}
		enableSend(false);
		String subject = tvSubject.getText().toString();
		Map<String, Object> obj = new HashMap<String, Object>();
		switch(TalkSGCommonConstants.threadType){

		case 1:
			obj.put("task_type", 52);
			break;

		default:
			obj.put("task_type", 2);
		}
		obj.put("threadId", threadId);
		obj.put("subject", subject);
		obj.put("message", (text.isEmpty() ? "" :text.trim()));
		if(parentId != null) {
			obj.put("refId", parentId);
			obj.put("pType", 0);
			obj.put("pCreator", parentCreator);
		}
		if(!text.isEmpty()) {
			obj.put("textHandler", getNewMessageHandler());
		}
		if(attachMedias != null && attachMedias.size() > 0){
			TalkSGUtil.postToastMessage(context, "Uploading Media...", Toast.LENGTH_SHORT);
			for(int i = 0;i < attachMedias.size();i++){
				imageHandlers.add(getNewMessageHandler());
			}
			// Copies of the lists go into the map because clearImages empties the originals right
			// after the task is queued.
			obj.put("photoPaths", new ArrayList<MediaInfo>(attachMedias));
			obj.put("imageHandlers", new ArrayList<AbstractHandler>(imageHandlers));
		}
		MessageProcessingTask task = new MessageProcessingTask(context) {
			@Override
			protected void onPostExecute(Object obj) {
				TalkSGUtil.d("Send message MessageProcessingTask.onPosteExecute");
				// A null result means the user is not among the thread's recipients; a
				// non-cancelable dialog explains this and nothing is reloaded.
				if(obj == null){
					new SecureDialog(context){
						@Override
						public void setButton() {
							getAlertDialogBuilder().setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
						}

						@Override
						public void setExtra() {
							getAlertDialogBuilder().setCancelable(false);
						}
					}.buildAlertDialog("Message cannot send", "Message cannot sent because you are not existed in " +
							"the recipients. This may occur when admin remove you from recipient group.");
					return;
				}else{
					Map<String, Object> resultMap = (Map<String, Object>)obj;
					switch(TalkSGCommonConstants.threadType){
						case 1:
							// An enterprise reply that spun off a new thread ends this screen with
							// result code 90003 and the creator-filled p2p_chat_info text for the
							// caller to show.
							boolean isSpinOffChat = (Boolean)resultMap.get("isSpinOffChat");
							if(isSpinOffChat){
								String p2pInfo =getResources().getString(
										R.string.p2p_chat_info)
										.replace("{creator}",
												ecThread.getCreator()
														.getName());
								Intent intent = new Intent();
								intent.putExtra("message", p2pInfo);
								setResult(90003, intent);
								finish();
								return;
							}
							break;
						default:
					}
					TalkSGUtil.d("Send message MessageProcessingTask.updateSentMessage");
					updateSentMessage();
				}
			}
		};
		// The serial executor keeps sends in the order they were made.
		task.executeOnExecutor(NewAsyncTask.SERIAL_EXECUTOR, obj);

		// clearInput also clears the attachments, so both branches leave attachMedias and
		// imageHandlers empty.
		if(!text.isEmpty()){
			clearInput();
		}else{
			clearImages();
		}
		if(ResourceMap.getDraftMap().containsKey(threadId)){
			ResourceMap.getDraftMap().remove(threadId);
		}
		ResourceMap.getDraftImageMap().remove(threadId);
		enableSend(true);
		// Runs after every send with the current unRegNumberList, which only sendPersonalMessage
		// fills.
		TalkSGUtil.sendSMSForPersonal(context, unRegNumberList, text);
	}

	/**
	 * The "isCreateMyself" param makes onEventMainThread reload with toChatEnd true, so the user's
	 * own new message scrolls into view.
	 */
	private void updateSentMessage(){
		UnackToken unackToken = new UnackToken(UnackToken.CHAT,null,threadId,null);
		unackToken.getParams().put("isCreateMyself", true);
		List<UnackToken> unackList = new ArrayList<UnackToken>();
		unackList.add(unackToken);
		EventBus.getDefault().post(unackList);
	}

	/**
	 * Returns a callback that receives the server's msgId and the local oldMsgId. It renames and
	 * updates the matching row through updateMsgStatus and then asks for a reload. For enterprise
	 * threads a spin-off reply skips both steps.
	 */
	private AbstractHandler getNewMessageHandler(){
		AbstractHandler handler = null;
		switch(TalkSGCommonConstants.threadType){

		case 1:
			handler = new EnNewMessageHandler(context,
					new HashMap<String, Object>()) {

				@Override
				public void onPostExecute() {
					TalkSGUtil.d("Send message NewMessageHandler.onPosteExecute this="+this);
					boolean isSpinOffChat = (Boolean)getParams().get("isSpinOffChat");
					TalkSGUtil.i("isSpinOffChat = " + isSpinOffChat);
					if(!isSpinOffChat) {
						String newMsgId = (String) getParams().get("msgId");
						String oldMsgId = (String) getParams().get("oldMsgId");
						updateMsgStatus(oldMsgId, newMsgId);
						updateSentMessage();
					}
				}
			};
			break;
		default:
			handler = new NewMessageHandler(context,new HashMap<String, Object>()) {

				@Override
				public void onPostExecute() {
					TalkSGUtil.d("Send message NewMessageHandler.onPosteExecute this="+this);
					String newMsgId = (String) getParams().get("msgId");
					String oldMsgId = (String) getParams().get("oldMsgId");
					updateMsgStatus(oldMsgId, newMsgId);
					updateSentMessage();
				}
			};

		}
		return handler;
	}
	private void clearInput(){
		etMessageInput.setText("");
		clearImages();
	}
	/**
	 * Resets all attachment state; fullPhotoPath is cleared with it.
	 */
	private void clearImages(){
		attachPhotos.clear();
		attachMedias.clear();
		imageHandlers.clear();
		fullPhotoPath = null;
	}

    private long expandCollapseSubjectID;
	@UiThread
	protected void updateMessageUI(Map<String,Object> data, boolean toScrollEnd){
		if(null == data) {
			return;
		}
		List<ConversationMessage> msgData = (List<ConversationMessage>) data.get("msgData");
		if (data.containsKey("firstTextMsgId")) {
			firstTextMsgId = (String) data.get("firstTextMsgId");
		}
		// "msgCount" must be present in the result; it is unboxed directly.
		long msgCount = (Long) data.get("msgCount");
		List<String> recipientGroupId = (List<String>) data.get("recip_group_id");
		// Example: 20 messages with unreadMsgCount 3 and ackedStatus 2. Since 20 > 5, a type-901
		// divider reading "3 Unread Message" goes in at index 20−3−2 = 15, leaving 5 messages
		// after it, and msgCount grows by one. With fewer messages no divider is added and
		// ackedStatus is folded into unreadMsgCount for the scroll below.
		if(this.unreadMsgCount > 0 && msgData.size() > this.unreadMsgCount + ackedStatus){
			msgCount += 1;
			ConversationMessage aCM = new ConversationMessage();
			aCM.setType(901);
			aCM.setText(this.unreadMsgCount + " Unread Message");
			aCM.setDeliveryStatus(0);
			aCM.setTimestamp(DateUtil.getCurrentDate());
			msgData.add((int) (msgData.size() - this.unreadMsgCount - ackedStatus), aCM);
		}else if(this.unreadMsgCount > 0){
			this.unreadMsgCount += ackedStatus;
		}
		listData = msgData;

		// The first result creates and binds the adapter with every handler and flag. Later
		// results only swap the data and counters on the existing adapter.
		if(this.mAdapter == null){
			this.mAdapter = new MessageListItemAdapter(this, threadId,
					listData, msgCount, resendHandler,deleteHandler,
					isAckMsgCreator, firstTextMsgId, unreadMsgCount,ackedStatus,
					isNewThreadByMyself, eid, myId, callHandler,recipientGroupId
			,isCalleeOnly, TalkSGCommonConstants.threadType);
			lv.setAdapter(this.mAdapter);
			// Scroll to the searched message
			if(searchedCovMsgId != null && !searchedCovMsgId.isEmpty()  ){
				// The jump is posted so it runs after the ListView has laid out the newly set
				// adapter.
				int searchRowNumber = (Integer) data.get("searchRowNumber");
				lv.post(new Runnable() {
					@Override
					public void run() {
						lv.setSelection(searchRowNumber);
					}
				});
			}

		}else{
			this.mAdapter.setHasNewMsg(true);
			this.mAdapter.setData(listData);
			this.mAdapter.setUnreadMsgCount(this.unreadMsgCount);
			this.mAdapter.setAckedStatusCount(this.ackedStatus);
			this.mAdapter.setFirstTextMsgId(firstTextMsgId);
			this.mAdapter.setMsgCount(msgCount);
		}

		// The load-earlier button appears only for enterprise threads whose persistentExpire is
		// still in the future.
		if(TalkSGCommonConstants.threadType == 1 && ecThread.getPersistentExpire() > System.currentTimeMillis()){
			this.mAdapter.setShowLoadEarlierBtn(true);
		}else{
			this.mAdapter.setShowLoadEarlierBtn(false);
		}
		this.mAdapter.notifyDataSetChanged();
        TalkSGUtil.d("lv.getLastVisiblePosition()="+lv.getLastVisiblePosition()+", focusLastMessage="+toScrollEnd);
		// When the list is already showing rows and toScrollEnd is false, its position is left as
		// it is. Otherwise it selects count−1−unread; for example, 25 rows with 3 unread selects
		// row 21.
		if(lv.getLastVisiblePosition()>=0 && !toScrollEnd) {
            final int headerSize = 1;
            ConversationMessage anchorCM = (ConversationMessage) mAdapter.getItem(lv.getLastVisiblePosition() - headerSize);
            if (null != anchorCM) {
                int x = mAdapter.getCount() - mAdapter.getData().indexOf(anchorCM);
            }
        }else {
            lv.setSelection(mAdapter.getCount ()- 1 - (int) unreadMsgCount);
        }
		// Reset after the first positioning, so later reloads neither add a divider nor offset the
		// scroll.
		unreadMsgCount = 0;

		// The title shows "Recipients (n)" for any count other than 1, and the single recipient's
		// name ("recip") for exactly one.
		Integer recipCount = (Integer) data.get("recipCount");
		if(null != recipCount) {
			String recip = (String) data.get("recip");
			//update title
			if (recipCount != 1){
				String rc = String.valueOf(recipCount);
				getSupportActionBar().setTitle("Recipients ("+rc+")");
			} else {
				getSupportActionBar().setTitle(recip);
			}
		}

		String subject = (String) data.get("subject");
		if(subject != null && !subject.equals(tvSubject.getText().toString())) {
			tvSubject.setText(subject);
		}
		// The listeners are re-attached on every update.
		addSubjectClickable();

		if(null != recipCount) {
			StringBuilder info = new StringBuilder();
			ConversationMessage aCM;
			int prefixLen = 0;
			if(TalkSGCommonConstants.threadType == 1){
				aCM = enConversationHelper.getEarliestMessageForThreadId(threadId);
				if(aCM != null){
					info.append("started on ");
					info.append(DateUtil.formatDate(aCM.getTimestamp()));
					info.append(" with ");
					// prefixLen marks where the recipient names start, so only they get the
					// bold-italic span. For example, "started on <date> with " is left plain and
					// the names after it are styled.
					prefixLen = info.length();
					info.append((String) data.get("recip"));
				}else{
					info.append("no messages in this conversation yet");
				}
			}else{
				aCM = conversationHelper.getEarliestMessageForThreadId(threadId);
				if(aCM != null){
					info.append("started on ");
					info.append(DateUtil.formatDate(aCM.getTimestamp()));
					info.append(" with ");
					prefixLen = info.length();
					info.append((String) data.get("recip"));
				}else{
					info.append("no messages in this conversation yet");
				}
			}

			Spannable spanRecipients = new SpannableString(info.toString());
			if(prefixLen > 0){
				StyleSpan boldItalicSpan = new StyleSpan(android.graphics.Typeface.BOLD_ITALIC);
				spanRecipients.setSpan(boldItalicSpan, prefixLen, spanRecipients.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (tvConversationInfo != null) {
				tvConversationInfo.setText(spanRecipients);
			}
		}

		// Enterprise only: replyMode must be in the result. The creator always gets the
		// reply-to-all hint and enabled input. Recipients get a hint per mode, and mode 2 disables
		// their input and send buttons.
		if(TalkSGCommonConstants.threadType == 1){
			replyMode = (Integer) data.get("replyMode");
			if(!isMyThread) {
                switch (replyMode) {
                    case 0:
                        etMessageInput.setHint(Html.fromHtml(getResources().getString(R.string.reply_to_sender)));
                        break;
                    case 2:
                        etMessageInput.setHint(Html.fromHtml(getResources().getString(R.string.no_reply)));
                        break;
                    case 1:
                        etMessageInput.setHint(Html.fromHtml(getResources().getString(R.string.reply_to_all)));
                        break;
                    case 3:
                    default:
                        etMessageInput.setHint(Html.fromHtml(getResources().getString(R.string.reply_to_sender)));
                        break;
                }
			}else{
				etMessageInput.setHint(Html.fromHtml(getResources().getString(R.string.reply_to_all)));
			}
			boolean isEnable = isMyThread || this.replyMode != 2;
			enableEt(isEnable);
			enableSend(isEnable);
			changeReplyModeStatus(replyMode, ecThread.getCreator().getName(), ecThread.getRecipientsCount());
			// changeSubjectItem is null until the menu has been prepared; onPrepareOptionsMenu
			// applies the same rule then.
			if (changeSubjectItem != null)
				changeSubjectItem.setVisible(isChatCreator());
		}
	}

	/**
	 * Reconciles one sent message after the server reply. The database row for newMsg decides the
	 * state: status 0 gives status 0 in the list, and any other status or a missing row gives 99.
	 * The scan runs from the newest row and stops at the first row whose id is oldMsgId or newMsg,
	 * renaming it to newMsg. The adapter is not notified here; every caller follows with
	 * updateSentMessage, which reloads.
	 */
	private void updateMsgStatus (String oldMsgId, String newMsg){
		TalkSGUtil.i("updateMsgStatus oldMsgId = "+ oldMsgId+", msgId = "+ newMsg);
		boolean doCallerSend = false;
		ConversationMessage cm = conversationHelper.getValidMessageById(newMsg);
		TalkSGUtil.i("updateMsgStatus cm = "+ cm);
		if(cm != null) {
			TalkSGUtil.i("updateMsgStatus cm.getDeliveryStatus() = "+ cm.getDeliveryStatus());
			if (cm.getDeliveryStatus() == 0) {
				doCallerSend = true;
			} else {
				if (cm.getDeliveryStatus() == 1) {
					cm.setDeliveryStatus(99);
				}
			}
		}
		if(listData != null){
			for(int i = listData.size() - 1;i >= 0;i--){
				ConversationMessage cmsg = listData.get(i);
				TalkSGUtil.i("updateMsgStatus cmsg.getId() = "+ cmsg.getId()+", status="+cmsg.getDeliveryStatus());
				// Rows without an id are skipped; when oldMsgId is null no row is changed at all.
				if(cmsg.getId() == null || oldMsgId == null){
					continue;
				}else if(cmsg.getId().equals(oldMsgId)){
					if(doCallerSend) {
						cmsg.setDeliveryStatus(0);
					}else{
						cmsg.setDeliveryStatus(99);
					}
					cmsg.setId(newMsg);
                    TalkSGUtil.i("updateMsgStatus updated !!!");
					break;
				}else if(cmsg.getId().equals(newMsg)){
					if(doCallerSend) {
						cmsg.setDeliveryStatus(0);
					}else{
						cmsg.setDeliveryStatus(99);
					}
                    TalkSGUtil.i("updateMsgStatus updated !!!");
					break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.conversation_list_menu, menu);
		return true;
	}

	/**
	 * Caches the menu items for later toggling. Personal threads show the subject change and hide
	 * leave. Enterprise threads show the subject change only to the creator of a non-spin-off
	 * thread, and show the audio call only in a registered one-to-one chat.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i("INFO","onPrepareOptionsMenu");

		changeSubjectItem = menu.findItem(R.id.mi_con_change_subject);
        leaveChatItem = menu.findItem(R.id.mi_con_list_leave);
		audioCallItem = menu.findItem(R.id.mi_call_audio);
		if(TalkSGCommonConstants.threadType != 1) {
			changeSubjectItem.setVisible(true);
			leaveChatItem.setVisible(false);
		} else {
			changeSubjectItem.setVisible(isChatCreator());
			leaveChatItem.setVisible(false);
			if(ecThread != null && TalkSGUtil.isOne2OneChat(context,TalkSGCommonConstants.enNsId,
					ecThread.getRecipients(), myId, null) && isOne2OneTargetRegistered) {
				audioCallItem.setVisible(true);
			}else {
				audioCallItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
     * menu action
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
			finish();
			return true;
        case R.id.mi_con_list_info:
			viewChatInfo();
			return true;
        case R.id.mi_con_list_delete:
        	// Delete mode and clear-all both require a bound adapter with at least one message.
        	if (isValidMessageList())  goActionMode();
			return true;
		case R.id.mi_con_list_clear_all:
			if (isValidMessageList())  clearAll();
			return true;

        case R.id.mi_con_list_leave:
			leaveConversation();
			return true;
    	case R.id.mi_con_change_subject:
    		changeSubject();
    		return true;
		case R.id.mi_call_audio:
			makeAudioCall();
			return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}

	/**
	 * Also reached from callHandler when the adapter requests a call. The call is refused with
	 * emsg_failed_callback when no recipient is found for myId or the chat is callee-only;
	 * otherwise a confirmation leads to performAudioCall.
	 */
	private void makeAudioCall(){
        EnterpriseRecipient targetReceipient = TalkSGUtil.getRecipient(
                ecThread.getRecipients(), myId);
        if(targetReceipient != null && !isCalleeOnly){
        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setMessage("Confirm to call "+targetReceipient.getName()+"?")
	               	.setPositiveButton("Call", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						performAudioCall();
	                }
	            })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int id) {
	        		dialog.dismiss();
	        	}
	        });
	        AlertDialog adlg = builder.create();
	        adlg.show();
        }else{
            TalkSGUtil.showMessageDialog(context, null, getString(R.string.emsg_failed_callback));
        }
	}

	/**
	 * Starts an outgoing RTC call to the contact that TalkSGUtil.getRecipient returns for myId,
	 * tagged with this thread's id.
	 */
	private void performAudioCall(){
		EnterpriseRecipient targetReceipient = TalkSGUtil.getRecipient(
                ecThread.getRecipients(), myId);
        Intent intent = EnCallRTCActivity_.intent(context).enContactId(targetReceipient.getContactId())
				.enNsId(TalkSGCommonConstants.enNsId).enContactName(targetReceipient.getName())
				.threadIdStr(ecThread.getId()).isIncoming(false).get();
		startActivity(intent);
	}

	private boolean isChatCreator(){
		TalkSGUtil.d("isChatCreator() isCreatorMyself="+isMyThread+", ecThread="+ecThread);
		// A null pid means the thread is not a spin-off child; creating a spin-off does not make
		// the user its creator here.
		if(isMyThread && ecThread!=null && ecThread.getPid()==null){
			return true;
		}
		return false;
	}
	
    /**
     * Without a parent, the info screen follows the thread type. With a parent, parentType 21
     * selects the enterprise screen and any other value the personal one, and the parent id and
     * type are passed along.
     */
    private void viewChatInfo(){
    	
        Intent mi = null;
        if(parentId == null) {
			if (TalkSGCommonConstants.threadType != 1) {
				mi = new Intent(context, ConversationInfoActivity_.class);
				mi.putExtra("thread_id", threadId.toString());
			} else {
				mi = new Intent(context, EnConversationInfoActivity_.class);
				mi.putExtra("thread_id", threadId.toString());
			}
		}else if(parentType != 21){
            mi = new Intent(context, ConversationInfoActivity_.class);
            mi.putExtra("thread_id",threadId.toString());
            mi.putExtra("parent_id",parentIdStr);
            mi.putExtra("parent_type",parentType);
        }else{
            mi = new Intent(context,EnConversationInfoActivity_.class);
            mi.putExtra("thread_id",threadId.toString());
            mi.putExtra("parent_id",parentIdStr);
            mi.putExtra("parent_type",parentType);
        }
        context.startActivity(mi);

    }

    /**
     * Leaving is queued as task_type 5 with a handler that dismisses the progress dialog. Only a
     * "SUCCESS" reply, compared case-insensitively, finishes the screen and posts a token with no
     * thread id; a failure only dismisses the dialog.
     */
    private void leaveConversation(){

		Map<String,Object> obj = new HashMap<String,Object>();
		AbstractHandler delRecipHandler = new AbstractHandler(context,obj){

			@Override
			public void myHandleMessage(Message msg1) {
				TalkSGUtil.dismissDialog();
				String responseData = getResponseData();
				if (responseData.equalsIgnoreCase("SUCCESS")) {
					TalkSGUtil.i("delRecip result is success.");

					finish();
					UnackToken unackToken = new UnackToken(UnackToken.CHAT,null,null,null);
					EventBus.getDefault().post(unackToken.toList());
				}
			}

			@Override
			public void myHandleFailMessage(Message msg1,boolean isOnline) {
		    	TalkSGUtil.dismissDialog();
		    }
		};

    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Exit Confirmation").setMessage("Confirm to leave group?")
               	.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            	TalkSGUtil.showPd(context,null,"Leaving..",true,false);
            	Map<String,Object> obj = new HashMap<String,Object>();
            	obj.put("task_type", 5);

            	obj.put("threadId", threadId);
	        	obj.put("delRecipHandler",delRecipHandler);
				MessageProcessingTask task = new MessageProcessingTask(context);
				task.execute(obj);
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.dismiss();
        	}
        	});
        AlertDialog adlg = builder.create();
        adlg.show();
    }
    
    /**
     * Returns true only when the adapter exists and holds at least one message. Otherwise it shows
     * a toast for the still-loading or empty case and returns false.
     */
    private boolean isValidMessageList() {
		boolean invalid = mAdapter != null;
		if (!invalid) {
			TalkSGUtil.postToastMessage(context, "Still initializing message list. Please wait.", Toast.LENGTH_SHORT);
		} else {
			invalid = mAdapter.getData() == null || mAdapter.getData().isEmpty();
			if (invalid) {
				TalkSGUtil.postToastMessage(context, "Message list is empty.", Toast.LENGTH_SHORT);
			}
		}
		return !invalid && mAdapter != null;
	}
    
    /**
     * After confirmation, deletes every message of the thread and rebuilds the thread preview in
     * the background. It then posts a token for this thread, which reloads the now-empty list.
     */
    private void clearAll(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Clear All").setMessage("Are you sure you want to delete all messages in this conversation?")
               	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						// conversationHelper is used for both thread types; only the preview
						// update differs, through updateMessagePreview.
						conversationHelper.deleteMessagesByThreadId(threadId);
						updateMessagePreview(threadId);
						return null;
					}
					@Override
					protected void onPostExecute(Void a) {
						UnackToken unackToken = new UnackToken();
						unackToken.setMain(UnackToken.CHAT);
						unackToken.setRefId(threadId);
						List<UnackToken> unackList = new ArrayList<UnackToken>();
						unackList.add(unackToken);
						EventBus.getDefault().post(unackList);
					}


				};
				task.execute();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.dismiss();
        	}
        	});

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Rebuilds the conversation-list preview for the thread through the personal or the enterprise
     * helper.
     */
    private void updateMessagePreview(String id) {
		if (TalkSGCommonConstants.threadType != 1) {
			msgHelper.updateThreadPreview(id);
		} else {
			msgHelper.updateEnThreadPreview(id);
		}
	}
    
    private Timer checkConnectivityTimer;
    private TimerTask checkConnectivityTask;
    /**
     * Polls network state on the main thread, first after 2 s and then every second, showing the
     * no-connectivity bar while offline. Calls made while a timer exists do nothing.
     */
    protected void startCheckConnectivityTask(){
    	if(checkConnectivityTimer == null && checkConnectivityTask == null) {
			checkConnectivityTimer = new Timer("ConversationListTimer");

			checkConnectivityTask = new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!PhoneHelper.getInstance(context).isNetworkConnected()) {
								tvNoConnectivity.setVisibility(View.VISIBLE);
							} else {
								tvNoConnectivity.setVisibility(View.GONE);
							}
						}
					});
				}
			};

			checkConnectivityTimer.scheduleAtFixedRate(checkConnectivityTask, 2 * 1000,
					1 * 1000);
		}
    }
    
	/**
	 * Stops both timers, stores the current input as the thread's draft, and marks the thread read
	 * up to now. An empty input also overwrites any earlier draft.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		TalkSGUtil.i("ConversationList, onPause");
		cancelTimerTask();
		cancelCheckConnectivity();

		String currentDraft = etMessageInput.getText().toString();
		if (currentDraft != null) {
			ResourceMap.getDraftMap().put(threadId, currentDraft);
		}
		if(TalkSGCommonConstants.threadType != 1){
			conversationHelper.updateLastReadForThread(threadId, DateUtil.getCurrentDate());
		}else{
			enConversationHelper.updateLastReadForThread(threadId, DateUtil.getCurrentDate());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		TalkSGUtil.d("ConversationList, onStop");

		isOnStop = true;
		// Cleared while the screen is hidden and set back to threadIdStr in onResume.
		TalkSGCommonConstants.currenThreadId = null;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Reloads once after a stop, because tokens that arrived while isOnStop was set caused no
		// reload.
		if(isOnStop) {

			isOnStop = false;
			loadMessages(false, 0, false);
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TalkSGUtil.d("ConversationList, onResume. threadIdStr="+threadIdStr);
		// Schedules a new delivery scan after a pause; on the first resume the scan started by
		// showMessages is still in place.
		scheduleTimerTask(false);
		startCheckConnectivityTask();
		
		TalkSGCommonConstants.currenThreadId = threadIdStr;
		// The keyboard is raised only when a draft is present, 500 ms after resume plus a further
		// 200 ms after focusing the input.
		showKeyboard(new Handler(){
			@Override
            public void handleMessage(Message msg) {
				String msgText = etMessageInput.getText().toString();
                if(msgText.isEmpty()){
                	return;
				}
				etMessageInput.requestFocus();
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							imm.showSoftInput(etMessageInput, 0);
						}
					}, 200);
			}

		});
	}

	@Background(delay=500)
	protected void showKeyboard(Handler handler){
		handler.sendMessage(new Message());
	}

	/**
	 * For force-ack threads the user did not create, any unacked message from the creator sends
	 * the user to CheckUserForAckActivity and finishes this screen. loadMessages then loads
	 * nothing.
	 */
	private boolean checkAck() {
		boolean needJump = false;
    	if (ecThread != null && isAckMsg) {
    		List<ConversationMessage> unackMsgList = enConversationHelper.getAllUnackedMessages(threadId, ecThread.getCreator());
    		TalkSGUtil.i("unackMsgList.size() = " + unackMsgList.size());
    		if (!myId.equals(ecThread.getCreator().getContactId()) &&
    				unackMsgList != null && unackMsgList.size() > 0) {
    			needJump = true;
    			Intent chkIntent = CheckUserForAckActivity_.intent(context).threadIdStr(threadId.toString())
    					.unreadMsgCount(unreadMsgCount).myId(myId).get();
    			activity.startActivity(chkIntent);
    			finish();
    		}
    	}
    	return needJump;
	}

	/**
	 * Loads the thread through MessageLoadingTask_ and hands a non-null result to updateMessageUI
	 * on the main thread. updateTime is not read here. After an enterprise first load, it checks 5
	 * s later whether the conversation info is missing or over 24 h old, and if so asks the engine
	 * for fresh info.
	 */
	private void loadMessages(boolean isInit, long updateTime, boolean toChatEnd) {
		if (checkAck()) {
			return;
		}
		MessageLoadingTask_ task = MessageLoadingTask_.getInstance_(this);
		task.setThreadId(threadId);
		task.setContext(context);
		task.setSearchedCovMsgId(searchedCovMsgId);
		task.setSearchedText(searchedText);
		if(mAdapter != null) {
			int loadEarlierTimes = mAdapter.getLoadEarlierTimes();
			if(loadEarlierTimes > 1){
				// Keeps only as many earlier pages as are needed above the visible row. Example: 3
				// pages loaded with the last visible position 40 gives orderMaxIndex 3×30−40+1 =
				// 51, and ceil(51/30) = 2 pages to reload.
				long orderMaxIndex = loadEarlierTimes*30 - lv.getLastVisiblePosition() + 1;
				int loadTimes = (int)Math.ceil((double)orderMaxIndex / 30);
				mAdapter.setLoadEarlierTimes(loadTimes);
				task.setLoadEarlierTimes(mAdapter.getLoadEarlierTimes());
			}
		}

		TalkSGUtil.d("start MessageLoadingTask_!!!!");
		task.doInBackground(new UiCallBack<Map<String, Object>>(){
			@Override
			public void runOnUiThread(Map<String, Object> result) {
				if(result != null) {
					// Enterprise results are ignored when initAfterInject found no thread.
					if(TalkSGCommonConstants.threadType != 1 || ConversationListActivity.this.ecThread != null){
						if(isInit && TalkSGCommonConstants.threadType == 1){
								initForceAckStatus();
						}
						updateMessageUI(result, toChatEnd);
						if(isInit) {
							Handler h = new Handler();
							h.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (TalkSGCommonConstants.threadType == 1) {
										ecThread = enConversationHelper.getThreadById(threadId);
										if(ecThread != null) {
											// DateUtil.getOldTime(86400000L) gives the cutoff 24 h
											// in milliseconds before now.
											Date timeStamp = new Date(DateUtil.getOldTime(86400000L)); //get past 24 hours' time
											boolean isNeedRefresh = ecThread.getLastConvUpdated() == null
													|| ecThread.getLastConvUpdated().before(timeStamp);
											if (isNeedRefresh) {
												EnConversationInfoMessage enConversationInfoMessage = new EnConversationInfoMessage();
												enConversationInfoMessage.setCid(threadId);
												enConversationInfoMessage.setEid(eid);
												enConversationInfoMessage.setSender(myId);
												final Map<String, Object> handlerParams = new HashMap<String, Object>();
												handlerParams.put("eid", eid);
												AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

													@Override
													protected Void doInBackground(Void... params) {
														EnConversationInfoHandler infoHandler =
																new EnConversationInfoHandler(context, handlerParams);
														engine.addMessage(enConversationInfoMessage, infoHandler);
														return null;
													}
												};
												task.execute();
											}
										}

									}
								}
							}, 5 * 1000);
						}
					}
				}
			}
		});
	}


    /**
     * Besides cancelling the tasks as onPause does, this also stops the delivery Timer's thread
     * and tells the adapter it is done.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
		TalkSGUtil.i("ConversationList, onDestroy");
		cancelTimerTask();
		cancelCheckConnectivity();
		if(timer != null){
			timer.cancel();
		}
		if(mAdapter != null){
			mAdapter.done();
		}
    }
    
    
    /**
     * Opens a dialog prefilled with the current subject. The trimmed entry loses one leading and
     * one trailing double quote, so "\"Team\"" becomes Team. An unchanged subject sends nothing.
     * Otherwise task_type 254 (enterprise) or 3 (personal) is queued, with a handler that stores
     * the returned subject-change message and thread.
     */
    private void changeSubject(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Change Subject to");

    	        //Set up the input
    	final EditText input = new EditText(context);
    	    // Multi-line text input with sentence capitalisation
    	input.setSelectAllOnFocus(true);
    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    	input.setMaxLines(4);
    	final String curSub = tvSubject.getText().toString();
    	input.setText(curSub);
    	builder.setView(input);

    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        String newSub = input.getText().toString().trim();
				if(newSub.startsWith("\"")){
					newSub = newSub.substring(1);
				}
				if(newSub.endsWith("\"")){
					newSub = newSub.substring(0,newSub.length() - 1);
				}
				if(!newSub.equals(curSub)){
	    	        Map<String,Object> obj = new HashMap<String,Object>();
	            	obj.put("newSub", newSub);
	            	obj.put("threadId", threadId);
					switch(TalkSGCommonConstants.threadType){
						case 1:
							obj.put("task_type", 254);
							break;
						default:
							obj.put("task_type", 3);
							break;
					}
	        		obj.put("changeSubHandler", new AbstractHandler(context,new HashMap<String,Object>()) {

	    				@Override
	    				public void myHandleMessage(Message msg) {
	    					// An error reply shows err_msg_chg_sub through shouldShowErrMsg and
	    					// skips all storage.
	    					if (TalkSGUtil.shouldShowErrMsg(context, getBsonObj(), R.string.err_msg_chg_sub)){
	    						return;
	    					}
	    					if(this.getResponseData() != null) {
	    						TalkSGUtil.d("Success subject change.");
					        	Date currentTime = DateUtil.getCurrentDate();
					        	// On success, the task's params carry the new system message and
					        	// its thread. Both get the current time, the message gets status
					        	// 0, and the thread's last-updated and last-read stamps move to
					        	// now before they are saved.
					        	ConversationMessage cm = (ConversationMessage) getParams().get("cMessage");
					        	cm.setDeliveryStatus(0);
					        	cm.setTimestamp(currentTime);
					            if(cm.getThreadType() == 1){
					            	EnConversationThread ect = (EnConversationThread) getParams().get("enThread");
						            ect.setLastUpdated(currentTime);
					            	ect.setLastRead(currentTime);
					            	enConversationHelper.createMessage(cm);
					            	enConversationHelper.createOrUpdateThread(ect);
					            }else{
					            	ConversationThread ct = (ConversationThread) getParams().get("cThread");
					            	ct.setLastUpdated(currentTime);
					            	ct.setLastRead(currentTime);
					            	conversationHelper.createMessage(cm);
					            	conversationHelper.createOrUpdateThread(ct);
					            }
					            activity.runOnUiThread(new Runnable(){
					        		@Override
					        		public void run(){
										mAdapter.setData(listData);
								    	mAdapter.notifyDataSetChanged();
					        		}
					        	});
						     } else {
								 TalkSGUtil.d("Fail subject change.");
							 }
	    				}
	    				// Posts a token for this thread whatever the outcome, so the list reloads
	    				// with the new subject message.
	    				@Override
	    				public void onPostExecute() {
							UnackToken unackToken = new UnackToken(UnackToken.CHAT,null,threadId,null);
							EventBus.getDefault().post(unackToken.toList());
	    				}
	    			});
					MessageProcessingTask task = new MessageProcessingTask(context);
					task.execute(obj);
				}
				dialog.dismiss();
    	    }
    	});
    	builder.setNegativeButton("Cancel", null);

    	AlertDialog dialog = builder.create();
    	// Asks for the soft keyboard to be visible as soon as the dialog appears.
    	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    	dialog.show();
    }

    private View.OnClickListener tvSubjectOnClickListener;
    private View.OnLongClickListener tvSubjectOnLongClickListener;

    /**
     * The same listeners go on the whole subject row and on its text view.
     */
    private void addSubjectClickable (){
    	rlSubjectLayout.setOnClickListener(tvSubjectOnClickListener);
		tvSubject.setOnClickListener(tvSubjectOnClickListener);
    	rlSubjectLayout.setOnLongClickListener(tvSubjectOnLongClickListener);
		tvSubject.setOnLongClickListener(tvSubjectOnLongClickListener);
    }
    
/**
 * Number of rows currently checked in delete mode; reset to 0 when the action mode ends.
 */
private int delCount;
private ActionMode actionMode;
    
    /**
     * Each adapter message counts a row in or out; for example, three checks and one uncheck give
     * the title "(2) Delete Messages(s)".
     */
    private void initDeleteHandler(){
    	deleteHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(msg.getData().getBoolean("is_checked")){
					delCount++;
				}else{
					delCount--;
				}
				actionMode.setTitle(getDeleteText(delCount));
			}
    	};
    }
    
    private Handler callHandler;
	/**
	 * The adapter sends a message here to start a call; returning true marks it handled.
	 */
	private void initCallHandler(){
		callHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				makeAudioCall();
				return true;
			}
		});
	}

    private String getDeleteText(int size){

    	return String.format("(%d) Delete Messages(s)",size);

    }
    
    /**
     * Puts the list into edit mode with the inputs disabled. The action item deletes the adapter's
     * checked id set and refreshes the preview in the background, posts a token to reload, and
     * finishes the mode, which restores the inputs.
     */
    private void goActionMode(){
    	if(mAdapter == null)return;
    			
    	startActionMode(new ActionMode.Callback() {
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Leaving edit mode also empties the adapter's selection, so the next delete mode
				// starts with nothing checked.
				activity.runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						mAdapter.setEditMode(false);
						mAdapter.getDelSet().clear();
						mAdapter.notifyDataSetChanged();
					}
				});
				// Inputs are turned back on when replies are allowed or for the thread creator;
				// mode 2 keeps them off for recipients.
				if(isMyThread || replyMode != 2) {
					etMessageInput.setEnabled(true);
					ibTakePicture.setEnabled(true);
					btSend.setEnabled(true);
				}
				// Reset together with actionMode so deleteHandler and the next action mode start
				// from zero.
				delCount = 0;
				actionMode = null;
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			    // delCount is 0 here after a previous mode, so the title starts at "(0) Delete
			    // Messages(s)".
			    mode.getMenuInflater().inflate(R.menu.conversation_list_menu_delete, menu);
			    mode.setTitle(getDeleteText(delCount));
			    activity.runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						mAdapter.setEditMode(true);
						mAdapter.notifyDataSetChanged();
					}
				});
			    
			    // Input is blocked while selecting, so no new message can change the list being
			    // deleted from.
			    etMessageInput.setEnabled(false);
				ibTakePicture.setEnabled(false);
				btSend.setEnabled(false);
				actionMode = mode;
				return true;
			}
			
			@Override
			public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
				// The clicked item's id is not checked, so any item in the delete menu runs the
				// deletion.
				item.getItemId();
				// The deletion uses the adapter's own id set; the same set is cleared in
				// onDestroyActionMode after mode.finish.
				final HashSet<String> msgIdSet = mAdapter.getDelSet();
				AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>(){

					@Override
					protected Void doInBackground(Void... noParams) {
						// conversationHelper deletes for both thread types; only the preview
						// rebuild depends on the type.
						conversationHelper.deleteMessagesByIdSet(msgIdSet);
					    if(TalkSGCommonConstants.threadType != 1){
					    	msgHelper.updateThreadPreview(threadId);
					    }else{
					    	msgHelper.updateEnThreadPreview(threadId);
					    }
					    return null;
					}
					
					@Override
					protected void onPostExecute(Void noResult) {
						UnackToken unackToken = new UnackToken();
						unackToken.setMain(UnackToken.CHAT);
						unackToken.setRefId(threadId);
						List<UnackToken> unackList = new ArrayList<UnackToken>();
						unackList.add(unackToken);
						EventBus.getDefault().post(unackList);
						mode.finish();
					}
					
					
				};
				task.execute();
				return true;
			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return true;
			}
		});
    }
    
	/**
	 * Has no body; initViews still calls it in its fixed setup order.
	 */
	private void initConversationInfo(){
	}
}
