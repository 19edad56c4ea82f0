/*
 * Shows one role's invite PIN for a group and lets the user copy, share, create or reset it. The
 * enterprise id, group, role and current PIN arrive as extras. afterViews binds the row click
 * listeners, shows the PIN and, if there is none, prompts to create one shortly after the screen
 * opens. Creating and resetting both send an EnResetSubPinMessage through MessagingEngine after
 * the user confirms. Their handlers take this role's new PIN from the returned map and update pin
 * and the display on the UI thread. Copy and share do nothing unless pin is non-empty; share
 * builds a subject and text body and opens a chooser.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.adapter.EnGroupInvitePINItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.EnResetSubPinHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.message.enterprise.EnResetSubPinMessage;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.en_invite_pin_detail_layout)
public class EnInvitePINDetailActivity  extends BaseSherlockActivity {
	@Extra("eid")
	protected String eid;

	@Extra("group_id")
	protected String groupId;

	@Extra("group_name")
	protected String groupName;
	
	@Extra("pin")
	protected String pin;
	
	@Extra("role")
	protected String role;
	
	@ViewById(R.id.tv_pin)
	protected TextView tvPin;

	@ViewById(R.id.tv_pin_expiry)
	protected TextView tvPinExpiry;

	@ViewById(R.id.rl_copy_pin)
	protected RelativeLayout copyPin;

	@ViewById(R.id.rl_share_pin)
	protected RelativeLayout sharePin;
	
	@ViewById(R.id.rl_gen_qr_code)
	protected RelativeLayout genQRCode;

	@ViewById(R.id.rl_reset_pin)
	protected RelativeLayout resetPin;

	@Bean
	protected MessagingEngine engine;

	private EnGroupInvitePINItemAdapter mAdpater;
	private Context context;
	
	/**
	 * Format templates: the create prompt takes the role, and the reset prompt takes the current
	 * PIN.
	 */
	private String imsgCreatePin = "Confirm to create PIN for %s?";
	private String imsgResetPin = "Confirm to reset the PIN? \nCurrent PIN %s will be invalidated and a new random PIN will be generated.";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is the role name taken from the extras.
		setTitle(role);
	}
	
	@AfterViews
	void afterViews() {
		this.context = this;

		copyPin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				copyPin();
			}
		});
		sharePin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sharePin();
			}
		});
		genQRCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		resetPin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetPIN();
			}
		});
		// Null and empty both count as no PIN; the create prompt is posted to run 200 ms later
		// instead of opening during afterViews.
		if (pin == null || pin.isEmpty()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					generateNewPIN();
				}
			}, 200);
		}
		
		// Runs even when the prompt is scheduled, so the placeholder shows and copy and share are
		// hidden until a PIN exists.
		showPin(pin);
	}

	private void generateNewPIN() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Create PIN")
			.setMessage(String.format(imsgCreatePin, role))
			.setPositiveButton("Confirm", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
				
							EnResetSubPinMessage msg = new EnResetSubPinMessage();
							msg.setEid(eid);
							msg.setGrpId(groupId);
							// Sends the current, possibly empty, PIN together with the role.
							msg.setPin(pin);
							msg.setRole(role);
				
							EnResetSubPinHandler handler = new EnResetSubPinHandler(EnInvitePINDetailActivity.this.context) {
								public void onPostExecute() {
									// super.onPostExecute runs before the UI update is posted.
									super.onPostExecute();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (getErrCode() == 0) {
												// A null map or a map without this role sets pin to
												// null, which showPin renders as the empty-PIN label
												// with copy and share hidden.
												pin = (getRolePinMap() == null ? null : getRolePinMap().get(role));
												showPin(pin);
											} else {
												TalkSGUtil.showMessageDialog(context, "Error",
														getErrMsg() == null ? "PIN cannot generated." : getErrMsg());	
											}
										}
									});
								}
							};
							engine.addMessage(msg, handler);
							
						}})
				.setNegativeButton("Cancel", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}});
		builder.create().show();
	}

	private void showPin(String pin) {
		// Null and empty strings are treated the same way.
		if (pin == null || pin.isEmpty()) {
			tvPin.setText(getResources().getString(R.string.lbl_empty_pin));
			showAdditionalControls(View.GONE);
		} else {
			tvPin.setText(pin);
			showAdditionalControls(View.VISIBLE);
		}
	}

	/**
	 * Only the copy and share rows change; the reset and QR code rows stay visible.
	 */
	private void showAdditionalControls(int visibility) {
		copyPin.setVisibility(visibility);
		sharePin.setVisibility(visibility);
	}
	
	private void resetPIN() {
		// Resetting with no PIN turns into the create flow.
		if (pin == null || pin.isEmpty()) {
			generateNewPIN();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Reset PIN")
				.setMessage(String.format(imsgResetPin, pin))
				.setPositiveButton("Reset",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								EnResetSubPinMessage msg = new EnResetSubPinMessage();
								msg.setEid(eid);
								msg.setGrpId(groupId);
								msg.setPin(pin);
								msg.setRole(role);
								
								EnResetSubPinHandler handler = new EnResetSubPinHandler(EnInvitePINDetailActivity.this.context) {
									public void onPostExecute() {
										super.onPostExecute();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (getErrCode() == 0) {
													pin = (getRolePinMap() == null ? null : getRolePinMap().get(role));
													// Only the text changes here, so copy and share keep
													// the visibility they had; a null PIN shows as an
													// empty string.
													tvPin.setText(pin == null ? "" : pin);
												} else {
													TalkSGUtil.showMessageDialog(context, "Error",
															getErrMsg() == null ? "PIN cannot reset." : getErrMsg());	
												}
											}
										});
									}
								};
								engine.addMessage(msg, handler);
							}})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}});
			builder.create().show();
		}
		
	}

	private void copyPin() {
		if (pin != null && !pin.isEmpty()) {
			TalkSGUtil.copyToClipboard(context, pin);
		}
	}

	private void sharePin() {
		if (pin != null && !pin.isEmpty()) {
			StringBuilder pfx = new StringBuilder("");
			pfx.append("Invite to ").append(groupName).append(" via Tok-Tok!");
			StringBuilder msg = new StringBuilder("");
			// getOr("") returns an empty string when the preference is unset, so both the unset
			// and the empty case use the built-in link.
			String url_invite = new TalkSGPref_(context).url_invite().getOr("");
			if (url_invite.length() == 0)
				url_invite = "http://www.invite.example/sp.html";
			TalkSGUtil.d("url_invite = " + url_invite);
			// The body and the link both carry the PIN upper-cased; the link also carries the name
			// from getNs(eid), URI-encoded for use in the query.
			msg.append("Hi,\n\n")
				.append("You have been invited to join \n'").append(groupName).append("' using Tok-Tok! Communicator.\n\n")
				.append("Your PIN is ").append(pin.toUpperCase()).append("\n\n")
				.append("Please visit " + url_invite + "?p=").append(pin.toUpperCase()).append("&o=").append(Uri.encode(TsCacheHelper_.getInstance_(context).getNs(eid).getName())).append("&e=20181229 to find out how to use the PIN to join '").append(groupName).append("'.\n\n")
				.append("Thank you.");
			String subject = pfx.toString();
			String body = msg.toString();

			sharePin(subject, body);
		}
	}

	private void sharePin(String subject, String body) {
		// An ACTION_SEND text/plain intent, so the chooser lists any app that accepts plain text
		// with a subject.
		final Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.setType("text/plain");

        startActivity(Intent.createChooser(emailIntent, "Share from Tok Tok !"));
	}
}
