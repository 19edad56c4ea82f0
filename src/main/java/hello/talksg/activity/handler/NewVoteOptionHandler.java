/*
 * Applies the server's reply to an edit of vote options. It stamps the vote thread's last-updated
 * time from the response "time" or the current time. It then matches each returned option to a
 * stored one by order, reusing or creating it, and deletes leftover stored options whose order is
 * above the highest returned order. Finally it tells the "pdHandler" from params to hide its
 * progress dialog and posts a VOTE token with sub type TALKSG_VOTE for the vote id.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.greenrobot.event.EventBus;

import hello.talksg.core.helper.VoteHelper;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewVoteOptionHandler extends AbstractHandler {

	private VoteHelper voteHelper;
	
	public NewVoteOptionHandler(Context context, Map<String, Object> params) {
		super(context, params);
		voteHelper = VoteHelper_.getInstance_(context);
	}

	@Override
	public void myHandleMessage(Message msg) {
		// The params must carry both "pdHandler" and "voteId"; both are used without a check.
		Handler pdHandler = (Handler) getParams().get("pdHandler");
		String voteId = (String) getParams().get("voteId");
		VoteThread voteThread = voteHelper.getVoteThreadById(voteId);
		TalkSGUtil.d("resultData for new vote option = " + getBsonObj());
		String sTime = TalkSGUtil.getStringValue(getBsonObj(), "time");
		// A missing or empty "time" gives null, so the current date is used instead of server
		// millis.
		Long dTime = (sTime == null || sTime.length() == 0) ? null : Long.valueOf(sTime);
		if (dTime == null) {
			voteThread.setLastUpdated(DateUtil.getCurrentDate());
		} else {
			voteThread.setLastUpdated(DateUtil.getDateFromMillis(dTime));
		}
		voteHelper.createOrUpdateVoteThread(voteThread);
		// "option" and "order" are parallel comma lists: orderList[i] is the order of
		// optionList[i].
		String[] optionList = TalkSGUtil.getStringValue(getBsonObj(), "option").split(",");
		String[] orderList = TalkSGUtil.getStringValue(getBsonObj(), "order").split(",");
		List<VoteOption> oldVoteOpts = voteHelper.getVoteOptionsByVoteId(voteThread.getId());
		//replace option from db 
		//choiceId is the optionId
		int maxOrder = 1;
		for (int i = 0; i < optionList.length; i++) {
			int order = Integer.valueOf(orderList[i]); 
			if (order > maxOrder) {
				maxOrder = order;
			}
			String optionId = optionList[i];
			String optionText = TalkSGUtil.getStringValue(getBsonObj(), optionId);
			VoteOption voteOption = null;
			for (int j = 0; j < oldVoteOpts.size(); j++) {
				VoteOption oldOption = oldVoteOpts.get(j);
				if (oldOption.getOrder() == order) {
					// Removing the match from the list stops one stored option from being reused
					// twice, and leaves only unmatched options for the delete pass.
					voteOption = oldVoteOpts.remove(j);
					break;
				}
			}
			if (voteOption == null) {
				voteOption = new VoteOption();
				voteOption.setVoteId(voteThread.getId());
				voteOption.setOrder(order);
			}
			// A reused option keeps its vote id and order but takes the new option id and text.
			voteOption.setOptionId(optionId);
			voteOption.setText(optionText);
			voteHelper.createOrUpdateVoteOption(voteOption);
		}
		//delete the left one
		for (VoteOption option : oldVoteOpts) {
			if (option.getOrder() > maxOrder) {
				voteHelper.deleteVoteOptionByOptionId(option.getVoteId(), option.getOptionId());
			}
		}
		//hide the dialog
		Message ndmsg = new Message();
		// A message with "pd" set to false tells pdHandler to hide the dialog; it is sent only
		// after all database writes.
		Bundle pdBundle = new Bundle();
		pdBundle.putBoolean("pd", false);
		ndmsg.setData(pdBundle);
		pdHandler.sendMessage(ndmsg);
		
		//update the voteThread view
		List<UnackToken> voteOptionUnackList = new ArrayList<UnackToken>();
		UnackToken unackToken = new UnackToken();
		unackToken.setRefId(voteId);
		unackToken.setMain(UnackToken.VOTE);
		Set<Integer> sub = new HashSet<Integer>();
		// The TALKSG_VOTE sub type, together with the ref id, targets the refresh at this one
		// vote.
		sub.add(UnackToken.TALKSG_VOTE);
		unackToken.setSub(sub);
		voteOptionUnackList.add(unackToken);
		EventBus.getDefault().post(voteOptionUnackList);
	}

}
