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
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Role filter for the groups picked in the online directory. The roles come from the picked group
 * duos themselves (the directory is not stored locally), with the member counts from their meta.
 * The choice is written to the shared recipient singleton and the recipients go back unchanged.
 */
@EActivity(R.layout.en_addr_book_role_select)
public class EnRoleSelectNewActivity extends BaseSherlockActivity {

	@Extra("en_ns_id")
	String enNsId;
	@Extra("selected_en_recips")
	ArrayList<EnterpriseRecipient> selectedEnRecips;

	@ViewById(R.id.lv_en_addr_book_role_select)
	ListView lvRoles;

	@ViewById(R.id.cb_en_addr_book_everyone)
	CheckBox cbEveryone;

	private EnAddressBookRoleSelectionAdapter mAdapter;
	private Map<String, Integer> data;
	private List<String> dataKeys;
	private Context context = this;

	@AfterViews
	void initViews() {
		TalkSGUtil.d("EnRoleSelectNewActivity initViews enNsId=" + enNsId);
		initRolesData();
		Handler uncheckEveryone = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				cbEveryone.setChecked(false);
			}
		};
		mAdapter = new EnAddressBookRoleSelectionAdapter(context, data,
				EnRecipientCollectionSingleton.getInstance().getGroupDuos().size(), dataKeys, uncheckEveryone);
		mAdapter.setCheckBoxStatusList(true);
		lvRoles.setAdapter(mAdapter);
		cbEveryone.setChecked(true);
	}

	/**
	 * A role found in several groups counts the members of all of them.
	 */
	private void initRolesData() {
		data = new LinkedHashMap<String, Integer>();
		for (EnterpriseGroupDuo groupDuo : EnRecipientCollectionSingleton.getInstance().getGroupDuos()) {
			if (groupDuo.getRoles() == null) {
				continue;
			}
			Map<String, Integer> counts = TalkSGUtil.getRoleCount(new ArrayList<String>(groupDuo.getRoles()), groupDuo.getMeta());
			for (String role : new TreeSet<String>(groupDuo.getRoles())) {
				if (role == null || role.isEmpty()) {
					continue;
				}
				Integer count = counts.containsKey(role) ? counts.get(role) : 0;
				Integer previous = data.get(role);
				data.put(role, previous == null ? count : previous + count);
			}
		}
		dataKeys = new ArrayList<String>(data.keySet());
	}

	@Click(R.id.cb_en_addr_book_everyone)
	protected void checkedChangeCBEveryone() {
		mAdapter.setCheckBoxStatusList(cbEveryone.isChecked());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.done_menu, menu);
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
		EnRecipientCollectionSingleton.getInstance().getRoles().clear();
		if (cbEveryone.isChecked()) {
			// '*' stands for all the roles.
			EnRecipientCollectionSingleton.getInstance().addRole("*");
		} else {
			List<Boolean> checked = mAdapter.getCheckBoxStatusList();
			for (int i = 0; i < dataKeys.size(); i++) {
				if (checked.get(i)) {
					EnRecipientCollectionSingleton.getInstance().addRole(dataKeys.get(i));
				}
			}
		}

		if (EnRecipientCollectionSingleton.getInstance().getRoles().isEmpty()) {
			new AlertDialog.Builder(context).setTitle("Roles is not selected")
					.setMessage("You will need to select one or more roles to send your message to. "
							+ "If you do not select any role, the group will not be added to the recipient list. "
							+ "Do you still want to proceed ?")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							EnRecipientCollectionSingleton.getInstance().getGroupDuos().clear();
							finishRoleSelection();
						}
					}).setNegativeButton(android.R.string.no, null).show();
		} else {
			finishRoleSelection();
		}
	}

	private void finishRoleSelection() {
		EnRecipientCollectionSingleton.getInstance().setRoleSelected(true);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("selected_en_recips", selectedEnRecips);
		Intent returnIntent = new Intent();
		returnIntent.putExtras(bundle);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
