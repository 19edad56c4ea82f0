/*
 * ORMLite entity pairing an enterprise namespace id with a group id, one row per pair under a
 * generated row id; both columns share one indexName, so ORMLite builds a single non-unique index
 * over the two.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.dao.BaseDao;

@DatabaseTable(tableName = "en_top_group")
public class EnTopGroup implements BaseDao {
    public final static String COLUMN_NAME_GROUP_ID = "group_id";
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(columnName = "en_ns_id",indexName = "en_ns_top_group_idx")
    private String enNsId;
    @DatabaseField(columnName = COLUMN_NAME_GROUP_ID,indexName = "en_ns_top_group_idx")
    private String groupId;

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
}
