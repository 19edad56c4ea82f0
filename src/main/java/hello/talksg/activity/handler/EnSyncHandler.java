/*
 * Handles one page of an enterprise sync reply. On a reply other than FAIL or ERROR, it reads
 * offset, size, timestamp, seq and cmd_id from the BSON object, looks up the cached namespace for
 * the "eid" param, and writes cmd_id into the params map. It then picks the next handler: another
 * EnSyncHandler while seq is below size, otherwise a GenericSuccessHandler. On a failed reply, a
 * failed request or lost connectivity, it removes the eid from the shared
 * TalkSGUtil.enSyncRebuildNsId collection. loadEnAddressBookCache clears the linked-contact cache
 * and then starts the loading task.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.EnLinkedContactLoadingTask_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.util.EnAddressBookCacheUtil;
import hello.talksg.util.EnAddressBookCacheUtil_;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.Map;

import org.bson.BSON;

public class EnSyncHandler extends AbstractHandler {
	
	/**
	 * Holds the handler chosen for the next step and is reassigned on each successful message.
	 */
	private AbstractHandler aHandler;
	
	protected TalkSGPref_ mPref;
	protected EnAddressBookCacheUtil enAddressBookCacheUtil;
	
	public EnSyncHandler(Context context, Map<String, Object> params) {
		super(context, params);
	}
	
	@Override
	public boolean handleNoConnectivity(Message msg){
		removeEidFromSyncList();
		return super.handleNoConnectivity(msg);
	}
	
	@Override
	public void myHandleFailMessage(Message msg, boolean needConfirm){
		removeEidFromSyncList();
		super.myHandleFailMessage(msg, needConfirm);
	}
	
	/**
	 * Removal needs both an "eid" param and a non-null shared collection; otherwise nothing
	 * happens.
	 */
	private void removeEidFromSyncList(){
		String eid = (String) getParams().get("eid");
		if (eid != null && TalkSGUtil.enSyncRebuildNsId != null){
			TalkSGUtil.enSyncRebuildNsId.remove(eid);
		}
	}

	@Override
	public void myHandleMessage(Message msg) {
		TalkSGUtil.d("get message EnterpriseSync");

		if (!getResponseData().equalsIgnoreCase("FAIL")
				&& !getResponseData().equalsIgnoreCase("ERROR")) {

			Integer offset 	= TalkSGUtil.getIntegerValue(getBsonObj(), "offset");
			Integer size 	= TalkSGUtil.getIntegerValue(getBsonObj(), "size");
			Long timestamp 	= TalkSGUtil.getLongValue(getBsonObj(), "timestamp");
			Integer seq 	= TalkSGUtil.getIntegerValue(getBsonObj(), "seq");
			
			String cmdId = TalkSGUtil.getStringValue(getBsonObj(), "cmd_id");

			String enNsId = null;
			if (params == null) {
				enNsId = null;
			} else {
				enNsId	= (String) params.get("eid");
			}
			
			// cached data
			EnNameSpace enNs = TsCacheHelper_.getInstance_(context).getNs(enNsId);
			
			TalkSGUtil.d("EnterpriseSync offset = " + offset + ", size = "
					+ size + ", timestamp = " + timestamp + ", seq = " + seq);
			
			// When getParams gives a map, cmd_id is written into it and the same map goes to the
			// next EnSyncHandler. When it is null, a fresh map holding only cmd_id is used and no
			// finish handler is read.
			Map<String, Object> newParams = getParams();
			
			// Handler
			Handler enSyncFinishHandler = null;
			if (newParams != null){
				enSyncFinishHandler = (Handler) newParams.get("en_sync_finish_handler");
			}
			
			if (newParams != null) {
				newParams.put("cmd_id", cmdId);
			} else {
				newParams = new HashMap<String, Object>();
				newParams.put("cmd_id", cmdId);
			}
			
			// continue syncing while seq < size, otherwise finish
			if (seq < size) {
				// With seq 2 and size 5 another EnSyncHandler is made; with seq 5 and size 5 a
				// GenericSuccessHandler is made. Unboxing means a missing seq or size throws
				// NullPointerException here.
				aHandler = new EnSyncHandler(context, newParams);
			} else {
				aHandler = new GenericSuccessHandler(context);			
			}
			
			// The "data" field is read as a Base64 string without line wraps, decoded to bytes,
			// then parsed as BSON.
			byte[] resultDataBytes = TalkSGUtil.getStringValue(getBsonObj(),
					"data").getBytes();
			byte[] newDataBytes = Base64.decode(resultDataBytes, Base64.NO_WRAP);
			
			BSON.decode(newDataBytes);
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
				}

			}, 500);

			TalkSGUtil.d("TsCacheHelper_.getInstance_(context).getNs(enNsId="
					+ enNsId + ", enNs=" + enNs);

		} else {
			removeEidFromSyncList();
			TalkSGUtil.w("EnterpriseSync failed responseData = "
					+ getResponseData());
		}
	}
	
	/**
	 * The cache is cleared first so that the loading task for the given namespace id starts from
	 * an empty cache.
	 */
	protected void loadEnAddressBookCache(String enterpriseNsId){
	    // 1. clear cache
		clearEnAddressBookCache();
		// 2. Load to dbs
		EnLinkedContactLoadingTask_.getInstance_(context).execute(enterpriseNsId);
	}
	
	/**
	 * The cache util is fetched into the field before clearing, so the field still refers to it
	 * afterwards.
	 */
	private void clearEnAddressBookCache(){
		enAddressBookCacheUtil = EnAddressBookCacheUtil_.getInstance_(context);
		enAddressBookCacheUtil.getEnLinkedContactDuosCache().clear();
	}

}
