/*
 * Reads and deletes User rows through an ORMLite Dao that initialize obtains from DatabaseHelper
 * after injection. Every method catches SQLException, logs it and returns a default: null for
 * lookups and -1 for deletes. The no-argument getUser returns the first row in the table, which
 * TsCacheHelper stores as the current user.
 */
package hello.talksg.core.helper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import hello.talksg.entity.dao.User;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class UserHelper extends GenericContextHelper {

    @Bean
    protected DatabaseHelper dbHelper;
    private Dao<User, Long> userDao;

    /**
     * Runs once after dbHelper is injected. If getting the Dao fails, userDao stays null and the
     * other methods depend on getUser's retry.
     */
    @AfterInject
    public void initialize() {
        try {
            TalkSGUtil.i("initialize UserHelper!!!!");
            userDao = dbHelper.getUserDao();
            TalkSGUtil.i("initialize UserHelper=" + userDao);
        } catch (SQLException e) {
            TalkSGUtil.e("initialize Unable to get UserHelper", e);
        }
    }

    public void createOrUpdateUser(User user) {
        try {
            userDao.createOrUpdate(user);
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to create or update user, user = "+user, e);
        }
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<User> getAllUser() {
        List<User> users = null;
        try {
            users = userDao.queryForAll();
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to get all contactEntry", e);
        }
        return users;
    }

    /**
     * Returns the first row whose user_id column equals userId, or null when none matches or the
     * query fails.
     */
    public User getUser( String userId ) {
        User user = null;
        try {
            QueryBuilder<User, Long> queryBuilder = userDao.queryBuilder();
            queryBuilder.where().eq("user_id", userId);
            user = queryBuilder.queryForFirst();
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to get user for user id = " + userId, e);
        }
        return user;
    }


    /**
     * If the Dao is missing, reports the issue, calls initialize once more, and returns null if
     * that also fails. Otherwise it returns the first row with no ordering, which is null for an
     * empty table.
     */
    public User getUser() {
        User user = null;
        try {
            if( userDao == null ) {
                TalkSGUtil.i("******UserHelper.getUser() userDao = null******");
                if( getContext() != null ) {
                    TalkSGUtil.reportIssue(getContext(), "getUser userDao = null", "0");
                } else {
                    TalkSGUtil.e("getContext() is null in UserHelper getUser()");
                }
                initialize();
                if( userDao == null ) {
                    return null;
                }
            }
            QueryBuilder<User, Long> queryBuilder = userDao.queryBuilder();
            user = queryBuilder .queryForFirst();
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to get user by queryForFirst.", e);
        }
        return user;
    }


    /**
     * Returns the number of rows removed: 0 when no row matches and -1 when the delete throws.
     */
    public int deleteUser(String userId) {
        int deleteCount = -1;
        try {
            DeleteBuilder<User, Long> deleteBuilder = userDao.deleteBuilder();
            deleteBuilder.where().eq("user_id", userId);
            deleteCount = deleteBuilder.delete();
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to delete user for user id = " + userId, e);
        }
        return deleteCount;
    }

    /**
     * A DeleteBuilder with no where clause removes every User row. It returns the count, or -1 on
     * failure.
     */
    public int deleteAllUser() {
        int deleteCount = -1;
        try {
            DeleteBuilder<User, Long> deleteBuilder = userDao.deleteBuilder();
            deleteCount = deleteBuilder.delete();
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to delete all user.", e);
        }
        return deleteCount;
    }


}
