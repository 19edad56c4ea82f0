/*
 * Stores one parent-to-child edge of a namespace's group tree as a row of en_gg_link, so the tree
 * is walked by querying rows rather than by following object references. parent shares an index
 * with enNsId for finding a group's children within one namespace, and child has its own index for
 * finding the parent of a group.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a child group to its parent group within a namespace.
 */
@DatabaseTable(tableName = "en_gg_link")
public class EnGGLink {

    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "en_ns_id", indexName = "en_ns_gg_link_idx")
    private String enNsId;

    @DatabaseField(indexName = "en_ns_gg_link_idx")
    private String parent;

    @DatabaseField(index = true)
    private String child;

    public String getEnNsId() {
        return enNsId;
    }

    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getChild() {
        return child;
    }

    public void setChild(String child) {
        this.child = child;
    }

    @Override
    public String toString() {
        return "EnGGLink{enNsId=" + enNsId + ", parent=" + parent + ", child=" + child + '}';
    }
}
