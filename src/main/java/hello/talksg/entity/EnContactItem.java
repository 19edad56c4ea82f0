/*
 * Enterprise contact built on EnRecipItem that adds an int status named by the constants below, a
 * group id and a registration status string.
 */
package hello.talksg.entity;

public class EnContactItem extends EnRecipItem{
    /**
     * The status field is a plain int, so a value outside 0 to 2 is stored without any check.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_RECEIVED = 1;
    public static final int STATUS_ACKED = 2;

    private int status;
    private String groupId;
    private String regStatus;

    public EnContactItem() {
        super();
    }

    /**
     * This form leaves status at 0, the same value as STATUS_PENDING, and groupId null.
     */
    public EnContactItem(String id, String name, String regStatus) {
        super(id, name);
        this.regStatus = regStatus;
    }

    public EnContactItem(String id, String name, int status, String groupId, String regStatus) {
        super(id, name);
        this.status = status;
        this.groupId = groupId;
        this.regStatus = regStatus;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getRegStatus() {
        return regStatus;
    }

    public void setRegStatus(String regStatus) {
        this.regStatus = regStatus;
    }
}
