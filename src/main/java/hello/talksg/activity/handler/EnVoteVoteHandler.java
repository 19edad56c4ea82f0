/*
 * Applies the server's vote tally to the local vote thread passed as the "vote" param. For each id
 * in the comma-separated "option" field, it loads or creates an EnVoteOption, sets its order, text
 * and pie count, gives it an empty responder list and saves it. It then walks the "votes" map of
 * user to option to vote size and matches each user to a responder already on the option, or else
 * to a recipient of the thread, and records the vote size. Finally it stores my choices and
 * timestamps on the thread, saves it, caches the thread's options for getOptions, and sends a
 * dismiss message to "pdHandler".
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.greenrobot.event.EventBus;

import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.dao.enterprise.EnterpriseResponder;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BSONObject;

public class EnVoteVoteHandler extends AbstractHandler {
	
	private EnVoteHelper enVoteHelper;
	private EnContactHelper enContactHelper;

	/**
	 * Stays null until a successful message has been handled.
	 */
	private List<EnVoteOption> options;
	
	public EnVoteVoteHandler(Context context, Map<String, Object> params){
		super(context, params);
		this.enVoteHelper = EnVoteHelper_.getInstance_(context);
		this.enContactHelper = EnContactHelper_.getInstance_(context);
		this.options = null;
	}
	
	@SuppressWarnings("unchecked")
	public void myHandleMessage(Message msg){
		Handler progressHandler = (Handler) getParams().get("pdHandler");
		EnVoteThread enVoteThread = (EnVoteThread) getParams().get("vote");
		
		// A FAIL reply returns before the dismiss message at the end, so pdHandler gets no message
		// on this path.
		if("FAIL".equals(getResponseData())) return;
		
		TalkSGUtil.d("resultData for en vote vote = " + getResponseData());

		//option
		String tempOptionStr = TalkSGUtil.getStringValue(getBsonObj(), "option");
		// "option" and "order" are parallel lists in which option i takes order i; for example,
		// option "a,b" with order "2,1" gives a order 2 and b order 1. "order" needs at least as
		// many entries as "option", and each entry must parse as an integer.
		String[] optionIds = tempOptionStr.split(",");

		String tempOrderStr = TalkSGUtil.getStringValue(getBsonObj(), "order");
		String[] orders = tempOrderStr.split(",");

		//votes
		BSONObject votes = (BSONObject) getBsonObj().get("votes");
		
		//pie
		BSONObject bsPies = (BSONObject) getBsonObj().get("pie");
		
		//mychoice
		String myChoice = TalkSGUtil.getStringValue(getBsonObj(), "mychoice");
		
		//cur_time
		Long curTime = TalkSGUtil.getLongValue(getBsonObj(), "cur_time");
		
		String enId = enVoteThread.getEid();
		
		//init option, set local variable 
		for(int i = 0 ; i < optionIds.length ; i++){
			String tempOptionId = optionIds[i];
			EnVoteOption eOption = enVoteHelper.getVoteOptionByOptionId(tempOptionId);
			if(eOption == null){
				eOption = new EnVoteOption();
				eOption.setOptionId(tempOptionId);
				eOption.setVoteId(enVoteThread.getId());
			}
			
			eOption.setOrder(Integer.valueOf(orders[i]));
			// Each option's text is stored in the reply under a top-level key equal to the option
			// id.
			eOption.setText(TalkSGUtil.getStringValue(getBsonObj(), tempOptionId)); //text
			// The pie object holds a unique-voter count per option; an option missing from it, or
			// a reply without a pie, gets 0.
			if(bsPies != null){
				Integer pie = (Integer) bsPies.get(tempOptionId); 
				if(pie != null)
					{
						eOption.setUniqueIndividualCount(pie);
					}
				else
					eOption.setUniqueIndividualCount(0);
				
			} else {
				eOption.setUniqueIndividualCount(0);
			}
			// Each option is saved here with a new empty responder list; the votes loop below adds
			// responders to the options it reloads.
			eOption.setResponders(new ArrayList<EnterpriseResponder>());
			//persist eOption
			enVoteHelper.createOrUpdateVoteOption(eOption);		
		}
		
		if(votes != null){
			for(String enUser : votes.keySet()){
				BSONObject userVote = (BSONObject) votes.get(enUser);
				for(String enOptId : userVote.keySet()){
					// The option is reloaded by id for each user and option pair; an id not found
					// in storage is logged and skipped.
					EnVoteOption eOption = enVoteHelper.getVoteOptionByOptionId(enOptId);
					if(eOption == null){
						TalkSGUtil.w("VERY FATAL! EnVoteVoteHandler: eOption is NULL!");
						continue;
					}

					EnterpriseRecipient enUserRecipient = enContactHelper.translateStringToEnRecip(enUser, enId);
					EnterpriseResponder responder = null;
					// A responder with corg 0 matches only a user who also has corg 0 and the same
					// contact id; in all other cases equalsIgnoreName decides.
					for (EnterpriseResponder rp : eOption.getResponders()) {
						boolean isSame = false;
						if (rp.getCorg() == 0) {
							if (enUserRecipient.getCorg() == 0) {
								isSame = rp.getContactDuo().getContactId().equals(enUserRecipient.getContactDuo().getContactId());
							}
						} else {
							isSame = enUserRecipient.equalsIgnoreName(rp);
						}
						if (isSame) {
							responder = rp;
							break;
						}
					}
					
					// A user not yet on the option is searched for among the thread's recipients
					// and, if found, added to the option's responders. A user found in neither
					// place is logged and skipped.
					if(responder == null) {
						for (EnterpriseResponder rp : enVoteThread.getRecipients()) {
							boolean isSame = false;
							if (enUserRecipient.getCorg() == 0) {
								if (rp.getCorg() == 0) {
									isSame = rp.getContactDuo().getContactId().equals(enUserRecipient.getContactDuo().getContactId());
								}
							} else {
								isSame = enUserRecipient.equalsIgnoreName(rp);
							}
							if (isSame) {
								responder = rp;
								break;
							}
						}
						
						if(responder == null) {
							TalkSGUtil.w("EnVoteVoteHandler: responder is NULL for ID " + enUserRecipient.getContactId());
							continue;
						}
						
						// join option thread
						eOption.getResponders().add(responder);
					} 
					
					// thread option
					responder.setVoteSize((Integer)userVote.get(enOptId));
					
					// persist
					enVoteHelper.createOrUpdateVoteOption(eOption);
				}				
			}
		}
		// set local variable
		ArrayList<String> choices = new ArrayList<String>();
		// A missing "mychoice" leaves the choice list empty; otherwise it is split on commas, so
		// "a,b" gives ["a", "b"].
		if(myChoice != null){
			String[] myChoices = myChoice.split(",");		
			for(String choice : myChoices){
				choices.add(choice);
			}
		}
		enVoteThread.setMyChoices(choices);
		enVoteThread.setLastUpdated(DateUtil.getDateFromMillis(curTime));
		// Setting last read equal to last updated marks the thread as read up to the server's
		// cur_time.
		enVoteThread.setLastRead(enVoteThread.getLastUpdated());
		// persist enVoteThread
		enVoteHelper.createOrUpdateVoteThread(enVoteThread);
		// Options are read back by vote id after saving, so getOptions returns the stored set.
		setOptions(enVoteHelper.getVoteOptionsByVoteId(enVoteThread.getId()));

		// dismiss
		Message dismissMsg = new Message();
		Bundle b = new Bundle();
		b.putBoolean("pd", false);
		dismissMsg.setData(b);					
		progressHandler.sendMessage(dismissMsg);
	}
	
	public List<EnVoteOption> getOptions(){
		return options;
	}
	
	public void setOptions(List<EnVoteOption> options){
		this.options = options;
	}
	
	/**
	 * Shows a vote-closed dialog. When the "vote" param is present, it also posts an UnackToken
	 * for that vote on EventBus, with this class's name as its unack id.
	 */
	public void handleFailCase() {
		super.handleFailCase();
		TalkSGUtil.showMessageDialog(context, "Cannot Vote", "The vote is closed earliy.");
		EnVoteThread enVoteThread = (EnVoteThread) getParams().get("vote");
		if(enVoteThread != null){
			// global event
			List<Object> obj = new ArrayList<Object>();
			UnackToken token = new UnackToken();
			token.setMain(UnackToken.VOTE);
			Set<Integer> sub = new HashSet<Integer>();
			sub.add(UnackToken.ENTERPRISE_VOTE);
			token.setUnackId(EnVoteVoteHandler.class.getName());
			token.setSub(sub);
			token.setRefId(enVoteThread.getId());
			obj.add(token);
			EventBus.getDefault().post(obj);
		}
	}
}
