/*
 * Stores one personal chat thread as a row of ts_conversation_thread and exposes it through
 * BaseConversationThread, so it can be handled next to other kinds of thread. Participants are
 * comma separated text rather than linked rows, and getRecipientsCount derives their number
 * through TalkSGUtil.countTokens on each call. lastUpdated, lastRead, status and pid are indexed
 * columns. unreadCount is filled in by callers and is never persisted.
 */
package hello.talksg.entity.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.BaseConversationThread;
import hello.talksg.util.TalkSGUtil;

import java.util.Date;

/**
 * A personal chat thread. Participants are kept as text: recipients holds the comma separated
 * phone numbers and groupIds the phone-book groups they were picked from. A thread with a pid
 * belongs to the vote of that id.
 */
@DatabaseTable(tableName = "ts_conversation_thread")
public class ConversationThread implements BaseConversationThread {

    /**
     * The status column holds one of these values; a new thread starts as STATUS_NORMAL through
     * the field initialiser.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_UNSUB = -1;

    @DatabaseField(id = true, dataType = DataType.STRING)
    private String id;

    /**
     * Starts as an empty string rather than null, so a new thread has a non-null subject unless
     * setSubject is given null.
     */
    @DatabaseField
    private String subject = "";

    @DatabaseField(columnName = "prev_subject")
    private String prevSubject;

    @DatabaseField
    private String preview;

    @DatabaseField
    private String recipients;

    @DatabaseField(columnName = "group_ids")
    private String groupIds;

    @DatabaseField(columnName = "last_updated", index = true)
    private Date lastUpdated;

    @DatabaseField(columnName = "last_read", index = true)
    private Date lastRead;

    @DatabaseField(index = true)
    private int status = STATUS_NORMAL;

    /**
     * Indexed so that the thread belonging to a given vote id can be found.
     */
    @DatabaseField(index = true)
    private String pid;

    /**
     * Counted from the messages for display; not stored.
     */
    private transient long unreadCount;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public int getRecipientsCount() {
        // Not stored: it is recomputed from the recipients text on each call, so it reflects
        // setRecipients at once.
        return TalkSGUtil.countTokens(recipients);
    }

    public String getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(String groupIds) {
        this.groupIds = groupIds;
    }

    @Override
    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public Date getLastRead() {
        return lastRead;
    }

    @Override
    public void setLastRead(Date lastRead) {
        this.lastRead = lastRead;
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

    @Override
    public long getUnreadCount() {
        return unreadCount;
    }

    @Override
    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public int getThreadType() {
        // Always THREAD_TYPE_TALKSG, which lets code holding only a BaseConversationThread tell
        // this kind of thread apart.
        return THREAD_TYPE_TALKSG;
    }

    @Override
    public String toString() {
        // Leaves out preview, groupIds and pid.
        return "ConversationThread{id=" + id + ", subject=" + subject + ", recipients=" + recipients
                + ", lastUpdated=" + lastUpdated + ", lastRead=" + lastRead + ", status=" + status + '}';
    }
}
