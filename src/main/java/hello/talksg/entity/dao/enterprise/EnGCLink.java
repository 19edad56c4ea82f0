package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a contact to a group of a namespace under a role. label is the role's display text and
 * lname an optional name the contact carries in that group.
 */
@DatabaseTable(tableName = "en_gc_link")
public class EnGCLink {

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "en_ns_id", indexName = "en_ns_gc_link_idx")
    private String enNsId;

    /**
     * The group id; the namespace id itself for contacts at the top level.
     */
    @DatabaseField(indexName = "en_ns_gc_link_idx")
    private String group;

    /**
     * The contact id.
     */
    @DatabaseField(index = true)
    private String contact;

    @DatabaseField
    private String role;

    @DatabaseField
    private String label;

    @DatabaseField
    private String lname;

    public String getEnNsId() {
        return enNsId;
    }

    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    @Override
    public String toString() {
        return "EnGCLink{enNsId=" + enNsId + ", group=" + group + ", contact=" + contact + ", role=" + role + '}';
    }
}
