/*
 * Shows the contacts who take part in a vote and lets the user add voters or leave the vote. Once
 * the views are bound, initViews loads the recipients for voteId in the background and passes the
 * list to updateUI, which stores it in contactList and feeds the adapter. The same reload runs
 * after a successful add, and when an event names this vote with an invite sub-type. Adding goes
 * through the address book picker with request code 20001, whose result is sent as a task-type 154
 * map carrying addRecipHandler. Leaving sends a task-type 155 map carrying delRecipHandler.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.adapter.ConversationInfoParticipantListItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.task.LoadVoteRecipTask_;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.entity.Contact;
import hello.talksg.entity.UnackToken;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The conversation_info layout is reused, so the participant list, leave button and add menu item
 * keep their conversation ids.
 */
@EActivity(R.layout.conversation_info)
public class VoteInfoActivity extends BaseSherlockActivity {

	/**
	 * Filled from the "vote_id" extra; initViews copies it into voteId only when it is non-null.
	 */
	@Extra("vote_id")
	protected String voteIdStr;
	private String voteId;

	@ViewById(R.id.lv_con_info_participants)
	protected ListView lvParticipants;
	
	@ViewById(R.id.b_con_info_leave_group)
	protected Button btnLeaveGroup;
	
	@Bean
	protected ConversationInfoParticipantListItemAdapter mAdapter;

	/**
	 * The list that click positions index into and that the picker receives as preselected; it is
	 * replaced by updateUI and by the picker result.
	 */
	private ArrayList<Contact> contactList;
	
	/**
	 * Both handlers are built once in initViews and handed to MessageProcessingTask inside the
	 * task map, so they must exist before either menu action or button click sends a task.
	 */
	private AbstractHandler delRecipHandler;
	private AbstractHandler addRecipHandler;
	
	@AfterViews
	protected void initViews() {
		getSupportActionBar().setTitle("Voters");
		if (voteIdStr != null)
			voteId = voteIdStr;
		
		TalkSGUtil.i("VoteInfo, voteId = " + voteId);
		
		// The recipients load off the UI thread; the callback forwards the list to updateUI, which
		// itself posts to the main thread.
		LoadVoteRecipTask_.getInstance_(this).doInBackground(new UiCallBack<List<Contact>>() {

			@Override
			public void runOnUiThread(List<Contact> result) {
				updateUI(result);
			}
			
		}, new String[] { voteId });
		
		// The handlers are created after the load is started, but before any user action can reach
		// the tasks that need them.
		initAddRecipHandler();
		initDelRecipHandler();

	}

	@ItemClick(R.id.lv_con_info_participants)
	protected void clickOnParticipants(int position) {
		// position indexes contactList, the list last set either by updateUI or by the picker
		// result.
		Contact item = contactList.get(position);
		// type 2 contacts are opened by phone number, all others by id
		if (item.getType() == 2) {
			startActivity(ContactDetailActivity_.intent(this).phone(item.getCanonicalPhone()).get());
	    } else {
	    	startActivity(ContactDetailActivity_.intent(this).contactId(item.getId()).get());
	    }
	}
	
	private void initAddRecipHandler() {
		// The handler is given an empty start map; nothing is put into it here.
		HashMap<String, Object> addRecipTaskStartMap = new HashMap<String, Object>();
		addRecipHandler = new AbstractHandler(this, addRecipTaskStartMap){
			@Override
			public void myHandleMessage(Message msg) {

			      // Only a response equal to "SUCCESS", ignoring case, reloads the voters; any
			      // other response leaves the shown list as it is.
			      if (getResponseData().equalsIgnoreCase("SUCCESS")){
			    	 TalkSGUtil.i("addRecip result is success.");
			    	 
			    	// Reloads the list for the same voteId so that the newly added voters appear
			    	// through updateUI.
			    	LoadVoteRecipTask_.getInstance_(context).doInBackground(new UiCallBack<List<Contact>>() {

						
						@Override
						public void runOnUiThread(List<Contact> result) {
							updateUI(result);
						}
						
					}, new String[] { voteId });


			         
			      }
			        
			}
			
		};
		
	}
	
	private void initDelRecipHandler() {
		HashMap<String, Object> delRecipTaskStartMap = new HashMap<String, Object>();
		delRecipHandler = new AbstractHandler(this, delRecipTaskStartMap){
			@Override
			public void myHandleMessage(Message msg) {

			      if (getResponseData().equalsIgnoreCase("SUCCESS")){
			    	 TalkSGUtil.i("delRecip result is success.");
			         // After a successful leave the user is sent to the home activity instead of
			         // staying on this vote.
			         TalkSGUtil.showHomeActivity(context, String.valueOf(String.valueOf(1)), false);
			      }
			        
			}
			
		};
		
	}

	@Click(R.id.b_con_info_leave_group)
	protected void clickOnLeaveGroup() {
		
			// Only the Yes button sends the leave task; No just dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Exit Confirmation")
				.setMessage("Confirm to leave group?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						HashMap<String, Object> msgMap = new HashMap<String, Object>();
						// task type 155: leave the vote
						msgMap.put("task_type", 155);
						// The task reads the vote id and the reply handler from this map by key,
						// so these key strings must stay as they are.
						msgMap.put("voteId", voteId);
						msgMap.put("delRecipHandler", delRecipHandler);
						new MessageProcessingTask(VoteInfoActivity.this).execute(msgMap);
						
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu holds the add item that onOptionsItemSelected routes to
		// addParticipant.
		getSupportMenuInflater().inflate(R.menu.conversation_info_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		      case R.id.mi_con_info_menu_add:
		    	  addParticipant();
		    	  return true;
		      default:
		          return super.onOptionsItemSelected(item);
		    }
	}

	private void addParticipant() {
		// Opens the picker in add mode with the current voters preselected; 20001 is the request
		// code that onActivityResult matches.
		startActivityForResult(AddressBookActivity_.intent(this)
			.selectedContacts(this.contactList)
			.addMode(true)
			.pickerMode(true)
			.tsModeOnly(true)
			.get(), 20001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is RESULT_OK
		if (resultCode == -1) {
			switch (requestCode) {
			case 20001:
				// The picker's full selection replaces contactList even before the server confirms
				// the add.
				this.contactList = data.getParcelableArrayListExtra("selected_contacts");
				
				ArrayList<Contact> contactList_new = data.getParcelableArrayListExtra("added_contacts");
				// A null or empty list of newly added contacts sends no task, so reopening the
				// picker without changes does nothing.
				if (contactList_new != null && contactList_new.size() != 0) {
					HashMap<String, Object> msgMap = new HashMap<String, Object>();
					// task type 154: add recipients to an existing vote
					msgMap.put("task_type", 154);
					msgMap.put("voteId", voteId);
					msgMap.put("addedRecip", contactList_new);
					msgMap.put("addRecipHandler", addRecipHandler);
					new MessageProcessingTask(this).execute(msgMap);
				}
				break;
			default:
				break;
			}
		}
	}
	
	@UiThread
	protected void updateUI(List<Contact> contacts) {
		// A null result is stored as null in contactList, while the adapter gets an empty list so
		// the view shows no rows.
		this.contactList = (ArrayList<Contact>)contacts;
		if (contacts == null) {
			mAdapter.setData(new ArrayList<Contact>());
		} else {
			mAdapter.setData(contacts);
			TalkSGUtil.i("VoteInfo, contactList.size() = " + this.contactList.size());
		}
		
		// The adapter is attached again on every call, then told to redraw with the new data.
		this.lvParticipants.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Scans the tokens in order and reloads the voters only for the first token whose refId equals
	 * voteId and whose sub contains TALKSG_INVITE_PARTICIPANT. Tokens for this vote without that
	 * sub-type are skipped, and the loop then continues.
	 */
	public void onEventMainThread(List<UnackToken> unackTokenList) {
		TalkSGUtil.i("received eventBus event for VoteInfo!");
		
		for (UnackToken unackToken : unackTokenList) {
			if (unackToken.getRefId().equals(voteId)) {
				if (unackToken.getSub().contains(UnackToken.TALKSG_INVITE_PARTICIPANT)) {
					LoadVoteRecipTask_.getInstance_(this).doInBackground(new UiCallBack<List<Contact>>() {

						@Override
						public void runOnUiThread(List<Contact> result) {
							updateUI(result);
						}
						
					}, new String[] { voteId });

					// Stops after one reload, even if later tokens also match.
					break;
				}
			}
		}
	}

}
