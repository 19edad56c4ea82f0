package hello.talksg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.handler.EnAddPinSubsHandler;
import hello.talksg.entity.NotiToken;
import hello.talksg.entity.dao.enterprise.EnSubRequest;
import hello.talksg.entity.message.enterprise.EnAddPinSubsMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * One subscription request to join a group. CREATE_REQ fills in a new request after a
 * subscription PIN, EDIT_REQ changes an own pending request, DETAIL_REQ shows an own request, and
 * REQ_APPROVAL lets a group admin approve or decline someone's request.
 */
@EActivity(R.layout.en_subscribe)
public class EnSubscribeActivity extends AbstractSubRequestsActivity {

	private static final int REQ_ADDITIONAL_INFO = 60002;

	@Extra("sub_req_mode")
	protected SUB_REQ_MODE subReqMode;
	@Extra("state")
	protected int state;
	@Extra("reason")
	protected String reason;
	@Extra("pin")
	protected String pin;
	@Extra("ns_name")
	protected String nsName;
	@Extra("name")
	protected String name;
	@Extra("group_name")
	protected String groupName;
	@Extra("gdname")
	protected String gdName;
	@Extra("role")
	protected String role;
	@Extra("en_ns_id")
	protected String eid;
	@Extra("create_time")
	protected long createTime;
	@Extra("req_id")
	protected long reqId;
	@Extra("remark")
	protected String remark;
	@Extra("ext_id")
	protected String extId;

	@ViewById(R.id.tv_request_screen_descrip)
	protected TextView tvScreenDescrip;
	@ViewById(R.id.tv_join_group_name)
	protected TextView tvOrgName;
	@ViewById(R.id.tv_join_user_name)
	protected TextView tvFullName;
	@ViewById(R.id.rl_state)
	protected RelativeLayout rlState;
	@ViewById(R.id.lbl_state)
	protected TextView tvLblState;
	@ViewById(R.id.tv_state)
	protected TextView tvState;
	@ViewById(R.id.tv_update_date)
	protected TextView tvUpdateDate;
	@ViewById(R.id.tv_reason)
	protected TextView tvReason;
	@ViewById(R.id.et_gp_dname)
	protected EditText etGpDisplayName;
	@ViewById(R.id.tv_gp_dname_descrip)
	protected TextView tvGpDnameDescrip;
	@ViewById(R.id.rl_additional_info)
	protected RelativeLayout rlAddiInfo;
	@ViewById(R.id.tv_addi_info_descrip)
	protected TextView tvAddiInfoDescrip;
	@ViewById(R.id.tv_addi_info)
	protected TextView tvAddiInfo;
	@ViewById(R.id.btn_submit)
	protected Button btnSubmit;
	@ViewById(R.id.btn_cancel)
	protected Button btnCancel;
	@ViewById(R.id.btn_delete)
	protected Button btnDelete;
	@ViewById(R.id.btn_approve)
	protected Button btnApprove;
	@ViewById(R.id.btn_decline)
	protected Button btnDecline;

	/**
	 * The stored request behind EDIT_REQ and DETAIL_REQ.
	 */
	private EnSubRequest enSubRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		getSupportActionBar().setTitle(subReqMode == SUB_REQ_MODE.REQ_APPROVAL ? "Review Request" : "Join Request");
	}

	@AfterViews
	void afterViews() {
		if (subReqMode == SUB_REQ_MODE.EDIT_REQ || subReqMode == SUB_REQ_MODE.DETAIL_REQ) {
			enSubRequest = enSubHelper.getEnSubRequestById(reqId);
			if (enSubRequest == null) {
				TalkSGUtil.postToastMessage(context, "The request is no longer available.", Toast.LENGTH_SHORT);
				finish();
				return;
			}
			readRequest(enSubRequest);
			if (enSubRequest.isUnread()) {
				enSubRequest.setUnread(false);
				enSubHelper.createOrUpdateEnSubRequest(enSubRequest);
			}
		}

		boolean editable = subReqMode == SUB_REQ_MODE.CREATE_REQ || subReqMode == SUB_REQ_MODE.EDIT_REQ
				|| (subReqMode == SUB_REQ_MODE.REQ_APPROVAL && state == EnSubRequest.STATE_PENDING);
		tvOrgName.setText(groupName == null ? nsName : nsName + " - " + groupName + (role == null ? "" : " (" + role + ")"));
		tvFullName.setText(name);
		etGpDisplayName.setText(gdName != null ? gdName : name);
		etGpDisplayName.setEnabled(editable);
		tvAddiInfo.setText(remark);

		switch (subReqMode) {
		case CREATE_REQ:
			tvScreenDescrip.setText("Your request to join " + nsName + " will be sent to the group's admin for approval.");
			rlState.setVisibility(View.GONE);
			break;
		case EDIT_REQ:
			tvScreenDescrip.setText(getString(R.string.imsg_request_pending));
			break;
		case DETAIL_REQ:
			tvScreenDescrip.setText(getString(state == EnSubRequest.STATE_PENDING ? R.string.imsg_request_pending : R.string.imsg_request_complete));
			break;
		case REQ_APPROVAL:
			tvScreenDescrip.setText(name + " asked to join " + groupName + (role == null ? "" : " as " + role) + ".");
			tvGpDnameDescrip.setText("Display name in the group (you may change it before approving)");
			break;
		}
		if (subReqMode != SUB_REQ_MODE.CREATE_REQ) {
			showState();
		}
		// Additional information is written by the requester only.
		rlAddiInfo.setEnabled(subReqMode == SUB_REQ_MODE.CREATE_REQ || subReqMode == SUB_REQ_MODE.EDIT_REQ);

		btnSubmit.setVisibility(subReqMode == SUB_REQ_MODE.CREATE_REQ || subReqMode == SUB_REQ_MODE.EDIT_REQ ? View.VISIBLE : View.GONE);
		btnDelete.setVisibility(subReqMode == SUB_REQ_MODE.EDIT_REQ || subReqMode == SUB_REQ_MODE.DETAIL_REQ ? View.VISIBLE : View.GONE);
		boolean reviewable = subReqMode == SUB_REQ_MODE.REQ_APPROVAL && state == EnSubRequest.STATE_PENDING;
		btnApprove.setVisibility(reviewable ? View.VISIBLE : View.GONE);
		btnDecline.setVisibility(reviewable ? View.VISIBLE : View.GONE);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();
			}
		});
		btnApprove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				review(EnSubRequest.STATE_APPROVED);
			}
		});
		btnDecline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				review(EnSubRequest.STATE_DECLINED);
			}
		});
	}

	private void readRequest(EnSubRequest request) {
		eid = request.getEid();
		nsName = request.getNsName();
		name = request.getFullname();
		groupName = request.getGpName();
		gdName = request.getGdName();
		role = request.getRole();
		remark = request.getRemark();
		reason = request.getReason();
		pin = request.getPin();
		state = request.getState();
		createTime = request.getLastUpdated();
	}

	private void showState() {
		tvState.setText(stateText(state));
		tvUpdateDate.setText(createTime > 0 ? DateUtil.formatDate(createTime, "dd MMM yyyy HH:mm") : "");
		tvReason.setText(reason);
		tvReason.setVisibility(reason == null || reason.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private static String stateText(int state) {
		switch (state) {
		case EnSubRequest.STATE_PENDING:
			return "Pending";
		case EnSubRequest.STATE_DECLINED:
			return "Declined";
		case EnSubRequest.STATE_APPROVED:
			return "Approved";
		default:
			return "Completed";
		}
	}

	@Click(R.id.rl_additional_info)
	void addAdditionalInfo() {
		if (!rlAddiInfo.isEnabled()) {
			return;
		}
		Intent intent = EnSubscribeAddiInfoActivity_.intent(context).additionalInfo(tvAddiInfo.getText().toString())
				.subReqMode(subReqMode).get();
		startActivityForResult(intent, REQ_ADDITIONAL_INFO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_ADDITIONAL_INFO && resultCode == RESULT_OK && data != null) {
			tvAddiInfo.setText(data.getStringExtra("additional_info"));
		}
	}

	/**
	 * Sends the request with the PIN; for an own pending request the same PIN replaces it.
	 */
	private void submit() {
		final String displayName = etGpDisplayName.getText().toString().trim();
		if (displayName.isEmpty()) {
			TalkSGUtil.showMessageDialog(context, "Join Request", "Please enter your display name in the group.");
			return;
		}
		EnAddPinSubsMessage message = new EnAddPinSubsMessage();
		message.setPin(pin);
		message.setGdname(displayName);
		message.setRemark(TalkSGUtil.getValidString(tvAddiInfo.getText().toString()));
		btnSubmit.setEnabled(false);
		TalkSGUtil.showPd(context, null, "Submitting...", true, false);
		engine.addMessage(message, new EnAddPinSubsHandler(context, new HashMap<String, Object>()) {
			@Override
			public void onPostExecute() {
				super.onPostExecute();
				final boolean sent = getResponseData() != null && getErrCode() == 0
						&& !"FAIL".equalsIgnoreCase(getResponseData()) && !"ERROR".equalsIgnoreCase(getResponseData());
				final String errMsg = getErrMsg();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TalkSGUtil.dismissDialog();
						btnSubmit.setEnabled(true);
						if (sent) {
							NotiToken token = new NotiToken();
							token.setType(NotiToken.NOTI_TYPE.SENT_MY_REQUEST);
							token.setEid(eid);
							token.setMessage("Your request has been sent.");
							EventBus.getDefault().post(token);
							TalkSGUtil.postToastMessage(context, "Your request has been sent.", Toast.LENGTH_SHORT);
							setResult(RESULT_OK);
							finish();
						} else {
							TalkSGUtil.showMessageDialog(context, "Join Request", errMsg == null ? getString(R.string.emsg_group_subscription) : errMsg);
						}
					}
				});
			}
		});
	}

	private void delete() {
		deleteRequest("Delete this request?", enSubRequest, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void review(int newState) {
		reviewSubReq(newState, etGpDisplayName.getText().toString().trim(), String.valueOf(reqId), name, eid, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if ("success".equals(msg.getData().getString("action"))) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}
}
