/*
 * Syncs a poll from a "poll_info" response into the local vote and conversation tables. It parses
 * the poll fields and builds an option-to-responder map from per-recipient "recipN" lists. Only
 * for p_type 0 and a known vote thread whose status is not -1 does it rewrite the thread, its
 * options and the conversation thread. An updateVoteView flag records whether anything visible
 * changed; only then is the vote thread saved with the server's cur_time and a VOTE/TALKSG_VOTE
 * token posted. An IllegalArgumentException, including a NumberFormatException from the numeric
 * parses, is logged and stops the update part-way.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.greenrobot.event.EventBus;

import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.TsCacheHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PollInfoHandler extends AbstractHandler {

	private VoteHelper voteHelper;
	private ConversationHelper conversationHelper;
	
	public PollInfoHandler(Looper looper, Context context, Map<String, Object> params) {
		super(looper, context, params);
		init();
	}

	public PollInfoHandler(Context context, Map<String, Object> params) {
		super(context, params);
		init();
	}

	/**
	 * Uses the inherited context, which is set once the super constructor returns.
	 */
	private void init() {
		voteHelper = VoteHelper_.getInstance_(context);
		conversationHelper = ConversationHelper_.getInstance_(context);
	}

	@Override
	public void myHandleMessage(Message msg) {
		try {
			TalkSGUtil.d("resultData for poll_info = " + getBsonObj());
			//0  {time}, {sub}, {msg}, {remain}, {cur_time}, {ver}, {p_type}, {p_loc}, {ref_id}, {cid}, 
			//1  {sender}, {recip}, {option}, {order}, 
			//2  {ch1}, {ch1_url}, {ch2}, {ch2_url}, {deleted}....
			String timeStr = TalkSGUtil.getStringValue(getBsonObj(), "time");
			// Creation time in millis; a non-numeric value throws NumberFormatException, which the
			// catch below handles.
			Long dTime = Long.parseLong(timeStr);
			String subject = TalkSGUtil.getStringValue(getBsonObj(), "sub");
			String message = TalkSGUtil.getStringValue(getBsonObj(), "msg");
			// "remain" is in minutes, since the end time multiplies it by 60 * 1000.
			Long duration = Long.parseLong(TalkSGUtil.getStringValue(getBsonObj(), "remain"));
			Long curTime = TalkSGUtil.getLongValue(getBsonObj(), "cur_time");
			String version = TalkSGUtil.getStringValue(getBsonObj(), "ver");
			Integer type = TalkSGUtil.getIntegerValue(getBsonObj(), "p_type");
			String location = TalkSGUtil.getStringValue(getBsonObj(), "p_loc");
			String referenceId = TalkSGUtil.getStringValue(getBsonObj(), "ref_id");
			String cid = TalkSGUtil.getStringValue(getBsonObj(), "cid");
			String sender = TalkSGUtil.getStringValue(getBsonObj(), "sender");
			String recipients = TalkSGUtil.getStringValue(getBsonObj(), "recip");
			String[] recipArray = recipients.split(",");
			//0 A, B, C   A> AA, AB, AC    B> BA, BB    C>CA, CB, CC, 
			String[] optionArray = TalkSGUtil.getStringValue(getBsonObj(), "option").split(",");
			String[] orderArray = TalkSGUtil.getStringValue(getBsonObj(), "order").split(",");
			//AA <> A B
			Multimap<String, String> optionToResponder = HashMultimap.create();
			// The recipient at position i reads its chosen options from the key "recip" + i. For
			// example, with recip "A,B" and "recip1" = "AA,AB", both AA and AB map to B. If
			// "recip0" is empty, A chose nothing.
			int index = 0;
			for (String recip : recipArray) {
				String options = TalkSGUtil.getStringValue(getBsonObj(), "recip" + index++);
				if (options != null && options.trim().length() > 0) {
					String[] optArray = options.split(",");
					for (String opt : optArray) {
						optionToResponder.put(opt, recip);
					}
				}
			}
			TsCacheHelper tsCacheHelper = TsCacheHelper_.getInstance_(context);
			String userMobile = tsCacheHelper.getUserMobile();
			
			// The type is checked only after the map is built; any non-zero type returns with
			// nothing written.
			if (type != 0) {
				return;
			}
			VoteThread voteThread = voteHelper.getVoteThreadById(referenceId);
			if (voteThread == null || voteThread.getStatus() == -1) {
				return;
			}
			boolean updateVoteView = false;
			// For example, dTime 1,000,000 and remain 5 give an end time of 1,000,000 + 300,000 =
			// 1,300,000. The vote is closed only once the current time is strictly past that.
			long endTime = dTime + duration * 60 * 1000;
			//need to update when 
			//	1:this option didn't process when send the option
			//	2:vote title
			//	3:vote duration
			//	4:vote user without opt and vote is closed
			//	5:vote recipients
			int durInt = (int) (long)duration;
			long currentTime = DateUtil.getCurrentTime();
			boolean isClosed = (currentTime - endTime) > 0;
			// Status -2, or a change in question, duration, closed state or recipient set, forces
			// a view update before the fields are overwritten below.
			if (voteThread.getStatus() == -2 
					|| !TalkSGUtil.isEqualTwoString(subject, voteThread.getQuestion())
					|| voteThread.getDuration() != durInt
					|| isClosed != voteThread.isClosed()
					|| !TalkSGUtil.isEqualTwoCommaSeperatedString(recipients, voteThread.getRecipients())) {
				updateVoteView = true;
			}
			voteThread.setQuestion(subject);
			voteThread.setDuration(durInt);
			voteThread.setClosed(isClosed);
			voteThread.setRecipients(recipients);
			voteThread.setCreatedDate(DateUtil.getDateFromMillis(dTime));
			voteThread.setCid(cid);
			voteThread.setStarter(sender);
			boolean isMyself = sender.equals(userMobile);
			voteThread.setMyself(isMyself);
			// Status -2 is promoted to 0 only after the comparison above, so that state still
			// counts as a change.
			if (voteThread.getStatus() == -2) {
				voteThread.setStatus(0);
			}
			//user also need to update conversation thread
			ConversationThread convThread = conversationHelper.getThreadById(cid);
			// The conversation thread is saved further down whether or not updateVoteView is set.
			convThread.setSubject(subject);
			convThread.setRecipients(recipients);
			
			List<String> myOptions = new ArrayList<String>();
			//save vote options
			//3 A_1, A, A_1_url, B_1, B, B_1_url, C_1, C, C_1_url.  
			for (int i = 0; i < optionArray.length; i++) {
				String optionId = optionArray[i];
				int order = Integer.valueOf(orderArray[i]); 
				String optionText = TalkSGUtil.getStringValue(getBsonObj(), optionId);
				String url = TalkSGUtil.getStringValue(getBsonObj(), optionId + "_url");
				Collection<String> responderCollect = optionToResponder.get(optionId);
				// Each responder is prefixed with a comma and the first comma is stripped after
				// the loop. For example, B and C give ",B,C" and then "B,C"; no responders leaves
				// "".
				StringBuilder responders = new StringBuilder("");
				for (String r : responderCollect) {
					responders.append(",");
					// Collects the options the current user chose, to be compared with the stored
					// choices later.
					if (userMobile.equals(r)) {
						myOptions.add(optionId);
					}
					responders.append(r);
				}
				String resp = "";
				if (responders.length() > 0) {
					resp = responders.substring(1);
				}
				List<VoteOption> voteOpts = voteHelper
						.findVoteOptionByVoteIdAndOptionId(referenceId, optionId);
				VoteOption voteOpt;
				if (voteOpts != null && voteOpts.size() != 0) {
					voteOpt = voteOpts.get(0);
					//not newly create
					if (!updateVoteView && (order != voteOpt.getOrder()
							|| !TalkSGUtil.isEqualTwoString(optionText, voteOpt.getText())
							|| !TalkSGUtil.isEqualTwoCommaSeperatedString(resp, voteOpt.getResponders())
							|| !TalkSGUtil.isEqualTwoString(url, voteOpt.getUrl()))) {
						updateVoteView = true;
					}
				} else {
					updateVoteView = true;
					voteOpt = new VoteOption();
					voteOpt.setOptionId(optionId);
					voteOpt.setVoteId(referenceId);
					
				}
				voteOpt.setOrder(order);
				voteOpt.setText(optionText);
				voteOpt.setResponders(resp);
				voteOpt.setUrl(url);
				voteHelper.createOrUpdateVoteOption(voteOpt);
			}
			//remove for optionId not in optionArray
			List<VoteOption> originalOpts = voteHelper.getVoteOptionsByVoteId(referenceId);
			for (int i = 0; i < originalOpts.size(); i++) {
				VoteOption dbOpt = originalOpts.get(i);
				String originOpt = dbOpt.getOptionId();
				boolean isFound = false;
				for (int j = 0; j < optionArray.length; j++) {
					String optionId = optionArray[j];
					if (optionId.equals(originOpt)) {
						isFound = true;
						break;
					}
				}
				if (!isFound) {
					voteHelper.deleteVoteOptionByOptionId(referenceId, originOpt);
					updateVoteView = true;
				}
			}
			//check myOption
			if (!updateVoteView) {
				// The choices count as unchanged only when the stored list exists, has the same
				// size and contains every current choice.
				if (voteThread.getMyChoices() == null 
						|| myOptions.size() != voteThread.getMyChoices().size()
						|| !voteThread.getMyChoices().containsAll(myOptions)) {
					updateVoteView = true;
				}
			}
			// Always assigned, but persisted only when updateVoteView causes the thread to be
			// saved below.
			voteThread.setMyChoices(myOptions);
			//update time and status at last
			if (updateVoteView) {
				// The server's cur_time, not the local clock, is stored as the last update.
				voteThread.setLastUpdated(DateUtil.getDateFromMillis(curTime));
				voteHelper.createOrUpdateVoteThread(voteThread);
			}
			//update conversationThread
			conversationHelper.createOrUpdateThread(convThread);
			
			//update the vote thread view
			if (updateVoteView) {
				List<UnackToken> voteThreadUnackList = new ArrayList<UnackToken>();
				UnackToken unackToken = new UnackToken();
				unackToken.setRefId(referenceId);
				unackToken.setMain(UnackToken.VOTE);
				Set<Integer> sub = new HashSet<Integer>();
				sub.add(UnackToken.TALKSG_VOTE);
				unackToken.setSub(sub);
				voteThreadUnackList.add(unackToken);
				EventBus.getDefault().post(voteThreadUnackList);
			}
		} catch (IllegalArgumentException ex) {
			// error, the response is not a base 64 string. 
			TalkSGUtil.e("PollInfoHandler:" + " Error! Unable to Un-base64 payload of poll_info. Response is not a base 64. ", ex);
		}
		
	}


}
