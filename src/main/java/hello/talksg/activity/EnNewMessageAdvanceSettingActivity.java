/*
 * Shows advanced options for a new message (sticky duration, acknowledgement, SMS reminder and
 * default reply mode), seeded from launch extras and handed back to the caller as a result when
 * the user leaves. The namespace from the cache helper is read in afterInject, before views exist,
 * and initViews then uses its flags to show or hide each row. Checkbox and dialog callbacks only
 * update fields, and onBackPressed packs those fields into the result intent. The default reply
 * mode works differently: updatePrefReplyMode writes it straight to shared preferences as soon as
 * a choice arrives.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnDurationOptionAdapter;
import hello.talksg.activity.adapter.EnSelectOptionItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.en_new_message_advance_setting)
public class EnNewMessageAdvanceSettingActivity extends BaseSherlockActivity {
	/**
	 * Field defaults stand whenever the launching intent lacks the matching extra, because only
	 * keys that are present get overwritten.
	 */
	@Extra("sticky_duration")
	protected int stickyDuration = 0;
	@Extra("sticky_duration_label")
	protected String stickyDurationLabel = "Off";
	
	@Extra("ack_checked")
	protected boolean ackChecked = false;
	@Extra("sms_reminder_checked")
	protected boolean smsReminderChecked = false;
	
	@Extra("default_reply_mode")
	protected String[] defaultReplyMode;
	
	@Bean
    protected EnSelectOptionItemAdapter replyModeAdapter;
	
	public static final int DEFAULT_DURATION = 1440;
	
	private final static String KEY_DURATION = "duration";

	private AlertDialog dialog;
	
	private AlertDialog replyModeDialog;
	
	/**
	 * Current namespace; its sticky, SMS reminder and forced acknowledgement flags decide which
	 * rows initViews shows.
	 */
	private EnNameSpace ens;
	private Context context;
	
	@ViewById(R.id.cb_sms_reminder)
	CheckBox cbSMSReminder;
	
	@ViewById(R.id.cb_new_msg_ack_mode)
	CheckBox cbAck;
	
	@ViewById(R.id.rl_sms_reminder)
	RelativeLayout rlSMSReminder;
	
	@ViewById(R.id.rl_new_msg_sticky_mode)
	RelativeLayout rlStickyMode;
	
	@ViewById(R.id.rl_new_msg_ack_mode)
	RelativeLayout rlAckMode;
	
	@ViewById(R.id.rl_new_msg_sticky_mode)
	RelativeLayout rlSticky;
	
	@ViewById(R.id.tv_new_msg_sticky_expire)
	TextView tvStickyExpire;
	
	@ViewById(R.id.tv_default_reply_mode)
	TextView tvDefaultReplyMode;
	
	@ViewById(R.id.rl_new_msg_default_reply_mode)
	RelativeLayout rlReplyMode;
	
	@Pref
    protected TalkSGPref_ mPref;
	
	@Bean
	protected EnDurationOptionAdapter durationOptionAdapter;
	
	/**
	 * Set on the first tap of the reply mode row and never cleared, so the result reports true
	 * even if that dialog was closed without a choice.
	 */
	private boolean shouldUpdateReplyMode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the listeners and dialogs built later; onCreate runs before the layout is set,
		// so context is ready when initViews wires the reply mode row.
		context = this;
	}
	
	@AfterInject
	void afterInject() {
		TsCacheHelper_ cacheHelper = TsCacheHelper_.getInstance_(this);
		ens = cacheHelper.getCurrentNs(false);
		
	}
	
	@AfterViews
	void initViews() {
		// Without a namespace nothing below runs: rows keep their layout visibility, the sticky
		// label is not shown, and the reply mode row gets no click listener.
		if(this.ens == null) {
			return;
		}
		
		if(this.ens.isSticky()) {
			rlStickyMode.setVisibility(View.VISIBLE);
		} else {
			rlStickyMode.setVisibility(View.GONE);
		}
		
		if(this.ens.isSmsReminder()){
			rlSMSReminder.setVisibility(View.VISIBLE);
			// Checkbox state is only restored for rows that are shown; hidden rows still send back
			// their incoming value in the result.
			cbSMSReminder.setChecked(smsReminderChecked);
		} else {
			rlSMSReminder.setVisibility(View.GONE);
		}
		
		if(this.ens.isForceAck()){
			rlAckMode.setVisibility(View.VISIBLE);
			cbAck.setChecked(ackChecked);
		} else {
			rlAckMode.setVisibility(View.GONE);
		}

		tvStickyExpire.setText(stickyDurationLabel);
		
		rlReplyMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shouldUpdateReplyMode = true;
				// The returned dialog is kept so that updatePrefReplyMode can dismiss it after a
				// choice.
				replyModeDialog = TalkSGUtil.showDefaultReplyModeDialog(context, EnNewMessageAdvanceSettingActivity.this, dialog, replyModeAdapter);
			}
		});
		
		setUpPrefReplyMode();
	}
	
	@CheckedChange(R.id.cb_sms_reminder)
	void smsReminderCheckedChange(CompoundButton buttonView, boolean isChecked) {
		smsReminderChecked = isChecked;
	}
	
	@CheckedChange(R.id.cb_new_msg_ack_mode)
	protected void ackCheckedChange(CompoundButton buttonView,
			boolean isChecked) {
		ackChecked = isChecked;
	}
	
	@Click(R.id.rl_new_msg_sticky_mode)
	public void stickyDurationClicked() {
		showStickyDialog();
	}

	private void showStickyDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		};

		// Receives the chosen option. The label is stored even when the value is empty, but the
		// duration and the visible text change only for a non-empty value. A value such as " 60 "
		// is trimmed and parsed to 60; a non-numeric value would throw from parseInt.
		Handler optionsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Here dialog is the activity field holding the options dialog, since no parameter
				// shadows it.
				TalkSGUtil.dismissAlertDialog(dialog);

				String durationStr = msg.getData().getString("selectValue");
				String durationLabel = msg.getData().getString("selectLabel");
				stickyDurationLabel = durationLabel;
				if (durationStr != null && !durationStr.isEmpty()) {
					durationStr = durationStr.trim();
					EnNewMessageAdvanceSettingActivity.this.stickyDuration = Integer
							.parseInt(durationStr);
					tvStickyExpire.setText(stickyDurationLabel);
				}
			}
		};

		// The previous dialog goes in with the option list resource, and the result replaces the
		// field, so the handler above dismisses the dialog now on screen.
		dialog = TalkSGUtil
				.showOptionsDialog(
						context,
						dialog,
						R.array.en_sticky_duration,
						optionsHandler, listener, cancelListener, durationOptionAdapter);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaving this screen always reports RESULT_OK with every current value, so backing out keeps
	 * the edits.
	 */
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// The duration goes out as a long even though it arrives as an int extra, so the caller
		// reads it with a long getter.
		returnIntent.putExtra(EnNewMessageAdvanceSettingActivity_.STICKY_DURATION_EXTRA, (long) stickyDuration);
		returnIntent.putExtra(EnNewMessageAdvanceSettingActivity_.STICKY_DURATION_LABEL_EXTRA, stickyDurationLabel);
		returnIntent.putExtra(EnNewMessageAdvanceSettingActivity_.ACK_CHECKED_EXTRA, ackChecked);
		returnIntent.putExtra(EnNewMessageAdvanceSettingActivity_.SMS_REMINDER_CHECKED_EXTRA, smsReminderChecked);
		
		returnIntent.putExtra("update_reply_mode", shouldUpdateReplyMode);
		
		setResult(RESULT_OK, returnIntent);     
		finish();
	}
	
	private void setUpPrefReplyMode() {
		// Looks up the stored reply mode id and shows element 1 of its info array. An empty or
		// unknown id, or an array shorter than two, leaves the text as it was.
		String replyModePref = mPref.defaultReplyMode().get();
		String [] replyModeArray = null;
		if(replyModePref != null && replyModePref.length() > 0){
			replyModeArray = TalkSGUtil.getReplyModeInfoById(context, replyModePref);
			if(replyModeArray != null && replyModeArray.length > 1) {
				tvDefaultReplyMode.setText(replyModeArray[1]);
			}
		}
	}

	/**
	 * Expects element 0 to be the reply mode id. It is saved, the label is refreshed from that
	 * saved value, and the reply mode dialog is closed. A null array is ignored and leaves the
	 * dialog open.
	 */
	public void updatePrefReplyMode(String[] replyModeArr) {
		if(replyModeArr == null) {
			return;
		}
		
		mPref.defaultReplyMode().put(replyModeArr[0]);
		setUpPrefReplyMode();
		TalkSGUtil.dismissAlertDialog(replyModeDialog);
	}

}
