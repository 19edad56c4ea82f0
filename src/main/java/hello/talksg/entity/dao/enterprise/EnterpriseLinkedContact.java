package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Someone a contact can be reached through (label says how, e.g. a parent). Rows of this table are
 * the namespace's top-level linked contacts (type 1); the ones of a contact travel serialized in
 * EnContact's linked_contact_list with type 0.
 */
@DatabaseTable(tableName = "en_linked_contact")
public class EnterpriseLinkedContact implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "en_ns_id", index = true)
    private String enNsId;

    @DatabaseField(columnName = "contact_id")
    private String contactId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String label;

    @DatabaseField
    private int type;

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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "EnterpriseLinkedContact{contactId=" + contactId + ", name=" + name + ", label=" + label + '}';
    }
}
