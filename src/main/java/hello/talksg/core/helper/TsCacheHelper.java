/*
 * Keeps the current user and the enterprise namespaces in memory so callers do not query the
 * database each time. Users come from the UserHelper_ singleton and namespaces from
 * EnContactHelper_. Most public getters first call reloadAllCache(false), which loads the user if
 * none is held and the namespaces if the map is empty. getCurrentNs resolves the static
 * TalkSGCommonConstants.enNsId against this map and writes the result back into
 * TalkSGCommonConstants.enNs. That static pair is state shared with the rest of the app, and
 * "Personal" marks that no namespace is selected.
 */
package hello.talksg.core.helper;

import android.content.Context;

import hello.talksg.activity.HomeActivity;
import hello.talksg.core.ActivityCallback;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.androidannotations.annotations.EBean;

/**
 * Singleton scope: the app uses the one instance handed out by TsCacheHelper_.getInstance_, so the
 * user and namespace maps are shared by every caller.
 */
@EBean(scope=EBean.Scope.Singleton)
public class TsCacheHelper  {
	
	/**
	 * Stays null until reloadUser runs; getUser(false) and reloadAllCache(false) both use null as
	 * the signal to load it.
	 */
	private User user;
	/**
	 * Built on the first loadGclink call and kept for the life of the instance; nothing in this
	 * class resets it to null.
	 */
	private Map<String, String> lnameMap;
	private Context context;
	
	public TsCacheHelper(Context context){
		TalkSGUtil.d("Initialize TsCacheHelper. context = " + context);
		// The map must exist before any reload, because reloadAllCache and getEnNsCache read its
		// size straight away.
		enNsCache = new ConcurrentSkipListMap<String, EnNameSpace>();
		this.context = context;
	}
	
	public void reloadAllCache(){
		TalkSGUtil.d("TsCacheHelper reloadAllCache() context="+context);
		// Passing true reloads both the user and the namespaces even when they are already held.
		reloadAllCache(true);
	}

	public User getUser() {
		return getUser(false);
	}
	
	public String getUserMobile() {
		// Returns "" rather than null when no user row exists, so callers can use the result
		// directly as a string.
		if( getUser() == null ) {
			return ""; 
		} else {
			return user.getMobile();
		}
	}

	public User getUser(boolean force) {
		// With force true the user is read again from the database even when one is already held.
		if( user == null || force ) {
			reloadUser();
		}
		return user;
	}
	
	/**
	 * Maps each namespace id to a version string: its checksum when that is non-empty, or else its
	 * timestamp in decimal. For example, a null checksum with timestamp 1500 gives "1500".
	 */
	public Map<String, String> getEidTimestamps() {
		reloadAllCache(false);
		Collection<EnNameSpace> enNsCol = getEnterpriseNamespaces(false).values();
		Map<String, String> eidTimestamps = new HashMap<String, String>();
		for(EnNameSpace eid: enNsCol) {
			if(eid.getChecksum() != null && eid.getChecksum().length() > 0) {
				eidTimestamps.put(eid.getNsId(), eid.getChecksum());
			} else {
				eidTimestamps.put(eid.getNsId(), String.valueOf(eid.getTimestamp()));
			}
		}
		return eidTimestamps;
	}
	
	/**
	 * Sorted by nsId. The same object is cleared and refilled on reload, never replaced, so maps
	 * returned earlier show the new contents.
	 */
	private ConcurrentSkipListMap<String/*nsId*/, EnNameSpace> enNsCache;
	
	public EnNameSpace getCurrentNs(boolean force){
		reloadAllCache(force);
		// A null id or "Personal" in any letter case is normalised to "Personal" with no namespace
		// object.
		if( TalkSGCommonConstants.enNsId == null || TalkSGCommonConstants.enNsId.equalsIgnoreCase("Personal") ) {
			TalkSGUtil.d("Cannot return current namespace because TalkSGCommonConstants.enNsId == null.");
			TalkSGCommonConstants.enNs = null;
			TalkSGCommonConstants.enNsId = "Personal";
		} else if( !force && TalkSGCommonConstants.enNs != null && TalkSGCommonConstants.enNsId.equals(TalkSGCommonConstants.enNs.getNsId()) ) {
			// if not in force mode and already has enNs, simply return it
		} else {
			TalkSGUtil.d("TsCacheHelper getCurrentNs() enNsId="+TalkSGCommonConstants.enNsId);
			EnNameSpace targetEnNs = null;
			// The cached map is tried first; a forced database reload happens only when the id is
			// not in it.
			if( getEnterpriseNamespaces(false).containsKey(TalkSGCommonConstants.enNsId) ) {
				targetEnNs = getEnterpriseNamespaces(false).get(TalkSGCommonConstants.enNsId);
			} else {
				targetEnNs = getEnterpriseNamespaces(true).get(TalkSGCommonConstants.enNsId);
			}
			if( targetEnNs != null ) {
				// Stores a clone of the cached entry in the shared static, not the entry itself.
				TalkSGCommonConstants.enNs = targetEnNs.clone();
				TalkSGCommonConstants.enNsId = targetEnNs.getNsId();
			} else {
				// An id that is still unknown after the reload falls back to "Personal".
				TalkSGCommonConstants.enNs = null;
				TalkSGCommonConstants.enNsId = "Personal";
			}
		}
		// Runs on every path, so a null result can also open the home screen through
		// checkNsValidity.
		checkNsValidity();
		return TalkSGCommonConstants.enNs;
	}
	
	
	/**
	 * Returns null for null, empty or exactly "Personal". Otherwise it looks in the cache and, on
	 * a miss, forces one reload from the database.
	 */
	public EnNameSpace getNs(String nsId){
		reloadAllCache(false);
		EnNameSpace targetNs = null;
		if( nsId == null || nsId.isEmpty() || nsId.equals("Personal") ) {
			return targetNs;
		} 
		targetNs = getEnterpriseNamespaces(false).get(nsId);
		if( targetNs == null ) {
			targetNs = getEnterpriseNamespaces(true).get(nsId);
		}
		return targetNs;
	}
	
	/**
	 * Keys join the namespace id, group and contact with no separator, so "E1", "G2" and "C3" give
	 * "E1G2C3". Each key maps to that link's lname.
	 */
	public Map<String, String> loadGclink(){
		reloadAllCache(false);
		if( lnameMap == null ) {
			lnameMap = new HashMap<String, String>();
			List<EnGCLink> enGCLinks = EnContactHelper_.getInstance_(context).getGCLinksByLnameNotEmpty();
			for(EnGCLink gclink: enGCLinks) {
				String key = gclink.getEnNsId() + gclink.getGroup() + gclink.getContact();
				String lname = gclink.getLname();
				lnameMap.put(key, lname);
			}
		}
		return lnameMap;
	}
	
	public synchronized Map<String/*nsId*/, EnNameSpace> getEnterpriseNamespaces(boolean force){
		return getEnNsCache(force);
	}
	
	/**
	 * With force false it loads only the parts that are missing. An empty namespace map counts as
	 * missing.
	 */
	private synchronized void reloadAllCache(boolean force) {
		TalkSGUtil.d("TsCacheHelper reloadAllCache() force="+force+",context="+context);
		if( this.user == null || force ) {
			reloadUser();
		}
		// An empty map cannot be told apart from "never loaded", so a database with no namespaces
		// is read again on every call.
		if( enNsCache.size() == 0 || force ) {
			getEnterpriseNamespaces(force);
		}
	}


	public void reloadUser() {
	    this.user = UserHelper_.getInstance_(context).getUser();
	}
		
	private Map<String, EnNameSpace> getEnNsCache(boolean force) {
		if( enNsCache.size() == 0 || force ) {
			return reloadEnNsCache();
		} else {
			return enNsCache;
		}
	}

	/*load all user's ens from db*/
	private synchronized Map<String, EnNameSpace> reloadEnNsCache() {
		TalkSGUtil.d("reloadEnNsCache()");
		List<EnNameSpace> usersDbEns = EnContactHelper_.getInstance_(context).getAllEnterpriseNameSpace();
		Map<String, EnNameSpace> enNsMapFromDB = new ConcurrentSkipListMap<String, EnNameSpace>();
		enNsCache.clear(); //clean the cache
		if( usersDbEns != null ) {
			for(EnNameSpace dbEns : usersDbEns) {
				if( dbEns.getNsId() != null && !dbEns.getNsId().isEmpty() ) {
					enNsMapFromDB.put(dbEns.getNsId(), dbEns);
				}
			}
		}
		enNsCache.putAll(enNsMapFromDB); //repopulate the cache
		return enNsCache;
	}
	
	private void checkNsValidity() {
		// A threadType of 0 skips the check altogether.
		if( TalkSGCommonConstants.threadType == 0 ) {
			return;
		}
		// With no namespace selected, and unless HomeActivity is the activity being created, the
		// home screen is shown.
		if( TalkSGCommonConstants.enNs == null && !ActivityCallback.beingCreatedActivityName.contains(HomeActivity.class.getSimpleName()) ){
			TalkSGUtil.showHomeActivity(context, false);
		}
	}

		
}
