/*
 * Screens each gateway reply that arrives as an Android Message and hands what survives to a
 * subclass. handleMessage first checks the delivery status for a transport failure, then the
 * "responseData" status word (ERROR, FAIL, UPDATE, UNREG, ENT_UNREG), and for either routes to
 * myHandleFailMessage and stops. Otherwise it decodes the BSON reply, reads its comma-separated
 * cmd_set and runs the private command handlers, then calls processMessage, which decodes an
 * inline payload's error fields and calls the abstract myHandleMessage. The bsonObj and cmdSet
 * fields are assigned in handleMessage and read by those handlers, so the handlers only work after
 * that step, and onPostExecute runs in the finally block on every exit.
 */
package hello.talksg.activity.handler;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Pair;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.core.FlightRecorder;
import hello.talksg.core.FlightRecorder_;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.ResourceMap;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.NotiToken;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.message.InitMessage;
import hello.talksg.entity.message.RegistrationMessage;
import hello.talksg.entity.message.enterprise.EnProfileMessage;
import hello.talksg.util.BSONUtil;
import hello.talksg.util.DateUtil;
import hello.talksg.util.OsMessageFactory;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BSON;
import org.bson.BSONObject;

/**
 * When extends this class, <br/>
 * please remember to call super(Context, Params) <br/>
 * for the default Looper.getMainLooper()
 * 
 */
public abstract class AbstractHandler extends Handler {
	/**
	 * Caller-supplied map; handleUnregException reads its "cmd" key to decide whether an
	 * unregistered reply triggers deregistration.
	 */
	protected Map<String, Object> params;
	protected Context context;
	/**
	 * Set only by the constructors that take or pick a Looper; the others leave it null, and
	 * handleMessage logs the looper's thread only when it is set.
	 */
	protected Looper looper;
	protected FlightRecorder fr;
	/**
	 * Filled by processMessage from the payload's err_code, which defaults to 0 when absent.
	 */
	private int errCode;  // error code for gateway messages
	private String errMsg;
	/**
	 * Holds the raw "responseData" extra, either a status word or a Base64 payload, stored by
	 * processMessage before myHandleMessage runs.
	 */
	private String responseData;
	/**
	 * Set in handleMessage from BSONUtil.decodeBSONData; processMessage may replace it with the
	 * decoded inline payload, so myHandleMessage sees the later value.
	 */
	private BSONObject bsonObj;
	/**
	 * Command names from cmd_set. The handlers test it with String.contains, a substring match, so
	 * "en_chk_reg_recip" also triggers handleChkRegRecip, which then finds no "chk_reg_recip" key
	 * and does nothing.
	 */
	private String cmdSet;
	/**
	 * Receives the "ref" value of each decoded command payload through readRef; it is private and
	 * entries are only ever added, so refs build up across messages handled by one instance.
	 */
	private final ArrayList<String> delUnackRef = new ArrayList<String>();
	
	/**
	 * Leaves context and fr null, so setContext must be called before a message is handled,
	 * because the handling code uses both.
	 */
	public AbstractHandler() {
		super();
	}
	
	/**
	 * super() binds to the calling thread's Looper, but the looper field stays null.
	 */
	public AbstractHandler(Context context) {
		super();
		this.context = context;
		this.fr = FlightRecorder_.getInstance_(context);
	}
	
	public AbstractHandler(Looper looper, Context context) {
		super(looper);
		this.looper = looper;
		this.context = context;
		this.fr = FlightRecorder_.getInstance_(context);
	}
	
	/**
	 * Delegates to the main-looper constructor, as the class Javadoc asks, so messages are handled
	 * on the main thread where the dialogs and toasts raised below are shown.
	 */
	public AbstractHandler(Context context, Map<String, Object> params) {
		this(Looper.getMainLooper(), context);
		this.params = params;
	}
	
	public AbstractHandler(Looper looper, Context context, Map<String, Object> params) {
		this(looper, context);
		this.params = params;
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * Refreshes fr as well, so log calls follow the new context.
	 */
	public void setContext(Context context) {
		this.context = context;
		this.fr = FlightRecorder_.getInstance_(context);
	}

	public Map<String, Object> getParams() {
		return params;
	}
	
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
	
	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getResponseData() {
		return responseData;
	}

	public void setResponseData(String responseData) {
		this.responseData = responseData;
	}


	public BSONObject getBsonObj() {
		return bsonObj;
	}

	public void setBsonObj(BSONObject bsonObj) {
		this.bsonObj = bsonObj;
	}


	/**
	 * Bundle.getInt returns 0 for a missing key, so only a negative deliverStatus counts as a
	 * transport failure; returning true makes handleMessage call myHandleFailMessage(msg, true)
	 * and stop.
	 */
	public boolean handleNoConnectivity(final Message msg) {
		final int deliverStatus = msg.getData().getInt("deliverStatus");
	    if (deliverStatus < 0) {
	    	TalkSGUtil.i("postStatus = " + deliverStatus);
	    	fr.log("postStatus = " + deliverStatus, "gateway");
	    	showNoConnectivityError(deliverStatus);
	    	releaseUnackLock();
	    	return true;
	    } else {
	    	return false;
	    }	
	}
	
	/**
	 * Only -9 uses the string resource; any other negative status, for example -1, gets the fixed
	 * unreachable-server text.
	 */
	public void showNoConnectivityError(int deliverStatus) {
		String msg;
		if(deliverStatus == -9)
			msg = context.getResources().getString(R.string.emsg_internet_disable);
		else msg = "Unable to reach the server. Please check your network connection.";
		TalkSGUtil.postToastMessage(context, msg, 1);
	}
	
	/**
	 * Returns true when the reply was fully dealt with here, and handleMessage then calls
	 * myHandleFailMessage(msg, false). A null status is treated like ERROR, and every comparison
	 * ignores case.
	 */
	public boolean handleErrorAndUpdate(final Message msg) {
		String error = msg.getData().getString("responseData");
		byte[] bsonData = msg.getData().getByteArray("bsonData");
		if (error == null || error.equalsIgnoreCase("ERROR")) {
						
			if(bsonData != null) {
				// errMsg is replaced only when bsonData is present; without it the field keeps any
				// value left by an earlier message on this instance.
				BSONObject bsonObj = BSON.decode(bsonData);					
				errMsg = (String) bsonObj.get("error_msg");			
				String errorTitle = (String) bsonObj.get("error_title");				 
			}

			// With no message text, a CheckRegRecipHandler keeps errMsg null, so no dialog is
			// shown below; every other subclass gets the generic text.
			if(errMsg == null) {
				// Fail silently under certain condition
				if(!(this instanceof CheckRegRecipHandler)) {
					errMsg = "An error occurred. Please try again later.";
				}
			} else if(errMsg != null) {
				// if error with code 1448, assuming customer UNREG case
				// or if errMsg contains UNREG
				if(errMsg.contains("(code=1448)") || errMsg.contains("UNREG")) {
					// When handleUnregException reports the case handled (params has a "cmd"), the
					// method returns before any error dialog is shown.
					if(handleUnregException()) {
						releaseUnackLock();
						return true;
					}
				}
			}
			      
			// Text mentioning "latest version" opens the update dialog instead of the generic
			// error dialog.
			if(errMsg != null) {
				// to capture error containing update message
				if(errMsg.contains("latest version")) {
					// Assuming Google Play always support market
					TalkSGUtil.showUpdateDialog(context);
				} else {
					TalkSGUtil.showSecureDialog(context, "Error", errMsg);
				}			
			}
			releaseUnackLock();
			return true;
			
		} else if (error.equalsIgnoreCase("FAIL")) {
			// FAIL shows no dialog; the overridable handleFailCase decides what happens.
			handleFailCase();
			TalkSGUtil.w("Operation failed! Please check with the heaven!");
			return true;
		} else if (error.equalsIgnoreCase("UPDATE")) {			
			TalkSGUtil.i("Update is required.");
			fr.log("Update is required.", "gateway");	
			// The setButton override adds the two buttons. The positive one tries the store app's
			// market scheme and, when no activity handles it (ActivityNotFoundException), opens
			// the web listing, in both cases through the context held by ResourceMap.
			new SecureDialog(context) {
				@Override
				public void setButton() {
				// Assuming Google Play always support market
				getAlertDialogBuilder()
				.setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
						    ResourceMap.getInstance().getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=hello.talksg")));
						} catch (ActivityNotFoundException anfe) {
							ResourceMap.getInstance().getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=hello.talksg")));
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						dialog.dismiss();
					}
				});
				}
			}.buildAlertDialog("Tok-Tok! has an update", "There is an important update for Tok-Tok! To continue, please download and install the new version from Google Play");
			releaseUnackLock();
			return true;
		} else if (error.equalsIgnoreCase("UNREG")) {
			// For UNREG, the code 1000 dialog appears only when handleUnregException returns
			// false, meaning params is null or has no "cmd".
			releaseUnackLock();
			if (!handleUnregException()) {
				TalkSGUtil.showSecureDialog(context, "", 
						"Unable to connect to server now. Please try again later. (Error code 1000)");
			}
			return true;
		} else if (error.equalsIgnoreCase("ENT_UNREG")) {
			// ENT_UNREG shows the namespace-removal dialog; invalidContactInServer returns true,
			// so the reply counts as handled.
			return invalidContactInServer();
		} else {
			// Any other value, including SUCCESS or a Base64 payload, returns false so
			// handleMessage goes on to decode it.
			return false;
		}
	}
	
	/**
	 * Returns true whenever params carries a "cmd", even when the command is neither INIT_CMD nor
	 * REGISTER_CMD and nothing is done; only those two commands call doPostDeregistration.
	 */
	private boolean handleUnregException() {
		//need to handle UNREG case, just like register/ verify.
		if(params!=null && params.containsKey("cmd")) {
			String cmd = (String) params.get("cmd");
			
			// Do post deregistration iff during init or at reg screen
			if(  InitMessage.INIT_CMD.equalsIgnoreCase(cmd) || 
				 RegistrationMessage.REGISTER_CMD.equalsIgnoreCase(cmd) ) {
				TalkSGUtil.doPostDeregistration(context, true, 
						"Please try again", 
						context.getString(R.string.emsg_di_conflict)
					);				  			
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Public so a subclass can replace the reaction; this version shows a dialog and reports the
	 * reply handled.
	 */
	public boolean invalidContactInServer() {
		TalkSGUtil.showSecureDialog(context, "Deregistered", "You had removed from this organization. You will not continue the chat and invite under this namespace. Please contact administrator.");
		return true;
	}
						
	/**
	 * The "sinfo" value is Base64-encoded BSON; its "timestamp" Long is passed to
	 * DateUtil.updateTimeDiff.
	 */
	private void handleSinfo() {
		if(cmdSet.contains("sinfo")) {		
			String sinfoEncoded = (String) bsonObj.get("sinfo");			
			BSONObject sinfo = BSON.decode(Base64.decode(sinfoEncoded.getBytes(), Base64.NO_WRAP));
			Long ts = (Long) sinfo.get("timestamp");
			DateUtil.updateTimeDiff(ts);
			TalkSGUtil.i("timestamp from sinfo = " + ts);
			fr.log("timestamp from sinfo = " + ts, "gateway");
			// sinfo ref comes inside the decoded payload
			readRef(sinfo);
		}
	}

	/**
	 * A null or SUCCESS value means nothing new. Otherwise it is Base64 BSON whose "recip" is
	 * comma-separated, so "a,b" marks both a and b as registered through
	 * updateContactRegisterStatus.
	 */
	private void handleChkRegRecip() {
		if(cmdSet.contains("chk_reg_recip")) {
			String chkRegRecip = (String) bsonObj.get("chk_reg_recip");
			if(chkRegRecip != null && !chkRegRecip.equalsIgnoreCase("SUCCESS")) {
				String sResponseBase64 = (String) chkRegRecip; 
				byte[] resp = Base64.decode(sResponseBase64.getBytes(), Base64.NO_WRAP);
				BSONObject response = BSON.decode(resp);
				
				String recip = (String) response.get("recip");
				TalkSGUtil.i("Have new reg recip: " + recip);
				fr.log("Have new reg recip: " + recip, "gateway");
				String[] newRecip = recip.split(",");
				ContactHelper_ contactHelper = ContactHelper_.getInstance_(context);
				for(String nsRecip: newRecip)
					contactHelper.updateContactRegisterStatus(nsRecip, true);
				TalkSGUtil.i("Processed all new reg recip");
				fr.log("Processed all new reg recip", "gateway");
				readRef(response);
			}
		}
	}
	
	/**
	 * Handles the en_register payload
	 */
	private void handleEnRegister() {
		// The decoded payload maps each namespace name to a document with eid, auth, myid,
		// timestamp, sendimg and can_unsub; a top-level "ref" key is skipped.
		if(cmdSet.contains("en_register")) {
			String enRegister = (String) bsonObj.get("en_register");
			byte[] enregister = Base64.decode(enRegister.getBytes(), Base64.NO_WRAP);
			BSONObject decrypted = BSON.decode(enregister);
			TalkSGUtil.i("en_register decrypted : " + decrypted);
			fr.log("en_register decrypted : " + decrypted, "gateway");
			
			Set<String> enNameSpaceKeys = decrypted.keySet();
			
			final EnContactHelper_ enContactHelper = EnContactHelper_.getInstance_(context);
			// This map is edited in place with put and remove below and later reloaded by calling
			// getEnterpriseNamespaces(true).
			Map<String, EnNameSpace> enNameSpaces = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
			final EnVoteHelper_ enVoteHelper = EnVoteHelper_.getInstance_(context);
			final EnConversationHelper_ enConversationHelper = EnConversationHelper_.getInstance_(context);
			
			// An empty payload wipes votes, conversations, enterprise contacts and the map. A
			// payload holding only "ref" is not empty, but the removal pass below then drops every
			// namespace.
			if(enNameSpaceKeys == null || enNameSpaceKeys.isEmpty()) {
				enVoteHelper.purgeAll();
				enConversationHelper.purgeAll();
				enContactHelper.purgeAllEnterprises();
				enNameSpaces.clear();
			}
			
			List<Pair<String,String>> nsIds = new ArrayList<Pair<String, String>>();
			for(String name : enNameSpaceKeys) {
				if(name.equals("ref")) continue;
				BSONObject nsBson = (BSONObject) decrypted.get(name);
				String eid = (String) nsBson.get("eid");
				String auth = (String) nsBson.get("auth");
				String myid = (String) nsBson.get("myid");
				Long timestamp = (Long) nsBson.get("timestamp");
				String sendImg = (String) nsBson.get("sendimg");
				String canUnsub = (String) nsBson.get("can_unsub");
				
				// Defaults: a missing sendimg allows images, a missing can_unsub forbids
				// unsubscribing, and a missing timestamp becomes 0.
				boolean allowImage = sendImg != null ? sendImg.equals("Y") : true;
				boolean canUnsubscribe = canUnsub != null ? canUnsub.equals("Y") : false;
				
				if(timestamp == null) timestamp = 0l;
				
				// An entry without eid, auth or myid is skipped, yet its name is still a key, so
				// the removal pass keeps any cached namespace with that name.
				if(eid == null || auth == null || myid == null){
					continue;
				}				
				
				EnNameSpace prevNs = enNameSpaces.get(eid);
				
				// keep the existing namespace only if the new timestamp is newer and myid is unchanged
				if(prevNs != null) {
					// The stored namespace is kept only if its timestamp is strictly older and
					// myid is unchanged; stored 100 and incoming 200 keeps it, while an equal 100
					// or a new myid drops and purges it so it is recreated. A kept namespace's
					// auth and flags are not updated.
					if(prevNs.getTimestamp() < timestamp && myid.equals(prevNs.getMyId())) {
						// nothing need to do here, continue when prevNs is not null
					}
					else {
						enNameSpaces.remove(eid);
						enContactHelper.removeEnterpriseNameSpace(eid);
						enContactHelper.purge(eid);
						prevNs = null;
					}
				}
				
				// if enterprise namespace does not exist, we need to create it immediately
				// existing ones not listed in en_register are removed at the end of this method
				if(prevNs == null) {
					// New namespaces start unverified, with auth true only for "Y".
					prevNs = new EnNameSpace();
					prevNs.setName(name);
					prevNs.setNsId(eid);
					prevNs.setAuth((auth.equals("Y")) ? true : false);
					prevNs.setMyId(myid);
					prevNs.setVerified(false);
					prevNs.setTimestamp(timestamp);
					prevNs.setAllowImage(allowImage);
					prevNs.setUnsubscribable(canUnsubscribe);
					enNameSpaces.put(prevNs.getNsId(), prevNs);
					enContactHelper.createEnterpriseNameSpace(prevNs);
				}
				
				// if no need auth, sync it afterwards
				if(!prevNs.isAuth()) {
					nsIds.add(Pair.create(eid, myid));
				}
				
			} // end adding to enNameSpaces
			
			long delay = 0l;
			
			// now removing those that does not appear in the en_register
			final ArrayList<EnNameSpace> forRemoval = new ArrayList<EnNameSpace>();
			Iterator<EnNameSpace> iterator = enNameSpaces.values().iterator();
			while(iterator.hasNext()) {
				EnNameSpace ns = iterator.next(); 
				// Matching is by namespace name, while the map and the helpers are keyed by eid.
				if(!enNameSpaceKeys.contains(ns.getName())) {
					forRemoval.add(ns);
				} 
			}
			iterator = forRemoval.iterator();
			while(iterator.hasNext()) {
				EnNameSpace ns = iterator.next();
				enNameSpaces.remove(ns.getNsId());
				enContactHelper.removeEnterpriseNameSpace(ns.getNsId());
				enContactHelper.purge(ns.getNsId());
				enVoteHelper.purgeVotesByEnterpriseId(ns.getNsId());
				enConversationHelper.purgeConversationsByEnterpriseId(ns.getNsId());
			}
			TalkSGUtil.i("Processed en_register");
			fr.log("Processed en_register", "gateway");
			
			// When at least one namespace remains, the showInfo preference is set and an
			// ORG_CHANGE NotiToken is posted on the default EventBus.
			if(enNameSpaces.size() > 0) {
	    		context.getSharedPreferences("TalkSGPref",0).edit().putBoolean("showInfo", true).commit();
	    		TalkSGUtil.d("******** set showInfo=true");
	    		
				NotiToken token = new NotiToken();
				token.setType(NotiToken.NOTI_TYPE.ORG_CHANGE);
			    EventBus.getDefault().post(token);
			    
			}
			// Profile requests are staggered: each namespace in the reloaded map is sent 200 ms
			// after the previous one, so three namespaces go at 200, 400 and 600 ms. new Handler()
			// binds to the current thread's Looper.
			for(final EnNameSpace ens: TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(true).values()){
				final EnProfileMessage enProfileMsg = new EnProfileMessage();
				enProfileMsg.setEid(ens.getNsId());
				enProfileMsg.setSender(ens.getMyId());
				delay += 200;
				final long postDelay = delay;
				new Handler().postDelayed(new Runnable(){
					public void run() {
						MessagingEngine_ msgEng = MessagingEngine_.getInstance_(context);
						msgEng.addMessage(enProfileMsg, new EnProfileHandler(context));
					};
				}, postDelay);
			}
			
			TalkSGUtil.i(nsIds.size() + " namespace doesn't require auth");
			fr.log(nsIds.size() + " namespace doesn't require auth", "gateway");
			// enSyncRebuildNsId is reset to an empty set only when at least one namespace will be
			// synced.
			if(nsIds.size() > 0) { 
				TalkSGUtil.enSyncRebuildNsId = new HashSet<String>();
			}
			
			// Each no-auth namespace is persisted, then synced with zero starting values.
			for(Pair<String, String> nsId : nsIds) {
				// Persist into ENSYNC
				TalkSGUtil.loadEnSyncPersistThreads(context, nsId.first, nsId.second);
				TalkSGUtil.doEnSync(context, nsId.first, nsId.second, 0l, 0l, 0, new HashMap<String, Object>());
			}
			TalkSGUtil.i("done en_register...");
			fr.log("done en_register...", "gateway");
			
			// refresh cache to trigger change
			TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(true);
						
			readRef(decrypted);
		}
	}
	
	/**
	 * Handles the en_chk_reg_recip payload
	 * {
	 * <eid>:recip,<eid>:recip,...
	 * }
	 */
	private void handleEnChkRegRecip() {
		if(cmdSet.contains("en_chk_reg_recip")) {
			String enChkRegRecip = (String) bsonObj.get("en_chk_reg_recip");
			byte[] enChkReg = Base64.decode(enChkRegRecip, Base64.NO_WRAP);
			BSONObject decrypted = BSON.decode(enChkReg);
			
			final EnContactHelper_ enContactHelper = EnContactHelper_.getInstance_(context);
			
			String registeredRecip;
			int countRecip = 0; //number of contact that has new reg recip so far
			// Each key other than "ref" is an eid whose value lists recipients separated by
			// commas; the HashSet drops repeats, and countRecip sums the helper's return values
			// for the log line only.
			for(String eid: decrypted.keySet()){
				if(eid.equals("ref")) continue;
				registeredRecip = (String) decrypted.get(eid);
				TalkSGUtil.i("Have new enReg recip: " + registeredRecip + " for eid: " + eid);
				fr.log("Have new enReg recip: " + registeredRecip + " for eid: " + eid, "gateway");
				String[] newRecip = registeredRecip.split(","); //multiple recip are comma-separated
				countRecip += enContactHelper.updateEnContactRegStatus(eid, new HashSet<String>(Arrays.asList(newRecip)), true);
			}
			
			TalkSGUtil.i("Processed all new enReg recip, count = " + countRecip);
			fr.log("Processed all new enReg recip, count = " + countRecip, "gateway");
			readRef(decrypted);
		}
	}
	
	/**
	 * Handles the en_sync_refresh payload
	 */
	private void handleEnSyncRefresh() {
		// "eid" may list several ids separated by commas. Only a namespace that exists and either
		// needs no auth or is already verified is synced, starting from its stored timestamp.
		if(cmdSet.contains("en_sync_refresh")) {
			String enSyncRefresh = (String) bsonObj.get("en_sync_refresh");
			byte[] enSyncRef = Base64.decode(enSyncRefresh, Base64.NO_WRAP);
			BSONObject decrypted = BSON.decode(enSyncRef);
			
			String value = (String) decrypted.get("eid");	
			TalkSGUtil.i("en_sync_refresh: " + value);
			fr.log("en_sync_refresh: " + value, "gateway");
			String[] eids = value.split(",");
			EnNameSpace enNameSpace;
			EnContactHelper_ helper = EnContactHelper_.getInstance_(context);
			MessagingEngine_.getInstance_(context);
			for(String eid: eids) {
				enNameSpace = helper.getEnterpriseNameSpace(eid);
				if(enNameSpace != null && (!enNameSpace.isAuth() || enNameSpace.isVerified())) {
					TalkSGUtil.doEnSync(context, enNameSpace.getNsId(), enNameSpace.getMyId(), (enNameSpace == null) ? 0l : enNameSpace.getTimestamp().longValue(), 0l, 0, new HashMap<String,Object>());
				}
			}
			
			TalkSGUtil.i("pushed en_sync to engine...");
			fr.log("pushed en_sync to engine...", "gateway");
			
			readRef(decrypted);
		}
	}
	
	/**
	 * Handles the en_profile payload
	 */
	private void handleEnProfile() {
		// Each key is an eid mapped to a flags document; an eid with no stored namespace is
		// skipped, and the cache is reloaded after all updates.
		if(cmdSet.contains("en_profile")) {
			String sResponseBase64 = (String) bsonObj.get("en_profile");
			byte[] resp = Base64.decode(sResponseBase64, Base64.NO_WRAP);
			BSONObject response = BSON.decode(resp);
			
			final EnContactHelper_ enContactHelper = EnContactHelper_.getInstance_(context);
			String eid; 
			EnNameSpace enNshmpaceNSpace;
			for(Object keyObj : response.keySet()) {
				eid = (String) keyObj;
				BSONObject profileFlags = (BSONObject) response.get(eid);
				
				// missing flags default to false
				String sticky = (String)profileFlags.get("sticky");
				String persist = (String)profileFlags.get("persist");
				String forceAck = (String) profileFlags.get("force_ack");
				String smsReminder = (String) profileFlags.get("sms_reminder");
				
				enNshmpaceNSpace = enContactHelper.getEnterpriseNameSpace(eid);
				// this should never be null, but in case, cant control random msg from server
				if(enNshmpaceNSpace == null) continue; 			
				
				enNshmpaceNSpace.setSticky(sticky != null && sticky.equalsIgnoreCase("Y"));
				enNshmpaceNSpace.setPersist(persist != null && persist.equalsIgnoreCase("Y"));
				enNshmpaceNSpace.setForceAck(forceAck != null && forceAck.equalsIgnoreCase("Y"));
				enNshmpaceNSpace.setSmsReminder(smsReminder != null && smsReminder.equalsIgnoreCase("Y"));
				
				enContactHelper.updateEnterpriseNameSpace(enNshmpaceNSpace);
			}
			TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(true);
		}
	}
	
	private void handleConfigSvr() {
		// A present poll_int Integer overwrites the pollInterval preference; an absent one leaves
		// it unchanged.
		if(cmdSet.contains("config_svr")) {
			String sResponseBase64 = (String) bsonObj.get("config_svr");
			
			byte[] resp = Base64.decode(sResponseBase64, Base64.NO_WRAP);
			BSONObject response = BSON.decode(resp);	
			
			Integer val = (Integer)response.get("poll_int");		
			
			if(val != null) {
				TalkSGPref_ pref = new TalkSGPref_(context);
				
				pref.pollInterval().put(val);
				TalkSGUtil.i("New poll interval: " + val);
				fr.log("New poll interval: " + val, "gateway");				
			}
			
			readRef(response);
		}
	}
	
	private void handleConfigSet() {
		if(cmdSet.contains("config_set")) {
			String sResponseBase64 = (String) bsonObj.get("config_set");
			
			byte[] resp = Base64.decode(sResponseBase64, Base64.NO_WRAP);
			BSONObject response = BSON.decode(resp);	
			TalkSGUtil.i("config_set : " + response);
			fr.log("config_set : " + response, "gateway");
			
			// Any non-null "remove" value, whatever its content, triggers deregistration with the
			// mobile-conflict message.
			String val = (String) response.get("remove");
			if(val != null) {
				TalkSGUtil.doPostDeregistration(context, true, context.getResources().getString(R.string.emsg_mobile_conflict) );
			}
			
			readRef(response);
		}
	}
	
	
	private void handleFlightRecord() {
		// Tags are comma-separated; with no value, null is passed as the tag list.
		if(cmdSet.contains("flight_record")) {
			String tags = (String) bsonObj.get("flight_record");
			String[] attachTags = (tags != null) ? tags.split(",") : null;
            fr.formattedMessagesWithTags(new FlightRecorder.OnCompleteListenerImpl(context), attachTags);
		}
	}
	
	private void handleUpdateDeviceInfo()
	{
		// Triggers a resync of the push device token.
		if(cmdSet.contains("update_device"))
		{
			TalkSGUtil.d("handleUpdateDeviceInfo() need to do.");
			TokTokUtil_.getInstance_(context).syncGCMDeviceToken(context);
		}
	}
	
	/**
	 * Decodes the raw bsonData again and reads its own cmd_set, independent of the bsonObj field.
	 */
	private void handleSubRequestNoti(Message msg) {
		byte[] encryptedData = msg.getData().getByteArray("bsonData");
		BSONObject response = BSON.decode(encryptedData);
		String cmdSet = (String) response.get("cmd_set");
		if(cmdSet!=null && cmdSet.contains("subreq_")){
			String[] arr = cmdSet.split(",");
			for(String cmd : arr){
				// subreq_pin only refreshes the request count and leaves reqId empty. For another
				// command, the request id is read under the command's own name; for
				// "subreq_x_sender" with id "42", receiveMyRequestNoti(context, "42") runs, while
				// a name not ending in "sender" refreshes the count.
				if(cmd.startsWith("subreq_")){
					TalkSGUtil.d("handleSubRequestNoti cmd="+cmd+", cmdSet="+cmdSet);
					boolean i_am_sender = cmd.endsWith("sender");
					String reqId = "";
					if(cmd.equals("subreq_pin")){
						TokTokUtil_.getInstance_(context).callEnGetSubreqCnt(context);
					} else {
						if(response!=null){
							reqId = TalkSGUtil.getStringValue(response, cmd);
						}
					}
					if(reqId.length() > 0){
						if(i_am_sender){ // response-noti for the request i sent.
							TalkSGUtil.receiveMyRequestNoti(context, reqId);	
						} else {
							TokTokUtil_.getInstance_(context).callEnGetSubreqCnt(context);
						}				
					}
				}
			}
		}
	}
	
	/**
	 * Records a payload's "ref" so it is gathered in delUnackRef; a payload without one adds
	 * nothing.
	 */
	private void readRef(BSONObject response) {
		String ref = (String) response.get("ref");
		if(ref!=null) delUnackRef.add(ref);
	}
	
	/**
	 * Does nothing without a cached user or a non-empty get_unack value. Otherwise the decoded
	 * payload is re-encoded into a synthetic SUCCESS Message and handled synchronously by a new
	 * UnackHandler that is given a DelUnackHandler under "delUnackHandler".
	 */
	private void handleUnack() {	
		if(TsCacheHelper_.getInstance_(context).getUser() == null) return;
		if(cmdSet.contains("get_unack")) {	
			if(this.bsonObj == null) return;
			String val = TalkSGUtil.getStringValue(bsonObj, "get_unack");
			if(val == null || val.isEmpty()) return;
			BSONObject msgObj = BSON.decode(Base64.decode(val, Base64.NO_WRAP));
			if(msgObj == null) return;
			Message msg = OsMessageFactory.createMessage(0);
			msg.getData().putString("responseData", "SUCCESS");
			msg.getData().putByteArray("bsonData", BSON.encode(msgObj)); 
			HashMap<String, Object> handlers = new HashMap<String, Object>();
			handlers.put("delUnackHandler", new DelUnackHandler(context));
			UnackHandler unackHandler = new UnackHandler(context, handlers);
			unackHandler.handleMessage(msg);
		}
	}

	
	/**
	 * Order matters: connectivity, then status words, then decoding. handleUnack runs before the
	 * rsaPublicKey gate, while the other command handlers run only when rsaPublicKey() is
	 * non-null.
	 */
	@Override
	public void handleMessage(Message msg) {
		TalkSGUtil.d("AbstractHandler="+this);
		try {
			if(this.handleNoConnectivity(msg)) {
				myHandleFailMessage(msg, true);
				return;
			}
			if(this.handleErrorAndUpdate(msg)) {
				myHandleFailMessage(msg, false);
				return;
			} else {						
				bsonObj = BSONUtil.decodeBSONData(msg);
				cmdSet = (String) bsonObj.get("cmd_set");
				if(cmdSet != null) {
					TalkSGUtil.d("cmdSet = "+cmdSet+",bsonObj="+bsonObj);
					handleUnack();
					final TalkSGPref_ pref = new TalkSGPref_(context);
					if(pref.rsaPublicKey() != null) {
						handleSinfo();
						handleChkRegRecip();
						handleEnRegister();
						handleEnChkRegRecip();
						handleEnSyncRefresh();
						handleEnProfile();
						handleConfigSvr();
						handleConfigSet();
						handleFlightRecord();
						handleUpdateDeviceInfo();
						handleSubRequestNoti(msg);					
						
					}
				}
				
				// Reached even when cmd_set is absent, so subclasses get replies that carry no
				// piggybacked commands.
				processMessage(msg);	
				return; // success	
			} 
		} finally {
			// The finally block runs on early returns and on exceptions alike; the refs are joined
			// with commas, so ["r1","r2"] becomes "r1,r2".
			onPostExecute();
			if(looper != null)
	            TalkSGUtil.i(looper.getThread().getName() + ", " + looper.getThread().getId());
			if(delUnackRef.size() > 0) {
				StringBuilder refList = new StringBuilder();
				for(String ref : delUnackRef) {
					if(refList.toString().length()>0) refList.append(",");
					refList.append(ref);
				}					
			}
		}
	}
	
	/**
	 * Hook run after every message, whatever its outcome; empty by default.
	 */
	public void onPostExecute() {		
	} 
		
	/**
	 * Null, UPDATE and UNREG skip myHandleMessage. SUCCESS, FAIL, ERROR and NO_MORE pass through
	 * unchanged, and any other value is decoded as Base64 BSON for err_code (0 when absent) and
	 * err_msg.
	 */
	public void processMessage(Message msg) {
		responseData = msg.getData().getString("responseData");
		
		if(responseData != null && !responseData.equalsIgnoreCase("UPDATE") && !responseData.equalsIgnoreCase("UNREG")) {
			try {
				
				if(!"SUCCESS".equalsIgnoreCase(responseData)
					&& !"FAIL".equalsIgnoreCase(responseData)
					&& !"ERROR".equalsIgnoreCase(responseData)
					&& !"NO_MORE".equalsIgnoreCase(responseData)
						) {
					byte[] bsonData = Base64.decode(responseData, Base64.NO_WRAP);
					bsonObj = BSON.decode(bsonData);
					// extract error code & error message from gateway
					setErrCode((Integer) TalkSGUtil.getValue(bsonObj, "err_code", Integer.class, 0));
					setErrMsg((String)TalkSGUtil.getStringValue(bsonObj, "err_msg"));
				}
			} catch (Exception e) {
				// A decode failure is only logged; myHandleMessage still runs with the earlier
				// bsonObj.
				TalkSGUtil.e("reponseData cannot decode to BsonObject. responseData=" + responseData, e);
			}
			
			myHandleMessage(msg);			
		}
	}
	
	private void releaseUnackLock() {	
	}
	
	public abstract void myHandleMessage(Message msg);
	
	/**
	 * isSocketError is true for a negative deliverStatus and false for a status-word failure;
	 * empty by default.
	 */
	public void myHandleFailMessage(Message msg, boolean isSocketError) {
		
	}

	/**
	 * Called for the FAIL status word; empty by default.
	 */
	public void handleFailCase() {
		
	}
	
}
