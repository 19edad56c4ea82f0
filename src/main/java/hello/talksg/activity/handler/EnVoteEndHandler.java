/*
 * Completes an end-vote request. On a SUCCESS reply it loads the vote thread by refId, sets its
 * duration to the whole minutes since creation, and saves it. It then posts, on the default
 * EventBus, a list holding one UnackToken with main VOTE, sub ENTERPRISE_VOTE and the refId. Any
 * other reply runs the fail path with an empty Message. Either way it then sends a message with
 * "pd" set to false to the "pdHandler" from params.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.greenrobot.event.EventBus;

import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.util.DateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnVoteEndHandler extends AbstractHandler {
	
	protected EnVoteHelper enVoteHelper;
	protected MessagingEngine engine;
	
	private String refId;
	
	/**
	 * init runs after super, so context is set by the time the helper instances are fetched.
	 */
	public EnVoteEndHandler(Context context, Map<String, Object> param, String refId){
		super(context, param);
		this.refId = refId;
		init();
	}

	
	private void init(){
		enVoteHelper = EnVoteHelper_.getInstance_(context);
		engine = MessagingEngine_.getInstance_(context);
	}

	@Override
	public void myHandleMessage(Message msg){
		Handler progressHandler = (Handler)getParams().get("pdHandler");
		
		if("SUCCESS".equals(getResponseData())) {
			myHandleMessage();
		}else{
			myHandleFailMessage(new Message(),false);
		}
		// dismiss
		Message dismissMsg = new Message();
		Bundle b = new Bundle();
		b.putBoolean("pd", false);
		dismissMsg.setData(b);					
		// A "pdHandler" param is required; without one this line throws after the vote has already
		// been handled.
		progressHandler.sendMessage(dismissMsg);
	}
	
	private void myHandleMessage(){
		EnVoteThread enVoteThread = enVoteHelper.getVoteThreadById(refId);
		// An unknown refId skips the save and the event.
		if(enVoteThread == null) return;
		
		// calculate duration in minutes
		long dateDifference = (DateUtil.getCurrentTime() - enVoteThread.getCreatedDate().getTime()) / 60 / 1000;
		// Division truncates to whole minutes; for example, 150,000 ms elapsed gives 2.
		enVoteThread.setDuration((int)dateDifference);

		// persist to db
		enVoteHelper.createOrUpdateVoteThread(enVoteThread);
		
		// global event
		List<Object> obj = new ArrayList<Object>();
		
		UnackToken token = new UnackToken();
		token.setRefId(refId);
		token.setMain(UnackToken.VOTE);
		
		Set<Integer> sub = new HashSet<Integer>();
		sub.add(UnackToken.ENTERPRISE_VOTE);
		
		token.setSub(sub);
		obj.add(token);
		
		EventBus.getDefault().post(obj);	
	}
}
