/*
 * Processes the server's reply to a sent message and updates the local message found through the
 * "msgId" param. A plain "SUCCESS" reply sets status 0 with the current time. Any other reply is
 * treated as base64 BSON: its "ref" replaces the local message id and its "nrecip" list marks
 * contacts as unregistered. The server timestamp comes from the "sinfo" of the original sent
 * payload. A BSON decode error or a failed send sets status 99.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;

import org.bson.BSON;
import org.bson.BSONException;
import org.bson.BSONObject;

public class NewMessageHandler extends AbstractHandler {
	
	/**
	 * Both helpers are fetched once in init and shared by the success and failure paths.
	 */
	ConversationHelper conversationHelper;
	ContactHelper contactHelper;

	public NewMessageHandler(Looper looper, Context context, Map<String, Object> params) {
		super(looper, context, params);
		// init runs after super, so both helpers exist before any message can be handled.
		init(context);
	}

	public NewMessageHandler(Context context, Map<String, Object> params) {
		super(context, params);
		init(context);
	}

	private void init(Context context) {
		conversationHelper = ConversationHelper_.getInstance_(context);
		contactHelper = ContactHelper_.getInstance_(context);
	}
	
	@Override
	public void myHandleMessage(Message msg) {
		try {
			// Matched without regard to case; this path returns early and never touches the
			// message id or the contacts.
			if (getResponseData().equalsIgnoreCase("SUCCESS")) {
				String msgId = (String) getParams().get("msgId");
				conversationHelper.updateMessageTimeAndStatus(msgId, DateUtil.getCurrentTime(), 0);
				return;
			}
			BSONObject respBson = BSON.decode(Base64.decode(getResponseData().getBytes(), Base64.NO_WRAP));
			TalkSGUtil.d("respBson = " + respBson);
			Bundle data = msg.getData();
			// The original outgoing payload travels in the message bundle under "bsonData"; the
			// server reply is decoded separately above.
			BSONObject bsonObj = BSON.decode(data.getByteArray("bsonData"));
			TalkSGUtil.d("bsonObj = " + bsonObj);
			//get the timestamp and update the msg time from timestamp
			String sinfo = (String) bsonObj.get("sinfo");
			TalkSGUtil.i("sinfo = " + sinfo);
			String oldMsgId = (String) getParams().get("msgId");
			String msgId = (String) respBson.get("ref");
			Long timestamp = null;
			// Without sinfo, the message keeps its old time and status here, while the id and
			// contact updates below still run.
			if (sinfo != null) {
				BSONObject sinfoBson = BSON.decode(Base64.decode(sinfo.getBytes(), Base64.NO_WRAP));
				timestamp = (Long) sinfoBson.get("timestamp");						
				TalkSGUtil.i("timestamp = " + timestamp);
				conversationHelper.updateMessageTimeAndStatus(oldMsgId, timestamp, 0);
			}
			//update msgId
			if (msgId != null) {
				// The params map is rewritten to the server id, with the local id kept under
				// "oldMsgId", so later readers of params see both ids.
				conversationHelper.updateMessageId(oldMsgId, msgId);
				getParams().put("msgId", msgId);
				getParams().put("oldMsgId", oldMsgId);
				TalkSGUtil.i("oldMsgId = " + oldMsgId + ", newMsgId = " + msgId);
			}
			String unreg = (String) respBson.get("nrecip");
			if (unreg != null) {
				// "nrecip" is a comma-separated list of mobiles. For example, "111,,222" splits
				// into "111", "" and "222"; the blank piece is skipped and the other two are
				// marked unregistered, untrimmed.
				String[] unRegContacts = unreg.split(",");
				for (String mobile : unRegContacts) {
					if (mobile.trim().length() > 0) {
						contactHelper.updateContactRegisterStatus(mobile, false);
					}
				}
			}
		} catch (BSONException e) {
			// Only BSONException lands here; status 99 marks the message as failed.
			String msgId = (String) getParams().get("msgId");
			conversationHelper.updateMessageTimeAndStatus(msgId, DateUtil.getCurrentTime(), 99);
		}

	}

	@Override
	public void myHandleFailMessage(Message msg, boolean isOverFifHandle) {
		// Nothing is updated when the params carry no "msgId".
		String msgId = (String) getParams().get("msgId");
		if (msgId != null) {
			conversationHelper.updateMessageTimeAndStatus(msgId, DateUtil.getCurrentTime(), 99);
		}
	}

	
}
