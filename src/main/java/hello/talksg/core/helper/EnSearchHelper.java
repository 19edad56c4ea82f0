/*
 * Searches one enterprise namespace for contacts and groups whose names contain a text. A single
 * SQL union returns id, name and a type flag for each row. Contact rows are then filled with role
 * labels from enContactHelper's group-contact links. Group rows are re-read through
 * enContactHelper to get the member count.
 */
package hello.talksg.core.helper;

import android.database.Cursor;

import com.j256.ormlite.dao.Dao;

import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class EnSearchHelper {

    @Bean
    DatabaseHelper dbHelper;

    @Bean
    EnContactHelper enContactHelper;


    private Dao<EnContact, Long> enContactDao;
    private Dao<EnGroup, Long> enGroupDao;

    @AfterInject
    public void initialize() {
        try {
            enContactDao = dbHelper.getEnterpriseContactDao();
            enGroupDao = dbHelper.getEnterpriseGroupDao();
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to get enterprise DAOs", e);
        }
    }

    /**
     * Returns a mixed list of EnterpriseContactDuo and EnterpriseGroupDuo objects in the query's
     * name order. start is the number of rows skipped and offset the number returned, as in
     * SQLite's LIMIT a, b: start "20" with offset "10" yields rows 21 to 30. Any exception is
     * logged and the entries collected so far are returned.
     */
    public List<Object> search(final String enNsId, final String constraint, final String start, final String offset) {
        List<Object> contactAndGroupList = new ArrayList<Object>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            db.beginTransaction();
            // ORDER BY and LIMIT apply to the whole UNION ALL, so contacts and groups are sorted
            // and paged together as one sequence.
            String sql = "SELECT contact_id id , name name , '0' type FROM en_contact WHERE en_ns_id = ? AND lower(name) like ?"
                    + " UNION ALL SELECT group_id id , name name , '1' type FROM en_group WHERE (en_ns_id = ? AND lower(name) like ?"
                    + " )ORDER BY name ASC LIMIT ?, ? ";
            // the search text is bound as a parameter instead of being concatenated into the SQL
            String likePattern = "%" + constraint + "%";
            // The argument order must match the six placeholders: namespace and pattern for
            // contacts, the same pair for groups, then start and offset. Any % or _ inside
            // constraint still acts as a LIKE wildcard.
            cursor = db.rawQuery(sql, new String[]{enNsId, likePattern, enNsId, likePattern, start, offset});

            if (null != cursor && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    TalkSGUtil.d("id=" + id + ", name=" + name + ", type=" + type);

                    EnterpriseRecipient entity = new EnterpriseRecipient();
                    entity.setCorg(type);
                    // type 0 = contact, type 1 = group
                    if (type == 0) {
                        // A contact is listed only when it has at least one link in this
                        // namespace, and each link adds its role, so two links give two role
                        // labels.
                        List<EnGCLink> links = enContactHelper.getGCLinksByContact(enNsId, id);
                        if (null != links && links.size() != 0) {
                            EnterpriseContactDuo duo = new EnterpriseContactDuo(id, name, new ArrayList<String>(links.size()));
                            for (EnGCLink link : links) {
                                duo.getRoleLableList().add(link.getRole());
                            }
                            contactAndGroupList.add(duo);
                        }

                    } else if (type == 1) {
                        // A group that can no longer be found here is dropped from the result.
                        EnGroup enGroup = enContactHelper.getEnGroup(enNsId, id);
                        if (null != enGroup) {
                            contactAndGroupList.add(new EnterpriseGroupDuo(enGroup.getGroupId(), enGroup.getName(), enGroup.getGroupCount()));
                        }
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            TalkSGUtil.d(e.getMessage());
        } finally {
            // Once a database handle was obtained, the cursor is closed and the transaction ended
            // on both the success and the failure path.
            TalkSGUtil.closeCursor(cursor);
            if(db != null) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }

        return contactAndGroupList;
    }
}
