package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A role of a namespace. order is the role's position in the directory sent by the server, and
 * roles sort by it (then by name), which orders the role sections of the address book.
 */
@DatabaseTable(tableName = "en_role")
public class EnRole implements Comparable<EnRole> {

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "en_ns_id", indexName = "en_ns_role_idx")
    private String enNsId;

    @DatabaseField(indexName = "en_ns_role_idx")
    private String role;

    @DatabaseField
    private int order;

    public long getId() {
        return id;
    }

    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int compareTo(EnRole another) {
        if (order != another.order) {
            return order < another.order ? -1 : 1;
        }
        String r1 = role == null ? "" : role;
        String r2 = another.role == null ? "" : another.role;
        return r1.compareTo(r2);
    }

    @Override
    public String toString() {
        return "EnRole{enNsId=" + enNsId + ", role=" + role + ", order=" + order + '}';
    }
}
