/*
 * Finishes sending an enterprise vote once the server replies. It sets the stored vote's time and
 * status, then touches the linked conversation thread. When the reply includes group_recip, it
 * writes each group's member count into the vote's responders. A failure reply sets the vote
 * status to -3 unless a -2 status should be kept. After execution it posts an unack token for
 * enterprise votes on the EventBus. The vote id (and optionally cid) must be in params.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;

import de.greenrobot.event.EventBus;

import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.dao.enterprise.EnterpriseResponder;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bson.BSON;
import org.bson.BSONObject;

public class EnNewVoteHandler extends AbstractHandler {
	
	protected EnVoteHelper enVoteHelper;
	protected EnContactHelper enContactHelper;
	protected EnConversationHelper enConversationHelper;

	public EnNewVoteHandler(Context context,
			Map<String, Object> params) {
		super(context, params);
		
		this.enVoteHelper = EnVoteHelper_.getInstance_(context);
		this.enContactHelper = EnContactHelper_.getInstance_(context);
		this.enConversationHelper = EnConversationHelper_.getInstance_(context);
	}

	@Override
	public void myHandleMessage(Message msg) {
		Bundle bundle = msg.getData();
		// The raw "bsonData" bytes are decoded directly from the message bundle here, separately
		// from getBsonObj(), which is still used for group_recip below.
		byte[] respData = bundle.getByteArray("bsonData");
		BSONObject respBson = (BSONObject) BSON.decode(respData);
		
		
		TalkSGUtil.i("respBson = " + respBson);
		String sinfo = (String) respBson.get("sinfo");
		TalkSGUtil.i("sinfo = " + sinfo);
		Long timestamp;
		// sinfo is Base64 text without line wraps that holds a BSON document, and its "timestamp"
		// field is the sent time. Without sinfo, the current time is used.
		if (sinfo != null) {
			BSONObject bobj = (BSONObject) BSON.decode(Base64.decode(sinfo.getBytes(), Base64.NO_WRAP));
			timestamp = (Long) bobj.get("timestamp");
			TalkSGUtil.i("timestamp = " + timestamp);
		} else {
			timestamp = DateUtil.getCurrentTime();
		}
		String voteId = (String) this.getParams().get("voteId");
		// Status 0 is written for the vote using that time.
		enVoteHelper.updateVoteTimeAndStatus(voteId, timestamp, 0);
		
		try {
			// A failed thread update is only logged, so the group sizes below are still applied.
			String cid = (String) this.getParams().get("cid");
			if (cid != null) {
				enConversationHelper.updateThreadTimeAndStatus(cid, new Date(timestamp.longValue()));
			}
		} catch (Exception ex) {
			TalkSGUtil.e("Exception occur when update thread.", ex);
		}
		
		//update group size
		BSONObject bson_recipList = (BSONObject) this.getBsonObj().get("group_recip");
		
		// group_recip maps each group recipient string to its member count. It is present only for
		// group votes.
		if(bson_recipList != null) {
			//means group
			TalkSGUtil.i("EnNewVoteHandler handling group_recip");
			
			EnVoteThread t = enVoteHelper.getVoteThreadById(voteId);
			
			List list = t.getRecipients();
			String eid = t.getEid();
			
			for(String key : bson_recipList.keySet()) {
				EnterpriseRecipient converted = enContactHelper.translateStringToEnRecip(key, eid);
				
				EnterpriseResponder testForResponder = null;
				// Responders are matched to the recipient while ignoring names, and the first
				// match wins.
				for(EnterpriseResponder reci : (List<EnterpriseResponder>) list) {
					if(reci.equalsIgnoreName(converted)) {
						testForResponder = reci;
						break;
					}
				}
				
				// If any key has no matching responder, the thread is saved as it stands and the
				// remaining keys are skipped. Sizes set for earlier keys are kept.
				if(testForResponder == null) {//something bad happen
					TalkSGUtil.w("EnNewVoteHandler: testForResponder is NULL!");
					enVoteHelper.createOrUpdateVoteThread(t);
					return;
				}
				
				Integer size = (Integer) bson_recipList.get(key);
				testForResponder.getGroupDuo().setSize(size);
				
				TalkSGUtil.i("Size of \"" + testForResponder.getGroupDuo().getName() + "\" is " + size);
			}
			enVoteHelper.createOrUpdateVoteThread(t);
			
		}
	}

	@Override
	public void myHandleFailMessage(Message msg, boolean isConnectionIssue) {
		String voteId = (String) this.getParams().get("voteId");
		EnVoteThread t = enVoteHelper.getVoteThreadById(voteId);
		Bundle data = msg.getData();
		// A negative deliverStatus always sets -3. Otherwise -3 replaces every status except -2,
		// so a vote already at -2 stays at -2.
		if(data.getInt("deliverStatus") < 0) {
			t.setStatus(-3);
		} else if(t.getStatus() != -2) {
			t.setStatus(-3);
		}
		enVoteHelper.createOrUpdateVoteThread(t);
	}

	@Override
	public void onPostExecute() {
		// The token names the vote category with only the ENTERPRISE_VOTE sub-filter, so the ack
		// is limited to enterprise votes.
		UnackToken un = new UnackToken();
		un.setMain(UnackToken.VOTE);
		
		int filter = UnackToken.ENTERPRISE_VOTE;
		HashSet<Integer> set = new HashSet<Integer>(1);
		set.add(filter);
		un.setSub(set);
		
		List<UnackToken> unacks = new ArrayList<UnackToken>();
		unacks.add(un);
		EventBus.getDefault().post(unacks);
	}
}
