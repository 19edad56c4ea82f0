/*
 * Finishes sending an enterprise chat message once the server replies. On success it stamps the
 * locally stored message with the server time and swaps its local id for the server's ref id. It
 * also clears the thread's legacy flag and marks recipients the server reports as unregistered,
 * then records the send time. For spin-off chats it posts an acknowledgement on the EventBus. The
 * send parameters (msgId, eid, isSpinOffChat) must be in params. Both the success and failure
 * paths update the same message through EnConversationHelper.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import de.greenrobot.event.EventBus;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnNewMessageHandler extends AbstractHandler {
	
	EnConversationHelper enConversationHelper;
	EnContactHelper enContactHelper;

	public EnNewMessageHandler(Looper mainLooper, Context context,
                               Map<String, Object> params) {
		super(mainLooper, context, params);
		init(context);
	}
	
	public EnNewMessageHandler(Context context,
			Map<String, Object> params) {
		super(context, params);
		init(context);
	}
	
	private void init(Context context) {
		enConversationHelper = EnConversationHelper_.getInstance_(context);
		enContactHelper = EnContactHelper_.getInstance_(context);
	}

	public void postUpdateUI() {
		
	}

	@Override
	public void myHandleMessage(Message msg) {
		boolean isSpinoffChat = false;
		// Spin-off handling is on only when the caller put an isSpinOffChat Boolean into params.
		if(this.params != null && this.params.containsKey("isSpinOffChat")) {
			isSpinoffChat = (Boolean) this.params.get("isSpinOffChat");
		}
		
		TalkSGUtil.d("bsonObj = " + this.getBsonObj());
		Long timestamp = TalkSGUtil.getLongValue(this.getBsonObj(), "time");
		int errcode = TalkSGUtil.getIntegerValue(this.getBsonObj(), "err_code");
		String errmsg = TalkSGUtil.getStringValue(this.getBsonObj(), "err_msg");
		TalkSGUtil.i("timestamp = " + timestamp);
		String oldMsgId = (String) this.getParams().get("msgId");
		String ref = TalkSGUtil.getStringValue(this.getBsonObj(), "ref");
		// Error code 3 with a non-empty message shows that message and stops before any local
		// update. The message keeps its previous status.
		if (errcode == 3 && errmsg != null && (errmsg.length() > 0)) {
			TalkSGUtil.showMessageDialog(context, "", errmsg);
			return;
		}
		
		// A reply without "time" counts as failure. The server's error_msg is shown, or a generic
		// text if it is blank.
		if(timestamp == null) { //error
			String errorMsg = TalkSGUtil.getStringValue(this.getBsonObj(), "error_msg");
			if(errorMsg == null || errorMsg.isEmpty()) {
				errorMsg = "An error occured. Please try again later.";
			}
			TalkSGUtil.showMessageDialog(context, "Error", errorMsg);
			return;
		}

		// Status 0 marks the message as delivered at the server's time, still under its local id.
		enConversationHelper.updateMessageTimeAndStatus(oldMsgId, timestamp, 0, isSpinoffChat);
		
		EnConversationThread thread = null;
		// ref is the server's id for the message. Once the stored message is renamed, msgId in
		// params points to the new id and oldMsgId keeps the local one for later readers.
		if(ref != null) {
			enConversationHelper.updateMessageId(oldMsgId, ref);
			this.getParams().put("msgId", ref);
			this.getParams().put("oldMsgId", oldMsgId);
			thread = enConversationHelper.getEnThreadByMessageId(ref);
			// Only a thread found by the new id with a positive legacy value is reset and saved.
			if (thread != null && thread.getLegacy() > 0) {
				thread.setLegacy(0);
				enConversationHelper.createOrUpdateThread(thread);
			}
		}
		
		String nrecip = TalkSGUtil.getStringValue(this.getBsonObj(), "nrecip");
		// nrecip is a comma-separated list. Blanks are dropped and repeats collapse in the set, so
		// "a, b,,a" gives {a, b}. Those contacts under the eid from params are marked as not
		// registered.
		if(nrecip != null) {
			String[] nrecips = nrecip.split(",");
			String eid = (String) this.getParams().get("eid");
			Set<String> unrecip = new HashSet<String>();
			for(String r : nrecips) {
				if(r.trim().isEmpty()) continue;
				unrecip.add(r.trim());
			}
			if(!unrecip.isEmpty()) {
				enContactHelper.updateEnContactRegStatus(eid, unrecip, false);
			}
		}
		
		long now = System.currentTimeMillis();
		// Records the wall-clock time of this send in preferences, not the server timestamp.
		new TalkSGPref_(this.context).edit().lastMessageSent().put(now).apply();
		
		//ack the enterprise message of the spin-off chat
		if((isSpinoffChat) && (thread != null)) {
			UnackToken un = new UnackToken(UnackToken.CHAT, null, thread.getId(), null);
			List<UnackToken> unacks = new ArrayList<UnackToken>();
			unacks.add(un);
			EventBus.getDefault().post(unacks);
		}
	}

	@Override
	public void myHandleFailMessage(Message msg, boolean isConnectionIssue) {
		TalkSGUtil.d("EnNewMessageHandler myHandleFailMessage msg=" + msg + ", isConnectionIssue=" + isConnectionIssue);
		boolean isSpinoffChat = false;
		if(this.params != null) {
			if(this.params.containsKey("isSpinOffChat")) {
				isSpinoffChat = (Boolean) this.params.get("isSpinOffChat");
			} else {
				isSpinoffChat = false;
			}
		} else {
			isSpinoffChat = false;
		}
		String msgId = (String) this.getParams().get("msgId");
		if(msgId != null) {
			ConversationMessage message = ConversationHelper_.getInstance_(context).getValidMessageById(msgId);
			if(message != null) {
				long ts = message.getTimestamp() == null?DateUtil.getCurrentTime():message.getTimestamp().getTime();
				enConversationHelper.updateMessageTimeAndStatus(msgId,
						ts,
						99, isSpinoffChat);
			}
		}
		
	}

}
