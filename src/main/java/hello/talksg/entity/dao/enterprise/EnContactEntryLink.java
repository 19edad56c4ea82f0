/*
 * ORMLite entity that links a namespace id to a contact id under an integer type, with only a
 * generated key and field accessors.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.dao.BaseDao;

@DatabaseTable(tableName = "en_contact_link")
public class EnContactEntryLink implements BaseDao {

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * The namespace column has its own named index, while contact_id below gets an index named by
     * ORMLite, so each column can be searched on its own.
     */
    @DatabaseField(columnName = "en_ns_id", indexName = "en_ns_entry_link_idx")
    private String nsId;

    @DatabaseField(columnName = "contact_id", index = true)
    private String contactId;

    @DatabaseField
    private int type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNsId() {
        return nsId;
    }

    public void setNsId(String nsId) {
        this.nsId = nsId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
