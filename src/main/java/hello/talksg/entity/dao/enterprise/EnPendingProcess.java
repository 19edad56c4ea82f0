/*
 * ORMLite entity for a row of en_pending_process that records a create or delete action on a
 * contact or group within an enterprise namespace. process and type are plain ints meant to be
 * compared with the constants below; nothing here checks that stored values are among them.
 * ORMLite assigns the row id on insert and fills the foreign collection of
 * EnPendingProcessExtraInfo rows when it loads the row.
 */
package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.dao.BaseDao;
import hello.talksg.entity.message.enterprise.EnPendingProcessExtraInfo;

@DatabaseTable(tableName = "en_pending_process")
public class EnPendingProcess implements BaseDao {
    public static final int PROCESS_CREATE = 100;
    public static final int PROCESS_DELETE = 200;
    public static final int NO_PROCESS = 999;
    /**
     * type starts at 0 like any int field, so an object whose type was never set reads as
     * TYPE_CONTACT; process starts at 0 too, which matches none of the process codes.
     */
    public static final int TYPE_CONTACT = 0;
    public static final int TYPE_GROUP = 1;

    /**
     * Match the columnName values below so queries can name these columns without repeating
     * literals.
     */
    public static final String COLUMN_NAME_PROCESS = "process";
    public static final String COLUMN_NAME_TARGET_ID = "target_id";
    public static final String COLUMN_NAME_PARENT_ID = "parent_id";

    /**
     * generatedId lets the database assign the value on create, so it is 0 until the row is
     * inserted.
     */
    @DatabaseField(columnName = "id",generatedId = true,unique = true)
    private long id;
    //Enterprise namespace ID
    @DatabaseField(columnName = "en_ns_id")
    private String enNsId;
    //ID of the group or contact created/deleted
    @DatabaseField(columnName = COLUMN_NAME_TARGET_ID)
    private String targetId;
    //ID of the parent group contact is attached/deleted for,optional field
    @DatabaseField(columnName = COLUMN_NAME_PARENT_ID)
    private String parentId;
    //Node type, it could contact or group
    @DatabaseField
    private int type;
    //Action defined the transaction states
    @DatabaseField(columnName = COLUMN_NAME_PROCESS)
    private int process;
    /**
     * ORMLite fills this on load with the EnPendingProcessExtraInfo rows whose foreign field
     * points at this row; on an object built with new it is null until set.
     */
    @ForeignCollectionField
    private ForeignCollection<EnPendingProcessExtraInfo> extraInfo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getEnNsId() {
        return enNsId;
    }

    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public ForeignCollection<EnPendingProcessExtraInfo> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(ForeignCollection<EnPendingProcessExtraInfo> extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Compares every field including id, so two objects describing the same action under different
     * ids are unequal; extraInfo is compared with the collection's own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnPendingProcess that = (EnPendingProcess) o;

        if (id != that.id) return false;
        if (type != that.type) return false;
        if (process != that.process) return false;
        if (enNsId != null ? !enNsId.equals(that.enNsId) : that.enNsId != null) return false;
        if (targetId != null ? !targetId.equals(that.targetId) : that.targetId != null)
            return false;
        if (parentId != null ? !parentId.equals(that.parentId) : that.parentId != null)
            return false;
        return extraInfo != null ? extraInfo.equals(that.extraInfo) : that.extraInfo == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits: for id 0x100000005 the high word 1 is XORed into the
        // low word 5, giving 4. The remaining terms use the same fields as equals, so equal
        // objects hash alike.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (enNsId != null ? enNsId.hashCode() : 0);
        result = 31 * result + (targetId != null ? targetId.hashCode() : 0);
        result = 31 * result + (parentId != null ? parentId.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + process;
        result = 31 * result + (extraInfo != null ? extraInfo.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "EnPendingProcess{" +
                "id=" + id +
                ", enNsId='" + enNsId + '\'' +
                ", targetId='" + targetId + '\'' +
                ", parentId='" + parentId + '\'' +
                ", type=" + type +
                ", process=" + process +
                ", extraInfo=" + extraInfo +
                '}';
    }
}
