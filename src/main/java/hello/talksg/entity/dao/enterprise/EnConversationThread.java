/*
 * ORMLite entity for one enterprise conversation thread, keyed by a caller-supplied string id,
 * holding read and update times, preview, subject, status, reply mode and sticky, mute and expiry
 * values. Recipients and creator are stored as Java-serialized blobs, not as related rows. Reply
 * mode is kept as an int code and converts to and from short strings through getReplyModeInt and
 * getReplyModeStr, both falling back to reply-to-all. Equality and hashing depend only on id, eid
 * and pid, and the unread count is set in memory rather than loaded from the table.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.BaseConversationThread;

import java.util.ArrayList;
import java.util.Date;

@DatabaseTable(tableName = "en_conversation_thread")
public class EnConversationThread implements BaseConversationThread {

    /**
     * Values for the indexed status column; new threads start as STATUS_NORMAL.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_PENDING_FOR_INFO = -11;

    /**
     * Int codes stored in reply_mode; the RM_ strings below are their text forms, paired by the
     * two conversion methods.
     */
    public static final int REPLY_TO_SENDER = 0;
    public static final int REPLY_TO_ALL = 1;
    public static final int REPLY_TO_NONE = 2;
    public static final int REPLY_TO_SENDER_THREAD = 3;

    public static final String RM_SENDER = "sender";
    public static final String RM_ALL = "all";
    public static final String RM_NONE = "none";
    public static final String RM_THREAD = "thread";

    /**
     * A value the msgMode field can hold; msgMode defaults to the empty string.
     */
    public static final String MSG_MODE_FORCE_ACK = "force_ack";

    /**
     * A value of the legacy field, which defaults to 0.
     */
    public static final int LEGACY_EN_SEND_FULL = 1;

    /**
     * Column names kept as constants so query builders can refer to them.
     */
    public static final String COLUMN_NAME_EARLIEST_MSG_CREATE_TIME = "earliest_msg_create_time";
    public static final String COLUMN_NAME_PID = "pid";
    public static final String COLUMN_NAME_REPLY_MODE = "reply_mode";
    public static final String COLUMN_NAME_STICKY = "sticky";
    public static final String COLUMN_NAME_STICKY_EXPIRE = "sticky_expire";
    public static final String COLUMN_NAME_PERSISTENT_EXPIRE = "persistent_expire";
    public static final String COLUMN_NAME_LEGACY = "legacy";
    public static final String COLUMN_NAME_MSG_MODE = "msg_mode";
    public static final String COLUMN_NAME_MSG_MODE_URL = "msg_mode_url";
    public static final String COLUMN_NAME_MUTE_UNTIL = "mute_until";
    public static final String COLUMN_NAME_SMS_REMINDER = "sms_reminder";
    public static final String COLUMN_NAME_SPIN_OFF_CHAT = "spin_off_chat";
    public static final String COLUMN_NAME_SUBJECT = "subject";

    public EnConversationThread() {}

    /**
     * Declared with id = true, not generatedId, so the caller must set the id before the row is
     * created.
     */
    @DatabaseField(columnName = "id", id = true, dataType = DataType.STRING)
    private String id;

    @DatabaseField(columnName = "eid")
    private String eid;

    /**
     * The three Date columns are indexed so threads can be filtered or ordered by read and update
     * times.
     */
    @DatabaseField(columnName = "last_read", index = true)
    private Date lastRead;

    @DatabaseField(columnName = "last_updated", index = true)
    private Date lastUpdated;

    @DatabaseField(columnName = "last_conv_updated", index = true)
    private Date lastConvUpdated;

    @DatabaseField
    private String preview;

    @DatabaseField(columnName = "prev_subject")
    private String prevSubject = null;

    @DatabaseField(index = true)
    private int status = STATUS_NORMAL;

    /**
     * Stored as a String rather than a Date, so it is compared as text in any query.
     */
    @DatabaseField(columnName = COLUMN_NAME_EARLIEST_MSG_CREATE_TIME)
    private String earliestMsgCreateTime;

    @DatabaseField(index = true)
    private String pid;

    /**
     * 0- reply to sender
     * 1- reply to all
     * 2- do not reply
     * 3- reply to sender thread
     *
     * see {@link #REPLY_TO_SENDER} and {@link #REPLY_TO_ALL} and {@link #REPLY_TO_NONE}
     * and {@link #REPLY_TO_SENDER_THREAD}
     */
    @DatabaseField(columnName = COLUMN_NAME_REPLY_MODE)
    private int replyMode = REPLY_TO_ALL;

    /**
     * e.g. {@link #MSG_MODE_FORCE_ACK}
     */
    @DatabaseField(columnName = COLUMN_NAME_MSG_MODE)
    private String msgMode = "";
    @DatabaseField(columnName = COLUMN_NAME_MSG_MODE_URL)
    private String msgModeUrl;

    @DatabaseField
    private String subject = "";


    /**
     * Sticky is an indexed int flag that defaults to 0, with its expiry kept separately as a long.
     */
    @DatabaseField(columnName = COLUMN_NAME_STICKY, index = true)
    private int sticky = 0;
    @DatabaseField(columnName = COLUMN_NAME_STICKY_EXPIRE)
    private long stickyExpire = 0;
    @DatabaseField(columnName = COLUMN_NAME_PERSISTENT_EXPIRE)
    private long persistentExpire = 0;

    /**
     * DataType.SERIALIZABLE writes the whole list as one serialized blob, so EnterpriseRecipient
     * must be Serializable and single recipients cannot be queried by column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<EnterpriseRecipient> recipients;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private EnterpriseRecipient creator;

    /**
     * This is for the legacy send full thread
     */
    @DatabaseField
    private int legacy = 0;

    /**
     * 0 by default.
     */
    @DatabaseField(columnName = COLUMN_NAME_MUTE_UNTIL)
    private long muteUntil = 0;

    @DatabaseField(columnName = COLUMN_NAME_SMS_REMINDER)
    private String smsReminder;

    @DatabaseField(columnName = COLUMN_NAME_SPIN_OFF_CHAT)
    private boolean spinOffChat = false;

    private transient long unreadCount;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    @Override
    public Date getLastRead() {
        return lastRead;
    }

    @Override
    public void setLastRead(Date lastRead) {
        this.lastRead = lastRead;
    }

    @Override
    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Date getLastConvUpdated() {
        return lastConvUpdated;
    }

    public void setLastConvUpdated(Date lastConvUpdated) {
        this.lastConvUpdated = lastConvUpdated;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public String getPrevSubject() {
        return prevSubject;
    }

    @Override
    public void setPrevSubject(String prevSubject) {
        this.prevSubject = prevSubject;
    }

    @Override
    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public ArrayList<EnterpriseRecipient> getRecipients() {
        return recipients;
    }

    public void setRecipients(ArrayList<EnterpriseRecipient> recipients) {
        this.recipients = recipients;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getReplyMode() {
        return replyMode;
    }

    public void setReplyMode(int replyMode) {
        this.replyMode = replyMode;
    }

    public String getEarliestMsgCreateTime() {
        return earliestMsgCreateTime;
    }

    public void setEarliestMsgCreateTime(String earliestMsgCreateTime) {
        this.earliestMsgCreateTime = earliestMsgCreateTime;
    }

    /**
     * Treats a null recipient list as empty, e.g. a thread with no stored recipients reports 0.
     */
    public int getRecipientsCount() {
        return recipients == null ? 0 : recipients.size();
    }

    @Override
    public long getUnreadCount() {
        return unreadCount;
    }

    @Override
    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }

    public EnterpriseRecipient getCreator() {
        return creator;
    }

    public void setCreator(EnterpriseRecipient creator) {
        this.creator = creator;
    }

    public int getSticky() {
        return sticky;
    }

    public void setSticky(int sticky) {
        this.sticky = sticky;
    }

    public long getStickyExpire() {
        return stickyExpire;
    }

    public void setStickyExpire(long stickyExpire) {
        this.stickyExpire = stickyExpire;
    }

    public long getPersistentExpire() {
        return persistentExpire;
    }

    public void setPersistentExpire(long persistentExpire) {
        this.persistentExpire = persistentExpire;
    }

    public String getSmsReminder() {
        return smsReminder;
    }

    public void setSmsReminder(String smsReminder) {
        this.smsReminder = smsReminder;
    }

    public long getMuteUntil() {
        return muteUntil;
    }

    public void setMuteUntil(long muteUntil) {
        this.muteUntil = muteUntil;
    }

    public int getLegacy() {
        return legacy;
    }

    public void setLegacy(int legacy) {
        this.legacy = legacy;
    }

    public String getMsgMode() {
        return msgMode;
    }

    public void setMsgMode(String msgMode) {
        this.msgMode = msgMode;
    }

    public String getMsgModeUrl() {
        return msgModeUrl;
    }

    public void setMsgModeUrl(String msgModeUrl) {
        this.msgModeUrl = msgModeUrl;
    }

    public boolean isSpinOffChat() {
        return spinOffChat;
    }

    public void setSpinOffChat(boolean spinOffChat) {
        this.spinOffChat = spinOffChat;
    }

    /**
     * Matches the exact lowercase strings; "all" and any unrecognised text fall through to
     * REPLY_TO_ALL. For example "thread" gives 3 and "ALL" or "xyz" give 1. The argument must not
     * be null, since equals is called on it.
     */
    public static int getReplyModeInt(String replyMode) {
        int mode = REPLY_TO_ALL;
        if (replyMode.equals(RM_SENDER)) {
            mode = REPLY_TO_SENDER;

        }
        else if (replyMode.equals(RM_THREAD)) {
            mode = REPLY_TO_SENDER_THREAD;

        }
        else if (replyMode.equals(RM_NONE)) {
            mode = REPLY_TO_NONE;

        }
        return mode;
    }

    @Override
    public String toString() {
        // Lists only id, the two times and the spin-off flag, leaving recipients and preview out
        // of the text.
        return "{" +
               "id=" + id +
               ", lastRead=" + lastRead +
               ", lastUpdated=" + lastUpdated +
               ", spinnOffChat=" + spinOffChat +
               '}';
    }

    /**
     * Requires the exact same class, so a subclass instance is never equal. It then compares id,
     * eid and pid null-safely and ignores every other field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnConversationThread that = (EnConversationThread) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (eid != null ? !eid.equals(that.eid) : that.eid != null) return false;
        return pid != null ? pid.equals(that.pid) : that.pid == null;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal threads hash alike; with all three
        // null the result is 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (eid != null ? eid.hashCode() : 0);
        result = 31 * result + (pid != null ? pid.hashCode() : 0);
        return result;
    }

    /**
     * Inverse of getReplyModeInt: codes 0 to 3 round-trip to the same code, and any other int,
     * e.g. 7, yields "all".
     */
    public static String getReplyModeStr(int replyMode) {
        String modeStr;
        switch (replyMode) {
            case REPLY_TO_ALL:
                modeStr = RM_ALL;
                break;
            case REPLY_TO_NONE:
                modeStr = RM_NONE;
                break;
            case REPLY_TO_SENDER:
                modeStr = RM_SENDER;
                break;
            case REPLY_TO_SENDER_THREAD:
                modeStr = RM_THREAD;
                break;
            default:
                modeStr = RM_ALL;
        }
        return modeStr;
    }

    /**
     * Returns a fixed 1 for every instance of this class.
     */
    @Override
    public int getThreadType() {
        return 1;
    }
}
