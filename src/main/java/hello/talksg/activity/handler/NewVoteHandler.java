/*
 * Completes the send of a new vote. On success, it reads the server timestamp from the base64
 * "sinfo" BSON inside the sent payload, marks the vote status 0 at that time, and stamps the
 * conversation thread named by the "cid" param. On failure, it sets the stored vote thread's
 * status to -3. After execution it posts a one-item UnackToken list of main type VOTE on the
 * default EventBus.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;

import de.greenrobot.event.EventBus;

import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.BSON;
import org.bson.BSONObject;

public class NewVoteHandler extends AbstractHandler {

	/**
	 * Protected so subclasses can reuse the helpers fetched in the constructor.
	 */
	protected VoteHelper voteHelper;
	protected ConversationHelper convHelper;
	
	public NewVoteHandler(Context context, Map<String, Object> params) {
		super(context, params);
		voteHelper = VoteHelper_.getInstance_(context);
		convHelper = ConversationHelper_.getInstance_(context);
	}

	@Override
	public void myHandleMessage(Message msg) {
		Bundle data = msg.getData();
		BSONObject bsonObj = BSON.decode(data.getByteArray("bsonData"));
		TalkSGUtil.d("bsonObj = " + bsonObj);
		//get the timestamp and update the msg time from timestamp
		String sinfo = (String) bsonObj.get("sinfo");
		TalkSGUtil.i("sinfo = " + sinfo);
		BSONObject sinfoBson = BSON.decode(Base64.decode(sinfo.getBytes(), Base64.NO_WRAP));
		// The vote time comes from the server's timestamp inside sinfo, not from the local clock.
		Long timestamp = (Long) sinfoBson.get("timestamp");						
		TalkSGUtil.i("timestamp = " + timestamp);
		String voteId = (String) getParams().get("voteId");
		VoteThread voteThread = voteHelper.getVoteThreadById(voteId);
		voteHelper.updateVoteTimeAndStatus(voteId, timestamp, 0);
		//update thread time
		try {
			String cid = (String) getParams().get("cid");
			convHelper.updateThreadTimeAndStatus(cid, new Date(timestamp));
		} catch (Exception ex) {
			TalkSGUtil.e("Exception occur when update thread.", ex);
		}
	}

	@Override
	public void myHandleFailMessage(Message msg, boolean isOverFifHandle) {
		String voteId = (String) getParams().get("voteId");
		VoteThread voteThread = voteHelper.getVoteThreadById(voteId);
		// Status -3 marks the vote thread whose send failed, and the thread is saved back at once.
		voteThread.setStatus(-3);
		voteHelper.createOrUpdateVoteThread(voteThread);
	}

	@Override
	public void onPostExecute() {
		// The token carries only the VOTE main type, with no reference id or sub type, unlike the
		// tokens posted by the option and poll handlers.
		UnackToken unackToken = new UnackToken();
		unackToken.setMain(UnackToken.VOTE);
		List<UnackToken> voteUnackList = new ArrayList<UnackToken>();
		voteUnackList.add(unackToken);
		EventBus.getDefault().post(voteUnackList);
	}
	
	

}
