/*
 * Applies a confirmed vote to local data, taking pdHandler, vote and option from params. It
 * toggles the chosen option both in the thread's own choices and in the option's responders, then
 * saves both. It stamps the thread with the server time and reloads the thread's options, which
 * getOptions then returns. Last, it tells the progress handler to hide its indicator.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoteVoteHandler extends AbstractHandler {

	private VoteHelper voteHelper;
	private List<VoteOption> options;
	
	public VoteVoteHandler(Context context, Map<String, Object> params) {
		super(context, params);
		voteHelper = VoteHelper_.getInstance_(context);
		// Stays null until a reply has been handled.
		options = null;
	}

	@Override
	public void myHandleMessage(Message msg) {
		Handler pdHandler = (Handler)getParams().get("pdHandler");
		VoteThread vote = (VoteThread)getParams().get("vote");
		VoteOption option = (VoteOption)getParams().get("option");
		
		TalkSGUtil.d("resultData for vote vote = " + getBsonObj());
		
		// A missing or non-numeric "time" leaves time null, so the current date is used.
		Long time = null;
		try {
			time = Long.parseLong(TalkSGUtil.getStringValue(getBsonObj(), "time"));
		} catch (NumberFormatException e) {
			time = null;
		}
		
		String buddy = TsCacheHelper_.getInstance_(context).getUserMobile();
		
		ArrayList<String> choices = vote.getMyChoices();
		if (choices == null)
			choices = new ArrayList<String>();
		
		String responders = option.getResponders();
		// Voting for an option that is already chosen withdraws it. With choices [a] and option a,
		// a is removed and this user's mobile is taken out of the responders. With choices [b],
		// the list becomes [b, a] and the mobile is appended.
		if (choices.contains(option.getOptionId())) {
			choices.remove(option.getOptionId());
			responders = TalkSGUtil.removeString(responders, buddy);
			option.setResponders(responders);
		}
		else {
			choices.add(option.getOptionId());
			responders = TalkSGUtil.appendString(responders, buddy);
			option.setResponders(responders);
		}
		vote.setMyChoices(choices);
		voteHelper.createOrUpdateVoteOption(option);
		
		if (time == null)
			vote.setLastUpdated(DateUtil.getCurrentDate());
		else
			vote.setLastUpdated(DateUtil.getDateFromMillis(time));

		// Setting lastRead to the same instant as lastUpdated leaves no gap between update and
		// read for this thread after the user's own vote.
		vote.setLastRead(vote.getLastUpdated());
		voteHelper.createOrUpdateVoteThread(vote);				

		// Options are read back after both saves, so the list held here reflects this vote.
		setOptions(voteHelper.getVoteOptionsByVoteId(vote.getId()));
        Message message = new Message();
        Bundle bundle = new Bundle();
        // pd set to false is the only data sent, and it goes out last, after every save has
        // finished.
        bundle.putBoolean("pd", false);
		message.setData(bundle);
		
		pdHandler.sendMessage(message);
	}

	public List<VoteOption> getOptions() {
		return options;
	}

	public void setOptions(List<VoteOption> options) {
		this.options = options;
	}
}
