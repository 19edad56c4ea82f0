/*
 * ORMLite entity for one row of the en_namespace table, keyed by a namespace id the caller
 * supplies, holding that namespace's flags and sync bookkeeping. ORMLite builds rows through the
 * no-arg constructor and then sets fields, so the field initializers give the defaults there. The
 * full constructor sets every persisted field, and clone uses it to copy an instance. toString
 * writes a comma-joined line whose first four values toEntity reads back.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.dao.BaseDao;

import java.util.StringTokenizer;

@DatabaseTable(tableName = "en_namespace")
public class EnNameSpace implements BaseDao {
    /**
     * Column names for query builders. name, persist and sticky carry no columnName, and they
     * still match because ORMLite names a column after its field by default.
     */
    public final static String COLUMN_NAME_NS_ID = "ns_id";
    public final static String COLUMN_NAME_SMS_REMINDER = "sms_reminder";
    public final static String COLUMN_NAME_FORCE_ACK = "force_ack";
    public final static String COLUMN_NAME_NAME = "name";
    public final static String COLUMN_NAME_PERSIST = "persist";
    public final static String COLUMN_NAME_SYNC_START = "sync_start";
    public final static String COLUMN_NAME_STICKY = "sticky";
    //Unique ID of name space
    @DatabaseField(id = true,columnName = COLUMN_NAME_NS_ID)
    private String nsId;
    //Name of name space
    @DatabaseField
    private String name;
    //Is namespace completely authorized
    @DatabaseField
    private boolean auth;
    @DatabaseField(columnName = "my_id")
    private String myId;
    @DatabaseField
    private boolean verified;
    /**
     * Boxed Long, so it stays null until set, unlike syncStart, which starts at 0.
     */
    @DatabaseField
    private Long timestamp;
    @DatabaseField
    private boolean syncing = false;
    /**
     * Defaults to true only on the no-arg path; the full constructor always takes the caller's
     * value.
     */
    @DatabaseField(columnName = "allow_image")
    private boolean allowImage = true;
    //Set if enterprise allowed to unsubscribe
    @DatabaseField
    private boolean unsubscribable = false;
    //Status if user unsubscribed or not
    @DatabaseField
    private boolean unsub = false;
    @DatabaseField
    private boolean sticky = false;
    @DatabaseField
    private boolean persist = false;
    @DatabaseField(columnName = COLUMN_NAME_FORCE_ACK)
    private boolean forceAck = false;
    @DatabaseField(columnName = COLUMN_NAME_SMS_REMINDER)
    private boolean smsReminder;
    @DatabaseField
    private String checksum;
    @DatabaseField(columnName = COLUMN_NAME_SYNC_START)
    private long syncStart;

    /**
     * ORMLite creates instances through this before filling in column values.
     */
    public EnNameSpace() {
    }

    /**
     * Parameter order differs from field order (syncing comes after checksum), and most neighbours
     * are boolean, so a swapped argument still compiles.
     */
    public EnNameSpace(String nsId, String name, boolean auth, String myId, boolean verified, Long timestamp, boolean allowImage, boolean unsubscribable, boolean unsub, boolean sticky, boolean persist, boolean forceAck, boolean smsReminder, String checksum, boolean syncing, long syncStart) {
        this.nsId = nsId;
        this.name = name;
        this.auth = auth;
        this.myId = myId;
        this.verified = verified;
        this.timestamp = timestamp;
        this.allowImage = allowImage;
        this.unsubscribable = unsubscribable;
        this.unsub = unsub;
        this.sticky = sticky;
        this.persist = persist;
        this.forceAck = forceAck;
        this.smsReminder = smsReminder;
        this.checksum = checksum;
        this.syncing = syncing;
        this.syncStart = syncStart;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNsId() {
        return nsId;
    }

    public void setNsId(String nsId) {
        this.nsId = nsId;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId( String myId) {
        this.myId = myId;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Order is name, nsId, auth, myId, then the rest; toEntity depends on these first four staying
     * in front, and a comma inside name or myId would shift what it reads.
     */
    @Override
    public String toString() {
        return name + "," + nsId + "," + auth + "," + myId + "," + timestamp + "," + verified + "," + unsubscribable + "," + unsub + "," + allowImage + "," + sticky + "," + persist + "," + forceAck + "," + checksum + "," + syncing + "," + syncStart;
    }

    /**
     * Reads the first four comma-separated tokens as name, nsId, auth and myId; later tokens are
     * ignored and other fields keep their defaults. Null or blank input returns null, and fewer
     * than four tokens makes nextToken throw NoSuchElementException. StringTokenizer drops empty
     * slots, so "n,,id,true,m" gives name "n", nsId "id", auth true, myId "m". auth is true only
     * for the text "true" in any letter case.
     */
    @Deprecated
    public static EnNameSpace toEntity(String nsStr) {
        if(nsStr != null && nsStr.trim().length() != 0) {
            StringTokenizer st = new StringTokenizer(nsStr,",");
            EnNameSpace entity = new EnNameSpace();
            entity.setName(st.nextToken());
            entity.setNsId(st.nextToken());
            entity.setAuth(Boolean.parseBoolean(st.nextToken()));
            entity.setMyId(st.nextToken());
            return entity;
        }
        return null;
    }

    public boolean isAllowImage() {
        return allowImage;
    }

    public void setAllowImage(boolean allowImage) {
        this.allowImage = allowImage;
    }

    public boolean isUnsubscribable() {
        return unsubscribable;
    }

    public void setUnsubscribable(boolean unsubscribable) {
        this.unsubscribable = unsubscribable;
    }

    public boolean isUnsub() {
        return unsub;
    }

    public void setUnsub(boolean unsub) {
        this.unsub = unsub;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public boolean isPersist() {
        return persist;
    }

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    public boolean isForceAck() {
        return forceAck;
    }

    public void setForceAck(boolean forceAck) {
        this.forceAck = forceAck;
    }

    public boolean isSmsReminder() {
        return smsReminder;
    }

    public void setSmsReminder(boolean smsReminder) {
        this.smsReminder = smsReminder;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public long getSyncStart() {
        return syncStart;
    }

    public void setSyncStart(long syncStart) {
        this.syncStart = syncStart;
    }

    /**
     * Copies through the full constructor rather than super.clone, so no Cloneable is needed and
     * nothing is thrown; the copy shares the same immutable String and Long references.
     */
    @Override
    public EnNameSpace clone() {
        return new EnNameSpace(nsId, name, auth, myId, verified, timestamp, allowImage, unsubscribable, unsub, sticky, persist, forceAck, smsReminder, checksum, syncing, syncStart);
    }
}
