package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * When the user deleted an organisation thread (keyed by the thread id), so that items older than
 * that do not bring the thread back.
 */
@DatabaseTable(tableName = "en_thread_delete_history")
public class EnThreadDeleteHistory {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(index = true)
    private String eid;

    @DatabaseField(columnName = "delete_date")
    private Date deleteDate;

    public void setId(String id) {
        this.id = id;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public Date getDeleteDate() {
        return deleteDate;
    }

    public void setDeleteDate(Date deleteDate) {
        this.deleteDate = deleteDate;
    }
}
