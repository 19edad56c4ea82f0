/*
 * Runs on the main looper. For each entry under "msg_lst", it loads the stored ConversationMessage
 * by its ref and overwrites its thread, sender, time, type and image. It then saves the message.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bson.BSONObject;

public class EnGetMsgLstHandler extends AbstractHandler {
	private EnConversationHelper_ enConversationHelper;

    public EnGetMsgLstHandler(Context context) {
        super(Looper.getMainLooper(), context);
        enConversationHelper = EnConversationHelper_.getInstance_(context);
    }

    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.i("EnGetMsgLstHandler: " + getBsonObj());
        BSONObject bsonObject = (BSONObject) getBsonObj().get("msg_lst");
        Set<String> keys = bsonObject.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String ref = iterator.next();
            BSONObject groupBson = (BSONObject) bsonObject.get(ref);
            updateConversationMessage(groupBson);
        }
    }
    
	/**
	 * Reads one message entry. It returns without changes when the entry's namespace is not
	 * cached.
	 */
	private void updateConversationMessage(BSONObject bson) {
		String eid = (String)bson.get("eid");
		TalkSGUtil.i("sender = " + bson.get("sender"));
		BSONObject sender = (BSONObject)bson.get("sender");
		String p_creator = (String)bson.get("p_creator");
		
		// The sender is read as recipients, and only the first one is used.
		EnterpriseRecipient erec = TalkSGUtil.readEnRecipFromBson(sender, eid).get(0);

		Map<String, EnNameSpace> nsMap = 
				TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
		if(!nsMap.containsKey(eid))
			return;
		EnNameSpace ns = nsMap.get(eid);
		String myId = ns.getMyId();
		
		// The time arrives as a string of a long value and is parsed into a Date.
		Date time = DateUtil.parseLongStrToDate((String)bson.get("time"));
		String refId = (String)bson.get("ref"); 
		String cid = (String)bson.get("cid");
		ConversationMessage msg = enConversationHelper.getMessageById(refId);
		msg.setThreadId(cid);
		msg.setFrom(erec.getContactId());
		msg.setEfrom(erec);
		// Thread type 1 is used for every message this handler updates.
		msg.setThreadType(1);
		// The message is marked as the user's own when the sender's contact id equals the
		// namespace's myId.
		msg.setMyself(erec.getContactId().equals(myId));
		msg.setId(refId);
		msg.setTimestamp(time);
		// The message type arrives as a string and is parsed to an int.
		msg.setType(Integer.parseInt((String)bson.get("msg_type")));
		String imgId = (String)bson.get("imgurl");
		msg.setImageURL(imgId);

		enConversationHelper.createOrUpdateMessage(msg);
	}

    private Map<String, ConversationMessage> msgList = new HashMap<String, ConversationMessage>();
    private Map<String, ConversationMessage> getMsgList(Message msg) {
        return null;
    }
    
}
