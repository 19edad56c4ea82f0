/*
 * Processes a server response that maps conversation ids to info blocks, plus a "time" entry. Each
 * block goes through processBson, which updates the stored thread and builds an UnackToken. Tokens
 * that end up with a main type are gathered and the list is posted on the default EventBus. When a
 * vote conversation has no local vote thread yet, one is created and a poll info request is queued
 * on the messaging engine with an EnPollInfoHandler. Both constructors run init, so the three
 * helpers are set before any message is handled.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import de.greenrobot.event.EventBus;

import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.dao.enterprise.EnterpriseResponder;
import hello.talksg.entity.message.enterprise.EnPollInfoMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BSONObject;

/**
 * Handler for conversation update
 * 
 */
public class EnConversationInfoHandler extends AbstractHandler {
	/**
	 * Singleton helpers fetched in init and shared by myHandleMessage and processBson.
	 */
	private EnConversationHelper enConversationHelper;
	private EnVoteHelper enVoteHelper;
	private MessagingEngine engine;
    
    public EnConversationInfoHandler(Context context, Map<String, Object> params) {
        super(context, params);
        init(context);
    }
    
    public EnConversationInfoHandler(Looper looper, Context context, Map<String, Object> params) {
        super(looper, context, params);
        init(context);
    }

    /**
     * Called by both constructors, so every instance has its helpers and engine before it handles
     * a message.
     */
    private void init(Context context) {
        enConversationHelper = EnConversationHelper_.getInstance_(context);
        enVoteHelper = EnVoteHelper_.getInstance_(context);
        engine = MessagingEngine_.getInstance_(context);
    }

    @Override
	public void myHandleMessage(Message msg) {
		try {
			TalkSGUtil.d("resultData for en_conversation_info = " + getBsonObj());
			
			// The "time" entry holds the server time in milliseconds. It becomes the lastUpdated
			// value of any vote thread this batch touches.
			long currTimeStamp = TalkSGUtil.getLongValue(getBsonObj(), "time");
			final Date currTime = DateUtil.getDateFromMillis(currTimeStamp);
			Set<String> keys = getBsonObj().keySet();
			
			Iterator<String> iterator = keys.iterator();
			// The cid parameter is optional. When it is absent, the check below is skipped.
			String cid = (String)getParams().get("cid");
            // The response doesn't include the requested cid:
            // the server has no info for it.
            if (cid != null && !keys.contains(cid.toString())) {
                // This branch only logs, and only for a thread that has no pid and has status -11.
                // No stored data changes here.
                EnConversationThread conv = enConversationHelper.getThreadById(cid);
                if (conv != null
                        && conv.getPid() == null
                        && conv.getStatus() == -11) {
                    TalkSGUtil.i("Server doesn't have any info about the conversation, cid = " + 
                            cid.toString());
                }
            }
            
            //Not just 1 conversation this can be up to all of your unacked conversations togheter
            List<UnackToken> dataKey = new ArrayList<UnackToken>();
			
			while(iterator.hasNext()) {
				String ref_id = iterator.next();
				// "time" is the server timestamp, not a conversation id, so it produces no token.
				if (ref_id.equals("time"))
					continue;
								
				BSONObject bson = (BSONObject)getBsonObj().get(ref_id);
				UnackToken bigKey = processBson(ref_id, currTime, bson);
				// Entries that are skipped, ignored or unresolved come back without a main type
				// and are left out of the posted list.
				if(bigKey.getMain() != null)
					dataKey.add(bigKey);
			}

			//Always post an event no matter if we got something or not
			EventBus.getDefault().post(dataKey);
		
		} catch (IllegalArgumentException e) {
			// When an IllegalArgumentException escapes, it is logged and nothing is posted for
			// this response.
			TalkSGUtil.e("EnConversationInfoHandler: Error! Unable to Un-base64 payload of en_conversation_info. " +
					"Response is not a base 64. ", e);
		}
	}

	/**
	 * Builds the token for one conversation. The unack id is set first, so early returns still
	 * carry it, but they leave main unset and the caller drops them.
	 */
	private UnackToken processBson(String ref_id, Date currTime, BSONObject bson) {
        UnackToken bigKey = new UnackToken();
        if (ref_id != null && bson != null) {
			bigKey.setUnackId(ref_id);
			String eid = (String)getParams().get("eid");
			//unlockedInfo
			String sub = (String)bson.get("sub");
			ArrayList<EnterpriseRecipient> recips = TalkSGUtil.readEnRecipFromBson(
                    (BSONObject)bson.get("recip"), eid);
			String reply = (String)bson.get("reply");
			EnterpriseRecipient enCreator =
                    TalkSGUtil.readEnRecipFromBson((BSONObject)bson.get("m_creator"), eid).get(0);
			String pid = (String)bson.get("ref_id");
			// These casts expect the BSON types shown. A key that is absent yields null, and the
			// matching setter below is skipped.
			Long persist = (Long)bson.get("persist_expire");
			Integer sticky = (Integer)bson.get("nice");
			Long stickyExpire = (Long)bson.get("nice_expire");
			String smsReminder = (String)bson.get("sms_reminder");
			String msgMode = (String)bson.get("msg_mode");
			String msgModeURL = (String)bson.get("msg_mode_url");
			Long muteUntil = (Long)bson.get("mute_until");
			
	        
	        //pinfo
	        Map<String, EnNameSpace> nsMap = 
	                TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
			// If the namespace for this eid is not cached, the function returns before the thread
			// is read or changed.
			if(!nsMap.containsKey(eid))
				return bigKey;
			EnNameSpace ns = nsMap.get(eid);
			String myId = ns.getMyId();
	        
			// The thread must already be stored locally. Without it there is nothing to update, so
			// an empty token is returned.
			EnConversationThread unlockedEnConv = enConversationHelper.getThreadById(ref_id);
			if (unlockedEnConv == null) {
				TalkSGUtil.w("Calling enConvesationInfo before a thread is saved into SQLite!!");
				return bigKey;
			}
			
            // Only update non-ignored enThreads
            if (unlockedEnConv.getStatus() != -1) {
	
    			unlockedEnConv.setSubject(sub);
    			unlockedEnConv.setCreator(enCreator);
    			unlockedEnConv.setRecipients(recips);
    			// The server's reply string is mapped to the thread's integer reply mode.
    			unlockedEnConv.setReplyMode(EnConversationThread.getReplyModeInt(reply));
    			unlockedEnConv.setSmsReminder(smsReminder);
    			// A pid is only written when the server sends one, so a pid stored earlier is
    			// kept.
    			if(pid != null)
    				unlockedEnConv.setPid(pid);
    			if (persist != null) {
    				unlockedEnConv.setPersistentExpire(persist);
    			}
    			// Sticky is applied only for negative values. A missing expiry then defaults to
    			// the current time plus 86400000 ms.
    			if ((sticky != null) && (sticky < 0)) {
    				unlockedEnConv.setSticky(sticky);
    				if (stickyExpire == null) {
    				    // Default expiry is one day from now
    					stickyExpire = DateUtil.getFutureTime(86400000L);
    				}
    				unlockedEnConv.setStickyExpire(stickyExpire);
    			}
    			if (muteUntil != null) {
    			    unlockedEnConv.setMuteUntil(muteUntil);
    			}
                // The URL is written only together with a mode, and it may itself be null.
                if (msgMode != null) {
                    unlockedEnConv.setMsgMode(msgMode);
                    unlockedEnConv.setMsgModeUrl(msgModeURL);
                }
                // The thread is marked status 0, stamped with the local time and saved before the
                // vote handling. A later early return therefore still leaves this update stored.
                unlockedEnConv.setStatus(0);
    			unlockedEnConv.setLastConvUpdated(new Date());
    			enConversationHelper.createOrUpdateThread(unlockedEnConv);
            
    			HashSet<Integer> subKey = new HashSet<Integer>();
                // The thread may already carry a pid from an earlier update
                pid = unlockedEnConv.getPid();
                if (pid != null) {
                    // An entry whose p_type is missing or not numeric gets no main type; the
                    // other entries of the batch are still posted.
                    int type;
                    try {
                        type = Integer.valueOf((String)bson.get("p_type"));
                    } catch (NumberFormatException e) {
                        return bigKey;
                    }
                    EnterpriseRecipient pCreator = TalkSGUtil.readEnRecipFromBson((BSONObject)bson.get("p_creator"), eid).get(0);
                    EnVoteThread vThread;
                    // Only p_type 0 is handled. For any other type main stays unset, so the token
                    // is not posted.
                    if (type == 0) {
                        vThread = enVoteHelper.getVoteThreadById(pid);
                        // An existing vote thread gives a VOTE token and adds the vote-chat sub
                        // token.
                        if (vThread != null) {
                            bigKey.setMain(UnackToken.VOTE);
                            //Add Special vote chat event when we have sub Thread on it
                            subKey.add(UnackToken.ENTERPRISE_VOTE_CHAT);
                        } else {
                            // A new vote thread is saved with status -2 and its poll info is
                            // requested. This token keeps main unset, so it is not posted in this
                            // batch.
                            vThread = new EnVoteThread();
                            vThread.setEid(eid);
                            vThread.setId(unlockedEnConv.getPid());
                            vThread.setCid(unlockedEnConv.getId());
                            vThread.setInviter(enCreator);
                            vThread.setRecipients(EnterpriseResponder.respondersFromRecipients(recips));
                            vThread.setStatus(-2);
                            EnPollInfoMessage msg = new EnPollInfoMessage();
                            msg.setRefId(pid);
                            msg.setCreator(pCreator.getContactId());
                            msg.setType(0);
                            msg.setEid(eid);
                            msg.setSender(myId);
                            EnPollInfoHandler handler = new EnPollInfoHandler(getContext(), new HashMap<String, Object>());
                            engine.addMessage(msg, handler);
                        }

                        vThread.setLastUpdated(currTime);
                        // A thread at -1 is revived to 0. A new thread keeps -2.
                        if (vThread.getStatus() == -1) {
                            vThread.setStatus(0);
                        }
                        enVoteHelper.createOrUpdateVoteThread(vThread);
                    }
                } else {
                	//Pid is null then it should be a chat
                	bigKey.setMain(UnackToken.CHAT);
                }
    			//Add sub Token for sub-conversation as like vote.
    			bigKey.setSub(subKey);
    			bigKey.setRefId(unlockedEnConv.getId());
            }
        }
        
        return bigKey;
	}

    @Override
    public void onPostExecute() {
        super.onPostExecute();
    }
}
