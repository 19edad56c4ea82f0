/*
 * Gathers a vote's options along with its conversation's reply mode and message counts for a
 * detail screen. voteType selects the enterprise helpers for 21 and the simple ones otherwise.
 * Both paths look up the vote thread to get its conversation id and then read the counts for that
 * id. The results go into a map passed to showResult, which the generated subclass delivers on the
 * UI thread.
 */
package hello.talksg.activity.task;

import hello.talksg.activity.base.BaseTask;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class EnVoteDetailOptionLoadingTask extends BaseTask<Map<String, Object>, Void>{

	@Bean
	protected VoteHelper voteHelper;
	@Bean
	protected EnConversationHelper enConversationHelper;
	@Bean
	protected EnVoteHelper enVoteHelper;
	@Bean
	protected ConversationHelper conversationHelper;
	/**
	 * Both fields are read only in doInBackground, so set them before it runs.
	 */
	protected int voteType;
	protected String voteId;

	@Override
	@Background
	public void doInBackground(UiCallBack<Map<String, Object>> back) {
        TalkSGUtil.d("...EnVoteDetailOptionLoadingTask started...");
		super.doInBackground(back);
		Map<String, Object> voteResult = new HashMap<String, Object>();
		// vote type 21 is an enterprise (group) vote
		if(voteType == 21) {
			List<EnVoteOption> voteOptionList = enVoteHelper.getVoteOptionsByVoteId(voteId);
			String cid = enVoteHelper.getVoteThreadById(voteId).getCid();
			int replyMode = enConversationHelper.getReplyModeForThreadId(cid);
			long unreadCount = enConversationHelper.getUnreadCountForThreadId(cid);
			long msgCount = enConversationHelper.getMessageCountForThreadId(cid);
			
			voteResult.put("optionList", voteOptionList);
			// Boxed as Integer. This key is put only for enterprise votes, so get("replyMode")
			// returns null for simple votes.
			voteResult.put("replyMode", replyMode);
			// unreadCount and msgCount are boxed as Long in both branches, so readers must cast to
			// Long, not Integer.
			voteResult.put("unreadCount", unreadCount);
			voteResult.put("msgCount", msgCount);
		} else {//simple
			// The list type under optionList differs by branch: VoteOption here and EnVoteOption
			// for enterprise votes.
			List<VoteOption> voteOptionList = voteHelper.getVoteOptionsByVoteId(voteId);
			String cid = voteHelper.getVoteThreadById(voteId).getCid();
			long unreadCount = conversationHelper.getUnreadCountForThreadId(cid);
			long msgCount = conversationHelper.getMessageCountForThreadId(cid);
			voteResult.put("optionList", voteOptionList);
			voteResult.put("unreadCount", unreadCount);
			voteResult.put("msgCount", msgCount);
		}
		showResult(voteResult);
	}
	@Override
	@UiThread
	public void showResult(Map<String, Object> back) {
		super.showResult(back);
	}
	public String getVoteId() {
		return voteId;
	}
	public void setVoteId(String voteId) {
		this.voteId = voteId;
	}
	public int getVoteType() {
		return voteType;
	}
	public void setVoteType(int voteType) {
		this.voteType = voteType;
	}
}
