/*
 * Stores one recipient filter of a namespace in en_filter, mapped by ORMLite annotations. enNsId
 * and filterId share the index en_ns_filter_idx, so a filter can be looked up by namespace and
 * filter id together. filterId is the only field with a getter here.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named recipient filter of a namespace, as sent with the directory.
 */
@DatabaseTable(tableName = "en_filter")
public class EnFilter {

    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "en_ns_id", indexName = "en_ns_filter_idx")
    private String enNsId;

    @DatabaseField(columnName = "filter_id", indexName = "en_ns_filter_idx")
    private String filterId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Leaves out description.
        return "EnFilter{enNsId=" + enNsId + ", filterId=" + filterId + ", name=" + name + '}';
    }
}
