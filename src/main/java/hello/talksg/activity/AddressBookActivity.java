/*
 * Hosts AddressBookFragment, turns the caller's extras into fragment arguments, then collects what
 * the user picks and returns it to the caller. Enterprise picks live in selectedEnRecips and end
 * in doneSelectContacts, which may first send the user to role selection. Private picks live in
 * selectedContacts plus two Long-keyed maps and end in donePvtSelectContacts, which enforces a
 * recipient limit before returning. The getters and setters hand out and take the live
 * collections, so whoever calls them works on the same instances this activity later returns.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import hello.talksg.R;
import hello.talksg.activity.base.SampleBaseSherlockFragmentActivity;
import hello.talksg.activity.ui.AddressBookFragment;
import hello.talksg.activity.ui.AddressBookFragment_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@SuppressWarnings("deprecation")
@EActivity(R.layout.address_book_activity_main_layout)
public class AddressBookActivity extends SampleBaseSherlockFragmentActivity {
	
	private AddressBookFragment addressBookFragment;
	
	@Bean
	protected MessagingEngine engine;
	
	@Extra("selected_contacts")
	protected ArrayList<Contact> selectedContacts = new ArrayList<Contact>();

	@Extra("selected_en_recips")
	protected ArrayList<EnterpriseRecipient> selectedEnRecips = new ArrayList<EnterpriseRecipient>();
	
	/**
	 * Insertion-ordered, so the private recipients are appended to the result in the order they
	 * were put in.
	 */
	public HashMap<Long, Contact> selectedPvtRecipsMap = new LinkedHashMap<Long, Contact>();
	
	/**
	 * Only read in add mode, where its values are both merged into selected_contacts and sent on
	 * their own as added_contacts.
	 */
	public HashMap<Long, Contact> addModeSelectedContactsMap = new HashMap<Long, Contact>();

	@Extra("next_activity")
	protected int nextActivity = 0;

	@Extra("is_picker_mode")
	protected boolean pickerMode = false;
	
	@Extra("admin_mode_on")
	protected boolean adminModeOn = true;
	
	@Extra("alias_mode_on")
	protected boolean aliasModeOn = true;
	
	@Extra("fav_mode_on")
	protected boolean favouriteModeOn = true;
	
	@Extra("is_add_mode")
	protected boolean addMode = false;
	
	@Extra("is_ts_mode")
	protected boolean tsModeOnly = false;
	
	@Extra("is_search")
	protected boolean isSearch = false;
	
	@Extra("group_id")
	protected String groupId = null;
	
	@Extra("group_name")
	protected String groupName = null;
	
	@Extra("group_is_admin_group")
	protected boolean groupIsAdminGroup = false;
	
	@Extra("request_for_roles")
	protected ArrayList<String> requestForRoles = null;
	
	@Extra("isCallingActivityEnComposeNewMessage")
	boolean isCallingActivityEnComposeNewMessage = false;
	
	@Extra("isCallingActivityEnAddContact")
	boolean isCallingActivityEnAddContact = false;
	
	@Extra("isCallingActivityEnComposeNewVote")
	boolean isCallingActivityEnComposeNewVote = false;
	
	@Extra("isCallingActivityEnMyGroupCreate")
	boolean isCallingActivityEnMyGroupCreate = false;
	
	@Extra("isCallingActivityAddressBook")
	boolean isCallingActivityAddressBook = false;
	
	@Extra("isCallingActivityConversationInfoActivity")
	boolean isCallingActivityConversationInfoActivity = false;
	
	@Extra("isCallingActivityEnConversationInfoGroupDetail")
	boolean isCallingActivityEnConversationInfoGroupDetail = false;
	
	public AddressBookFragment getAddressFragment() {
		return this.addressBookFragment;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(addressBookFragment!=null){
			// Gives the fragment a new, empty selection index record on every resume, so a return
			// from another screen starts with no indexes marked.
			addressBookFragment.selectedContactIndexes=new SparseArray<Boolean>();
		}
	}

	@AfterViews
	public void afterViews() {
		
			TalkSGUtil.d("Update UI Design ==> SampleAddressBookActivity onActivityCreated()");

			// The fragment is only created when the layout has its container. Some argument keys
			// below differ from the extra names, such as is_picker_mode becoming en_picker_mode
			// and selected_contacts becoming selectedContacts, so the fragment must read these
			// names.
			if (findViewById(R.id.address_book_fragment) != null) {
				addressBookFragment = new AddressBookFragment_();

				Bundle args = new Bundle();
				args.putBoolean("en_picker_mode", pickerMode);
				args.putBoolean("isSearch", isSearch);
				args.putInt("next_activity", nextActivity);
				args.putParcelableArrayList("selectedContacts", selectedContacts);
				args.putParcelableArrayList("selected_en_recips", selectedEnRecips);
				args.putBoolean("tsModeOnly", tsModeOnly);
				args.putBoolean("addMode", addMode);
				args.putBoolean("alias_mode_on", aliasModeOn);
				args.putBoolean("admin_mode_on", adminModeOn);
				args.putBoolean("fav_mode_on", favouriteModeOn);
				args.putString("group_id", groupId);
				args.putString("group_name", groupName);
				args.putBoolean("group_is_admin_group", groupIsAdminGroup);
				args.putStringArrayList("request_for_roles", requestForRoles);
				args.putBoolean("isCallingActivityEnComposeNewMessage", isCallingActivityEnComposeNewMessage);
				args.putBoolean("isCallingActivityEnAddContact", isCallingActivityEnAddContact);
				args.putBoolean("isCallingActivityEnComposeNewVote", isCallingActivityEnComposeNewVote);
				args.putBoolean("isCallingActivityEnMyGroupCreate", isCallingActivityEnMyGroupCreate);
				args.putBoolean("isCallingActivityAddressBook", isCallingActivityAddressBook);
				args.putBoolean("isCallingActivityConversationInfoActivity", isCallingActivityConversationInfoActivity);
				args.putBoolean("isCallingActivityEnConversationInfoGroupDetail", isCallingActivityEnConversationInfoGroupDetail);
				addressBookFragment.setArguments(args);
				try{
					getSupportFragmentManager().beginTransaction().add(R.id.address_book_fragment, addressBookFragment).commit();
				}catch(Exception e){
					// A failed commit is logged and handed to TalkSGUtil.restart rather than
					// leaving the screen without its fragment.
					TalkSGUtil.e("Fragment commit exception", e);
					TalkSGUtil.restart(this);
				}
			}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (addressBookFragment != null) {
			// Results are forwarded to the fragment only, and are dropped when it was never
			// created.
			addressBookFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void showRequestPermissionsDialog(AlertDialog alertDialog) {
		TalkSGUtil.showDialog(this, alertDialog);
	}

	@Override
	public void doProcessWithGrantedPermissions(int requestCode) {
		// Only request code 9001 leads to a contact sync; other granted codes are ignored here.
		if (requestCode == 9001) {
			TalkSGUtil.d("Call doContactSync from AddressBookActivity.");
			TalkSGUtil.doContactSync(this);
		}
	}
	
	public void doneSelectContacts() {
		EnRecipientCollectionSingleton enRecipientCollectionSingleton = EnRecipientCollectionSingleton.getInstance();
		// Any group picked among the enterprise recipients sends the user to EnRoleSelectActivity
		// first, with the current namespace id and the current picks. Its result, under code
		// 20001, is forwarded to the fragment by onActivityResult.
		if(enRecipientCollectionSingleton.getGroupDuos().size() > 0){
			Intent i = new Intent(this, EnRoleSelectActivity_.class);
			i.putExtra("en_ns_id", TsCacheHelper_.getInstance_(this).getCurrentNs(false).getNsId());
			i.putParcelableArrayListExtra("selected_en_recips", selectedEnRecips);
			startActivityForResult(i, 20001);
		}else{
			// For next activity 5 or 6 an empty OK result is set; the selected recipients are not
			// attached in that case.
			if(nextActivity==5||nextActivity==6){
				setResult(RESULT_OK, new Intent());
				clearEnAddrBookActivity();
			}else{
				backToComposePage();
			}
		}
	}

	/**
	 * back to message/vote compose page
	 */
	private void backToComposePage() {
		// The class chosen below only names the Intent; setResult hands it back to the caller and
		// does not start that activity. Next activity 3 picks the vote compose screen, 8 the add
		// contact screen and any other value the message compose screen.
		Intent intent = null;
		if (addMode) {

			intent = new Intent(this, EnConversationInfoActivity_.class);
		} else {
			switch (nextActivity) {
			case 3:
				intent = new Intent(this, EnComposeNewVoteActivity_.class);
				break;
			case 8:
				intent = new Intent(this, EnAddContactActivity_.class);
				break;
			default:
				intent = new Intent(this, EnComposeNewMessageActivity_.class);
				break;
			}
		}
		intent.putParcelableArrayListExtra("selected_en_recips", selectedEnRecips);
		setResult(RESULT_OK, intent);
		
		clearEnAddrBookActivity();
	}

	/**
	 * notify the registered address book handlers and clear them
	 */
	private void clearEnAddrBookActivity() {
		// Each registered handler gets one empty Message. The set is then emptied so the same
		// handlers are not notified again by a later call.
		for(Handler handler : TalkSGUtil.enAddrBookHandlerSet){
	        handler.sendMessage(new Message());
		}
		TalkSGUtil.enAddrBookHandlerSet.clear();
	}

	public void donePvtSelectContacts() {
		
		if (selectedContacts == null) {
			selectedContacts = new ArrayList<Contact>();
		}
		
		// Remembers the size before merging so a rejected selection can be rolled back to what the
		// caller passed in.
		int baseSize = selectedContacts.size();
		if (addMode) {
			TalkSGUtil.i("addModeSelectedContactsMap is " + addModeSelectedContactsMap);
			selectedContacts.addAll(addModeSelectedContactsMap.values());
		}
		
		if(selectedPvtRecipsMap!=null){
			selectedContacts.addAll(selectedPvtRecipsMap.values());
		}
		// A total of 30 or more is rejected, so 29 is the limit shown in the dialog. Example: 20
		// passed in plus 12 picked gives 32, the dialog shows, and subList(20, 32) is cleared to
		// leave the original 20.
		if (selectedContacts.size() >= 30) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Too many contacts")
					.setMessage("You can only have up to 29 recipients in one conversation. Please remove some and try again.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			selectedContacts.subList(baseSize, selectedContacts.size()).clear();
			return;
		}
		
		Intent intent = null;
		if (addMode) {

			// Add mode returns towards ConversationInfoActivity_ here, while backToComposePage
			// uses EnConversationInfoActivity_ for the enterprise path.
			intent = new Intent(this, ConversationInfoActivity_.class);
		} else {
			switch (nextActivity) {
			case 3:
				intent = new Intent(this, EnComposeNewVoteActivity_.class);
				break;
			case 8:
				intent = new Intent(this, EnAddContactActivity_.class);
				break;
			default:
				intent = new Intent(this, EnComposeNewMessageActivity_.class);
				break;
			}
		}

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("selected_contacts", selectedContacts);

		if (addMode) {
			// A fresh list limits added_contacts to just the contacts picked in add mode, apart
			// from those already in selected_contacts.
			ArrayList<Contact> contactsToAdd = new ArrayList<Contact>();
			contactsToAdd.addAll(addModeSelectedContactsMap.values());
			bundle.putParcelableArrayList("added_contacts", contactsToAdd);
		}

		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void setSelectedRecipients(ArrayList<EnterpriseRecipient> selectedRecipients){
		selectedEnRecips = selectedRecipients;
	}
	
	public void removeContactFromSelectedRecipt(String contactId) {
		// Only recipients with corg 0 are compared by contact id. The loop stops at the first
		// match, so a duplicate id leaves later copies in the list, and stopping also avoids
		// stepping past the element that shifts into the removed slot.
		for (int i = 0; i < selectedEnRecips.size(); i++) {
			EnterpriseRecipient recipient = selectedEnRecips.get(i);
			if (recipient.getCorg() == 0) {
				if(recipient.getContactDuo().getContactId().equals(contactId)){
					selectedEnRecips.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the live list, the same one getSelectedRecipients returns, so changes made through
	 * it are what the next result carries.
	 */
	public ArrayList<EnterpriseRecipient> getSelectedRecipient(){
		return selectedEnRecips;
	}
	
	public void setSelectedPvtRecipients(ArrayList<Contact> selectedRecipients) {
		selectedContacts =  selectedRecipients;
	}
	
	public ArrayList<Contact> getSelectedPvtRecipients() {
		return selectedContacts;
	}
	

	public ArrayList<EnterpriseRecipient> getSelectedRecipients(){
			return selectedEnRecips;
	}
	
	/**
	 * Replaces the map reference, so entries put into the old map afterwards no longer reach
	 * donePvtSelectContacts.
	 */
	public void setSelectedPvtRecipientsMap(LinkedHashMap<Long, Contact> selectedRecipientsMap){
		selectedPvtRecipsMap = selectedRecipientsMap;
	}
	
	public HashMap<Long, Contact> getSelectedPvtRecipientsMap() {
		return selectedPvtRecipsMap;
	}
	public void setAddModeSelectedContactsMap(
			HashMap<Long, Contact> addModeSelectedContacts) {
		addModeSelectedContactsMap = addModeSelectedContacts;

	}

	public HashMap<Long, Contact> getAddModeSelectedContactsMap() {
		return addModeSelectedContactsMap;
	}
}
