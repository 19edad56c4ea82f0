/*
 * ORMLite row for one subscription request of an organisation, stored in en_sub_request with the
 * request id as its primary key. Callers fill it through the setters, and getStateString turns the
 * numeric state into a display label. Equality and hashing both look only at reqId, so two
 * instances loaded separately for the same request compare equal and fall into the same hash
 * bucket, whatever their other fields hold.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A subscription request of an organisation, keyed by the server's request id. reqType: 1 join a
 * group or add members, 2 remove a member, 3 create a group, 4 delete a group. state: 1 pending,
 * 2 declined, 3 approved.
 */
@DatabaseTable(tableName = "en_sub_request")
public class EnSubRequest {

    /**
     * Only these three values get their own label in getStateString. Any other state reads as
     * "Completed", including the default 0 of a row that was never given one.
     */
    public static final int STATE_PENDING = 1;
    public static final int STATE_DECLINED = 2;
    public static final int STATE_APPROVED = 3;

    /**
     * Primary key column req_id. It is id = true rather than generatedId, so ORMLite assigns
     * nothing: the caller must set the server's id before the row is stored, and another row with
     * the same id refers to the same record.
     */
    @DatabaseField(id = true, columnName = "req_id")
    private long reqId;

    /**
     * Indexed column, so queries that filter on eid can use the index.
     */
    @DatabaseField(index = true)
    private String eid;

    @DatabaseField(columnName = "ns_name")
    private String nsName;

    @DatabaseField
    private String fullname;

    @DatabaseField(columnName = "gd_name")
    private String gdName;

    @DatabaseField(columnName = "gp_id")
    private String gpId;

    @DatabaseField(columnName = "gp_name")
    private String gpName;

    @DatabaseField
    private String role;

    @DatabaseField
    private String remark;

    @DatabaseField
    private String reason;

    @DatabaseField(columnName = "ext_ids")
    private String extIds;

    @DatabaseField
    private String pin;

    @DatabaseField(columnName = "req_type")
    private int reqType;

    /**
     * 0 unless set: the request list a row belongs to.
     */
    @DatabaseField
    private int type;

    @DatabaseField
    private int state;

    @DatabaseField(columnName = "create_time")
    private long createTime;

    @DatabaseField(columnName = "last_updated")
    private long lastUpdated;

    @DatabaseField
    private boolean unread;

    public long getReqId() {
        return reqId;
    }

    public void setReqId(long reqId) {
        this.reqId = reqId;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getNsName() {
        return nsName;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getGdName() {
        return gdName;
    }

    public void setGdName(String gdName) {
        this.gdName = gdName;
    }

    public void setGpId(String gpId) {
        this.gpId = gpId;
    }

    public String getGpName() {
        return gpName;
    }

    public void setGpName(String gpName) {
        this.gpName = gpName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getExtIds() {
        return extIds;
    }

    public void setExtIds(String extIds) {
        this.extIds = extIds;
    }

    public String getPin() {
        return pin;
    }

    public int getReqType() {
        return reqType;
    }

    public void setReqType(int reqType) {
        this.reqType = reqType;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Switches on the three constants; for example, state 2 gives "Declined", while 0 or 7 fall to
     * the default "Completed".
     */
    public String getStateString() {
        switch (state) {
            case STATE_PENDING:
                return "Pending";
            case STATE_DECLINED:
                return "Declined";
            case STATE_APPROVED:
                return "Approved";
            default:
                return "Completed";
        }
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * A request is identified by its id, so a reloaded copy matches the one checked on screen.
     */
    @Override
    public boolean equals(Object o) {
        // Compares reqId alone, so changing any other field never changes equality; the instanceof
        // test also rejects null.
        return this == o || (o instanceof EnSubRequest && reqId == ((EnSubRequest) o).reqId);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does, which keeps it consistent
        // with equals. For example, reqId 4294967298 (2^32 + 2) becomes (2^32 + 2) ^ 1, whose low
        // 32 bits are 3.
        return (int) (reqId ^ (reqId >>> 32));
    }

    @Override
    public String toString() {
        // Lists only some fields; fullname, remark, pin and the other texts stay out of the
        // output.
        return "EnSubRequest{reqId=" + reqId + ", eid=" + eid + ", reqType=" + reqType + ", state=" + state
                + ", gpName=" + gpName + ", role=" + role + ", lastUpdated=" + lastUpdated + ", unread=" + unread + '}';
    }
}
