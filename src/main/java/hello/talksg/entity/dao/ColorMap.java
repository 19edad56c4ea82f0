package hello.talksg.entity.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A color remembered for a conversation key, stored under the key's hash code so the same key
 * always gets the same color.
 */
@DatabaseTable(tableName = "color_map")
public class ColorMap {

    @DatabaseField(id = true, columnName = "hash_code")
    private int hashCode;

    @DatabaseField
    private int color;

    /**
     * ORMLite needs the no-argument constructor to build rows read from the table.
     */
    public ColorMap() {
    }

    public ColorMap(int hashCode, int color) {
        this.hashCode = hashCode;
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "ColorMap{hashCode=" + hashCode + ", color=" + color + '}';
    }
}
