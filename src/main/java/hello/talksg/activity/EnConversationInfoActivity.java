/*
 * Displays and edits the details of one enterprise conversation thread, found by the id passed in
 * the "thread_id" extra. After injection the thread is read, and the user's own id and creator
 * status are worked out. After the views exist, the footer, recipient list, properties and menu
 * are built from that thread, which is held in ect and read again on resume and after most
 * changes. Recipient loading splits the thread's recipients into groups and people on a background
 * thread, then hands them to the adapter on the UI thread. Reply mode, persistence and recipient
 * changes go through MessageProcessingTask with an AbstractHandler that saves the updated thread
 * and a local message and posts an UnackToken on EventBus, while exports queue messages on
 * MessagingEngine after validating input on a SingleHandlerThread.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.csvreader.CsvWriter;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnConversationInfoItemAdapter;
import hello.talksg.activity.adapter.EnSelectOptionItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.EnGetRecipInfoHandler;
import hello.talksg.activity.handler.ExportHandler;
import hello.talksg.activity.task.EnMyGroupsLoadingTask;
import hello.talksg.activity.task.EnMyGroupsLoadingTask_;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnFilter;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseFavouriteRecipientDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.enterprise.EnExportVoteResultMessage;
import hello.talksg.entity.message.enterprise.EnGetRecipInfoMessage;
import hello.talksg.entity.message.enterprise.EnSendEmailMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil_;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the recipients, properties, mute and media settings of an enterprise conversation.
 * The list holds a group header, group items, a people header and people items.
 */
@EActivity(R.layout.en_conversation_info_main_layout)
public class EnConversationInfoActivity extends BaseSherlockActivity{
    /**
     * Extra key under which the duration picker returns the chosen number of minutes;
     * onActivityResult reads it back for request code 40003.
     */
    private static final String KEY_DURATION = "duration";
	@Bean
	protected EnConversationHelper enConversationHelper;
	@Bean
	protected EnContactHelper enContactHelper;
	@SystemService
	protected LayoutInflater inflater;
	@SystemService
	protected InputMethodManager imm;
	@ViewById(R.id.ll_en_chat_msg_info_footer_layout)
	protected LinearLayout llFooterLayout;
	@ViewById(R.id.lv_en_con_info)
	protected ScrollDisabledListView lvInfo;
	/**
	 * Copied into threadId by afterInject; every later lookup of the thread uses that copy.
	 */
	@Extra("thread_id")
	protected String threadIdStr;
	@ViewById(R.id.ll_en_chat_msg_properties_header)
	protected LinearLayout ll_en_chat_msg_properties_header;
	@ViewById(R.id.tv_conversation_list_subject)
    protected TextView tvSubjectLabel;
	@ViewById(R.id.tv_en_conversation_persistantuntil)
    protected TextView tvPersistentuntilLabel;
	@ViewById(R.id.tv_en_conversation_replymode)
    protected TextView tvReplyModeLabel;
	@ViewById(R.id.tv_en_conversation_stickyuntil)
    protected TextView tvStickyuntilLabel;
	@ViewById(R.id.rl_en_conversation_replymode)
    protected RelativeLayout rlReplyMode;
	@Bean
	protected EnSelectOptionItemAdapter replyModeAdapter;
	
	/**
	 * Held so anonymous listeners and handlers can pass the activity as a Context without
	 * qualifying this.
	 */
	Context context = this;
	private String threadId;
	private String myId;
	/**
	 * True only when the namespace's own id equals the creator's contact id; it gates participant
	 * removal, the add menu item, reply mode and persistence edits, and the vote export.
	 */
	private boolean iCreator=false;
	private boolean isExporting = false;

	/**
	 * Runs before views are bound, so iCreator and myId are ready when initViews builds the footer
	 * and properties; with no thread id or no stored thread, iCreator stays false and myId stays
	 * null.
	 */
	@AfterInject
	void afterInject(){
		if(threadIdStr != null){
			threadId = threadIdStr;
		}
		TalkSGUtil.i("EnConversationInfo, threadId = " + threadId);
		if(threadId != null){
			iCreator = checkCreator();
		}
	}
	
	/**
	 * Reads the thread again off the UI thread and splits its recipients by corg: any nonzero
	 * value goes to the group list, zero to the people list. Both lists are sorted with the same
	 * comparator and passed to updateUI under "group" and "people". It also reassigns ect; a
	 * missing thread leaves the list as it was.
	 */
	@Background
	void loadEnRecip(){
		ect = enConversationHelper.getThreadById(threadId);
		if(null == ect) return;
		List<EnterpriseRecipient> recipients = ect.getRecipients();
		List<EnterpriseRecipient> enGroupList = new ArrayList<EnterpriseRecipient>(); 
		List<EnterpriseRecipient> enPeopleList = new ArrayList<EnterpriseRecipient>(); 
		Map<String, List<EnterpriseRecipient>> recipInfo = new HashMap<String, List<EnterpriseRecipient>>();
		
		// Separate recipients from ect
		for(EnterpriseRecipient r: recipients){
			if(r.getCorg() != 0){
				enGroupList.add(r);
			}else{
				enPeopleList.add(r);
			}
		}
		// sort groups and people 
		EnterpriseRecipientComparator comparator = new EnterpriseRecipientComparator();
		Collections.sort(enGroupList, comparator);
		Collections.sort(enPeopleList, comparator);
		recipInfo.put("group", enGroupList);
		recipInfo.put("people", enPeopleList);
		updateUI(recipInfo);
	}
	
	/**
	 * Runs on the UI thread because it touches the adapter and views. It replaces the activity's
	 * list fields, so the index math in removeParticipant and the duplicate checks in
	 * onActivityResult see the new lists.
	 */
	@UiThread
	void updateUI(Map<String, List<EnterpriseRecipient>> recipInfo){
		if(null == recipInfo) return;
		enGroupList = recipInfo.get("group");
		enPeopleList = recipInfo.get("people");
		
		enInfoAdapter.setGroupData(enGroupList);
		enInfoAdapter.setPeopleData(enPeopleList);
		
		
		TalkSGUtil.i("EnConversationInfo, groupSize = " + enGroupList.size() + ", pplSize = " + enPeopleList.size());

		// The media row's click handler later compares this text with "0" to choose between a hint
		// dialog and the media grid.
		long countMsgWithImage = enConversationHelper.getCountAllMessageWithMedia(threadId);
		TalkSGUtil.i("countMsgWithImage size = " + countMsgWithImage);
		tvMediaCount.setText(String.valueOf(countMsgWithImage));
		enInfoAdapter.notifyDataSetChanged();
		// Called after notifyDataSetChanged so the recalculated height covers the new rows.
		ScrollDisabledListView.updateListViewHeight(lvInfo);
	} 
	
	/**
	 * A non header listView item is long-clicked
	 */
	public void contactItemLongClick(int position){
		// Headers have view type 0 and are never removable; removal is further limited to the
		// creator of a thread without pid.
		if(iCreator && ect.getPid() == null && enInfoAdapter.getItemViewType(position) != 0){
			removeParticipant(position);
		}
	}
	
	@AfterViews
	void initViews(){
		ect = enConversationHelper.getThreadById(threadId);
		if (ect == null){
			return;
		}
		initUIElements();
		initListView();
		initHandlers();
		getSupportActionBar().setTitle(ect.getPid() == null ? "Conversation Info" : "Vote Info");
		// Starts the server query whose answer fills invalidIds, which the create group action
		// needs to tell whether any recipient is visible.
		loadInvalidRecipIds();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Treats the first item of conversation_info_menu as the add participant entry; it is
		// shown only for the creator of a thread without pid.
		MenuItem addParticipantMenuItem = menu.getItem(0);
		if(iCreator && ect.getPid() == null){
			addParticipantMenuItem.setVisible(true);
		}else{
			addParticipantMenuItem.setVisible(false);
		}
        return super.onPrepareOptionsMenu(menu);
    }
	  
	/**
	 * Current copy of the thread, reassigned by checkCreator, initViews, loadEnRecip, onResume,
	 * the reply mode and persistence handlers, and the mute result.
	 */
	EnConversationThread ect;
	/**
	 * Sets up the footer, the recipient list and the conversation properties
	 */
	private void initUIElements(){
		// Must come first: initFooterView assigns tvMuteStatus and tvMediaCount, which setMuteInfo
		// below and updateUI later write to.
		llFooterLayout.addView(initFooterView());
		enPeopleList = new ArrayList<EnterpriseRecipient>();
		enGroupList = new ArrayList<EnterpriseRecipient>();
		// The adapter starts with empty lists and the creator's contact id; loadEnRecip fills it
		// later.
		enInfoAdapter = new EnConversationInfoItemAdapter(this, enGroupList, enPeopleList, ect.getCreator().getContactId());
		lvInfo.setAdapter(enInfoAdapter);
		tvSubjectLabel.setText(ect.getSubject());
		
		// A thread without pid gets persistence, reply mode and sticky rows; a thread with pid
		// hides the whole properties header and has the title "Vote Info".
		if(ect.getPid() == null){
			setPersistentText(ect.getPersistentExpire());
			setReplyModeText();
			setReplyModeTextClickListener(iCreator);
			if(iCreator){
				tvPersistentuntilLabel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The picker's answer comes back through onActivityResult under request
						// code 40003.
						startActivityForResult(DurationPickerActivity_.intent(context).activityResult(KEY_DURATION).get(), 40003);
					}
				});
			}
			setStickyText(ect.getStickyExpire());
		}else{
			ll_en_chat_msg_properties_header.setVisibility(View.GONE);
		}
		
		setMuteInfo();
	}
	
	/**
	 * Only the creator gets the highlighted label, the arrow background and the click handler; for
	 * others the row does nothing when tapped.
	 */
	private void setReplyModeTextClickListener(boolean isCreator){
		if(isCreator){
			tvReplyModeLabel.setTextColor(getResources().getColor(R.color.toktok_blue));
			rlReplyMode.setBackgroundResource(R.drawable.right_arrow_background_ui);
			rlReplyMode.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Kept in the dialog field so changeReplyModeUI can dismiss it once a mode is
					// picked.
					dialog = TalkSGUtil.showReplyModeDialog(context, (Activity)context, null, replyModeAdapter);
				}
			});
		}
	}
	
	private AlertDialog dialog;
	
	/**
	 * Expects index 0 to hold the mode as a decimal string and index 2 its label; index 1 is not
	 * read. The label is shown and the dialog closed at once, but a request is sent only when the
	 * mode differs from the thread's current one, so picking the same mode sends nothing.
	 */
	public void setReplyMode(String[] replyModeProp){
		int newReplyMode = Integer.valueOf(replyModeProp[0]);
		String newReplyModeStr = replyModeProp[2];
		changeReplyModeUI(replyModeProp);
		if(ect.getReplyMode() != newReplyMode){
			Map<String, Object> fParams = new HashMap<String, Object>();
			fParams.put("newReplyMode", newReplyMode);
			fParams.put("newReplyModeLabel", newReplyModeStr);
			fParams.put("threadId", threadId);
			fParams.put("task_type", 258);
			// Runs on the server reply: an error message shown ends it; otherwise a response takes
			// the message and thread stored in the params by the task, stamps both with now, and
			// saves them. onPostExecute then posts the ack token.
			AbstractHandler handler = new AbstractHandler(context, new HashMap<String, Object>()) {
				
				@Override
				public void myHandleMessage(Message msg) {
					if(TalkSGUtil.shouldShowErrMsg(context, getBsonObj(), R.string.err_msg_chg_chat_setting)){
						return;
					}
					if(getResponseData() != null){
						TalkSGUtil.d("Success reply mode change.");
						Date now = DateUtil.getCurrentDate();
						ConversationMessage cMessage = (ConversationMessage)getParams().get("cMessage");
						cMessage.setDeliveryStatus(0);
						cMessage.setTimestamp(now);
						
						ect = (EnConversationThread)getParams().get("enThread");
						ect.setLastUpdated(now);
				        ect.setLastRead(now);
				        
				        enConversationHelper.createMessage(cMessage);
				        
				        enConversationHelper.createOrUpdateThread(ect);
					}else{
						TalkSGUtil.d("Fail reply mode change.");
					}
				}
				@Override
				public void onPostExecute() {
			        // Post an ack token for this thread
			        UnackToken uAckToken = new UnackToken(UnackToken.CHAT, null,
			        		threadId, null);
			        EventBus.getDefault().post(uAckToken.toList());
				}
			};
			fParams.put("enUpdateChatHandler", handler);
			MessageProcessingTask task = new MessageProcessingTask(context);
			// The handler travels inside the params map under enUpdateChatHandler, with task type
			// 258.
			task.execute(new Map[]{fParams});
		}
		
	}
	
	/**
	 * Changes only the label and closes the dialog; the stored thread is left alone here.
	 */
	public void changeReplyModeUI(String[] replyModeProp){
		String newReplyModeStr = replyModeProp[2];
		tvReplyModeLabel.setText(newReplyModeStr);
		TalkSGUtil.dismissAlertDialog(dialog);
	}
	
	protected TextView tvMuteStatus;
	
	/**
	 * Compares the stored mute end with the current time. A future value shows "until" plus a
	 * dd/MM/yyyy, hh:mm a date, so 14:05 is shown as 02:05 PM; a past or zero value shows
	 * "unmuted".
	 */
	private void setMuteInfo(){
		long muteUntil = ect.getMuteUntil();
		
		long now = Calendar.getInstance().getTimeInMillis();

		if(muteUntil > now){
			Calendar calendarUntil  = Calendar.getInstance();
			calendarUntil.setTimeInMillis(muteUntil);
			String formatDate  = (new SimpleDateFormat("dd/MM/yyyy, hh:mm a")).format(calendarUntil.getTime()); 
			tvMuteStatus.setText("until " + formatDate );
		}else{
			tvMuteStatus.setText("unmuted");
		}
	}
	
	/*
	 * Mute related ui
	 */
	protected RelativeLayout rlMuteLayout;
	
	protected RelativeLayout rlMediaLayout;
	
	protected TextView tvMediaCount;
	
	/**
	 * The load runs in the background, so the list is still empty when this returns.
	 */
	private void initListView(){
		loadEnRecip();
	}
	
	/**
	 * Create a footer view which contains :
	 * export, create group and vote result export controls according to the thread type,
	 * plus the mute and media controls
	 */
	private View initFooterView(){
		// Inflated against llFooterLayout without attaching it; initUIElements adds it.
		View footerView = inflater.inflate(R.layout.en_conversation_info_footer, llFooterLayout, false);
		TextView tvExport = (TextView)footerView.findViewById(R.id.tv_en_con_info_export);
		initConvExport(tvExport);
		
		// Create group appears only for thread type 1; within that, the vote export also needs a
		// pid and the creator.
		if(ect.getThreadType() == 1){
			TextView tvCreateAlias = (TextView) footerView.findViewById(R.id.tv_en_con_info_create_alias);
			initCreateMyGroup(tvCreateAlias);
			if(ect.getPid() != null && iCreator){
				TextView tvExportVoteResult = (TextView)footerView.findViewById(R.id.tv_en_con_info_export_vote_result);
				initVoteResultExport(tvExportVoteResult);
			}
		}
		
		rlMuteLayout = (RelativeLayout)footerView.findViewById(R.id.rl_en_msg_mute);
		tvMuteStatus = (TextView)footerView.findViewById(R.id.tv_en_mute_status);
		rlMuteLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 50001 makes onActivityResult reload the thread, and the onResume
				// that follows redraws the mute status.
				Intent intent = EnMuteSettingActivity_.intent(EnConversationInfoActivity.this)
						.enNsId(ect.getEid())
						.enMuteUntil(ect.getMuteUntil())
						.threadId(threadId)
						.get();
				startActivityForResult(intent, 50001);
			}
		});
		
		rlMediaLayout = (RelativeLayout)footerView.findViewById(R.id.rl_en_conv_media);
		tvMediaCount = (TextView)footerView.findViewById(R.id.tv_en_conv_media_count);
		rlMediaLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CharSequence countMsg = tvMediaCount.getText();
				// Compares with the exact text set by updateUI, so a count of zero shows a hint
				// instead of opening an empty grid.
				if("0".equals(countMsg)){
					TalkSGUtil
					.showMessageDialog(
							EnConversationInfoActivity.this,
							"No Media",
							"You can exchange media by tapping on the camera button in the chat.");
				}else{
					Intent intent = MediaGridActivity_.intent(context).threadId(threadId).get();
					startActivity(intent);
				}
			}
		});
		
		return footerView;
	} 
	
	private void initConvExport(TextView tvExport){
		tvExport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Created inside a click handler, so it binds to the main looper and the export
				// below runs on the UI thread once exportDialog sends the validated address.
				Handler exportHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						TalkSGUtil.showPd(context, null, "Exporting...", true, false);
						
						Bundle data = msg.getData();
						String dest = data.getString("email");
						
						List<ConversationMessage> msgList = enConversationHelper.getMessagesByThreadId(threadId, 0L);
						EnConversationThread thread = enConversationHelper.getThreadById(threadId);
						String eid = thread.getEid();
						
						
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						try{
							CsvWriter csvWriter = new CsvWriter(bos, ',', Charset.forName("UTF-8"));
							
							// Each record has three columns: the formatted timestamp, the sender
							// name and the text from getContentText; null entries are skipped.
							for(ConversationMessage cm: msgList){
								if(cm == null) 
									continue;
								
								csvWriter.write(DateUtil.formatEventDate(cm.getTimestamp()));
								
								EnterpriseRecipient er = cm.getEfrom();
								// A message whose sender cannot be resolved still gets a row, with
								// a fixed placeholder name.
								String senderStr = (er == null ? "Sender Not Found" : cm.getEfrom().getName());
								csvWriter.write(senderStr);

								csvWriter.write(getContentText(cm));
								
								csvWriter.endRecord();
							}
							// Closing flushes the CSV into bos before its bytes are copied.
							csvWriter.close();
							
							
							// write CSV into zip
							ByteArrayOutputStream zbos = new ByteArrayOutputStream();
							// The zip holds one entry named toktok_ plus the thread id plus .csv,
							// e.g. toktok_42.csv. Closing the stream writes the rest of the
							// archive into zbos before toByteArray reads it.
							ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(zbos));
							String zipFileName = "toktok_" + thread.getId() + ".csv";
							byte[] b = bos.toByteArray();
							ZipEntry entry = new ZipEntry(zipFileName);
							zos.putNextEntry(entry);
							zos.write(b);
							zos.closeEntry();
							zos.close();
							
							
							// The cached namespace supplies the sender id, and the recipients
							// string comes from the thread's recipient list.
							EnNameSpace ns = (EnNameSpace) TsCacheHelper_.getInstance_(EnConversationInfoActivity.this).getEnterpriseNamespaces(false).get(eid);
							String recipients = enContactHelper.translateEnRecipToString(thread.getRecipients());
							
							// get the earliest message 
							ConversationMessage earliestCm = enConversationHelper.getEarliestMessageForThreadId(threadId);
							
							
							HashMap<String, byte[]> attachments = new HashMap<String, byte[]>();
							attachments.put("conversation history.zip", zbos.toByteArray());
							
							// create export message
							EnSendEmailMessage sme = new EnSendEmailMessage();
							sme.setEid(eid);
							sme.setSender(ns.getMyId());
							sme.setRecip(recipients);
							// Uses the earliest message's time, or now when the thread has no
							// messages.
							sme.setTimestamp(earliestCm == null ? new Date() : earliestCm.getTimestamp());
							sme.setAttachments(attachments);
							sme.setTo(dest);
							// ExportHandler handles the reply for the given address; the override
							// only adds clearing isExporting when the task ends.
							engine.addMessage(sme, new 
										ExportHandler(EnConversationInfoActivity.this, 
												ExportHandler.EXPORT_TYPE.EXPORT_CONVERSATION,
												dest) {
								@Override
								public void onPostExecute() {
									super.onPostExecute();
									isExporting = false;
								}
							});
							// Set once the export is queued and cleared when it ends. The create
							// group dialog reads it to show the exporting progress again.
							isExporting = true;
						}catch(IOException ie){
							// An IOException from the CSV or zip streams ends the export with only
							// a log entry.
							TalkSGUtil.e("Unable to export conversation because of IOException. ", ie);
						}

					}
				};
				
				String msg = "Messages in this conversation will be exported to the following Email address";
				exportDialog("Export Conversation", msg, "Export", exportHandler);
			}

			
		});
		
	}
	
	/**
	 * Get the content of the message as text for the export
	 */
	private String getContentText(ConversationMessage message) {
		// Maps message types to export text: 1000 gives the raw text, 1001 a fixed image marker,
		// 1010 the text in brackets ("hi" becomes "[hi]"), 1011 and 1012 a missed call marker, and
		// any other type an empty cell.
		int type = message.getType();
		
		switch(type){
		case 1000:
			return message.getText();
		case 1001:
			return "[Image]";
		case 1010:
			return String.format("[%s]", message.getText());
		case 1011:
		case 1012:
			return "[Audio call missed]";
		default:
			return "";
		}
	}
	
	/**
	 * Made visible only here, so the vote export appears only when initFooterView calls this.
	 */
	private void initVoteResultExport(TextView tvExportVoteResult){
		tvExportVoteResult.setVisibility(View.VISIBLE); 
		tvExportVoteResult.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Handler exportHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						TalkSGUtil.showPd(context, null, "Exporting...", true, false);
						Bundle data = msg.getData();
						String dest = data.getString("email");
						// The request names the thread's eid, its pid as message reference, and
						// myId as sender.
						EnExportVoteResultMessage csvEmailMsg = new EnExportVoteResultMessage();
				        csvEmailMsg.setTo(dest);
				        csvEmailMsg.setEid(ect.getEid());
				        csvEmailMsg.setMsgRef(ect.getPid());
				        csvEmailMsg.setSender(myId);
				        ExportHandler handler = new ExportHandler(EnConversationInfoActivity.this, 
				        		ExportHandler.EXPORT_TYPE.EXPORT_VOTE, dest);
				        
				        engine.addMessage(csvEmailMsg, handler);
					}
				};
				String msg = "Vote results will be exported to the following Email address";
				exportDialog("Export Vote Results", msg, "Export", exportHandler);
			}
		});
	}
	
	/**
	 * Shows an email prompt prefilled with the last export address. On the positive button, the
	 * check runs on shThread's looper: the text is trimmed and lowercased with Locale.US, so
	 * surrounding spaces go and capitals are lowered. A valid address is saved as the new default
	 * and sent to exportHandler in a Bundle under "email"; an invalid one only posts a toast.
	 */
	private void exportDialog(String title, String dialogMessage, String dialogBtnStr,  final Handler exportHandler){
		final EditText input = new EditText(this);
	    input.setSelectAllOnFocus(true);
	    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	    input.setText(TokTokUtil_.getInstance_(context).getExportEmail());
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(dialogMessage)
			.setView(input)
			.setPositiveButton(dialogBtnStr, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	Handler subHandler = new Handler(shThread.getHandlerThread().getLooper());
	        	subHandler.post(new Runnable() {
					
					@Override
					public void run() {
			        	String emailStr = input.getText().toString().trim().toLowerCase(Locale.US);
			        	if(TalkSGUtil.validateEmail(emailStr)){
			        		TokTokUtil_.getInstance_(context).setExportEmail(emailStr);
			        		Bundle emailData = new Bundle();
			        		emailData.putString("email", emailStr);
			        		Message subMsg = new Message();
			        		subMsg.setData(emailData);
			        		exportHandler.sendMessage(subMsg);
			        	}else{
			        		TalkSGUtil.postToastMessage(context, "Invalid email addresss! Please enter a valid email address.", Toast.LENGTH_SHORT);
			        	}
					}
				});
	        	// Dismissed right away, so validation finishes on the background thread after the
	        	// dialog is gone.
	        	dialog.dismiss();
	        }
	    }).setNegativeButton("Cancel", null).show();
		input.requestFocus();
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				imm.showSoftInput(input, 0);
			}
		}, 200);
	}
	
	/**
	 * A click first calls checkIfAllRecipsInvalid, which also rebuilds the invalidIdList that
	 * createNewGroup filters on. If every other recipient is invalid, only an error dialog is
	 * shown.
	 */
	private void initCreateMyGroup(TextView tvCreateMyGrpAlias){
		tvCreateMyGrpAlias.setVisibility(View.VISIBLE); 
		tvCreateMyGrpAlias.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(checkIfAllRecipsInvalid()){
					TalkSGUtil
					.showMessageDialog(
							EnConversationInfoActivity.this,
							"Unable to Create Group",
							"You can see nobody of the chat recipients.");
					return;
				}
				
				LinearLayout inputLayout = new LinearLayout(context);
				inputLayout.setOrientation(LinearLayout.VERTICAL);
				inputLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				inputLayout.setPadding(5, 10, 5, 10);
				
				TextView descripView = new TextView(context);
				descripView.setText("You can create a new group with all recipients in this conversation.");
				descripView.setGravity(Gravity.CENTER_HORIZONTAL);
				descripView.setPadding(5, 5, 5, 5);
				
				TextView grpNameLabelView = new TextView(context);
				grpNameLabelView.setText("Please give a name to the group : ");
				grpNameLabelView.setGravity(Gravity.CENTER_HORIZONTAL);
				grpNameLabelView.setPadding(5, 5, 5, 5);
				
				final EditText input = new EditText(EnConversationInfoActivity.this);
				grpNameLabelView.setPadding(5, 5, 5, 5);
				input.setSelectAllOnFocus(true);
				
				inputLayout.addView(descripView);
				inputLayout.addView(grpNameLabelView);
				inputLayout.addView(input);
				
				new AlertDialog.Builder(EnConversationInfoActivity.this)
					.setTitle("New Group")
					.setView(inputLayout)
					.setPositiveButton("Create", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	Handler subHandler = new Handler(shThread.getHandlerThread().getLooper());
				        	subHandler.post(new Runnable() {
								
								@Override
								public void run() {
				        	        // Only an empty name is refused with a toast; any other text,
				        	        // including spaces only, goes to createNewGroup on shThread.
				        	        String aliasName = input.getText().toString();
				        	        if(aliasName == null || aliasName.isEmpty()){
				        	        	TalkSGUtil.postToastMessage(context, "Cannot create a group with empty name.", Toast.LENGTH_SHORT);
				        	        }else{
				        	        	createNewGroup(aliasName); 
				        	        }
								}
							});
			        	    if(isExporting){
			        			TalkSGUtil.showPd(context, "", "Exporting...");
							}
							dialog.dismiss();
				        }
				    }).setNegativeButton("Cancel", null).show();
				
				input.requestFocus();
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						imm.showSoftInput(input, 0);
					}
				}, 200);
			
			}
		});
	}
	
	/**
	 * Filled by checkIfAllRecipsInvalid from invalidIds; it stays empty until that runs.
	 */
	private List<String> invalidIdList = new ArrayList<>();
	/**
	 * Runs on shThread. Builds the group from the thread's recipients minus the user and any id in
	 * invalidIdList, so recipients me, a and b with b invalid give a group of only a.
	 */
	private void createNewGroup(String aliasName){
		EnConversationThread ect = this.ect;
		List<EnterpriseFavouriteRecipientDuo> aliasRecipientList = new ArrayList<EnterpriseFavouriteRecipientDuo>(ect.getRecipients().size());
		for(EnterpriseRecipient er : ect.getRecipients()){
        	TalkSGUtil.i("every recipient:   "+ er.getContactId());
        	if(!myId.equals(er.getContactId()) && !invalidIdList.contains(er.getContactId())){
        		aliasRecipientList.add( new EnterpriseFavouriteRecipientDuo(er));
        	}
        }
        
        for(EnterpriseFavouriteRecipientDuo efrd : aliasRecipientList){
        	TalkSGUtil.i("after recipient:  "+ efrd.getEnRecipient().getContactId());
        }
        
        EnterpriseAliasDuo newAlias = new EnterpriseAliasDuo(aliasName, ect.getEid(), aliasRecipientList); 
        EnMyGroupsLoadingTask_ aliasTask = EnMyGroupsLoadingTask_.getInstance_(context);
        aliasTask.setTask(EnMyGroupsLoadingTask.Task.CREATE_FROM_CONVERSATION);
        // This Handler is created on the thread running createNewGroup, so it uses that thread's
        // looper; the outcome arrives as a Boolean under "result".
        aliasTask.setHandler(new Handler(){

			@Override
			public void handleMessage(Message msg) {
				Boolean result = (Boolean) msg.getData().get("result");
				if(!result){
					//  show dialog
		 	        TalkSGUtil
		 				.showMessageDialog(
		 						EnConversationInfoActivity.this,
		 						"Failed Create New Group",
		 						"Cannot create a new group from this conversation because you can see nobody.");
				}else {
					TalkSGUtil
					.showMessageDialog(
							EnConversationInfoActivity.this,
							"New Group Created",
							"You can find groups in 'Directory tab'.");
				}	
			}
		});
        aliasTask.setEnAliasDuo(newAlias);
        // doInBackground is called directly, so the work runs synchronously on the current thread.
        aliasTask.doInBackground();
	}
	
	/**
	 * Created once in initViews and passed to MessageProcessingTask with every add or remove
	 * request.
	 */
	private AbstractHandler enAddRecipHandler, enDelRecipHandler;
	/**
	 * Hold the lists last given to the adapter; onActivityResult and moveFavouriteRecipDuos check
	 * for duplicates against them.
	 */
	private List<EnterpriseRecipient> enGroupList;
	private List<EnterpriseRecipient> enPeopleList;
	private EnConversationInfoItemAdapter enInfoAdapter;
	@Bean
	protected MessagingEngine engine;
	@Bean
	protected SingleHandlerThread shThread;
	
	private void initHandlers(){
		// Applies a successful add. After the error checks it appends the sent recipients to a
		// fresh copy of the thread, saves it, records a type 1052 local message, posts an ack
		// token and reloads the list.
		enAddRecipHandler = new AbstractHandler(this, new HashMap<String, Object>()) {
			
			@Override
			public void myHandleMessage(Message msg) {
				if(TalkSGUtil.shouldShowErrMsg(context, getBsonObj(), R.string.err_msg_add_recip)){
					return;
				}
				if(getErrCode() != 0){
					return;
				}
				
				TalkSGUtil.i("enAddRecip result is success.");
				@SuppressWarnings("unchecked")
				List<EnterpriseRecipient> enAddedRecip = (List<EnterpriseRecipient>)getParams().get("addRecip");
				EnConversationThread ect = enConversationHelper.getThreadById(threadId);
				if (ect == null){
					return;
				}

				ArrayList<EnterpriseRecipient> recipients = ect.getRecipients();
				recipients.addAll(enAddedRecip);
				ect.setRecipients(recipients);
				enConversationHelper.createOrUpdateThread(ect);
				StringBuilder sb = new StringBuilder();
				// Wording depends on the count: one gives "A has", two "A and B have", and more "A
				// and N others have" with N one less than the count. Four additions give "A and 3
				// others have joined" plus the subject.
				if(enAddedRecip.size() == 1){
					sb.append(enAddedRecip.get(0).getName()).append(" has");
				}else if(enAddedRecip.size() == 2){
					sb.append(enAddedRecip.get(0).getName()).append(" and ").
							append(enAddedRecip.get(1).getName()).append(" have");
				}else{
					sb.append(enAddedRecip.get(0).getName()).append(" and ")
					.append(enAddedRecip.size() - 1).append(" others have");
				}
				sb.append(" joined ").append(ect.getSubject());
				
				ConversationMessage cMessage = new ConversationMessage();
				cMessage.setDeliveryStatus(0);
				cMessage.setType(1052);
				cMessage.setMyself(true);
		        cMessage.setText(sb.toString());
		        cMessage.setThreadId(ect.getId());
		        cMessage.setTimestamp(DateUtil.getCurrentDate());
		        enConversationHelper.createOrUpdateMessage(cMessage);

				// Post an ack token for this thread
				UnackToken token = new UnackToken();
				token.setMain(UnackToken.CHAT);
				HashSet<Integer> tokenInfo = new HashSet<Integer>();
				tokenInfo.add(UnackToken.ENTERPRISE_CHAT );
				token.setSub(tokenInfo);
				token.setRefId(ect.getId());
				List<UnackToken> tokenList = new ArrayList<UnackToken>(1);
				tokenList.add(token);
				EventBus.getDefault().post(tokenList);
				loadEnRecip();
			}
		};
		
		// Mirrors the add handler: removes each returned recipient from the stored thread through
		// list equality, saves it and records a type 1053 message.
		enDelRecipHandler = new AbstractHandler(this, new HashMap<String, Object>()) {
			
			@Override
			public void myHandleMessage(Message msg) {
				if(TalkSGUtil.shouldShowErrMsg(context, getBsonObj(), R.string.err_msg_remove_recip) ){
					return;
				}
				
				if(getErrCode() != 0){
					return;
				}
				TalkSGUtil.i("enDelRecip result is success.");
				@SuppressWarnings("unchecked")
				List<EnterpriseRecipient> enDelRecip = (List<EnterpriseRecipient>)getParams().get("delRecip");
				EnConversationThread ect = enConversationHelper.getThreadById(threadId);
				if (ect == null){
					return;
				}
				ArrayList<EnterpriseRecipient> recipients = ect.getRecipients();
				for(EnterpriseRecipient delRecip : enDelRecip){
					recipients.remove(delRecip);
				}
				
				ect.setRecipients(recipients);
				enConversationHelper.createOrUpdateThread(ect);
				StringBuilder sb = new StringBuilder();
				// Same counting rule as for adds: three removals give "A and 2 others were removed
				// from" plus the subject.
				if(enDelRecip.size() == 1){
					sb.append(enDelRecip.get(0).getName()).append(" was");
				}else if(enDelRecip.size() == 2){
					sb.append(enDelRecip.get(0).getName()).append(" and ").
							append(enDelRecip.get(1).getName()).append(" were");
				}else{
					sb.append(enDelRecip.get(0).getName()).append(" and ")
					.append(enDelRecip.size() - 1).append(" others were");
				}
				sb.append(" removed from ").append(ect.getSubject());
				
				ConversationMessage cMessage = new ConversationMessage();
				cMessage.setDeliveryStatus(0);
				cMessage.setType(1053);
				cMessage.setMyself(true);
		        cMessage.setText(sb.toString());
		        cMessage.setThreadId(ect.getId());
		        cMessage.setTimestamp(DateUtil.getCurrentDate());
		        enConversationHelper.createOrUpdateMessage(cMessage);

				// Post an ack token for this thread
				UnackToken token = new UnackToken();
				token.setMain(UnackToken.CHAT);
				HashSet<Integer> tokenInfo = new HashSet<Integer>();
				tokenInfo.add(UnackToken.ENTERPRISE_CHAT );
				token.setSub(tokenInfo);
				token.setRefId(ect.getId());
				List<UnackToken> tokenList = new ArrayList<UnackToken>(1);
				tokenList.add(token);
				EventBus.getDefault().post(tokenList);
				loadEnRecip();
			}
		};
	}
	
	/**
	 * Turns a list position into an index in the adapter's group or people list. The layout
	 * assumed here is group header, groups, people header, people, with no group header when there
	 * are no groups. Removing oneself is refused with a dialog before any confirmation.
	 */
	void removeParticipant(int fPosition) {
		
		final int fViewType = enInfoAdapter.getItemViewType(fPosition);
		EnterpriseRecipient recip = (EnterpriseRecipient) enInfoAdapter.getItem(fPosition);
		if(recip.getContactId().equals(myId)){
			AlertDialog.Builder builder = new AlertDialog.Builder(EnConversationInfoActivity.this);
			builder.setTitle("Operation is not allowed")
					.setMessage("You are not allowed to remove yourself from conversation.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			builder.create().show();
			return;
		}
		String recipname = recip.getName();
		// Copied into a final local so the dialog's listener can use it.
		final String threadId = this.threadId;

		AlertDialog.Builder builder = new AlertDialog.Builder(
				EnConversationInfoActivity.this);
		builder.setTitle("Delete Recipients")
				.setMessage(
						"Are you sure you want to remove " + recipname
								+ " from conversation?")
				.setPositiveButton(
						"Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								
								
								EnterpriseRecipient er = null;
								List<EnterpriseRecipient> enData = null;
								switch(fViewType){
								case 0:
									break;
								case 1:
									TalkSGUtil.d("g index = " + (fPosition - 1));
									// Groups start right after the header at position 0, so the
									// index is position minus 1, and position 1 is the first
									// group.
									enData = enInfoAdapter.getGroupData();
									er = (EnterpriseRecipient) enData
											.remove(fPosition - 1);
									// The row disappears locally before the server confirms;
									// enDelRecipHandler reloads from storage afterwards.
									enInfoAdapter.notifyDataSetChanged();

									break;
								default:
									// Without groups the people header sits at 0, so the index is
									// position minus 1. Otherwise the two headers and all groups
									// come first: with 3 groups, position 6 maps to people index 6
									// - 2 - 3 = 1.
									if(enInfoAdapter.getGroupData().size() == 0){
										TalkSGUtil.d("p index = " + (fPosition - 1));
										enData = enInfoAdapter.getPeopleData();
										er = (EnterpriseRecipient) enData
												.remove(fPosition - 1);
									}else{
										TalkSGUtil.d("p index = " + ( (fPosition - 2) - enInfoAdapter.getGroupData().size()));
										enData = enInfoAdapter.getPeopleData();
										er = (EnterpriseRecipient) enData
												.remove((fPosition - 2) - enInfoAdapter.getGroupData().size());
									}
									enInfoAdapter.notifyDataSetChanged();
									break;
								}

					    		List<EnterpriseRecipient> delRecip = new ArrayList<EnterpriseRecipient>(1);
					    		delRecip.add(er);
					    		Map<String, Object> dataMap = new HashMap<String, Object>();
					    		// Task type 54, with the delete handler under delRecipHandler;
					    		// that handler reads the same list back as delRecip.
					    		dataMap.put("task_type", 54);
					    		dataMap.put("threadId", threadId);
					    		dataMap.put("delRecip", delRecip);
					    		dataMap.put("delRecipHandler", enDelRecipHandler);
					    		MessageProcessingTask task = new MessageProcessingTask(EnConversationInfoActivity.this);
					    		task.execute(new Map[]{dataMap});
								dialog.dismiss();
							}
						}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.create().show();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.conversation_info_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.mi_con_info_menu_add){
        	addParticipant();
        	return true;
		}
        return super.onOptionsItemSelected(item);
    }
	

	private void addParticipant(){
		// A persistence time at or before now, including 0 for not set, goes straight to the
		// picker. A future one first shows a notice through showRequestPermissionsDialog, whose OK
		// opens the picker.
		if(ect.getPersistentExpire() <= System.currentTimeMillis()){
			gotoAddressBook();
		}else{
			DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gotoAddressBook();
				}
			};

 			AlertDialog addRecipDialog = new AlertDialog.Builder(this).setTitle("Add new recipients")
 				.setMessage(getResources().getString(R.string.imsg_add_new_recip_in_pchat))
 				.setPositiveButton("OK", o)
 				.create();
 			showRequestPermissionsDialog(addRecipDialog);
		}

	}
	
	private void gotoAddressBook(){
		// Passes the current recipients as preselected; the picked items come back through
		// EnRecipientCollectionSingleton under request code 20001.
		startActivityForResult(AddressBookNewActivity_.intent(this).selectedEnRecips(ect.getRecipients()).nextActivity(4).pickerMode(true).isCallingActivityConversationInfoActivity(true).addMode(true).get(), 20001);
	}

	/**
	 * Zero means no persistence and shows "Not set"; any other value prints ect's persistence time
	 * as dd MMM yyyy hh:mm a.
	 */
	private void setPersistentText(final long persistentExpire) {
		if (persistentExpire != 0) {
			DateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm a");
			tvPersistentuntilLabel.setText(formatter.format(ect.getPersistentExpire()));
		} else {
			tvPersistentuntilLabel.setText("Not set");
		}
	}
	
	/**
	 * The creator sees the label from TalkSGUtil. Others get one of four fixed strings for modes
	 * 1, 2, 3 and 0, and any other mode leaves the label unchanged.
	 */
	private void setReplyModeText() {
		if(iCreator){
			tvReplyModeLabel.setText(TalkSGUtil.getReplyModeItemLabel(context, ect.getReplyMode()));
		}else{
			if(ect.getReplyMode() == 1){
				tvReplyModeLabel.setText(getResources().getString(R.string.reply_to_all_regular));
			}else if(ect.getReplyMode() == 2){
				tvReplyModeLabel.setText(getResources().getString(R.string.no_reply_regular));
			}else if(ect.getReplyMode() == 3){
				tvReplyModeLabel.setText(getResources().getString(R.string.reply_to_sender_this_chat));
			}else if(ect.getReplyMode() == 0){
				tvReplyModeLabel.setText(getResources().getString(R.string.reply_to_sender_another_chat));
			}	
		}
		
	}

	/**
	 * Same rule as setPersistentText, applied to ect's sticky time.
	 */
	private void setStickyText(final long stickyExpire) {
		if (stickyExpire != 0) {
			DateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm a");
			tvStickyuntilLabel.setText(formatter.format(ect.getStickyExpire()));
		} else {
			tvStickyuntilLabel.setText("Not set");
		}
	}
	
	/**
	 * Refreshes the mute line each time the screen returns, which covers the mute setting screen
	 * closing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ect = enConversationHelper.getThreadById(threadId);
		if(null == ect){
			return;
		}
		setMuteInfo();
	}
	
	/**
	 * Counts from the current minute with seconds and millis cleared: at 10:15:42 a 90 minute
	 * duration gives 11:45:00. Nothing is sent when that equals the stored expiry exactly.
	 */
	private void updatePersistentDuration(int durationInMins) {
		Calendar nextCalendar = Calendar.getInstance();
		nextCalendar.set(Calendar.SECOND, 0);
		nextCalendar.set(Calendar.MILLISECOND, 0);
		long newPersistentExpire = nextCalendar.getTimeInMillis();
		newPersistentExpire += durationInMins*60L*1000L;
		
		// Nothing to do if the new expiry is the same as the old one
		if (newPersistentExpire == ect.getPersistentExpire()) {
			return;
		}

		Map<String, Object> fParams = new HashMap<String, Object>();
		fParams.put("newPersistentExpire", newPersistentExpire);
		fParams.put("threadId", threadId);
		fParams.put("task_type", 257);
		// On success it saves the message and thread built by the task, then reads ect again so
		// the persistence label shows the stored value.
		AbstractHandler handler = new AbstractHandler(this, new HashMap<String, Object>()) {
			
			@Override
			public void myHandleMessage(Message msg) {
				if(getResponseData() != null){
					TalkSGUtil.d("Success persistent duration change.");
					Date now = DateUtil.getCurrentDate();
					ConversationMessage cMessage = (ConversationMessage)getParams().get("cMessage");
					cMessage.setDeliveryStatus(0);
					cMessage.setTimestamp(now);
					
					EnConversationThread ect = (EnConversationThread)getParams().get("enThread");
					ect.setLastUpdated(now);
			        ect.setLastRead(now);
			        
			        enConversationHelper.createMessage(cMessage);       
			        enConversationHelper.createOrUpdateThread(ect);
			      
				    EnConversationInfoActivity.this.ect = enConversationHelper.getThreadById(threadId);
				    setPersistentText(EnConversationInfoActivity.this.ect.getPersistentExpire());
				}else{
					TalkSGUtil.d("Fail persistent duration change.");
				}
			}
			@Override
			public void onPostExecute() {
		        // Post an ack token for this thread
		        UnackToken uAckToken = new UnackToken(UnackToken.CHAT, null, threadId, null);
		        EventBus.getDefault().post(uAckToken.toList());
			}
		};
		fParams.put("changePersistentHandler", handler);
		MessageProcessingTask task = new MessageProcessingTask(this);
		task.execute(new Map[]{fParams});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // Only RESULT_OK results are handled, but the singleton is cleared for every result.
        if (resultCode == RESULT_OK) {
            switch(requestCode){
            	case 40003:
            		// A missing extra gives 0 minutes, which is an expiry at the current minute.
            		int durationInMins = intent.getIntExtra(KEY_DURATION, 0);
            		updatePersistentDuration(durationInMins);
                    break;
	            case 20001:
	            	// Turns picked contacts into people recipients (corg 0) and groups into group
	            	// recipients (corg 1), each tagged with the picker's namespace, roles and
	            	// optional filter id. Contacts equal to the user or already listed, and groups
	            	// already listed, are dropped, so picking only existing members sends nothing.
	            	ArrayList<EnterpriseRecipient> enSelectedRecip = new ArrayList<EnterpriseRecipient>();
	            	for(EnterpriseContactDuo contactDuo : EnRecipientCollectionSingleton.getInstance().getContactDuos() ){
	        			EnterpriseRecipient eRecip = new EnterpriseRecipient();
	        			eRecip.setEnNsId(EnRecipientCollectionSingleton.getInstance().getEnNsId());
	        			eRecip.setContactDuo(contactDuo);
	        			eRecip.getRoles().addAll(EnRecipientCollectionSingleton.getInstance().getRoles());
	        			EnFilter filter = EnRecipientCollectionSingleton.getInstance().getFilter();
	        			eRecip.setFilterId((filter == null) ? null : filter.getFilterId());
	        			eRecip.setCorg(0);

	        			if (!myId.equals(eRecip.getContactId()) && !enPeopleList.contains(eRecip)) {
	        				enSelectedRecip.add(eRecip);
	        			}
	        		}
	        		for(EnterpriseGroupDuo groupDuo : EnRecipientCollectionSingleton.getInstance().getGroupDuos()){
	        			EnterpriseRecipient eRecip = new EnterpriseRecipient();
	        			eRecip.setEnNsId(EnRecipientCollectionSingleton.getInstance().getEnNsId());
	        			eRecip.setGroupDuo(groupDuo);
	        			eRecip.getRoles().addAll(EnRecipientCollectionSingleton.getInstance().getRoles());
	        			EnFilter filter = EnRecipientCollectionSingleton.getInstance().getFilter();
	        			eRecip.setFilterId((filter == null) ? null : filter.getFilterId());
	        			eRecip.setCorg(1);

	        			if (!enGroupList.contains(eRecip)) {
	        				enSelectedRecip.add(eRecip);
	        			}
	        		}
	        		
	        		//Make sure we clear the singleton !!!
	        		EnRecipientCollectionSingleton.getInstance().clear();
	            	
	            	if(enSelectedRecip.size() == 0){
	             		return;
	             	}else{
	             		Map<String, Object> onConstructorData = new HashMap<String, Object>();
	             		// Task type 53 carries the new recipients under addRecip, which
	             		// enAddRecipHandler reads back.
	             		onConstructorData.put("task_type", 53);
	             		onConstructorData.put("threadId", threadId);
	             		onConstructorData.put("addRecip", (List<EnterpriseRecipient>)enSelectedRecip);
	             		onConstructorData.put("addRecipHandler", enAddRecipHandler);
					    MessageProcessingTask task = new MessageProcessingTask(EnConversationInfoActivity.this);
					    task.execute(new Map[]{onConstructorData});
	             	}
	        		break;
	            case 50001:
	            	// Reload after the mute screen; the onResume that follows redraws the status.
	            	ect = enConversationHelper.getThreadById(threadId);
	            	if(null == ect){
	            		return;
	            	}else{
	            		break;
	            	}
	            default: break;
            }
        }
        
		//Make sure we clear the singleton !!!
		EnRecipientCollectionSingleton.getInstance().clear();
    }
	
	/**
	 * Adds the duo's recipient to dest under the same rules as the picker result: people skip the
	 * user and existing people, groups skip existing groups, and other corg values are ignored.
	 */
	private void moveFavouriteRecipDuos(EnterpriseFavouriteRecipientDuo srcRecipDuo, List<EnterpriseRecipient> dest){
		EnterpriseRecipient srcRecip = srcRecipDuo.getEnRecipient();
		switch(srcRecip.getCorg()){
			case 0:{
		 			if (! myId.equals(srcRecip.getContactId()) && !enPeopleList.contains(srcRecip)) {
		 				dest.add(srcRecip);
		 			}
		 			break;
		 		}
		 	case 1:{
		 			if (!enGroupList.contains(srcRecip)) {
		 				dest.add(srcRecip);
		 			}
		 			break;
		 		}
		 		default: break;
		 }
	}

	/**
	 * As a side effect, loads the thread into ect and sets myId from the cached namespace of its
	 * eid. Returns false when the thread is missing, leaving myId unset.
	 */
	boolean checkCreator(){
		this.ect = enConversationHelper.getThreadById(threadId);
		EnConversationThread ect = this.ect;
		if(ect == null){
			return false;
		}
		EnterpriseRecipient creator = ect.getCreator();
		EnNameSpace ns = (EnNameSpace) TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false).get(this.ect.getEid());
		myId = ns.getMyId();
		return ns.getMyId().equals(creator.getContactId());
	}

	/**
	 * Comma-separated ids the server reported as invalid; null until loadInvalidRecipIds gets its
	 * reply.
	 */
	private String invalidIds;
    
    /**
     * Joins every recipient contact id except the user's with commas and drops the trailing comma,
     * so me, a and b give "a,b"; with no other recipients the result is an empty string.
     */
    public String getThreadRecipIds() {
		List<EnterpriseRecipient> recips = ect.getRecipients();
		StringBuilder sb = new StringBuilder();
		if (!recips.isEmpty()) {
			for (EnterpriseRecipient r : recips) {
				if (!myId.equals(r.getContactId())) {
					sb.append(r.getContactId()).append(',');
				}
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		TalkSGUtil.i("loadInvalid   "+sb);
		return sb.toString();
	}

    public void loadInvalidRecipIds() {
    	
        // recipIds joins the thread ids with the alias ids for the log line; the request itself
        // carries only the thread ids.
        String aliasToParse = enContactHelper.getAliasRecipIds();
        TalkSGUtil.d("loadInvalidRecipIds exists:  "+ aliasToParse);
        String threadToParse = getThreadRecipIds();
        TalkSGUtil.d("loadInvalidRecipIds thread:  "+ threadToParse);
        String recipIds = threadToParse ;
        
        if(aliasToParse.length() >0){
        	recipIds = recipIds + ",";
        	recipIds = recipIds + aliasToParse;
        }
        
        TalkSGUtil.i("loadInvalidRecipIds recipIds:  "+ recipIds);
        
        EnGetRecipInfoMessage gent = new EnGetRecipInfoMessage();
		gent.setEid(ect.getEid());
		gent.setSender(myId);
		gent.setRecip(threadToParse);
		// The override runs the base handling first, then keeps the invalid_ids field of the reply
		// for checkIfAllRecipsInvalid.
		engine.addMessage(gent, new EnGetRecipInfoHandler(this){

			@Override
			public void myHandleMessage(Message msg) {
				super.myHandleMessage(msg);
				invalidIds = (String) getBsonObj().get("invalid_ids");
				TalkSGUtil.i("loadInvalidRecipIds callback:  " + invalidIds);
			}
		});
	}
    
    /**
     * Returns false while invalidIds is null or empty. Otherwise it splits both the invalid ids
     * and the thread's other recipient ids on commas and removes the invalid ones. Invalid "a,b"
     * against thread "a,b" leaves nothing and returns true; against "a,b,c" it leaves c and
     * returns false.
     */
    public boolean checkIfAllRecipsInvalid() {
   		TalkSGUtil.d(">>>>> checkIfAllRecipsInvalid");
   
    	if (invalidIds == null || invalidIds.length() == 0) {
    		return false;
    	}
    	
    	// Rebuilds invalidIdList as a side effect, and createNewGroup filters on that list.
    	if (invalidIds.contains(",")) {
			invalidIdList = new ArrayList<>(Arrays.asList(invalidIds.split(",")));
    	}
    	else {
    		invalidIdList = new ArrayList<>(Arrays.asList(new String[] {invalidIds}));
    	}
    	
		TalkSGUtil.d("checkIfAllRecipsInvalid invalid: " + invalidIdList);
    	
    	
		List<String> threadIds;
		String threadRecips = getThreadRecipIds();
    	if (threadRecips.contains(",")) {
    		threadIds = new ArrayList<>(Arrays.asList(threadRecips.split(",")));
    	}
    	else {
    		threadIds = new ArrayList<>(Arrays.asList(new String[] {threadRecips}));
    	}

		TalkSGUtil.d("checkIfAllRecipsInvalid threadIds: " + threadIds);

    	// removeAll drops every occurrence, so an id listed twice in the thread is removed both
    	// times.
    	threadIds.removeAll(invalidIdList);
    	
		TalkSGUtil.d("checkIfAllRecipsInvalid removed: " + threadIds);

    	return threadIds.isEmpty();
	}
}
