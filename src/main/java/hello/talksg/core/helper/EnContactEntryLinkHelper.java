/*
 * Wraps the DAO for enterprise contact-entry links: initialize fetches it from the database helper
 * once injection is done, and deleteAllLinks clears the whole table through it.
 */
package hello.talksg.core.helper;

import com.j256.ormlite.dao.Dao;

import hello.talksg.entity.dao.enterprise.EnContactEntryLink;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class EnContactEntryLinkHelper
        extends GenericContextHelper {

    @Bean
    DatabaseHelper dbHelper;

    private Dao<EnContactEntryLink, Long> enContactEntryLinkDao;

    @AfterInject
    public void initialize() {
        try {
            enContactEntryLinkDao = dbHelper.getEnterpriseContactEntryLinkDao();
        } catch (SQLException e) {
            // The failure is only logged and the DAO stays null, so a later deleteAllLinks would
            // throw NullPointerException.
            TalkSGUtil.e("Unable to get ContactEntryDao", e);
        }
    }

    public int deleteAllLinks() {
        try {
            return enContactEntryLinkDao.deleteBuilder().delete();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to delete all EnterpriseContactEntryLinks.", e);
        }
        // -1 marks a failed delete; on success the number of deleted rows is returned.
        return -1;
    }
}
