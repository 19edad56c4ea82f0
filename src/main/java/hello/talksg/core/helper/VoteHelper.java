/*
 * Stores vote threads and their options through two ORMLite Daos taken from DatabaseHelper. Option
 * ids come from VoteUtil, and a default lastRead comes from the cached user held by
 * TsCacheHelper_. Threads are chosen by their integer status column: -4 for drafts, 0 or -3 for
 * the main list, and -2 for the pending-for-info list. A thread counts as unread while its
 * lastRead is null or earlier than its lastUpdated. Methods catch SQLException, log it and return
 * null, -1, 0 or false according to their type.
 */
package hello.talksg.core.helper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.VoteUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Singleton scope: callers share the one instance from VoteHelper_.getInstance_.
 */
@EBean(scope = EBean.Scope.Singleton)
public class VoteHelper extends GenericContextHelper {

    @Bean
    protected VoteUtil voteUtil;

    @Bean
    protected DatabaseHelper dbHelper;

    /**
     * Threads are keyed by a String id, and options by a Long id.
     */
    private Dao<VoteThread, String> voteThreadDao;
    private Dao<VoteOption, Long> voteOptionDao;


    /**
     * If either Dao cannot be obtained, it stays null and the error is only logged.
     */
    @AfterInject
    public void initialize() {
        try {
            voteThreadDao = dbHelper.getVoteThreadDao();
            voteOptionDao = dbHelper.getVoteOptionDao();
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to get vote Daos", e);
        }
    }

    /**
     * Returns null both when no thread has that id and when the query fails.
     */
    public VoteThread getVoteThreadById(String id) {
        VoteThread vThread = null;
        try {
            vThread = voteThreadDao.queryForId(id);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get vote by voteId = " + id, e);
        }
        return vThread;
    }

    /**
     * Returns the first thread whose cid column matches, or null.
     */
    public VoteThread getVoteThreadByCid(String cid) {
        VoteThread vThread = null;
        try {
            vThread = voteThreadDao.queryBuilder().where().eq("cid", cid).queryForFirst();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get vote by cid = " + cid, e);
        }
        return vThread;
    }

    public List<VoteThread> getAllDraftVotesOrderByLastUpdated() {
        List<VoteThread> vThreads = null;
        try {
            QueryBuilder<VoteThread, String> queryBuilder = voteThreadDao.queryBuilder();
            // orderBy with false sorts last_updated in descending order, so the most recently
            // updated draft comes first.
            vThreads = queryBuilder.orderBy("last_updated", false).where().eq("status", -4).query();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get all draft votes", e);
        }
        return vThreads;
    }

    public List<VoteThread> getAllVotesOrderByLastUpdated() {
        List<VoteThread> vThreads = null;
        try {
            QueryBuilder<VoteThread, String> queryBuilder = voteThreadDao.queryBuilder();
            // The clauses go onto ORMLite's where stack: isNotNull, then or(eq 0, eq -3). Then
            // and(2) joins those two, giving create_date IS NOT NULL AND (status = 0 OR status =
            // -3). A thread with status -3 and no create_date is left out.
            Where<VoteThread, String> where = queryBuilder.orderBy("last_updated", false).where();
            where.isNotNull("create_date");
            where.or(where.eq("status", 0), where.eq("status", -3));
            where.and(2);
            TalkSGUtil.d(queryBuilder.toString());
            vThreads = queryBuilder.query();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get all votes", e);
        }
        return vThreads;
    }

    public List<VoteOption> getVoteOptionsByVoteId(String voteId) {
        List<VoteOption> vOptions = null;
        try {
            vOptions = voteOptionDao.queryBuilder().where().eq("vote_id", voteId).query();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get all vote options for voteId = " + voteId, e);
        }
        return vOptions;
    }

    public VoteOption getVoteOptionById(Long id) {
        VoteOption vo = null;
        try {
            vo = voteOptionDao.queryForId(id);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get vote by id = " + id, e);
        }
        return vo;
    }

    /**
     * Returns only the first match for optionId, or null when there is none.
     */
    public VoteOption getVoteOptionsByOptionId(String optionId) {
        List<VoteOption> vO = null;
        VoteOption result = null;
        try {
            vO = voteOptionDao.queryBuilder().where().eq("option_id", optionId).query();
            if(vO.size() > 0) {
                result = vO.get(0);
            }
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get all vote options with optionId = " + optionId, e);
        }
        return result;
    }

    public void updateUnreadStatus(String voteId) {
        VoteThread v = getVoteThreadById(voteId);
        // Setting lastRead equal to lastUpdated makes the thread read, because Date.before is
        // false for equal dates in getAllUnreadVotesCount.
        v.setLastRead(v.getLastUpdated());
        createOrUpdateVoteThread(v);
    }

    /**
     * Fills in a missing lastRead before saving, then inserts or updates by id.
     */
    public void createOrUpdateVoteThread(VoteThread vThread) {
        try {
            if(vThread.getLastRead() == null) {
                User user = TsCacheHelper_.getInstance_(context).getUser();
                // Uses the user's last registration time, or the current date if no user is
                // stored. A new thread is then unread only if its lastUpdated is later than that
                // time.
                vThread.setLastRead(user != null ? user.getLastRegTime() : DateUtil.getCurrentDate());
            }
            voteThreadDao.createOrUpdate(vThread);
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to create or update thread, vThread = "+vThread, e);
        }
    }

    /**
     * Trims the text and returns null when it is blank. The new option is ordered after the
     * existing ones: with 2 options already stored it gets order 3. Responders start as an empty
     * string.
     */
    public VoteOption createVoteOption(String voteId, String text) {
        String trimmed = text.trim();
        if (trimmed.length() == 0) {
            return null;
        }
        List<VoteOption> opts = getVoteOptionsByVoteId(voteId);
        VoteOption vO = new VoteOption();
        vO.setVoteId(voteId);
        vO.setText(trimmed);
        vO.setOptionId(voteUtil.getUniqueOptionId());
        vO.setOrder(opts.size() + 1);
        vO.setResponders("");
        createOrUpdateVoteOption(vO);
        return vO;
    }

    public void createOrUpdateVoteOption(VoteOption vOption) {
        try {
            voteOptionDao.createOrUpdate(vOption);
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to create or update option, vOption = "+vOption, e);
        }
    }

    /**
     * createIfNotExists returns the row already stored under the same id or the newly created one.
     * On failure this method returns null.
     */
    public VoteOption createVoteOption(VoteOption vOption) {
        VoteOption option = null;
        try {
            option = voteOptionDao.createIfNotExists(vOption);
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to create or update option, vOption = " + vOption, e);
        }
        return option;
    }

    /**
     * Sets the created, updated and last-read dates all to the same instant. The thread is
     * therefore marked delivered and read at once. update throws if no thread has vId, and that
     * error is caught and logged.
     */
    public void updateVoteTimeAndStatus(String vId, Long timestamp, int newStatus) {
        try {
            VoteThread dbThread = voteThreadDao.queryForId(vId);
            Date vDate = DateUtil.getDateFromMillis(timestamp);
            dbThread.setCreatedDate(vDate);
            dbThread.setLastUpdated(vDate);
            dbThread.setLastRead(vDate);
            dbThread.setDelivered(true);
            dbThread.setStatus(newStatus);
            voteThreadDao.update(dbThread);
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to update vote time and status, voteId = "+vId+" timestamp = "+timestamp, e);
        }
    }

    /**
     * Returns the number of rows updated, or 0 on failure.
     */
    public int updateLastReadForVote(String vId, Date lastRead) {
        TalkSGUtil.i("update voteId = " + vId + " lastRead = " + lastRead);
        int updateCount = 0;
        try {
            UpdateBuilder<VoteThread, String> updateBuilder = voteThreadDao.updateBuilder();
            updateBuilder.updateColumnValue("last_read", lastRead);
            // With a null vId no where clause is added, so every vote thread gets this lastRead.
            if(vId != null) {
                updateBuilder.where().eq("id", vId);
            }
            PreparedUpdate<VoteThread> preparedUpdate = updateBuilder.prepare();
            updateCount = voteThreadDao.update(preparedUpdate);
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to update lastRead for voteId = "+vId+", date=" + lastRead, e);
        } finally {
            // Clears the Dao's object cache even on failure, so later reads do not return cached
            // threads holding the old last_read.
            voteThreadDao.clearObjectCache();
        }
        return updateCount;
    }

    public List<VoteThread> getAllPendingForInfoThreads() {
        List<VoteThread> vThreads = null;
        try {
            QueryBuilder<VoteThread, String> queryBuilder = voteThreadDao.queryBuilder();
            // Selects threads with status -2, in no set order.
            vThreads = queryBuilder.where().eq("status", -2).query();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get awaiting_for_info votes", e);
        }
        return vThreads;
    }

    /**
     * The thread row is deleted first. If that throws, its options are left in place. The options
     * delete handles its own errors.
     */
    public void removeVoteAndOptionsById(String voteId) {
        try {
            voteThreadDao.deleteById(voteId);
            deleteVoteOptionsByVoteThreadId(voteId);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to revemo vote and voteOptions with voteId = "+voteId, e);
        }
    }

    public List<VoteOption> findVoteOptionByVoteIdAndOptionId(String voteId, String optionId) {
        List<VoteOption> vOptions = null;
        try {
            // Both vote_id and option_id must match.
            vOptions = voteOptionDao.queryBuilder().where().eq("vote_id", voteId).and().eq("option_id", optionId).query();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get vote option for voteId = " + voteId + " and optionId = " + optionId, e);
        }
        return vOptions;
    }

    /**
     * If the vote already has options, they are returned and nothing is created. Otherwise blank
     * entries are skipped and the order counts only the kept ones: ["a", " ", "b"] gives "a" order
     * 1 and "b" order 2.
     */
    public List<VoteOption> createVoteOptions(String voteId, List<String> options) {
        List<VoteOption> opt = getVoteOptionsByVoteId(voteId);
        if(opt != null && opt.size() > 0) {
            return opt;
        }
        List<VoteOption> nOpt = new ArrayList<VoteOption>();
        int count = 0;
        for(int i = 0; i < options.size(); i++) {
            String trimmed = options.get(i).trim();
            if (trimmed.length() == 0) {
                continue;
            }
            VoteOption vO = new VoteOption();
            vO.setVoteId(voteId);
            vO.setText(trimmed);
            vO.setOptionId(voteUtil.getUniqueOptionId());
            vO.setOrder(++count);
            vO.setResponders("");
            createOrUpdateVoteOption(vO);
            nOpt.add(vO);
        }
        return nOpt;
    }

    /**
     * Counts the threads returned by getAllVotesOrderByLastUpdated whose lastRead is null or
     * earlier than lastUpdated. Drafts and status -2 threads are not counted.
     */
    public long getAllUnreadVotesCount() {
        long count = 0;
        List<VoteThread> votes = getAllVotesOrderByLastUpdated();
        for(VoteThread v : votes) {
            if (v.getLastRead() == null || v.getLastRead().before(v.getLastUpdated())) {
                count++;
            }
        }
        return count;
    }

    public int deleteVoteOptionsByVoteThreadId(String vt_id) {
        int deleteCnt = -1;
        try {
            DeleteBuilder<VoteOption, Long> deleteBuilder = voteOptionDao.deleteBuilder();
            // An in clause with a single value matches the same rows as eq on vote_id.
            deleteBuilder.where().in("vote_id", vt_id);
            deleteCnt = deleteBuilder.delete();
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to delete vote options from vote with ID = " + vt_id, e);
        }
        return deleteCnt;
    }

    public int deleteVoteOptionByOptionId(String vt_id, String vo_id) {
        int deleteCnt = -1;
        try {
            DeleteBuilder<VoteOption, Long> deleteBuilder = voteOptionDao.deleteBuilder();
            // Deletes only the given option, and only within the given vote.
            deleteBuilder.where().eq("vote_id", vt_id).and().in("option_id", vo_id);
            deleteCnt = deleteBuilder.delete();
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to delete vote option with option ID = " + vo_id, e);
        }
        return deleteCnt;
    }

    public int deleteVotesByContactId(String contactId) {
        int deleteCnt = -1;
        try {
            QueryBuilder<VoteThread, String> queryBuilder = voteThreadDao.queryBuilder();
            // The LIKE pattern matches any thread whose recipients text contains contactId as a
            // substring.
            List<VoteThread> vThreads = queryBuilder.where().like("recipients", "%" + contactId + "%").query();
            if(vThreads == null) {
                return 0;
            }
            Set<String> vThreadIds = new HashSet<String>(vThreads.size());
            for(VoteThread v : vThreads) {
                vThreadIds.add(v.getId());
            }
            // Options are removed before their threads, using the ids collected above. The return
            // value counts threads only.
            DeleteBuilder<VoteOption, Long> deleteOBuilder = voteOptionDao.deleteBuilder();
            deleteOBuilder.where().in("vote_id", vThreadIds);
            deleteOBuilder.delete();
            DeleteBuilder<VoteThread, String> deleteBuilder = voteThreadDao.deleteBuilder();
            deleteBuilder.where().in("id", vThreadIds);
            deleteCnt = deleteBuilder.delete();
        } catch(SQLException e) {
            TalkSGUtil.e("Fail to delete votes with contactId = " + contactId, e);
        }
        return deleteCnt;
    }

    /**
     * Deletes every option and then every thread. It returns false if either delete throws; when
     * the thread delete fails, the options are already gone.
     */
    public boolean purgeAll() {
        boolean result = true;
        try {
            DeleteBuilder<VoteOption, Long> deleteOBuilder = voteOptionDao.deleteBuilder();
            deleteOBuilder.delete();
            DeleteBuilder<VoteThread, String> deleteBuilder = voteThreadDao.deleteBuilder();
            deleteBuilder.delete();
        } catch(SQLException e) {
            result = false;
            TalkSGUtil.e("Fail to delete all votes", e);
        }
        return result;
    }

    /**
     * Joins the non-empty option texts with ", " and cuts off the last separator, so ["Yes", "",
     * "No"] gives "Yes, No". An empty list gives "".
     */
    public String translateEnVoteOptionsToString(List<VoteOption> options) {
        StringBuilder sb = new StringBuilder("");
        for(VoteOption option : options) {
            if(option.getText().isEmpty()) {
                continue;
            }
            sb.append(option.getText());
            sb.append(", ");
        }
        String res = sb.toString();
        if(!res.isEmpty()) {
            res = res.substring(0, res.length() - 2);
        }
        return res;
    }

}
