/*
 * Lets the user add enterprise contacts to a group under a chosen role. Once the views exist, a
 * recipient picker fragment is placed in send_to_frame. The picker reports each selection change
 * through a Handler, which overwrites selectedEnRecips and enforces the group add limit. Tapping
 * the role row fetches the group's roles once through the messaging engine, caches their names in
 * roleList and shows them in a dialog; setSelectedOption writes the pick into tvRoleSelect. The
 * add button checks that a role and at least one recipient are present, queues an add message with
 * an edit handler and closes the screen without waiting for the reply.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnSelectOptionItemAdapter;
import hello.talksg.activity.base.SampleBaseSherlockFragmentActivity;
import hello.talksg.activity.handler.EnCmEditHandler;
import hello.talksg.activity.handler.EnGetGrpPinsHandler;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.activity.ui.SendToRecipientFragment;
import hello.talksg.activity.ui.SendToRecipientFragment_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.enterprise.EnCmAddGclinkMessage;
import hello.talksg.entity.message.enterprise.EnGetGrpPinsMessage;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.en_add_contact)
public class EnAddContactActivity extends
		SampleBaseSherlockFragmentActivity {
	/**
	 * The subclass fills these extras before onCreate runs. A key absent from the intent leaves
	 * its field null, and groupId and eid are then sent as they are in both outgoing messages.
	 */
	@Extra("group_id")
	String groupId;
	@Extra("group_name")
	String groupName;
	
	@Extra("eid")
	String eid;
	
	/**
	 * Starting selection handed to the picker fragment. Each list the fragment reports replaces it
	 * as a whole, so it may be null until the first report if the extra was absent.
	 */
	@Extra("selected_en_contact")
	ArrayList<EnterpriseRecipient> selectedEnRecips;
	@ViewById(R.id.btn_en_add_contact_action)
	Button btnAddContact;
	@ViewById(R.id.btn_en_add_contact_cancel)
	Button btnCancel;
	@ViewById(R.id.rl_role)
	RelativeLayout rlRole;	
	@ViewById(R.id.tv_role_select)
	TextView tvRoleSelect;
	
	@Bean
	protected MessagingEngine engine;
	
	@Bean
	protected EnSelectOptionItemAdapter selectOptionItemAdapter;
	@Bean
	protected EnContactHelper enContactHelper;
	
	@SystemService
	LayoutInflater inflater;
	
	private Context context = this;
	/**
	 * Role dialog currently on screen, if any; it is replaced each time the dialog is rebuilt.
	 */
	private AlertDialog dialog;
	
	private SendToRecipientFragment sendToFragment;
	/**
	 * Role names kept after the first fetch. While the list is empty, every tap on the role row
	 * asks the engine again.
	 */
	private List<String> roleList = new ArrayList<String>();
	

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getString(R.string.lbl_add_from_directory));
	}

	@AfterViews
	void initViews() {
		// The picker is built only when the layout has send_to_frame; otherwise selectedEnRecips
		// keeps just the value from the extra.
		if (findViewById(R.id.send_to_frame) != null) {
			initSendToFragment();
		}
	}

	private void initSendToFragment() {
		sendToFragment = new SendToRecipientFragment_();
		sendToFragment = SendToRecipientFragment_.builder().build();

        FragmentManager fragmentManager = getSupportFragmentManager();

        Bundle args = new Bundle();
        // The picker starts from the current selection. After an oversized list has been cleared,
        // a rebuild therefore hands it an empty list.
        args.putParcelableArrayList("selected_en_contact",selectedEnRecips);
		args.putInt("next_activity", 8);
		args.putString("label", getString(R.string.lbl_en_contacts));
		sendToFragment.setArguments(args);
		
		// Each change from the picker replaces selectedEnRecips with the bundle's list. If that
		// list holds more entries than GROUP_ADD_MAX, for example one over the limit, the user is
		// warned, the list is emptied and the picker is rebuilt from scratch, so an oversized
		// selection is never kept.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {	
				Bundle b = msg.getData();
				selectedEnRecips = b.getParcelableArrayList("selected_en_recips");
				
				int groupMaxCount = getResources().getInteger(R.integer.GROUP_ADD_MAX);
				String overMessage = String.format(getResources().getString(R.string.GROUP_ADD_OVER_MSG), groupMaxCount);
				if(selectedEnRecips.size() > groupMaxCount) {
					TalkSGUtil.showMessageDialog(context, "", overMessage);
					selectedEnRecips.clear();
					
					initSendToFragment();
				}
			}
		};
		sendToFragment.setSendToChangedHandler(handler);
		// If the commit throws, the exception is logged and handed to TalkSGUtil.restart instead
		// of leaving the frame without a picker.
		try {
            fragmentManager.beginTransaction()
                    .replace(R.id.send_to_frame, sendToFragment)
                    .commit();
		} catch(Exception e) {
			TalkSGUtil.e("Fragment commit exception", e);
			TalkSGUtil.restart(this);
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}	
	

	@Click(R.id.btn_en_add_contact_action)
	void clickOnAddContact() {
		// Validation shows its own message, so the click simply stops here.
		if(completeForProceed() == false) {
			return;
		}			

		EnCmAddGclinkMessage tempMsg = new EnCmAddGclinkMessage();
		tempMsg.setEid(eid);
		tempMsg.setGrpId(groupId);
		tempMsg.setExtIds(enContactHelper.translateEnRecipToString(selectedEnRecips));
		// The role sent is the label text itself; validation has already ensured it is neither
		// empty nor the not-selected label.
		tempMsg.setRole(tvRoleSelect.getText().toString());
		
		// Parameters handed to EnCmEditHandler together with this activity's context, for handling
		// the reply.
		Map<String, Object> callBackParams = new HashMap<String, Object>();
		
		callBackParams.put("en_parent_group_id", groupId);
		callBackParams.put("en_ns_id", TalkSGCommonConstants.enNsId);
		callBackParams.put("process", 100);
		callBackParams.put("type", 0);
		
		EnCmEditHandler cmHandler = new EnCmEditHandler(context, callBackParams);
		engine.addMessage(tempMsg, cmHandler);
		// The screen closes right after queuing, so any reply is handled by cmHandler and not by
		// this activity's views.
		finish();
		
	}

	
	@Click(R.id.btn_en_add_contact_cancel)
	void clickOnCancel() {
		finish();
	}
	
	
	@Click(R.id.rl_role)
	void clickOnSelectRole() {
		loadGroupPIN();
	}
	
	
	@UiThread
	protected void showSelectRoleDialog() {
		// If the fetch returned no roles there is nothing to show, and the tap ends once the
		// progress dialog has closed.
		if(roleList.isEmpty()){
			return;
		}
		
		// Any earlier dialog is closed first so that only one is on screen; the value returned by
		// dismissAlertDialog becomes the stored reference.
		if(dialog!=null){
			dialog = (AlertDialog)TalkSGUtil.dismissAlertDialog(dialog);
		}
		
		View view = inflater.inflate(R.layout.select_role_dialog, null);
						
		// The adapter is a shared bean, so each time the dialog opens it is pointed at this
		// activity and given the current role list.
		selectOptionItemAdapter.setActivity((Activity) context);
		selectOptionItemAdapter.setData(roleList);
		
		ScrollView scrollView= (ScrollView) view.findViewById(R.id.sv_select_role);  
		scrollView.setFocusableInTouchMode(true);
		scrollView.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
		
		ScrollDisabledListView roleListView = (ScrollDisabledListView) view.findViewById(R.id.lv_roles);
		roleListView.setAdapter(selectOptionItemAdapter);
		selectOptionItemAdapter.notifyDataSetChanged();		        
        // The list inside the scroll view does not scroll on its own, so its height is set to fit
        // every row.
        ScrollDisabledListView.updateListViewHeight( roleListView );
                
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener()
        {    
            @Override
            public void onClick(View v)
            {
                TalkSGUtil.dismissAlertDialog(dialog);
            }
        });
        
		dialog = new AlertDialog.Builder(context)
		.setView(view)
		.create();    
		
		TalkSGUtil.showDialog(context, dialog);
		TalkSGUtil.alignDialogTitleCenter(context, dialog);
	}
	

	
	/**
	 * Records a chosen role. The label becomes the role name, shown in the highlight colour, and
	 * that label text is what completeForProceed checks and clickOnAddContact sends; the dialog
	 * then closes.
	 */
	public void setSelectedOption(String role){
		tvRoleSelect.setText(role);
		tvRoleSelect.setTextColor(getResources().getColor(R.color.toktok_blue));
		TalkSGUtil.dismissAlertDialog(dialog);
	}
	
	
	private boolean isRecipientsSelected() {
		if (selectedEnRecips == null || selectedEnRecips.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Only an OK result for request 20001 reaches the picker. Other OK codes are dropped, and
	 * non-OK results go to the superclass. The shared recipient collection is cleared in every
	 * case.
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {

			switch (requestCode) {			
				case 20001:
					sendToFragment.onActivityResult(requestCode, resultCode,
							data);
					break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		EnRecipientCollectionSingleton.getInstance().clear();
	}
	
	
	private void loadGroupPIN(){
		
		if(roleList.isEmpty()){
			TalkSGUtil.showPd(context, "Loading", "Please wait. Loading Roles...", false, true);
			
			EnGetGrpPinsMessage tempMsg = new EnGetGrpPinsMessage();
			tempMsg.setGrpId(groupId);
			tempMsg.setEid(eid);
			
			// onPostExecute closes the progress dialog and fills roleList from the keys of the
			// role-to-PIN map. It does so only if roleList is still empty and the map is not, so a
			// second reply cannot duplicate the names.
			EnGetGrpPinsHandler cmHandler = new EnGetGrpPinsHandler(this){
				@Override
				public void onPostExecute(){
					TalkSGUtil.dismissDialog();
					
					if(roleList.isEmpty() && !getRolePinMap().isEmpty()){
						roleList.addAll(getRolePinMap().keySet());
					}
					
					showSelectRoleDialog();
				}
			};
			engine.addMessage(tempMsg, cmHandler);
		}
		else{
			showSelectRoleDialog();
		}
	}
	
	
	/**
	 * The role is checked before the recipients, so the user sees only the first missing item.
	 */
	private boolean completeForProceed(){
		
		if(tvRoleSelect.getText().toString().isEmpty() || tvRoleSelect.getText().equals(getString(R.string.lbl_not_selected))){
			TalkSGUtil.showMessageDialog((Activity) this, null, "Please choose a role.");
			return false;
		}
		
		if(!isRecipientsSelected()) {
			TalkSGUtil.showMessageDialog((Activity) this, null, "Please choose at least one contact.");
			return false;
		}
		
		return true;
	}	
}
