/*
 * Applies a message-list status reply. When err_code is 0, which is also the value used if it is
 * absent, it marks the message ids from params as sent through the conversation helper. It then
 * flags each ConversationMessage object from params as sent, so the in-memory copies match the
 * store.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;

import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;
import java.util.Set;

public class EnSetMsgLstStatusHandler extends AbstractHandler {

	@SuppressWarnings("unchecked")
	public EnSetMsgLstStatusHandler(Context context, Map<String, Object> params) {
		super(context, params);
	}

	@SuppressWarnings("unchecked")
	public void myHandleMessage(Message msg) {
		TalkSGUtil.d("bsonObj = "+getBsonObj());
		Integer errCode = (Integer)TalkSGUtil.getValue(getBsonObj(),"err_code",Integer.class,0);
		if (errCode == 0){
			// On success both "msgIds" and "messages" must be present in params; the loop below
			// throws on a null set.
			Set<String> msgIds = (Set<String>) params.get("msgIds");
			Set<ConversationMessage> messages = (Set<ConversationMessage>) params.get("messages");
			EnConversationHelper ech = EnConversationHelper_.getInstance_(context);
			ech.setSentStatusByIdSet(msgIds);
			// UPDATE SENT STATUS TO LOCAL VARIABLE
			for (ConversationMessage message : messages){
				message.setSentStatus(true);
			}
		}
	}

	/**
	 * Left empty so that no connectivity error is shown for this request.
	 */
	@Override
	public void showNoConnectivityError(int duration) {
		// do nothing
	}
	
	
}
