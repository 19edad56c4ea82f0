/*
 * Stores one directory contact of a namespace in en_contact, extending BaseContact and reporting
 * CONTACT_TYPE from getContactType. enNsId and contactId share the index en_ns_en_contact_idx, so
 * a contact can be found by namespace and contact id together. attributes, meta and
 * linkedContactList are each written as one serialized column. The three fields without a
 * DatabaseField are null on every loaded row until they are set again.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A contact of a namespace's directory. role, role_label and entGCLink are not stored: they come
 * with search and group listings from the server, or from the link a local search matched.
 */
@DatabaseTable(tableName = "en_contact")
public class EnContact extends BaseContact {

    /**
     * The value getContactType reports, so code holding a BaseContact can tell this kind of
     * contact apart.
     */
    public static final int CONTACT_TYPE = 1;

    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "en_ns_id", indexName = "en_ns_en_contact_idx")
    private String enNsId;

    @DatabaseField(columnName = "contact_id", indexName = "en_ns_en_contact_idx")
    private String contactId;

    @DatabaseField
    private String name;

    @DatabaseField
    private boolean registered;

    /**
     * Starts as an empty map, so a new contact returns a non-null map from getAttributes, though
     * setAttributes can still store null.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> attributes = new HashMap<String, String>();

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> meta = new HashMap<String, String>();

    /**
     * Also starts empty; as a single serialized column, the whole list is written again each time
     * the row is updated.
     */
    @DatabaseField(columnName = "linked_contact_list", dataType = DataType.SERIALIZABLE)
    private ArrayList<EnterpriseLinkedContact> linkedContactList = new ArrayList<EnterpriseLinkedContact>();

    private String role;

    private String role_label;

    private EnGCLink entGCLink;

    public long getId() {
        return id;
    }

    @Override
    public int getContactType() {
        return CONTACT_TYPE;
    }

    public String getEnNsId() {
        return enNsId;
    }

    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Stored without copying, so later changes to the caller's map reach this contact.
     */
    public void setMeta(HashMap<String, String> meta) {
        this.meta = meta;
    }

    public ArrayList<EnterpriseLinkedContact> getLinkedContactList() {
        return linkedContactList;
    }

    public void setLinkedContactList(ArrayList<EnterpriseLinkedContact> linkedContactList) {
        this.linkedContactList = linkedContactList;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getRole_label() {
        return role_label;
    }

    public void setRole_label(String role_label) {
        this.role_label = role_label;
    }

    public EnGCLink getEntGCLink() {
        return entGCLink;
    }

    public void setEntGCLink(EnGCLink entGCLink) {
        this.entGCLink = entGCLink;
    }

    @Override
    public String toString() {
        // Leaves out the serialized maps and the linked list.
        return "EnContact{enNsId=" + enNsId + ", contactId=" + contactId + ", name=" + name
                + ", registered=" + registered + '}';
    }
}
