/*
 * Stores one personal vote as a row of ts_vote_thread and exposes it through BaseVoteThread. Its
 * creation time, duration, closed flag and status are columns, and myChoices is one serialized
 * list. preview is a display field that is not stored. isUnread derives read state from lastRead
 * and lastUpdated, so recording a read means moving lastRead forward, and changing the vote means
 * moving lastUpdated.
 */
package hello.talksg.entity.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.BaseVoteThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A personal vote. Like ConversationThread it keeps its participants as comma separated phone
 * numbers; cid is the chat thread that goes with the vote.
 */
@DatabaseTable(tableName = "ts_vote_thread")
public class VoteThread implements BaseVoteThread {

    /**
     * A string key supplied by the caller, so setId must be called before the row is created.
     */
    @DatabaseField(id = true, dataType = DataType.STRING)
    private String id;

    /**
     * Indexed so that the vote can be looked up from its chat thread id.
     */
    @DatabaseField(index = true)
    private String cid;

    @DatabaseField
    private String question;

    @DatabaseField
    private String recipients;

    @DatabaseField(columnName = "group_ids")
    private String groupIds;

    /**
     * Minutes from createdDate until the vote closes.
     */
    @DatabaseField
    private int duration;

    @DatabaseField(columnName = "create_date")
    private Date createdDate;

    @DatabaseField(columnName = "last_updated", index = true)
    private Date lastUpdated;

    @DatabaseField(columnName = "last_read", index = true)
    private Date lastRead;

    @DatabaseField
    private String inviter;

    @DatabaseField
    private String starter;

    @DatabaseField
    private boolean myself;

    @DatabaseField
    private boolean delivered;

    @DatabaseField
    private boolean closed;

    @DatabaseField(index = true)
    private int status;

    /**
     * Declared as ArrayList because the serialized column needs a concrete Serializable type.
     */
    @DatabaseField(columnName = "my_choices", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> myChoices;

    /**
     * Has no DatabaseField, so it is not persisted and is null on every loaded row until
     * setPreview is called.
     */
    private String preview;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    @Override
    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(String groupIds) {
        this.groupIds = groupIds;
    }

    @Override
    public int getDuration() {
        // No closing time is stored, only createdDate and these minutes; for example, a vote
        // created at 10:00 with duration 30 closes at 10:30.
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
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

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public String getStarter() {
        return starter;
    }

    public void setStarter(String starter) {
        this.starter = starter;
    }

    @Override
    public boolean isMyself() {
        return myself;
    }

    public void setMyself(boolean myself) {
        this.myself = myself;
    }

    @Override
    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public ArrayList<String> getMyChoices() {
        // Returns the stored list itself, so changes made through it change this object's choices.
        return myChoices;
    }

    /**
     * Kept as an ArrayList, the serialized form of the my_choices column.
     */
    public void setMyChoices(List<String> myChoices) {
        // An ArrayList argument is stored as it is, so the caller's later changes show up here,
        // while any other List is copied; for example, the list from Arrays.asList("a") is not a
        // java.util.ArrayList and gets copied.
        this.myChoices = (myChoices == null || myChoices instanceof ArrayList)
                ? (ArrayList<String>) myChoices : new ArrayList<String>(myChoices);
    }

    /**
     * Unread while nothing was read yet or the vote changed after the last read.
     */
    @Override
    public boolean isUnread() {
        // Examples: a null lastRead gives true whatever lastUpdated is; lastRead 10:00 with
        // lastUpdated 10:05 gives true; equal times give false because before is strict; a null
        // lastUpdated with lastRead set gives false.
        return lastRead == null || (lastUpdated != null && lastRead.before(lastUpdated));
    }

    @Override
    public String getPreview() {
        return preview;
    }

    @Override
    public void setPreview(String preview) {
        this.preview = preview;
    }

    @Override
    public int getVoteType() {
        // Always VOTE_TYPE_PERSONAL, for code holding only a BaseVoteThread.
        return VOTE_TYPE_PERSONAL;
    }

    @Override
    public String toString() {
        // Leaves out recipients, choices and dates.
        return "VoteThread{id=" + id + ", cid=" + cid + ", question=" + question + ", status=" + status + '}';
    }
}
