/*
 * Extends EnContactItem with a read date held as a long and a read status string whose values the
 * constants below name.
 */
package hello.talksg.entity;

public class EnContactReadInfoItem extends EnContactItem {
    public static final String STATUS_FETCH = "fetch";
    public static final String STATUS_DEREG = "dereg";
    /**
     * The constant named DELIVERED holds the string "pending", so compare against the constant
     * rather than a literal word.
     */
    public static final String STATUS_DELIVERED = "pending";
    public static final String STATUS_READ = "read";
    public static final String STATUS_ACK = "ack";

    private long readDate;
    private String readStatus;

    /**
     * Leaves readDate at 0 and readStatus null.
     */
    public EnContactReadInfoItem() {
        super();
    }

    public EnContactReadInfoItem(String id, String name, int status, String groupId, String regStatus, long readDate, String readStatus) {
        super(id, name, status, groupId, regStatus);
        this.readDate = readDate;
        this.readStatus = readStatus;
    }

    public long getReadDate() {
        return readDate;
    }

    public void setReadDate(long readDate) {
        this.readDate = readDate;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }
}
