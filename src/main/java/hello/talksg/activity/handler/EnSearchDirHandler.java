/*
 * Clears and refills three lists from a directory search reply held in the decoded BSON object the
 * base handler provides. myHandleMessage resets the lists, shows a dialog if the reply has a
 * nonzero error code, then calls extractData. extractData turns each entry under "contacts" into
 * an EnContact and each entry under "groups" into an EnGroup, and tags them all with the current
 * enterprise namespace id. Contacts and then groups are appended to searchList, which
 * getSearchList hands to callers after handling.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;

import hello.talksg.entity.dao.BaseDao;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.BSONObject;

public class EnSearchDirHandler extends AbstractHandler {
	
	
	/**
	 * These lists are reused across messages, so myHandleMessage clears them at the start of each
	 * pass instead of making new ones.
	 */
	private List<EnContact> contacts = new ArrayList<EnContact>();
	private List<EnGroup> groups = new ArrayList<EnGroup>();
	private List<BaseDao> searchList = new ArrayList<BaseDao>();
	
	protected EnSearchDirHandler(Context context){
		super(context);
	}
	
	@Override
	public void myHandleMessage(Message msg) {	
		// CLEAN DATA
		contacts.clear();
		groups.clear();
		searchList.clear();
		
		TalkSGUtil.i(""+getBsonObj());
		// ERROR
		if (getErrCode() != 0){
			String errMsg	= getErrMsg();
			TalkSGUtil.showSecureDialog(context, errMsg);
		}
		
	    // An exception during extraction ends the pass and is only logged. Examples are a
	    // ClassCastException from an unexpected field type, or a NullPointerException when
	    // "registered" or "is_admin" is absent. Entries added before the failure stay in contacts
	    // or groups, but searchList stays empty because it is filled last.
	    try {
	    	extractData();
	    } catch (Exception e) {
	    	TalkSGUtil.e("EnSearchDirHandler extractData error : " + e);
	    }
	}

	private void extractData() {
		// CONTACT
		BSONObject contactsObj = (BSONObject) getBsonObj().get("contacts");
		if (contactsObj != null) {
			for (String key : contactsObj.keySet()) {
				BSONObject contactObj = (BSONObject) contactsObj.get(key);
				String registered = (String) contactObj.get("registered");
				String role = (String) contactObj.get("role");
				String role_label = (String) contactObj.get("role_label");
				String ext_id = (String) contactObj.get("ext_id");
				String name = (String) contactObj.get("name");

				EnContact contact = new EnContact();
				// Only the exact string "y" marks the contact as registered; any other value,
				// including "Y", gives false.
				contact.setRegistered(registered.equals("y"));
				contact.setContactId(ext_id);
				contact.setName(name);
				contact.setRole_label(role_label);
				contact.setRole(role);
				contact.setEnNsId(TalkSGCommonConstants.enNsId);
				contacts.add(contact);
			}
			TalkSGUtil.i("EnSearchDirHandler contacts = " + contacts);
		}
		// GROUP
		BSONObject groupsObj = (BSONObject)getBsonObj().get("groups");
		if (groupsObj != null){
			for (String key : groupsObj.keySet()) {
				BSONObject groupObj = (BSONObject) groupsObj.get(key);
				String name = (String) groupObj.get("name");
				String is_admin = (String) groupObj.get("is_admin");
				String grp_id = (String) groupObj.get("grp_id");
				// Unboxing the Integer means a missing contact_count throws NullPointerException,
				// which ends extraction.
				int contact_count = (Integer) groupObj.get("contact_count");
				BSONObject roles = (BSONObject)groupObj.get("roles");
				
				EnGroup group = new EnGroup();
				group.setName(name);
				group.setAdminGroup(is_admin.equals("y"));
				group.setGroupId(grp_id);
				group.getGroupCount();
				group.setEnNsId(TalkSGCommonConstants.enNsId);
				
				// The member count is kept as a string under the "_count" meta key, so a
				// contact_count of 12 is stored as "12".
				HashMap<String,String> meta = new HashMap<String, String>();
				meta.put("_count", String.valueOf(contact_count));
				group.setMeta(meta);
				// The role count map is set only when the roles object has at least one key;
				// otherwise the group keeps whatever EnGroup starts with.
				if (roles != null && roles.keySet().size() > 0){
					HashMap<String,Integer> roleCountMap = new HashMap<String, Integer>();
					for(String roleKey : roles.keySet()){
						roleCountMap.put(roleKey, (Integer) roles.get(roleKey));
					}
					group.setRoleCountMap(roleCountMap);
				}
				groups.add(group);
			}
			TalkSGUtil.i("EnSearchDirHandler groups = " + groups);
		}
		// Callers see all contacts before all groups in searchList.
		searchList.addAll(contacts);
		searchList.addAll(groups);
	}
	
	protected List<BaseDao> getSearchList(){
		return searchList;
	}
	
	@Override
	public void onPostExecute() {
		super.onPostExecute();
	}
	
	
}
