/*
 * Processes a persist-threads reply read straight from the message bundle's "responseData" string.
 * A non-null reply other than FAIL or ERROR is Base64-decoded and parsed as BSON. Its "eid" and
 * "cids" values are logged, and the persist time for that enterprise is updated through
 * TalkSGUtil. Any other reply is only logged as a warning.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;

import org.bson.BSON;
import org.bson.BSONObject;

public class EnSyncPersistThreadsHandler extends AbstractHandler {
	
	private EnConversationHelper enConversationHelper;
	private MessagingEngine engine;

	public EnSyncPersistThreadsHandler(){
		super();
	}
	
	public EnSyncPersistThreadsHandler(Context context){
		super(Looper.getMainLooper(),context);
	}
	
	public EnSyncPersistThreadsHandler(Context context,
			Map<String, Object> params) {
		super(context, params);
	}

	@Override
	public void myHandleMessage(Message msg) {
		TalkSGUtil.i("get message EnSyncPersistThreads");
		
		// The reply comes from the Message bundle itself, not from the base handler's parsed
		// object; a missing key gives null and falls to the warning branch.
		String responseData = msg.getData().getString("responseData");
		if (responseData != null && !responseData.equalsIgnoreCase("FAIL")
				&& !responseData.equalsIgnoreCase("ERROR")) {
			
			String resultData = responseData;
			BSONObject bsonDecodedGroupAndUserIdNameMap;
			byte[] resultDataBytes = resultData.getBytes();
			byte[] newDataBytes = Base64.decode(resultDataBytes, Base64.NO_WRAP);
			bsonDecodedGroupAndUserIdNameMap = BSON.decode(newDataBytes);
			TalkSGUtil.d("resultData for EnSyncPersistThreads = " + bsonDecodedGroupAndUserIdNameMap);
			
			// The casts expect eid and cids to be strings; any other type throws
			// ClassCastException out of the handler.
			String enId	= (String) bsonDecodedGroupAndUserIdNameMap.get("eid");
			String persistMsgCids = (String) bsonDecodedGroupAndUserIdNameMap.get("cids");
			TalkSGUtil.i("Enterprise eid = " + enId + ", persistMsgCids = " + persistMsgCids);
			
			// update persist time for the enterprise
			TalkSGUtil.updatePersistTimeByEnId(context, enId);

		}else{
			TalkSGUtil.w("EnSyncPersistThreads failed responseData = " + responseData);
		}
	}
}
