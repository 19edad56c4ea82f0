package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Maps a spin-off chat (keyed by its own thread id) to the thread it was started from.
 */
@DatabaseTable(tableName = "en_spin_off_chat")
public class EnSpinOffChatMapping {

    @DatabaseField(id = true, columnName = "id")
    private String childId;

    @DatabaseField(columnName = "parent_id", index = true)
    private String parentId;

    /**
     * ORMLite needs the no-argument constructor to build rows read from the table.
     */
    public EnSpinOffChatMapping() {
    }

    public EnSpinOffChatMapping(String childId, String parentId) {
        this.childId = childId;
        this.parentId = parentId;
    }

    public String getChildId() {
        return childId;
    }
}
