/*
 * Shows the recipients picked for a new message and keeps them in step with the address-book
 * picker. Plain contacts and enterprise recipients with getCorg() of 0 appear as chips in the flow
 * layout. Enterprise group recipients (any other getCorg()) go into a separate list under a
 * separator. The starting selection comes from the fragment arguments. The add button or a tap on
 * the flow layout opens the picker, and its OK result replaces the whole selection. Every change
 * to the selection, from the picker or from a context-menu removal, is posted as a Bundle to the
 * handler given to setSendToChangedHandler, so that handler must be set before any change happens.
 */
package hello.talksg.activity.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;

import hello.talksg.R;
import hello.talksg.activity.AddressBookNewActivity_;
import hello.talksg.activity.ContactDetailActivity_;
import hello.talksg.activity.EnContactDetailNewActivity_;
import hello.talksg.activity.adapter.EnGroupRecipientItemAdapter;
import hello.talksg.activity.base.BaseSherlockFragment;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.recip_send_to)
public class SendToRecipientFragment extends BaseSherlockFragment {

	@ViewById(R.id.flowLayout)
	protected FlowLayout flowLayout;
	@ViewById(R.id.ib_new_msg_add_contacts)
	protected ImageButton ibAddRecip;
	@ViewById(R.id.tv_new_msg_to)
	protected TextView tvTo;
	@ViewById(R.id.lv_en_group_recip)
	protected ScrollDisabledListView lvGroupRecips;
	@ViewById(R.id.hl_new_msg_one)
	protected View lvSeperator;
	
	@Bean
	protected ContactHelper contactHelper;
	/**
	 * Receives a Message whose data holds the current selection under "selected_contacts" and
	 * "selected_en_recips"; it is dereferenced on every change.
	 */
	private Handler sendToChangedHandler;
	/**
	 * The chip or group row whose context menu was opened last; onContextItemSelected acts on this
	 * view, not on the menu item.
	 */
	private View menuActionView;
	private static final int MENU_ITEM_CONTACT_DELETE = 102;
	private static final int MENU_ITEM_CONTACT_VIEW = 101;
	private static final int MENU_GROUP_CONTACT = 100;
	private EnGroupRecipientItemAdapter groupRecipAdapter;
	protected List<Contact> selectedContacts;
	protected List<EnterpriseRecipient> selectedEnRecips;
	/**
	 * Passed on to the picker unchanged, and compared with fixed codes to set the picker's mode
	 * flags.
	 */
	protected int nextActivity;
	protected String label;
	/**
	 * The subset of selectedEnRecips with non-zero getCorg(), backing the group list; it is
	 * rebuilt each time a whole enterprise list is laid out.
	 */
	protected List<EnterpriseRecipient> selectedEnGroupRecips = new ArrayList<EnterpriseRecipient>();
	
	public SendToRecipientFragment() {
		
	}
	
	public void setSendToChangedHandler(Handler handler) {
		sendToChangedHandler = handler;
	}
	
	/**
	 * Runs before the views exist, so it only reads state; if there are no arguments, label stays
	 * null and both lists are left for initViews to create.
	 */
	@AfterInject
	void afterInject() {
		if(getArguments() != null) {
			selectedContacts = getArguments().getParcelableArrayList("selected_contact");
			selectedEnRecips = getArguments().getParcelableArrayList("selected_en_contact");
			nextActivity = getArguments().getInt("next_activity");
			label = getArguments().getString("label");
			if(label == null) {
				label = getString(R.string.lbl_en_to);
			}
		}
	}
	
	/**
	 * Contacts win over enterprise recipients: if both lists are non-empty, only the contacts are
	 * shown, with a count caption. Enterprise recipients get the label caption instead. With
	 * neither list, the caption changes only when threadType is 1; otherwise it keeps the layout's
	 * text.
	 */
	@AfterViews
	void initViews() {
		if(selectedEnRecips == null) {
			selectedEnRecips = new ArrayList<EnterpriseRecipient>();
		}
		if(selectedContacts == null) {
			selectedContacts = new ArrayList<Contact>();	
		}
		
		if(selectedContacts!=null && selectedContacts.size()>0) {
			for(Contact contact:selectedContacts) {
				addContactToFlowLayout(contact);
			}
			updateFlowLayout(selectedContacts.size());
		} else if(selectedEnRecips!=null && selectedEnRecips.size()>0) {
			addEnRecipToFlowLayout(selectedEnRecips);
			updateFlowLayout(-1);
		} else {
			if(TalkSGCommonConstants.threadType == 1) {
				updateFlowLayout(-1);
			}
		}
	}
	
	@Click(R.id.ib_new_msg_add_contacts)
	void clickOnAddRecip() {
		callAddressBook(false);
	}
	
	@Click(R.id.flowLayout)
	void clickOnFlowLayout() {
		callAddressBook(true);
	}
	
	/**
	 * A num of 0 or more shows the count caption; -1 shows the label.
	 */
	private void updateFlowLayout(int num) {
		flowLayout.requestLayout();
		updateTvTo(num);
	}
	
	private void addViewToFlowLayout(View view) {
		flowLayout.addView(view);
	}
	
	private void updateTvTo(int num) {
		if(num >= 0) {
			tvTo.setText(getRecipSizeString(num));
		} else {
			tvTo.setText(label);
		}
	}
	
	/**
	 * For example, 3 selected contacts give "To  (3/29): ".
	 */
	private String getRecipSizeString(int num) {
		return "To  (" + num + "/29): ";
	}
	
	/**
	 * The chip keeps its Contact so the context menu can show its name and remove it from
	 * selectedContacts.
	 */
	private void addContactToFlowLayout(Contact contact) {
		MyFontContactTextView textview = new MyFontContactTextView(
				context ,contact);
		textview.setText(contact.getDisplayName());
		registerForContextMenu(textview);
		addViewToFlowLayout(textview);
	}
	
	/**
	 * Splits the list: getCorg() of 0 becomes a chip, anything else goes into the group list. The
	 * adapter is created only on the first call, and the list is registered for context menus only
	 * then; later calls just refresh it.
	 */
	private void addEnRecipToFlowLayout(List<EnterpriseRecipient> lEnRecip) {
		selectedEnGroupRecips.clear();
		for(EnterpriseRecipient enRecip:lEnRecip) {
			if(enRecip.getCorg() == 0) {
				addEnRecipToFlowLayout(enRecip);
			} else {
				selectedEnGroupRecips.add(enRecip);
			}
		}
		
		if(groupRecipAdapter == null) {
			groupRecipAdapter = new EnGroupRecipientItemAdapter(this, selectedEnGroupRecips);
			lvGroupRecips.setAdapter(groupRecipAdapter);
			registerForContextMenu(lvGroupRecips);
			ScrollDisabledListView.updateListViewHeight(lvGroupRecips);
			changeSeperatorVisibility();
		} else {
			updateGroupRecipList();
		}
	}
	
	/**
	 * The subclass queues this on the UI thread, so the adapter, list height and separator update
	 * after the caller returns rather than inline.
	 */
	@UiThread
	protected void updateGroupRecipList() {
		groupRecipAdapter.setData(selectedEnGroupRecips);
		groupRecipAdapter.notifyDataSetChanged();
		ScrollDisabledListView.updateListViewHeight(lvGroupRecips);
		changeSeperatorVisibility();
	}
	
	/**
	 * The separator shows only while the group list has at least one row.
	 */
	private void changeSeperatorVisibility() {
		if(groupRecipAdapter.getCount() > 0) {
			lvSeperator.setVisibility(View.VISIBLE);
		} else {
			lvSeperator.setVisibility(View.GONE);
		}
	}
	
	private void addEnRecipToFlowLayout(EnterpriseRecipient enRecip) {
		MyFontEnRecipTextView textview = new MyFontEnRecipTextView(
				context ,enRecip);
		textview.setText(textview.getName());
		registerForContextMenu(textview);
		addViewToFlowLayout(textview);
	}
	
	/**
	 * Hands the current selection to the picker so it opens with those recipients already chosen;
	 * isSearch is true only when the flow layout itself was tapped.
	 */
	private void callAddressBook(boolean isSearch) {
		Intent intent = AddressBookNewActivity_.intent(context).pickerMode(true).isSearch(isSearch).
				selectedContacts((ArrayList) selectedContacts).
					selectedEnRecips((ArrayList) selectedEnRecips).
					nextActivity(nextActivity).tsModeOnly(nextActivity == 3).
					isCallingActivityEnAddContact(nextActivity == 8).
					isCallingActivityEnComposeNewMessage(nextActivity == 1).
					isCallingActivityEnComposeNewVote(nextActivity == 3).get();
		
		// Started on the host activity with request code 20001, so the result arrives at the
		// activity, which has to pass it on for onActivityResult here to run.
		getActivity().startActivityForResult(intent, 20001);
	}
	
	/**
	 * Any result other than RESULT_OK leaves the selection and the views as they were.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void onActivityResult(int requestCode,
            int resultCode, Intent data) {
		Activity activity = this.activity;
		if(resultCode == Activity.RESULT_OK) {
			// Clears every chip but keeps the first child; for example, with 5 children this
			// removes the 4 from index 1 onward.
			flowLayout.removeViews(1, flowLayout.getChildCount()-1);
			selectedContacts = data.getParcelableArrayListExtra("selected_contacts");
			selectedEnRecips = data.getParcelableArrayListExtra("selected_en_recips");
			
			if(selectedContacts != null) {
				TalkSGUtil.i("selectedContacts size " + selectedContacts.size());
			}
			// A contact result empties the group recipients, and refreshes the group list only if
			// it was ever built. selectedEnRecips keeps whatever the picker returned.
			if(selectedContacts!=null && selectedContacts.size()>0) {
				for(Contact contact:selectedContacts) {
					addContactToFlowLayout(contact);
				}
				updateFlowLayout(selectedContacts.size());
				selectedEnGroupRecips.clear();
				if(groupRecipAdapter != null) {
					updateGroupRecipList();
				}
			} else {
				
				TalkSGUtil.addSelectedEnRecipient(selectedEnRecips);
				
				if(selectedEnRecips != null)
				{
					// Only group recipients (non-zero getCorg()) get a total contact count. A role
					// list containing "*" counts over the group's meta as a whole; otherwise the
					// count uses the given roles.
					for (EnterpriseRecipient enRecip : selectedEnRecips) {
						
						if (enRecip.getCorg() == 0) {
							continue;
						}
						
						if (enRecip.getRoles().contains("*"))
						{
							enRecip.getGroupDuo().setTotalContactCount(TalkSGUtil.findTotalContactsCount(enRecip
								.getGroupDuo().getMeta()));
						}
						else
						{
							enRecip.getGroupDuo().setTotalContactCount(TalkSGUtil.findTotalContactsCountByRoles(
									enRecip.getRoles(), enRecip.getGroupDuo().getMeta()));
						}
					}
				}
				
				// With an empty result the chips stay cleared and the group list is emptied too.
				if(selectedEnRecips == null) {
					selectedEnRecips = new ArrayList<EnterpriseRecipient>();
				}
				addEnRecipToFlowLayout(selectedEnRecips);
				updateFlowLayout(-1);
			} 
			
			// Fires after every OK result, including an empty one.
			sendMessageInSendToChangeHandler();
		}
	}

	/**
	 * Contact and enterprise chips offer View and Remove; a group row offers only Remove. Whatever
	 * the kind, the view is remembered for onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if(v instanceof MyFontContactTextView) {
			MyFontContactTextView contactView = (MyFontContactTextView)v;
			menu.setHeaderTitle("Action for " + contactView.getContact().getDisplayName());
			menu.add(MENU_GROUP_CONTACT, MENU_ITEM_CONTACT_VIEW, 0, "View Contact");
			menu.add(MENU_GROUP_CONTACT, MENU_ITEM_CONTACT_DELETE, 0, "Remove Contact");
			menuActionView = contactView;
		}
		else if (v instanceof MyFontEnRecipTextView)
		{
			MyFontEnRecipTextView enRecipTextView = (MyFontEnRecipTextView) v;
			menu.setHeaderTitle("Action for " + enRecipTextView.getName());
			menu.add(MENU_GROUP_CONTACT, MENU_ITEM_CONTACT_VIEW, 0, "View Contact");
			menu.add(MENU_GROUP_CONTACT, MENU_ITEM_CONTACT_DELETE, 0, "Remove Contact");
			menuActionView = enRecipTextView;
		}
		else if (v instanceof EnRecipRelativeLayout)
		{
			EnRecipRelativeLayout enRecipView = (EnRecipRelativeLayout) v;
			menu.setHeaderTitle("Action for " + enRecipView.getName());
			menu.add(MENU_GROUP_CONTACT, MENU_ITEM_CONTACT_DELETE, 0, "Remove Group");
			menuActionView = enRecipView;
		}
	}
	
	/**
	 * For chips, any item other than View counts as removal. View on an enterprise chip opens
	 * details only when its getCorg() is 0. For group rows, only the delete id acts. Returning
	 * true in every case marks the selection as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(menuActionView instanceof MyFontContactTextView) {
			MyFontContactTextView contactView = (MyFontContactTextView)menuActionView;
			if(item.getItemId() == MENU_ITEM_CONTACT_VIEW) {
				Intent intent = ContactDetailActivity_.intent(context).contactId(
						contactView.getContact().getId()).get();
				
				startActivity(intent);
				
			} else {
				flowLayout.removeView(contactView);
				// List.remove matches by equals, so the chip's Contact must equal the list entry
				// for it to drop out.
				selectedContacts.remove(contactView.getContact());
				updateFlowLayout(selectedContacts.size());
				sendMessageInSendToChangeHandler();
			}
		} else if(menuActionView instanceof MyFontEnRecipTextView) {
			MyFontEnRecipTextView enRecipView = (MyFontEnRecipTextView)menuActionView;
			if(item.getItemId() == MENU_ITEM_CONTACT_VIEW) {
				if (enRecipView.getEnRecip().getCorg() == 0) {
					Intent intent = EnContactDetailNewActivity_
							.intent(context)
							.enNsId(enRecipView.getEnRecip().getEnNsId())
							.enContactId(enRecipView.getEnRecip().getContactDuo().getContactId())
							.enContactName(enRecipView.getEnRecip().getContactDuo().getName())
							.get();
					startActivity(intent);
				}
			} else {
				flowLayout.removeView(enRecipView);
				selectedEnRecips.remove(enRecipView.getEnRecip());
				// Enterprise chips keep the label caption rather than a count, hence -1.
				updateFlowLayout(-1);
				sendMessageInSendToChangeHandler();
			}
		}
		else if (menuActionView instanceof EnRecipRelativeLayout)
		{
			EnRecipRelativeLayout enRecipView = (EnRecipRelativeLayout) menuActionView;
			if(item.getItemId() == MENU_ITEM_CONTACT_DELETE) {
				selectedEnRecips.remove(enRecipView.getEnRecip());
				// Removed from both lists, so the group disappears from the list and from the next
				// picker call and change message.
				selectedEnGroupRecips.remove(enRecipView.getEnRecip());
				updateGroupRecipList();
				sendMessageInSendToChangeHandler();
			}
		}
		return true;
	}
	
	/**
	 * The Bundle keys match the keys read from the picker result; the casts assume both lists are
	 * ArrayLists.
	 */
	private void sendMessageInSendToChangeHandler() {
		Bundle stateBundle = new Bundle();
		stateBundle.putParcelableArrayList("selected_contacts", (ArrayList<? extends Parcelable>) selectedContacts);
		stateBundle.putParcelableArrayList("selected_en_recips", (ArrayList<? extends Parcelable>) selectedEnRecips);
		Message message = new Message();
		message.setData(stateBundle);
		sendToChangedHandler.sendMessage(message);
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
		return false;
	}

	/**
	 * Returning false here means an action mode started with this callback is cancelled, so the
	 * two other callbacks do nothing.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		
	}

}
