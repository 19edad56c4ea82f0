/*
 * Shows an enterprise group's roles with their invite PINs and opens a detail screen for the role
 * the user taps. Once views are bound, loadGroupPIN shows a progress dialog and queues an
 * EnGetGrpPinsMessage on the messaging engine. The handler's onPostExecute dismisses the dialog
 * and passes the role-to-PIN map, error code and message to updateUI. updateUI sorts the roles
 * into the adapter and shows the first role's PIN in the description. Coming back from the detail
 * screen with request code 70001 reloads the list, so a created or reset PIN shows up.
 */
package hello.talksg.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.ScrollView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnGroupInvitePINItemAdapter;
import hello.talksg.activity.adapter.EnGroupInvitePINItemAdapter_;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.EnGetGrpPinsHandler;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.MessagingEngine;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;
import hello.talksg.entity.message.enterprise.EnGetGrpPinsMessage;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokPropMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.en_group_invite_pin_layout)
public class EnGroupInvitePINActivity extends BaseSherlockActivity
{
	@Extra("eid")
	protected String eid;

	@Extra("group_id")
	protected String groupId;

	@Extra("group_name")
	protected String groupName;
	
	private EnterpriseAliasDuo enAliasDuo;

	@ViewById(R.id.tv_group_invite_pin_descip2)
	protected TextView tvDescription;

	@ViewById(R.id.lv_roles)
	protected ScrollDisabledListView lvRoles;
	
	@ViewById(R.id.sv_group_invite_pins)
	protected ScrollView sv;

	@Bean
	protected MessagingEngine engine;

	/**
	 * Created on the first successful load and reused on reloads, so the PIN click handler is
	 * attached only once.
	 */
	private EnGroupInvitePINItemAdapter mAdpater;
	private Context context;

	@AfterViews
	void afterViews()
	{
		// Must be set before loadGroupPIN, because the progress dialog, the adapter and the detail
		// intent all use context.
		context = this;
		setTitle("Group Invite PIN");
		loadGroupPIN();
	}

	private void loadGroupPIN()
	{
		// The dialog is dismissed in the handler's onPostExecute whether or not the request
		// failed.
		TalkSGUtil.showPd(context, "Loading", "Please wait. Loading Roles & PIN...",
				false, true);
		EnGetGrpPinsMessage msg = new EnGetGrpPinsMessage();
		msg.setGrpId(groupId);
		msg.setEid(eid);
		// The handler exposes the result through getRolePinMap, getErrCode and getErrMsg, which
		// onPostExecute passes straight to updateUI.
		EnGetGrpPinsHandler handler = new EnGetGrpPinsHandler(EnGroupInvitePINActivity.this)
		{
			@Override
			public void onPostExecute()
			{
				TalkSGUtil.dismissDialog();
				EnGroupInvitePINActivity.this.updateUI(getRolePinMap(), getErrCode(), getErrMsg());
			}
		};
		engine.addMessage(msg, handler);

	}

	@UiThread
	protected void updateUI(final Map<String, String> rolePinMap,
			final int errCode, final String errMsg)
	{
		// The adapter and views are touched here, so the work is posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Only error code 0 counts as success; any other code shows an error dialog, using
				// emsg_group_pins_load when the server sent no message.
				if (errCode == 0)
				{
					if (mAdpater == null)
					{
						mAdpater = EnGroupInvitePINItemAdapter_.getInstance_(context);
        	        	lvRoles.setAdapter(mAdpater);
        	        	// Each tap delivers the role and its PIN in the message Bundle; the PIN
        	        	// can be empty, in which case the detail screen offers to create one.
        	        	mAdpater.setPinClickHandler(new Handler() {
        	        		public void handleMessage(Message msg) {
        	        			String pin = TalkSGUtil.getStringValue(msg.getData(), "pin");
        	        			String role  = TalkSGUtil.getStringValue(msg.getData(), "role");
        	        			
        	        			Intent intent = EnInvitePINDetailActivity_.intent(context)
        	        					.eid(eid)
        	        					.groupId(groupId)
        	        					.groupName(groupName)
        	        					.pin(pin)
        	        					.role(role)
        	        					.get();
        	        			
        	        			// 70001 must match the request code checked in onActivityResult,
        	        			// or returning will not reload.
        	        			startActivityForResult(intent, 70001);
        	        		}
        	        	});
					}
					List<String> roles = new ArrayList<String>();
					// Roles come from the map keys and are sorted by natural String order, so
					// {"Staff", "Admin"} lists as Admin, Staff.
					roles.addAll(rolePinMap.keySet());
					Collections.sort(roles);
					
					mAdpater.setData(roles);
					mAdpater.setRolePinMap(rolePinMap);
					mAdpater.notifyDataSetChanged();
					// Called after the adapter has its new data, so it works from the current
					// rows.
					ScrollDisabledListView.updateListViewHeight(lvRoles);
					TalkSGUtil.scrollToTop(sv);
					// With an empty map the description keeps its previous text.
					if (roles.size() > 0)
						updatePINDescrip(roles.get(0), rolePinMap.get(roles.get(0)));
				}
				else
				{
					TalkSGUtil.showMessageDialog(
							context,
							"Error",
							(errMsg == null ? getResources().getString(
									R.string.emsg_group_pins_load) : errMsg));
				}
			}
		});
	}

	private void updatePINDescrip(String role, String pin) {
		// Fills the lbl_group_invite_pin_descip2 template with the role first and the PIN second.
		tvDescription.setText(TokTokPropMgr.getMessage(
				getString(R.string.lbl_group_invite_pin_descip2), new String[]{role, pin}));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code, including a cancelled one, triggers the reload.
		if (requestCode == 70001) {
			loadGroupPIN();
		}
	}
}
