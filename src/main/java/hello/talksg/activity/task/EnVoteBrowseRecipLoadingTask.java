/*
 * Builds and queues a browse-recipients request for one vote option and group. doInBackground goes
 * from the option id to its vote thread to get the enterprise id and the creator's contact id. It
 * then finds the current user's id in that enterprise's namespace, fills an EnBrowseRecipMessage
 * with these values, and queues it on MessagingEngine with the handler given to
 * setBrowseRecipHandler.
 */
package hello.talksg.activity.task;

import hello.talksg.activity.handler.EnBrowseRecipHandler;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.message.enterprise.EnBrowseRecipMessage;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class EnVoteBrowseRecipLoadingTask {
	@Bean
	protected MessagingEngine engine;
	@Bean
	protected EnVoteHelper enVoteHelper;
	@Bean
	protected EnContactHelper enContactHelper;
	/**
	 * Passed to the engine as the reply handler. Set it before calling doInBackground, because the
	 * field is read when the message is queued.
	 */
	private EnBrowseRecipHandler browseRecipHandler;

	@Background
	public void doInBackground(Long idForOption, String group) {
        TalkSGUtil.d("...EnVoteBrowseRecipLoadingTask started...");
		EnVoteOption option = enVoteHelper.getVoteOptionById(idForOption);
		String voteId = option.getVoteId();
		EnVoteThread vt = enVoteHelper.getVoteThreadById(voteId);
		String eid = vt.getEid();
		String creator = vt.getCreator().getContactDuo().getContactId();
		
		EnNameSpace ns = enContactHelper.getEnterpriseNameSpace(eid);
		
		EnBrowseRecipMessage message = new EnBrowseRecipMessage();
		message.setRefId(voteId);
		message.setCreator(creator);
		message.setEid(eid);
		message.setGroup(group);
		// Sends the option's own option id, not the database id passed in as idForOption.
		message.setOption(option.getOptionId());
		message.setSender(ns.getMyId());
		
		engine.addMessage(message, browseRecipHandler);
	}

	public EnBrowseRecipHandler getBrowseRecipHandler() {
		return browseRecipHandler;
	}

	public void setBrowseRecipHandler(EnBrowseRecipHandler browseRecipHandler) {
		this.browseRecipHandler = browseRecipHandler;
	}
}
