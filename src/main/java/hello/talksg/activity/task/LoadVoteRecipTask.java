/*
 * Loads the recipients of one vote thread in the background and returns them on the UI thread
 * through showResult. param[0] is the vote thread id. The thread's group ids and recipients are
 * passed to shrinkGroupAndRecipientsKeepMyself, and its list becomes the result. The callback goes
 * to BaseTask before the lookup.
 */
package hello.talksg.activity.task;

import hello.talksg.activity.base.BaseTask;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class LoadVoteRecipTask extends BaseTask<List<Contact> , String>{

	@Bean
	protected VoteHelper voteHelper;

	@Bean
	protected ContactHelper contactHelper;
	
	@Background
	@Override
	public void doInBackground(UiCallBack<List<Contact>> ucb, String... param) {
		TalkSGUtil.d("...LoadVoteRecipTask started...");
		super.doInBackground(ucb);
		VoteThread thread = voteHelper.getVoteThreadById(param[0]);
		// An unknown id returns without calling showResult, so the callback receives nothing.
		if(thread == null) {
			return;
		}
		List<Contact> shrinkGroupAndRecipientsKeepMyself = contactHelper.shrinkGroupAndRecipientsKeepMyself(thread.getGroupIds(), thread.getRecipients());
		this.showResult(shrinkGroupAndRecipientsKeepMyself);
	}
	
	@UiThread
	@Override
	public void showResult(List<Contact> contacts) {
		super.showResult(contacts);
	}
	
}
