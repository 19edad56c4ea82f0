/*
 * ORMLite entity for a group in a namespace, storing its id, name, size, my-group flag and two
 * serialized string maps. The process type, admin flags, parent path, role counts and contacts
 * flag have no @DatabaseField, so they live only in memory and reset to their defaults on each
 * load. Groups sort by the text of processType followed by name. getGroupCount reads a member
 * count from the meta map.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.dao.BaseDao;

import java.util.HashMap;

@DatabaseTable(tableName = "en_group")
public class EnGroup implements BaseDao, Comparable {

    public static final String COLUMN_NAME_GROUP_ID = "group_id";
    public static final String COLUMN_NAME_MY_GROUP = "my_group";

    public static final String META_KEY_COUNT = "_count";

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * This column and group_id share the index name en_ns_group_idx, which ORMLite makes one
     * combined index over both columns.
     */
    @DatabaseField(columnName = "en_ns_id", indexName = "en_ns_group_idx")
    private String enNsId;

    @DatabaseField(columnName = COLUMN_NAME_GROUP_ID, indexName = "en_ns_group_idx")
    private String groupId;

    @DatabaseField
    private String name;

    /**
     * Each map is stored as one serialized blob and starts empty on a new object.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<String,String> attributes = new HashMap<>();

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<String,String> meta = new HashMap<>();

    @DatabaseField
    private int size;

    @DatabaseField(columnName = COLUMN_NAME_MY_GROUP)
    private boolean myGroup;

    // also used as the leading sort key in compareTo
    private int processType = 999;

    /**
     * From here to the end of the fields, nothing is persisted; callers must set these values
     * after loading.
     */
    private boolean isParentAdmin;

    private boolean isAdminGroup;

    private String parentPath;
    /**
     * this map contains the count for each role of the group
     * key: enterprise role
     * value: count
     */
    private HashMap<String, Integer> roleCountMap;

    /**
     * Not persisted; false after each load.
     */
    private boolean isContactsExist;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEnNsId() {
        return enNsId;
    }

    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public HashMap<String, String> getMeta() {
        return meta;
    }

    public void setMeta(HashMap<String, String> meta) {
        this.meta = meta;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isContactsExist() {
        return isContactsExist;
    }

    public void setContactsExist(boolean isContactsExist) {
        this.isContactsExist = isContactsExist;
    }

    public boolean isMyGroup() {
        return myGroup;
    }

    public void setMyGroup(boolean myGroup) {
        this.myGroup = myGroup;
    }

    public int getProcessType() {
        return processType;
    }

    public void setProcessType(int processType) {
        this.processType = processType;
    }

    public boolean isParentAdmin() {
        return isParentAdmin;
    }

    public void setParentAdmin(boolean isParentAdmin) {
        this.isParentAdmin = isParentAdmin;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public boolean isAdminGroup() {
        return isAdminGroup;
    }

    public void setAdminGroup(boolean isAdminGroup) {
        this.isAdminGroup = isAdminGroup;
    }

    public HashMap<String, Integer> getRoleCountMap() {
        return roleCountMap;
    }

    public void setRoleCountMap(HashMap<String, Integer> roleCountMap) {
        this.roleCountMap = roleCountMap;
    }

    /**
     * Joins processType and name into one string and compares the strings as text. With the
     * default processType of 999 the type digits lead every key, and because the comparison is
     * textual, types 10 and 9 give "10A" and "9B", so type 10 sorts first. A null name counts as
     * empty. The argument must be an EnGroup.
     */
    @Override
    public int compareTo(Object another) {
        EnGroup group2 = (EnGroup) another;
        String groupName = this.processType + (getName() == null ? "" : getName());
        String groupName2 = group2.processType + (group2.getName() == null ? "" : group2.getName());
        return groupName.compareTo(groupName2);
    }

    /**
     * Parses the "_count" entry of meta and returns 0 when the key is absent. A non-numeric value
     * throws NumberFormatException, and meta must not have been set to null.
     */
    public int getGroupCount() {
        String str = meta.get(META_KEY_COUNT);
        return str != null ? Integer.parseInt(str) : 0;
    }
}
