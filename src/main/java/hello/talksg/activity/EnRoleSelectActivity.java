/*
 * Lets the user pick which roles, within the groups already gathered in
 * EnRecipientCollectionSingleton, should receive a message. initRolesData merges per-group role
 * counts into one ordered map, and the list adapter shows one checkbox per key. An everyone
 * checkbox sets all rows at once and is unchecked by the adapter's handler. On Done the chosen
 * role keys, or "*" for everyone, are written back to the shared singleton, with a confirmation
 * step when none is chosen, and the recipient list passed in is returned as the result.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnAddressBookRoleSelectionAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.entity.dao.enterprise.EnRole;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.en_addr_book_role_select)
public class EnRoleSelectActivity extends BaseSherlockActivity {
	@Extra("en_ns_id")
	String enNsId; // The String Enterprise namespace id
	@Extra("selected_en_recips")
	ArrayList<EnterpriseRecipient> selectedEnRecips;
	
	public static final int NEXT_IS_COMPOSE_NEW_EN_MESSAGE = 1;
	public static final int NEXT_IS_COMPOSE_NEW_EN_VOTE = 3;
	public static final int NEXT_IS_EN_CONVERSATION_INFO = 4;
	public static final int NEXT_IS_EN_FAVOURITE = 5;
	public static final int NEXT_IS_EN_ALIAS = 6;
	public static final int NEXT_IS_EN_ADMIN_GROUP = 7;
	public static final int NEXT_IS_ADD_TO_ADMIN_GROUP = 8;

	public static final String BUNDLE_KEY_SELECTED_EN_ROLE = "selected_en_role";
	public static final String BUNDLE_KEY_IS_ROLE_SELECTED = "is_en_role_selected";
	public static final String BUNDLE_KEY_NEXT_ACTIVITY = "next_activity";
	
	EnAddressBookRoleSelectionAdapter mAdapter;

	@ViewById(R.id.lv_en_addr_book_role_select)
	ListView lvRoles;
	
	@ViewById(R.id.cb_en_addr_book_everyone)
	CheckBox cbEveryone;
	
	/**
	 * Passed to the adapter; any message it receives unchecks the everyone box, whatever the
	 * message holds.
	 */
	Handler handler;

	/**
	 * Maps each role key to its count; dataKeys holds the same keys in the same order, so row i
	 * matches dataKeys.get(i).
	 */
	private HashMap<String, Integer> data;
	private List<String> dataKeys;
	private Context context = this;
	/**
	 * Number of groups in the singleton, passed on to the adapter.
	 */
	private int groupCount = 0;
	
	@AfterViews
	void initViews() {
		TalkSGUtil.d("EnRoleSelectActivity initViews");
		// The data must exist before the adapter is created, and the handler before the adapter
		// receives it.
		initRolesData();
		initHandler();
		initListView();
	}
	
	@Click(R.id.cb_en_addr_book_everyone)
	protected void checkedChangeCBEveryone() {
		// This is a click handler, not a checked-change one, so the handler's setChecked(false)
		// does not reach it and cannot clear every row.
		changeCBEachRole(cbEveryone.isChecked());
	}

	private void changeCBEachRole(boolean checked) {
		final boolean _checked = checked;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.setCheckBoxStatusList(_checked);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				cbEveryone.setChecked(false);
			}
		};
	}

	private void initListView() {
		mAdapter = new EnAddressBookRoleSelectionAdapter(context, data, groupCount, dataKeys, handler);
		// Every row starts checked.
		mAdapter.setCheckBoxStatusList(true);
		
		lvRoles.setAdapter(mAdapter);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private void initRolesData() {
		EnContactHelper_ contactHelper = EnContactHelper_.getInstance_(context);
		
		data = new LinkedHashMap<String, Integer>();
		HashSet<EnterpriseGroupDuo> groupDuos = EnRecipientCollectionSingleton.getInstance().getGroupDuos();
		this.groupCount = groupDuos.size();
		// Load all roles of the namespace once, before the loop.
		List<EnRole> enRoles = contactHelper.getAllEnRoles(enNsId);
		for (EnterpriseGroupDuo enGroupDuo : groupDuos) {
			// putAll lets a later group replace an earlier count for the same key. If group A
			// yields x→2 and group B yields x→3, a single row x with 3 remains. LinkedHashMap
			// keeps each key at its first-insertion position.
			data.putAll(TalkSGUtil.getRoleCount(enRoles, enGroupDuo.getMeta()));
		}

		dataKeys = new ArrayList<String>();
		dataKeys.addAll(data.keySet());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.done_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mi_done) {
			doneRoleSelection();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void doneRoleSelection() {
		// Roles are cleared first, so pressing Done again replaces the selection rather than
		// adding to it.
		EnRecipientCollectionSingleton.getInstance().getRoles().clear();
		
		if (cbEveryone.isChecked()) {
			// '*' is the key for all the roles.
			EnRecipientCollectionSingleton.getInstance().addRole("*");
		} else {
			List<Boolean> cbStatusList = mAdapter.getCheckBoxStatusList();
			// Relies on the adapter's status list being indexed like dataKeys.
			for (int i = 0; i < dataKeys.size(); i++) {
				if (cbStatusList.get(i)) {
					EnRecipientCollectionSingleton.getInstance().addRole(dataKeys.get(i));
				}
			}
		}
		
		// Reached with no roles only when everyone is off and every row is unchecked.
		if (EnRecipientCollectionSingleton.getInstance().getRoles() == null 
				|| EnRecipientCollectionSingleton.getInstance().getRoles().size() == 0) {
			new AlertDialog.Builder(context)
			.setTitle("Roles is not selected")
			.setMessage("You will need to select one or more roles to send your message to. "
					+ "If you do not select any role, the group will not be added to the recipient list. "
					+ "Do you still want to proceed ?")
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// Confirming drops every collected group, so the message goes out
							// without them.
							EnRecipientCollectionSingleton.getInstance().getGroupDuos().clear();
							
							finishRoleSelection();
						}
					})
			.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							// Declining keeps the activity open; roles stay empty until Done is
							// pressed again.
							dialog.dismiss();
						}
					}).show();
		} else {
			finishRoleSelection();
		}
	}

	private void finishRoleSelection() {
		// Marked as selected even when the groups were just cleared.
		EnRecipientCollectionSingleton.getInstance().setRoleSelected(true);
		// Return the selected recipients to the calling activity.
		Bundle bundle = new Bundle();
		// selectedEnRecips is the list received at launch, returned as is under the same key.
		bundle.putParcelableArrayList("selected_en_recips", selectedEnRecips);

		Intent returnIntent = new Intent();
		returnIntent.putExtras(bundle);
		setResult(RESULT_OK, returnIntent);
        finish();
	}
	
}
