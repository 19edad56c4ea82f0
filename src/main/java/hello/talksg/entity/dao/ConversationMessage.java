/*
 * Holds one chat message as a row of ts_conversation_message, mapped by ORMLite annotations. The
 * id is a string key supplied by the caller rather than generated, and threadId and timestamp are
 * indexed for loading a thread's messages by time. Sending progress is tracked by deliveryStatus,
 * sentStatus and trySentStatus, while readStatus carries the read report that isAllRead checks.
 * Equality and hashing use only id, so a message can be matched in lists and sets after it is
 * reloaded.
 */
package hello.talksg.entity.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.BaseConversationThread;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.Date;

/**
 * One message of a personal (threadType 0) or organisation (threadType 1) thread. Messages are
 * soft-deleted through the deleted column. The fields without a DatabaseField only carry search
 * results.
 */
@DatabaseTable(tableName = "ts_conversation_message")
public class ConversationMessage {

    /**
     * The key is not generated, so setId must be called before the row is created.
     */
    @DatabaseField(id = true, dataType = DataType.STRING)
    protected String id;

    /**
     * Indexed because messages are loaded per thread.
     */
    @DatabaseField(columnName = "thread_id", index = true)
    private String threadId;

    @DatabaseField(columnName = "thread_type")
    private int threadType;

    /**
     * A MsgType code, e.g. 1000 text, 1001 image.
     */
    @DatabaseField
    protected int type;

    @DatabaseField
    private String text;

    /**
     * The sender's phone number in a personal thread.
     */
    @DatabaseField
    private String from;

    /**
     * The sender in an organisation thread.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private EnterpriseRecipient efrom;

    /**
     * Indexed so that messages can be ordered or filtered by time without a full scan.
     */
    @DatabaseField(index = true)
    private Date timestamp;

    @DatabaseField
    protected boolean myself;

    @DatabaseField
    private boolean deleted;

    @DatabaseField
    private boolean acked;

    /**
     * 0 sent, 1 sending, 99 failed.
     */
    @DatabaseField(columnName = "delivery_status")
    private int deliveryStatus;

    /**
     * "status=percentage" as the server reports it, e.g. "read=40" or "ack=100".
     */
    @DatabaseField(columnName = "read_status")
    private String readStatus;

    @DatabaseField(columnName = "sent_status")
    private boolean sentStatus;

    @DatabaseField(columnName = "try_sent_status")
    private boolean trySentStatus;

    @DatabaseField(columnName = "image_url")
    protected String imageURL;

    /**
     * The image bytes live inside the row, so reading a message row reads these arrays too.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    protected byte[] thumbnail;

    @DatabaseField(columnName = "full_image", dataType = DataType.BYTE_ARRAY)
    protected byte[] fullImage;

    /**
     * None of these fields has a DatabaseField, so ORMLite neither writes nor reads them; on every
     * loaded row they are null or false until the code building the result sets them.
     */
    private String subject;
    private boolean msgThread;
    private boolean participant;
    private String participantString;
    private BaseConversationThread bct;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public int getThreadType() {
        return threadType;
    }

    public void setThreadType(int threadType) {
        this.threadType = threadType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public EnterpriseRecipient getEfrom() {
        return efrom;
    }

    public void setEfrom(EnterpriseRecipient efrom) {
        this.efrom = efrom;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isMyself() {
        return myself;
    }

    public void setMyself(boolean myself) {
        this.myself = myself;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    /**
     * True once every recipient has read or acknowledged the message ("read=100" or "ack=100").
     */
    public boolean isAllRead() {
        // Only the exact strings match, so "read=40", "ack=99" or a null readStatus give false;
        // the literals come first so that a null field cannot throw.
        return "read=100".equals(readStatus) || "ack=100".equals(readStatus);
    }

    public boolean isSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(boolean sentStatus) {
        this.sentStatus = sentStatus;
    }

    public boolean isTrySentStatus() {
        return trySentStatus;
    }

    public void setTrySentStatus(boolean trySentStatus) {
        this.trySentStatus = trySentStatus;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public byte[] getFullImage() {
        return fullImage;
    }

    public void setFullImage(byte[] fullImage) {
        this.fullImage = fullImage;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isMsgThread() {
        return msgThread;
    }

    public void setMsgThread(boolean msgThread) {
        this.msgThread = msgThread;
    }

    public boolean isParticipant() {
        return participant;
    }

    public void setParticipant(boolean participant) {
        this.participant = participant;
    }

    public String getParticipantString() {
        return participantString;
    }

    public void setParticipantString(String participantString) {
        this.participantString = participantString;
    }

    public void setBct(BaseConversationThread bct) {
        this.bct = bct;
    }

    /**
     * A message is identified by its id alone, so a copy loaded again equals the one on screen.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConversationMessage)) return false;
        ConversationMessage that = (ConversationMessage) o;
        // Two messages whose ids are both null count as equal to each other.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: the same id gives the same hash, and every null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Leaves out text, sender and image bytes, which keeps log lines short.
        return "ConversationMessage{id=" + id + ", threadId=" + threadId + ", type=" + type
                + ", deliveryStatus=" + deliveryStatus + ", readStatus=" + readStatus + '}';
    }
}
