/*
 * ORMLite entity for a vote thread in ts_en_vote_thread, stored under a string id the caller
 * supplies and exposed through BaseVoteThread. The choice list, responders, creator and inviter
 * are saved as Java-serialized blobs. preview has no DatabaseField, so it is null on each loaded
 * row until set. Whether the thread is closed is not stored but computed from createdDate and
 * duration in isClosed.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.BaseVoteThread;
import hello.talksg.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;

@DatabaseTable(tableName = "ts_en_vote_thread")
public class EnVoteThread implements BaseVoteThread {
    /**
     * Primary key set by the caller, not generated.
     */
    @DatabaseField(dataType = DataType.STRING,id = true)
    private String id;
    @DatabaseField(dataType = DataType.STRING)
    private String cid;
    @DatabaseField
    private String eid;
    @DatabaseField
    private String question;
    @DatabaseField
    private boolean delivered;
    @DatabaseField
    private boolean myself;
    @DatabaseField
    private String location;
    @DatabaseField
    private int duration;
    @DatabaseField(columnName = "create_date")
    private Date createdDate;
    /**
     * SERIALIZABLE stores the whole list as one byte blob, so it cannot be queried by element and
     * reads back as null if saved as null.
     */
    @DatabaseField(columnName = "my_choices",dataType = DataType.SERIALIZABLE)
    private ArrayList<String> myChoices;
    /**
     * Stored the same way, so EnterpriseResponder must implement Serializable for the list to
     * persist.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<EnterpriseResponder> recipients;
    /**
     * Indexed, as are status and last_updated.
     */
    @DatabaseField(columnName = "last_read",index = true)
    private Date lastRead;
    @DatabaseField(index = true)
    private int status;
    @DatabaseField
    private boolean unread;
    @DatabaseField
    private boolean disabled;
    @DatabaseField
    private boolean addOptionsAllowed;
    @DatabaseField
    private boolean browseRecipAllowed;
    /**
     * maxSelec and hideResults are plain ints with no range checks here.
     */
    @DatabaseField
    private int maxSelec;
    @DatabaseField
    private int hideResults;
    /**
     * Serialized blob like the lists above, so EnterpriseRecipient must implement Serializable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private EnterpriseRecipient creator;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private EnterpriseRecipient inviter;
    @DatabaseField(columnName = "last_updated",index = true)
    private Date lastUpdated;
    /**
     * Not a column: kept only in memory.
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

    @Override
    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String getPreview() {
        return preview;
    }

    @Override
    public void setPreview(String preview) {
        this.preview = preview;
    }

    public ArrayList<EnterpriseResponder> getRecipients() {
        return recipients;
    }

    public void setRecipients(ArrayList<EnterpriseResponder> recipients) {
        this.recipients = recipients;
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
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Closes duration minutes after createdDate, and 60L makes the product long so large durations
     * don't overflow int. For duration 30 the close time is createdDate plus 1,800,000 ms, and the
     * thread counts as closed only once the current time is past that, not equal to it. A null
     * createdDate throws, and DateUtil.getCurrentTime must be in epoch milliseconds for the
     * comparison to hold.
     */
    @Override
    public boolean isClosed() {
        long closeTime = getCreatedDate().getTime() + (getDuration() * 60L * 1000L);
        return DateUtil.getCurrentTime() - closeTime > 0;
    }

    @Override
    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    @Override
    public boolean isMyself() {
        return myself;
    }

    public void setMyself(boolean myself) {
        this.myself = myself;
    }

    @Override
    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public ArrayList<String> getMyChoices() {
        return myChoices;
    }

    public void setMyChoices(ArrayList<String> myChoices) {
        this.myChoices = myChoices;
    }

    /**
     * Returns 21 for every instance, whatever the stored fields hold.
     */
    @Override
    public int getVoteType() {
        return 21;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public EnterpriseRecipient getCreator() {
        return creator;
    }

    public void setCreator(EnterpriseRecipient creator) {
        this.creator = creator;
    }

    public EnterpriseRecipient getInviter() {
        return inviter;
    }

    public void setInviter(EnterpriseRecipient inviter) {
        this.inviter = inviter;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isAddOptionsAllowed() {
        return addOptionsAllowed;
    }

    public void setAddOptionsAllowed(boolean addOptionsAllowed) {
        this.addOptionsAllowed = addOptionsAllowed;
    }

    public boolean isBrowseRecipAllowed() {
        return browseRecipAllowed;
    }

    public void setBrowseRecipAllowed(boolean browseRecipAllowed) {
        this.browseRecipAllowed = browseRecipAllowed;
    }

    public int getMaxSelec() {
        return maxSelec;
    }

    public void setMaxSelec(int maxSelec) {
        this.maxSelec = maxSelec;
    }

    public int getHideResults() {
        return hideResults;
    }

    public void setHideResults(int hideResults) {
        this.hideResults = hideResults;
    }
}
