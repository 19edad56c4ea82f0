/*
 * ORMLite entity for a named, ordered alias within a namespace id, stored in table en_alias. The
 * alias's member favourite recipients are not stored on this row: ORMLite fills enFavRecips from
 * the en_fav_recip rows whose en_alias_id foreign column points here. The collection is eager, so
 * the members arrive whenever the alias is queried.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.dao.BaseDao;

/**
 * This entity stores the alias id and alias name
 */
@DatabaseTable(tableName = "en_alias")
public class EnAlias implements BaseDao {

    public static final String COLUMN_NAME_EN_ALIAS_ID = "en_alias_id";
    public static final String COLUMN_NAME_ORDER = "order";
    public static final String COLUMN_NAME_MEMBERS = "members";

    public EnAlias() {}

    /**
     * Sets only the namespace id, order and name; the generated id and createTimestamp stay 0
     * until the row is inserted or the timestamp is set.
     */
    public EnAlias(String enNsId, int order, String name) {
        this.enNsId = enNsId;
        this.order = order;
        this.name = name;
    }

    /**
     * ORMLite assigns this id when the row is created, so it reads 0 on an object that has not
     * been inserted yet.
     */
    @DatabaseField(columnName = COLUMN_NAME_EN_ALIAS_ID, generatedId = true, unique = true)
    private long enAliasId;

    /**
     * Indexed because aliases are looked up by namespace id.
     */
    @DatabaseField(columnName = "en_ns_id",
                   indexName = "en_ns_contact_idx")
    private String enNsId;

    @DatabaseField
    private String name;

    @DatabaseField(columnName = "create_date",
                   indexName = "en_ns_create_date_idx")
    private long createTimestamp;

    @DatabaseField
    private int order;

    /**
     * Eager loading runs one extra query per loaded alias, and each member's foreignAutoRefresh
     * alias field in turn loads an alias.
     */
    @ForeignCollectionField(columnName = COLUMN_NAME_MEMBERS, eager=true)
    private ForeignCollection<EnFavouriteRecipient> enFavRecips;

    public long getEnAliasId() {
        return enAliasId;
    }

    public void setEnAliasId(long enAliasId) {
        this.enAliasId = enAliasId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnNsId() {
        return enNsId;
    }

    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ForeignCollection<EnFavouriteRecipient> getEnFavRecips() {
        return enFavRecips;
    }

    public void setEnFavRecips(ForeignCollection<EnFavouriteRecipient> enFavRecips) {
        this.enFavRecips = enFavRecips;
    }
}
