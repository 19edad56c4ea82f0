/*
 * Maps one row of the contact_entry table through ORMLite annotations. contactId is indexed so
 * that the entries of one contact can be looked up together. meta is written as one serialized
 * HashMap column rather than as separate columns. The database assigns id on insert.
 */
package hello.talksg.entity.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One identity of the user (type 0 is a mobile number). meta holds the parts of the id, e.g.
 * "contact.entry.country.code" and "contact.entry.mobile".
 */
@DatabaseTable(tableName = "contact_entry")
public class ContactEntry {

    /**
     * Generated by the database on insert, so it stays 0 on an object that has not been saved yet.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "contact_id", index = true)
    private String contactId;

    @DatabaseField
    private int type;

    @DatabaseField
    private boolean primary;

    @DatabaseField
    private boolean verified;

    @DatabaseField(columnName = "register_date")
    private Date registerDate;

    /**
     * Declared as HashMap rather than Map because a serialized column needs a concrete
     * Serializable type.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> meta;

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

    public boolean isPrimary() {
        return primary;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Date getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
    }

    public Map<String, String> getMeta() {
        return meta;
    }

    /**
     * Kept as a HashMap copy, since the column stores a serialized object.
     */
    public void setMeta(Map<String, String> meta) {
        // A null argument stays null rather than becoming an empty map, and the copy means later
        // changes to the caller's map do not reach the stored one.
        this.meta = meta == null ? null : new HashMap<String, String>(meta);
    }
}
