/*
 * ORMLite entity for a favourite recipient in a namespace, identified by an external id and
 * integer type, and given an order. It can belong to an EnAlias through a nullable foreign key;
 * that alias's eager enFavRecips collection is filled from rows matching en_alias_id. Role labels
 * live in EnFavRecipRole rows that point back here through en_fav_recip_id, and they load eagerly
 * into groupRoleLabels.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.dao.BaseDao;

@DatabaseTable(tableName = "en_fav_recip")
public class EnFavouriteRecipient implements BaseDao {

    public static final String COLUMN_NAME_GROUP_ROLE_LABELS ="group_role_labels";
    public static final String COLUMN_NAME_ORDER ="order";
    public static final String COLUMN_NAME_EN_ALIAS_ID="en_alias_id";
    public static final String COLUMN_NAME_EN_FAV_RECIP_ID="en_fav_recip_id";

    /**
     * Generated by ORMLite on insert. EnFavRecipRole rows refer to this value through its foreign
     * column.
     */
    @DatabaseField(columnName = COLUMN_NAME_EN_FAV_RECIP_ID, generatedId = true, unique = true)
    private long enFavRecipId;

    @DatabaseField(columnName = "en_ns_id",
                   indexName = "en_ns_contact_idx")
    private String enNsId;

    /**
     * Indexed for lookup by external id; EnFavRecipRole equality also compares recipients by this
     * value.
     */
    @DatabaseField(columnName = "ext_id",
                   indexName = "en_ns_ext_id_idx")
    private String extId;

    /**
     * Filled by ORMLite when the recipient is queried; the constructor leaves it null.
     */
    @ForeignCollectionField(columnName = COLUMN_NAME_GROUP_ROLE_LABELS, eager = true)
    private ForeignCollection<EnFavRecipRole> groupRoleLabels;

    @DatabaseField
    private int type;

    @DatabaseField
    private int order;

    @DatabaseField(columnName = "create_date",
            indexName = "en_ns_create_date_idx")
    private long createTimestamp;

    /**
     * Null when the recipient belongs to no alias; otherwise foreignAutoRefresh loads the alias
     * row with the recipient.
     */
    @DatabaseField(columnName = COLUMN_NAME_EN_ALIAS_ID, foreign = true, foreignAutoRefresh = true,
                   canBeNull = true)
    private EnAlias enAlias;

    public EnFavouriteRecipient() {}

    /**
     * The generated id, timestamp and role labels are not set here.
     */
    public EnFavouriteRecipient(String enNsId, String extId, EnAlias enAlias, int type, int order) {
        this.enNsId = enNsId;
        this.extId = extId;
        this.enAlias = enAlias;
        this.type = type;
        this.order = order;
    }

    public long getEnFavRecipId() {
        return enFavRecipId;
    }

    public void setEnFavRecipId(long enFavRecipId) {
        this.enFavRecipId = enFavRecipId;
    }

    public String getEnNsId() {
        return enNsId;
    }

    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public ForeignCollection<EnFavRecipRole> getGroupRoleLabels() {
        return groupRoleLabels;
    }

    public void setGroupRoleLabels(ForeignCollection<EnFavRecipRole> groupRoleLabels) {
        this.groupRoleLabels = groupRoleLabels;
    }

    public EnAlias getEnAlias() {
        return enAlias;
    }

    public void setEnAlias(EnAlias enAlias) {
        this.enAlias = enAlias;
    }

    /**
     * Compares namespace id, ext id and type by value, and role collections with their own equals.
     * The alias is compared by reference, so the fields match only when both hold the same EnAlias
     * object or both are null. The argument must be a non-null EnFavouriteRecipient, and this
     * instance needs non-null enNsId, extId and groupRoleLabels.
     */
    @Override
    public boolean equals(Object o) {
        EnFavouriteRecipient that = (EnFavouriteRecipient) o;
        return getEnNsId().equals(that.getEnNsId()) &&
               getExtId().equals(that.getExtId()) &&
               getType() == that.getType() &&
               getEnAlias() == that.getEnAlias() &&
               getGroupRoleLabels().equals(that.getGroupRoleLabels());
    }
}
