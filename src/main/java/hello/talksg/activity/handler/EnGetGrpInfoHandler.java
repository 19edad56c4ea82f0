/*
 * Parses one page of a group directory response. It builds the current group, paging flags, counts
 * of groups and child roles, the child groups split into admin and normal, and the contacts.
 * extractData fills instance fields and appends three lists to results. onPostExecute then passes
 * them, with the group, paging values and GroupInfo, to the optional listener.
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

/**
 * Handler for fetching enterprise group info.
 * 
 */
public class EnGetGrpInfoHandler extends AbstractHandler {
    /**
     * Lists created once per instance. extractData appends to them and to results.
     */
    private List<EnGroup> normalGroups = new ArrayList<EnGroup>();
    private List<EnGroup> adminGroups = new ArrayList<EnGroup>();
    private List<EnContact> contacts = new ArrayList<EnContact>();
    private List<List<? extends BaseDao>> results = new ArrayList<List<? extends BaseDao>>();
    
    private EnGroup currentEnGroup;
    private GroupInfo groupInfo;
    private boolean has_more;
    private int page;
    
    public EnGetGrpInfoHandler(Context context) {
        super(context);
    }

    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.i("EnGetGrpInfoHandler getBsonObj() = " + getBsonObj());
        // A non-zero error code shows a dialog, and extraction is still attempted afterwards.
        if(getErrCode() != 0) {
            String errsMsg = getErrMsg();
            TalkSGUtil.showSecureDialog(context, errsMsg );
        }
        try {
            // Any exception is logged. Fields filled before it keep their values, and later ones
            // keep their defaults.
            extractData();
        } catch (Exception exception) {
            // catch all errors
            TalkSGUtil.e("EnGetGrpInfoHandler extractData error : " + exception);
        }
    }

    private void extractData() {
        String isAdmin = (String)(getBsonObj().get("is_admin"));
        currentEnGroup = new EnGroup();
        // Only "y" makes the group an admin group. Null or any other value gives false.
        currentEnGroup.setAdminGroup(isAdmin == null ? false : (isAdmin.equals("y") ? true : false));
        
        String name = (String)(getBsonObj().get("name"));
        // A missing name or group id is stored as an empty string rather than null.
        currentEnGroup.setName(name == null ? "" : name);
        String grpId = (String)(getBsonObj().get("grp_id"));
        currentEnGroup.setGroupId(grpId == null ? "" : grpId);
        currentEnGroup.setEnNsId(TalkSGCommonConstants.enNsId);

        String has_more_str = (String)(getBsonObj().get("has_more"));
        has_more = has_more_str == null ? false : (has_more_str.equals("y") ? true : false);
        // These values are cast to Integer and unboxed. A missing key throws a
        // NullPointerException, which stops the parse in myHandleMessage.
        page = (Integer)(getBsonObj().get("page"));
         
        groupInfo = new GroupInfo();
        int grp_cnt = (Integer)(getBsonObj().get("grp_cnt"));
        int admin_grp_cnt = (Integer)(getBsonObj().get("admin_grp_cnt"));
        BSONObject roles_bson = (BSONObject)(getBsonObj().get("child_roles"));

        // Maps each child role to its count. It stays empty when "child_roles" is absent or empty.
        Map<String, Integer> child_roles = new HashMap<String, Integer>();
        if (roles_bson != null && roles_bson.keySet().size() > 0) {
            for (String role : roles_bson.keySet()) {
                int count = (Integer)roles_bson.get(role);
                child_roles.put(role, count);
            }
        }
        groupInfo.setGrp_cnt(grp_cnt);
        groupInfo.setAdmin_grp_cnt(admin_grp_cnt);
        groupInfo.setChild_roles(child_roles);
        
        BSONObject groups_bson = (BSONObject)(getBsonObj().get("groups"));
        if (groups_bson != null) {
            for (String key : groups_bson.keySet()) {
                BSONObject group_bson = (BSONObject) groups_bson.get(key);
                
                String group_name = (String) group_bson.get("name");
                String group_is_admin = (String) group_bson.get("is_admin");
                String group_gid = (String) group_bson.get("grp_id");
                // Contact count is required per group. It drives contactsExist, for example 0
                // gives false and 3 gives true.
                int group_contact_count = (Integer) group_bson.get("contact_count");
                BSONObject roles_count_bson = (BSONObject) group_bson.get("roles");
                String can_delete = (String) group_bson.get("can_delete");
                
                EnGroup newGroup = new EnGroup();
                newGroup.setName(group_name);
                // Each group must carry "is_admin". Only "y" marks it as admin.
                newGroup.setAdminGroup(group_is_admin.equals("y") ? true : false);
                newGroup.setGroupId(group_gid);
                newGroup.setContactsExist((group_contact_count > 0) ? true : false);
                
                HashMap<String, String> metaMap = new HashMap<String, String>();
                // The count is also kept as text under "_count", so 12 is stored as "12".
                metaMap.put("_count", String.valueOf(group_contact_count));
                newGroup.setMeta(metaMap);
                
                newGroup.setEnNsId(TalkSGCommonConstants.enNsId);
                // Only "y" in "can_delete" sets parentAdmin. Null gives false.
                newGroup.setParentAdmin(can_delete == null ? false : (can_delete.equals("y") ? true : false));
                HashMap<String, Integer> roleCountMap = new HashMap<String, Integer>();
                
                if (roles_count_bson != null && roles_count_bson.keySet().size() > 0) {
                    for (String role : roles_count_bson.keySet()) {
                        int role_count = (Integer)roles_count_bson.get(role);
                        roleCountMap.put(role, role_count);
                    }
                }
                
                newGroup.setRoleCountMap(roleCountMap);
                
                // Admin groups and normal groups go to separate lists.
                if(newGroup.isAdminGroup()) {
                    adminGroups.add(newGroup);
                } else {
                    normalGroups.add(newGroup);
                }
            }
            TalkSGUtil.i("EnSearchDirHandler adminGroups size = " + adminGroups.size());
            TalkSGUtil.i("EnSearchDirHandler normalGroups size = " + normalGroups.size());
        }
        
        // Order in results: index 0 is admin groups, index 1 is normal groups, index 2 is
        // contacts. A consumer that reads by index depends on this order.
        results.add(adminGroups);
        results.add(normalGroups);
        
        BSONObject contacts_bson = (BSONObject)(getBsonObj().get("contacts"));
        if (contacts_bson != null) {
            for (String key : contacts_bson.keySet()) {
                BSONObject contact_bson = (BSONObject) contacts_bson.get(key);
            
                String registered_flag = (String) contact_bson.get("registered");
                String role = (String) contact_bson.get("role");
                String role_label = (String) contact_bson.get("role_label");
                String ext_id = (String) contact_bson.get("ext_id");
                String _name = (String) contact_bson.get("name");
            
                EnContact contact = new EnContact();
                // Each contact must carry "registered". Only "y" counts as true.
                contact.setRegistered(registered_flag.equals("y") ? true : false);
                contact.setContactId(ext_id);
                contact.setName(_name);
                contact.setRole_label(role_label);
                contact.setRole(role);
                contact.setEnNsId(TalkSGCommonConstants.enNsId);
                contacts.add(contact);
            }
        }
        
        results.add(contacts);
    }
    
    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if(mListener != null) {
            // If extraction stopped early, the group, GroupInfo and paging values are whatever was
            // set before the failure.
            mListener.onGroupUpdate(getResults(), currentEnGroup, has_more, page, groupInfo);
        }
    }

    public List<List<? extends BaseDao>> getResults() {
        return results;
    }
    
    /**
     * Listener called when the information for a group
     * is fetched.
     * 
     */
    public interface OnGroupUpdateListener {
        void onGroupUpdate(List<List<? extends BaseDao>> results, EnGroup enGroup, boolean has_more, int page, GroupInfo groupInfo);
    }
    
    private OnGroupUpdateListener mListener;
    
    public void setOnGroupUpdateListener(OnGroupUpdateListener mListener) {
        this.mListener = mListener;
    }
    
    /**
     * A non-static inner holder for the total group count, the admin group count and the
     * child-role counts.
     */
    public class GroupInfo {
        private int grp_cnt;
        private int admin_grp_cnt;
        private Map<String, Integer> child_roles;
        
        public int getGrp_cnt() {
            return grp_cnt;
        }
        public void setGrp_cnt(int grp_cnt) {
            this.grp_cnt = grp_cnt;
        }
        public int getAdmin_grp_cnt() {
            return admin_grp_cnt;
        }
        public void setAdmin_grp_cnt(int admin_grp_cnt) {
            this.admin_grp_cnt = admin_grp_cnt;
        }
        public Map<String, Integer> getChild_roles() {
            return child_roles;
        }
        public void setChild_roles(Map<String, Integer> child_roles) {
            this.child_roles = child_roles;
        }
    }
}
