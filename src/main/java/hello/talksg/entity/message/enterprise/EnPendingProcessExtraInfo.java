/*
 * Maps one key/value row of the en_pending_process_extra_info table through ORMLite. Each row
 * points at its parent EnPendingProcess through the process_id foreign column. Because of
 * foreignAutoRefresh, reading a row also loads that parent's fields by its id, and the row's own
 * id is filled in by the database when the row is created.
 */
package hello.talksg.entity.message.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.dao.BaseDao;
import hello.talksg.entity.dao.enterprise.EnPendingProcess;

@DatabaseTable(tableName = "en_pending_process_extra_info")
public class EnPendingProcessExtraInfo implements BaseDao {
    /**
     * Column name of the foreign key, public so queries can filter rows by their parent process.
     */
    public static final String PROCESS_ID = "process_id";

    @DatabaseField(columnName = "id", generatedId = true, unique = true)
    private long id;

    @DatabaseField
    private String key;

    @DatabaseField
    private String value;

    @DatabaseField(columnName = PROCESS_ID, foreign = true, foreignAutoRefresh = true, foreignColumnName = "id")
    private EnPendingProcess enPendingProcess;

    /**
     * ORMLite builds rows through this no-argument constructor when it reads them back.
     */
    public EnPendingProcessExtraInfo() {
    }

    /**
     * Leaves the parent unset; call setEnPendingProcess before creating the row so process_id gets
     * a value.
     */
    public EnPendingProcessExtraInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public EnPendingProcess getEnPendingProcess() {
        return enPendingProcess;
    }

    public void setEnPendingProcess(EnPendingProcess enPendingProcess) {
        this.enPendingProcess = enPendingProcess;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnPendingProcessExtraInfo that = (EnPendingProcessExtraInfo) o;

        // The generated id takes part, so an unsaved row still at id 0 does not equal a stored row
        // with another id, even when key, value and parent all match.
        if (id != that.id) return false;
        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        return enPendingProcess != null ? enPendingProcess.equals(that.enPendingProcess) : that.enPendingProcess == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its halves: id 5 gives 5, while id 4294967297
        // (2^32 + 1) gives 1 ^ 1 = 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (enPendingProcess != null ? enPendingProcess.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "EnPendingProcessExtraInfo{" +
                "id=" + id +
                ", key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", enPendingProcess=" + enPendingProcess +
                '}';
    }
}
