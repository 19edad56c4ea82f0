/*
 * ORMLite entity that attaches one role label string to a favourite recipient through a foreign
 * key. Rows pointing to a recipient appear in that recipient's eager groupRoleLabels collection.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.dao.BaseDao;

@DatabaseTable(tableName = "en_recip_role_label")
public class EnFavRecipRole implements BaseDao {

    public static final String COLUMN_NAME_EN_FAV_RECIP_ID  ="en_fav_recip_id";
    public static final String COLUMN_NAME_EN_FAV_RECIP     ="en_fav_recip";
    public static final String COLUMN_NAME_ROLE_LABEL       ="role_label";

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * The column holds the recipient's generated id. foreignAutoRefresh loads the full recipient
     * on query, which is needed for equals to read its extId.
     */
    @DatabaseField(columnName = COLUMN_NAME_EN_FAV_RECIP_ID, foreign = true, foreignAutoRefresh = true)
    private EnFavouriteRecipient enFavRecip;

    @DatabaseField(columnName = COLUMN_NAME_ROLE_LABEL)
    private String role;

    public EnFavRecipRole() {}

    public EnFavRecipRole(EnFavouriteRecipient enFavRecip, String role) {
        this.enFavRecip = enFavRecip;
        this.role = role;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public EnFavouriteRecipient getEnFavRecip() {
        return enFavRecip;
    }

    public void setEnFavRecip(EnFavouriteRecipient enFavRecip) {
        this.enFavRecip = enFavRecip;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Compares by the recipient's extId and the role label, not by row id, so two rows with the
     * same recipient ext id and label are equal. The argument must be a non-null EnFavRecipRole,
     * and both sides need a recipient, an extId and a role.
     */
    @Override
    public boolean equals(Object o) {
        EnFavRecipRole that = (EnFavRecipRole) o;
        return getEnFavRecip().getExtId().equals(that.getEnFavRecip().getExtId()) &&
               getRole().equals(that.getRole());
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals, substituting 0 when the recipient, its extId or the
        // role is null.
        int result = (enFavRecip != null && enFavRecip.getExtId() != null) ? enFavRecip.getExtId().hashCode() : 0;
        result = 31 * result + (role != null ? role.hashCode() : 0);
        return result;
    }
}
