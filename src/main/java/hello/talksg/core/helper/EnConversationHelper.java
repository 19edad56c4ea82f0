package hello.talksg.core.helper;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import hello.talksg.entity.ConversationSearchData;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnSpinOffChatMapping;
import hello.talksg.entity.dao.enterprise.EnThreadDeleteHistory;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class EnConversationHelper extends BaseConversationHelper {

    @Bean
    DatabaseHelper dbHelper;
    private Dao<EnConversationThread, String> enctDao;
    private Dao<EnSpinOffChatMapping, String> enSpinOffChatDao;
    private Dao<EnThreadDeleteHistory, String> enThreadDeleteHistoryDao;

    @AfterInject
    public void initialize() {
        try {
            enctDao = dbHelper.getEnterpriseConversationThreadDao();
            cmDao = dbHelper.getMessageDao();
            enSpinOffChatDao = dbHelper.getEnSpinOffChatDao();
            enThreadDeleteHistoryDao = dbHelper.getEnThreadDeleteHistoryDao();
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to get enterprise ThreadDao or MessageDao", e);
        }
    }

    public void createOrUpdateThread(EnConversationThread enConversationThread) {
        try {
            TalkSGUtil.d("createOrUpdateThread = " + enConversationThread.toString());
            EnConversationThread enct = enConversationThread;
            if (enct.getLastRead() == null) {
                // RegTime as lastRead will ignore the unread messages before RegTime
                User cacheUser = TsCacheHelper_.getInstance_(context).getUser();
                Date lastRead = cacheUser != null
                        ? cacheUser.getLastRegTime()
                        : DateUtil.getCurrentDate();

                enct.setLastRead(lastRead);
            }

            enctDao.createOrUpdate(enct);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to create or update enThread, enct = " + enConversationThread, e);
        }
    }

    /**
     * Replace enterprise group preview with specific groupDuo name first.
     *
     * @param enConversationThread
     */
    private void replacePreviewWithGDName(EnConversationThread enConversationThread) {
        final Map<String, String> gcLinks = TsCacheHelper_.getInstance_(context).loadGclink();

        List<String> groupDuoIds = new ArrayList<>();
        if (enConversationThread.getRecipients() != null && enConversationThread.getRecipients().size() > 0) {
            for (EnterpriseRecipient recipient : enConversationThread.getRecipients()) {
                if (recipient.getCorg() == 1) {
                    groupDuoIds.add(recipient.getGroupDuo().getGroupId());
                }
            }
            ConversationMessage lastestMessage = getLatestMessageForThreadId(enConversationThread.getId());
            if (lastestMessage != null && TextUtils.isEmpty(lastestMessage.getFrom())) {
                String from = lastestMessage.getFrom();
                String eid = enConversationThread.getEid();
                for (String groupId : groupDuoIds) {
                    String key = eid + groupId + from;
                    if (gcLinks.containsKey(key)) {
                        String enPreview = enConversationThread.getPreview();
                        enPreview = enPreview.replaceFirst(enPreview.split(":")[0], gcLinks.get(key));
                        TalkSGUtil.d("replacePreviewWithGDName: old = " + enConversationThread.getPreview() + " new = " + enPreview);
                        enConversationThread.setPreview(enPreview);
                    }
                }
            }
        }
    }

    public EnConversationThread getEnThreadById(String enThreadId) {
        try {
            return enctDao.queryForId(enThreadId);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get enThread by id = " + enThreadId, e);
            return null;
        }
    }

    /**
     * Query the enterprise conversation thread with subject = "" that has
     * exactly the given recipients.
     */
    public EnConversationThread getOldEmptySubjectEnThread(String eid, List<EnterpriseRecipient> enRecipients) {
        try {
            QueryBuilder<EnConversationThread, String> qb = enctDao.queryBuilder().orderBy("last_updated", false);
            Where<EnConversationThread, String> where = qb.where();

            where.and(
                    where.eq("eid", eid),
                    where.eq("status", 0),
                    where.isNull("pid"),
                    where.eq("reply_mode", 1),
                    where.eq("sticky", 0),
                    where.eq("persistent_expire", 0),
                    where.eq("subject", ""),
                    where.eq("msg_mode", ""));

            CloseableIterator<EnConversationThread> itr = enctDao.iterator(qb.prepare());
            if (itr != null) {
                try {
                    while (itr.hasNext()) {
                        EnConversationThread enct = itr.next();
                        if (enct.getRecipients().size() == enRecipients.size() && enct.getRecipients().containsAll(enRecipients)) {
                            return enct;
                        }
                    }
                } finally {
                    itr.close();
                }
            }
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to getOldEmptySubjectEnThreadId order by last updated", e);
        }
        return null;
    }

    /**
     * Returns all enterprise conversations in DB with status 0 AND pid null,
     * with only id and last read loaded.
     * Order by last updated desc.
     *
     * @return List of enterprise conversations.
     */
    public List<EnConversationThread> getEnThreadIdsByEidOrderByLastUpdated(String eid) {
        long startTime = System.currentTimeMillis();
        List<EnConversationThread> etList = new ArrayList<>();
        try {
            QueryBuilder<EnConversationThread, String> qb = enctDao.queryBuilder()
                    .selectColumns("id", "last_read")
                    .orderBy("last_updated", false);
            qb.where().eq("eid", eid).and().eq("status", 0).and().isNull("pid");
            PreparedQuery<EnConversationThread> pq = qb.prepare();
            CloseableIterator<EnConversationThread> itr = enctDao.iterator(pq);
            try {
                while (itr.hasNext()) {
                    etList.add(itr.next());
                }
            } finally {
                itr.close();
                qb.clear();
                enctDao.clearObjectCache();
            }
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get getEnThreadIdsByEidOrderByLastUpdated = " + eid, e);
            return null;
        }

        TalkSGUtil.d("Time elapsed by getEnThreadIdsByEidOrderByLastUpdated(" + eid + ") = " + (System
                .currentTimeMillis() - startTime));
        return etList;
    }

    /**
     * Returns list of conversation threads.
     *
     * @return List of enterprise conversations.
     */
    public List<EnConversationThread> getEnThreadsByEidOrderByLastUpdated(String eid) {
        long startTime = System.currentTimeMillis();
        List<EnConversationThread> etList = new ArrayList<>();
        try {
            QueryBuilder<EnConversationThread, String> qb = enctDao.queryBuilder()
                    .orderBy("last_updated", false);
            qb.where().eq("eid", eid).and().eq("status", 0).and().isNull("pid");
            PreparedQuery<EnConversationThread> pq = qb.prepare();
            CloseableIterator<EnConversationThread> itr = enctDao.iterator(pq);
            try {
                while (itr.hasNext()) {
                    etList.add(itr.next());
                }
            } finally {
                itr.close();
                qb.clear();
                enctDao.clearObjectCache();
            }
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get getEnThreadsByEidOrderByLastUpdated = " + eid, e);
            return null;
        }

        TalkSGUtil.d("Time elapsed by getEnThreadsByEidOrderByLastUpdated(" + eid + ") = " + (System
                .currentTimeMillis() - startTime));
        return etList;
    }

    /**
     * Get the suitable thread for phone call.
     */
    public EnConversationThread getEnThreadForCall(Context context, String eid, String selfContactId, String opponentId) {
        long startTime = System.currentTimeMillis();
        try {
            QueryBuilder<EnConversationThread, String> qb = enctDao.queryBuilder().orderBy("last_updated", false);
            qb.where().eq("eid", eid).and()
                    .eq("reply_mode", 1).and()
                    .eq("status", 0).and()
                    .isNull("pid");
            PreparedQuery<EnConversationThread> pq = qb.prepare();
            CloseableIterator<EnConversationThread> itr = enctDao.iterator(pq);
            try {
                while (itr.hasNext()) {
                    EnConversationThread enConversationThread = itr.next();
                    if (TalkSGUtil.isOne2OneChat(context, eid, enConversationThread.getRecipients(), selfContactId, opponentId)) {
                        return enConversationThread;
                    }
                }
                return null;
            } finally {
                itr.close();
                qb.clear();
                enctDao.clearObjectCache();
                TalkSGUtil.d("Time elapsed by getSuitableEnThreadsForCall(" + eid + ") = " + (System.currentTimeMillis() - startTime));
            }
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get getSuitableEnThreadsForCall = " + eid, e);
        }
        return null;
    }

    public int getReplyModeForThreadId(String enThreadId) {
        try {
            EnConversationThread enConversationThread = enctDao.queryForId(enThreadId);
            if (enConversationThread == null)
                return 1;
            return enConversationThread.getReplyMode();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get unreadCount for enThreadId = " + enThreadId, e);
        }
        return 1;
    }

    /**
     * Returns the total unread items in given list of threads.
     */
    public long getTotalUnreadCountForThreads(List<EnConversationThread> etList) {
        long startTime = System.currentTimeMillis();
        try {
            StringBuilder query = new StringBuilder("SELECT COUNT(").append("id").append(") ");
            query.append("FROM ").append("ts_conversation_message");
            query.append(" WHERE ");
            query.append("myself").append("=").append("0");
            query.append(" AND ");
            query.append("deleted").append("=").append("0");
            query.append(" AND ");
            if (etList.size() == 1) {
                addFilterByIdAndTimestamp(query, etList.get(0).getId(), etList.get(0).getLastRead());
            } else {
                query.append("(");
                for (int i = 0; i < etList.size(); i++) {
                    if (i != 0) {
                        query.append(" OR ");
                    }
                    query.append("(");
                    addFilterByIdAndTimestamp(query, etList.get(i).getId(), etList.get(i).getLastRead());
                    query.append(")");
                }
                query.append(")");
            }

            TalkSGUtil.d(query.toString());
            return cmDao.queryRawValue(query.toString());
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to getTotalUnreadCountForThreads.", e);
        } finally {
            TalkSGUtil.d("Time elapsed by getTotalUnreadCountForThreads = " + (System.currentTimeMillis() - startTime));
        }
        return 0;
    }

    /**
     * Set the unread message items count for each thread in given list of
     * threads
     */
    public void setUnreadCountForThreads(List<EnConversationThread> enConversationThreads) {
        long startTime = System.currentTimeMillis();
        try {
            StringBuilder query = new StringBuilder("SELECT COUNT(").append("thread_id").append(")").append(
                    ", ").append("thread_id").append(", ").append(
                    "timestamp").append(" FROM ")
                    .append("ts_conversation_message");
            query.append(" WHERE ");
            query.append("myself").append("=").append("0");
            query.append(" AND ");
            query.append("deleted").append("=").append("0");
            query.append(" AND ");
            if (enConversationThreads.size() == 1) {
                addFilterByIdAndTimestamp(query, enConversationThreads.get(0).getId(), enConversationThreads
                        .get(0).getLastRead());
            } else {
                query.append("(");
                for (int i = 0; i < enConversationThreads.size(); i++) {
                    if (i != 0) {
                        query.append(" OR ");
                    }
                    query.append("(");
                    addFilterByIdAndTimestamp(query, enConversationThreads.get(i).getId(),
                            enConversationThreads.get(i).getLastRead());
                    query.append(")");
                }
                query.append(")");
            }
            query.append(" GROUP BY ").append("thread_id");
            TalkSGUtil.d(query.toString());
            List<String[]> results = cmDao.queryRaw(query.toString()).getResults();

            if (results.size() > 0) {
                Map<Object, Integer> unreadCountMap = new HashMap<>(results.size());
                for (String[] item : results) {
                    unreadCountMap.put(item[1], Integer.parseInt(item[0]));
                }

                int index = 0;
                for (EnConversationThread thread : enConversationThreads) {
                    if (unreadCountMap.containsKey(thread.getId().toString())) {
                        thread.setUnreadCount(unreadCountMap.get(thread.getId().toString()));
                        index++;

                        if (index == unreadCountMap.size()) {
                            break;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to getUnreadCountForThreads.", e);
        } finally {
            TalkSGUtil.d("Time elapsed by setUnreadCountForThreads = " + (System.currentTimeMillis() - startTime));
        }
    }

    private void addFilterByIdAndTimestamp(StringBuilder query, String id, Date lastReadTime) {
        // Quotes in the id are doubled so it stays inside the SQL string literal
        query.append("thread_id").append(" = '").append(id.toString().replace("'", "''"));
        query.append("' AND ").append("timestamp").append(" > '");
        query.append((lastReadTime == null) ? new Timestamp(0) : new Timestamp(lastReadTime.getTime()));
        query.append("'");
    }

    public ConversationMessage getEarliestMessageForThreadId(String enThreadId) {
        return getFirstMessageForThreadId(enThreadId, true);
    }

    public ConversationMessage getLatestMessageForThreadId(String enThreadId) {
        return getFirstMessageForThreadId(enThreadId, false);
    }

    /**
     * @param enThreadId Leave null to mark read all
     */
    public int updateLastReadForThread(String enThreadId, Date date) {
        TalkSGUtil.i("update en threadId = " + enThreadId + " lastRead = " + date);
        try {
            UpdateBuilder<EnConversationThread, String> ub = enctDao.updateBuilder();
            ub.updateColumnValue("last_read", date);
            if (enThreadId != null) {
                ub.where().eq("id", enThreadId);
            }
            return enctDao.update(ub.prepare());
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to update lastRead for enThreadId = " + enThreadId + ", date=" + date, e);
        } finally {
            enctDao.clearObjectCache();
        }
        return 0;
    }

    public EnConversationThread getThreadById(String enThreadId) {
        try {
            return enctDao.queryForId(enThreadId);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get enThread by id = " + enThreadId, e);
            return null;
        }
    }

    public void updateUnreadStatus(String enThreadId) {
        try {
            EnConversationThread enThread = getThreadById(enThreadId);
            if (enThread == null) {
                return;
            }
            enThread.setLastRead(DateUtil.getCurrentDate());
            if (enThread.getPrevSubject() != null) {
                enThread.setPrevSubject(null);
            }
            if (enThread.isSpinOffChat()) {
                enThread.setSpinOffChat(false);
            }

            enctDao.update(enThread);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to update unread status for enThread, id = " + enThreadId, e);
        }
    }

    /**
     * @param enConversationThreadId conversation thread id
     * @return number of deleted entries, -1 means error
     */
    public int deleteThreadById(String enConversationThreadId) {
        int result = -1;
        try {
            result = enctDao.deleteById(enConversationThreadId);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to delete enThread with enThreadId = " + enConversationThreadId, e);
        }
        return result;
    }

    /**
     * @param enConversationThreadIds set of conversation thread id
     * @return number of deleted entries, -1 means error
     */
    public int deleteThreadByIdSet(Set<String> enConversationThreadIds) {
        int result = -1;
        try {
            result = enctDao.deleteIds(enConversationThreadIds);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to delete enThreads by a set of ids = " + enConversationThreadIds, e);
        }
        return result;
    }

    public long getUnreadEnMessageCountByEid(String eid) {
        long startTime = System.currentTimeMillis();
        List<EnConversationThread> enThreadIds = getEnThreadIdsByEidOrderByLastUpdated(eid);
        long unreadCount = 0;
        if (enThreadIds.size() != 0) {
            unreadCount = getTotalUnreadCountForThreads(enThreadIds);
        }

        if (eid.equals("3")) {
            TalkSGUtil.d("Count unread messages in helloTech. unreadCount=" + unreadCount);
        }
        TalkSGUtil.d("Time elapsed by getUnreadEnMessageCountByEid " + eid + "=" + (System.currentTimeMillis() - startTime));
        return unreadCount;
    }

    public List<EnConversationThread> getConversationsByEnterpriseId(String eid) {
        try {
            Where<EnConversationThread, String> where = enctDao.queryBuilder()
                    .where().eq("eid", eid);
            return where.query();
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to get conversations by enterprise id = " + eid, e);
            return null;
        }
    }

    public int purgeConversationsByEnterpriseId(String eid) {
        List<EnConversationThread> enConversationThreadList = getConversationsByEnterpriseId(eid);
        if (enConversationThreadList == null) {
            return 0;
        }
        Set<String> ids = new HashSet<>(enConversationThreadList.size());
        for (EnConversationThread thread : enConversationThreadList) {
            ids.add(thread.getId());
        }
        // Messages are removed before their threads.
        removeMessagesByThreadIds(ids);
        int deleted = deleteThreadByIdSet(ids);
        clearDeleteHistory(eid);
        TalkSGUtil.i("deleted " + deleted + " enterprise conversations eid=" + eid);
        return deleted;
    }

    public void purgeAll() {
        deleteAllMessages();
        deleteAllConversations();
        clearDeleteHistory();
        TalkSGUtil.i("deleted all enterprise conversations.");
    }

    /**
     * Delete all enterprise conversation.
     */
    public void deleteAllConversations() {
        try {
            enctDao.deleteBuilder().delete();
            TalkSGUtil.d("Deleted all enterprise threads.");
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to delete all enterprise threads.", e);
        }
    }

    public void deleteAllMessages() {
        try {
            cmDao.deleteBuilder().delete();
            TalkSGUtil.d("Deleted all messages.");
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to delete messages.", e);
        }
    }

    public void clearDeleteHistory(String... eid) {
        try {
            final DeleteBuilder<EnThreadDeleteHistory, String> deleteBuilder = enThreadDeleteHistoryDao.deleteBuilder();
            if (eid.length > 0) {
                deleteBuilder.where().eq("eid", eid[0]);
            }
            deleteBuilder.delete();
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to purge all deleteHistory", e);
        }
    }

    /**
     * Unstick the sticky threads of the eid whose sticky time has expired.
     */
    public void updateStickyThreadsOfEidByCurrentTime(String eid) {
        long startTime = System.currentTimeMillis();
        try {
            UpdateBuilder<EnConversationThread, String> ub = enctDao.updateBuilder();
            ub.updateColumnValue("sticky", 0);

            ub.where().lt("sticky", 0).and()
                    .eq("status", 0).and()
                    .eq("eid", eid).and()
                    .isNull("pid").and()
                    .lt("sticky_expire", DateUtil.getCurrentTime() + 1);
            enctDao.update(ub.prepare());
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get all enThreads order by last updated", e);
        } finally {
            enctDao.clearObjectCache();
            TalkSGUtil.d("Time elapsed by updateStickyThreadsOfEidByCurrentTime " + eid + ", " + (System.currentTimeMillis() -
                    startTime));
        }
    }

    /**
     * @param columnNames column to pick up in query
     */
    public List<EnConversationThread> getAllPersistenceThreadsByEid(String eid, String... columnNames) {
        List<EnConversationThread> ctList = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        try {
            QueryBuilder<EnConversationThread, String> qb = enctDao.queryBuilder().orderBy("last_updated", false);
            if (columnNames.length > 0) {
                qb.selectColumns(columnNames);
            }
            qb.where().eq("eid", eid).and().gt("persistent_expire", 0).and()
                    .isNull("pid");
            ctList = qb.query();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to getAllThreadsByEid", e);
        } finally {
            TalkSGUtil.d("Time elapsed by getAllThreadsByEid " + eid + ", " + (System.currentTimeMillis() - startTime));
        }
        return ctList;
    }

    /**
     * @param columnNames column to pick up in query
     */
    public List<EnConversationThread> getAllThreadsByEid(String eid, String... columnNames) {
        List<EnConversationThread> etList = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        try {
            QueryBuilder<EnConversationThread, String> qb = enctDao.queryBuilder().orderBy("last_updated", false);
            if (columnNames.length > 0) {
                qb.selectColumns(columnNames);
            }
            qb.where().eq("eid", eid).and().eq("status", 0).and().isNull("pid");
            etList = qb.query();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to getAllThreadsByEid", e);
        } finally {
            TalkSGUtil.d("Time elapsed by getAllThreadsByEid " + eid + ", " + (System.currentTimeMillis() - startTime));
        }
        return etList;
    }

    public Map<String, List<EnConversationThread>> getAllThreadsByEidOrderByLastUpdated(String eid) {
        Map<String, List<EnConversationThread>> ctMap = new HashMap<>();
        List<EnConversationThread> stickyList = new ArrayList<>();
        List<EnConversationThread> normalList = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        try {
            QueryBuilder<EnConversationThread, String> qb = enctDao.queryBuilder().orderBy("last_updated", false);
            qb.where().eq("eid", eid).and().eq("status", 0).and().isNull("pid");
            CloseableIterator<EnConversationThread> itr = enctDao.iterator(qb.prepare());
            try {
                while (itr.hasNext()) {
                    EnConversationThread ct = itr.next();
                    if (ct.getSticky() == 0) {
                        normalList.add(ct);
                    } else if (ct.getSticky() < 0) {
                        stickyList.add(ct);
                    }
                }
            } finally {
                itr.close();
                qb.clear();
                enctDao.clearObjectCache();
            }
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get all enThreads order by last updated", e);
        } finally {
            TalkSGUtil.d("Time elapsed by getAllThreadsByEidOrderByLastUpdated " + eid + ", " + (System.currentTimeMillis() -
                    startTime));
        }
        ctMap.put("sticky", stickyList);
        ctMap.put("normal", normalList);
        return ctMap;
    }

    public EnConversationThread getEnThreadByMessageId(String messageId) {
        ConversationMessage msg = getValidMessageById(messageId);

        if (msg == null) {
            return null;
        }

        String enThreadId = msg.getThreadId();
        return getThreadById(enThreadId);
    }

    public List<EnConversationThread> getAllPendingForInfoThreads() {
        try {
            QueryBuilder<EnConversationThread, String> qb = enctDao.queryBuilder();
            qb.where().eq("status", -11);
            return qb.query();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get all enThreads with status pending_for_info", e);
        }
        return null;
    }

    /**
     * @return if already acked, always return an empty list, else return list of messages to be acked.
     */
    public List<ConversationMessage> getAllUnackedMessages(String enThreadId, EnterpriseRecipient selfRecipient) {
        try {
            List<ConversationMessage> cmList = new ArrayList<ConversationMessage>();

            if (!isAckedMessage(enThreadId, selfRecipient)) {
                List<ConversationMessage> ms = cmDao.queryBuilder().orderBy("timestamp", false)
                        .where().eq("thread_id", enThreadId).and()
                        .eq("deleted", false).and().eq("acked", false).query();
                if (ms != null) {
                    for (ConversationMessage msg : ms) {
                        if (msg.getType() == 1000) {
                            EnterpriseRecipient from = msg.getEfrom();
                            if (from != null && from.getContactId().equals(selfRecipient.getContactId())) {
                                cmList.add(msg);
                            }
                        }
                    }
                }
                TalkSGUtil.i("getAllUnackedMessages size = " + cmList.size());
            }
            return cmList;
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get unacked messages by enThreadId = " + enThreadId, e);
        }
        return null;
    }

    public EnSpinOffChatMapping getSpinOffChatThreadByParentId(String parentThreadId) {
        try {
            return enSpinOffChatDao.queryBuilder().where().eq("parent_id",
                    parentThreadId).queryForFirst();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get SpinOffChatThreadByParentId parentId = " + parentThreadId, e);
        }
        return null;
    }

    public EnSpinOffChatMapping getSpinOffChatThreadById(String id) {
        try {
            return enSpinOffChatDao.queryForId(id);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get getSpinOffChatThreadById id = " + id, e);
        }
        return null;
    }

    public boolean createSpinOffChatThread(String id, String parentId) {
        try {
            EnSpinOffChatMapping spinOffChat = new EnSpinOffChatMapping(id, parentId);

            enSpinOffChatDao.createOrUpdate(spinOffChat);
            return true;
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get SpinOffChatThreadByParentId parentId = " + parentId, e);
        }
        return false;
    }

    public boolean deleteSpinOffChatThreadById(String enThreadId) {
        try {
            enSpinOffChatDao.deleteById(enThreadId);
            return true;
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to delete SpinOffChatThreadById id = " + enThreadId, e);
        }
        return false;
    }

    /**
     * @return if already acked, true else false.
     */
    public boolean isAckedMessage(String enThreadId, EnterpriseRecipient selfRecipient) {
        try {
            long self_acked = cmDao.queryBuilder().where().eq("thread_id", enThreadId).and()
                    .eq("deleted", false).and().eq("acked", true)
                    .countOf();
            if (self_acked > 0) {
                return true;
            }
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get unacked messages by enThreadId = " + enThreadId, e);
        }
        return false;
    }

    /**
     * Marks the given messages as acked.
     *
     * @param messageIdSet, list of message id to be acknowledged.
     * @return The number of rows updated, -1 means error
     */
    public int updateMessageAckStatus(Set<String> messageIdSet) {
        try {
            UpdateBuilder<ConversationMessage, String> ub = cmDao.updateBuilder();
            ub.updateColumnValue("acked", true).where().in("id", messageIdSet);
            return ub.update();
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to update message ack status from messageIdSet", e);
        } finally {
            cmDao.clearObjectCache();
        }
        return -1;
    }

    /**
     * Search the enterprise threads, messages and contacts of the eid.
     */
    public ConversationSearchData searchEnConversation(String constraint, String eid) {
        TalkSGUtil.d("Search enterprise messages.");
        ConversationSearchData searchData = new ConversationSearchData();
        Map<String, List<ConversationMessage>> searchResults = new HashMap<>();
        final List<EnConversationThread> allEnConversationList = getAllThreadsByEid(eid, "id", "subject");
        final List<ConversationMessage> threadList = filterThreadsBySearchText(allEnConversationList, constraint);

        if (allEnConversationList != null && !allEnConversationList.isEmpty()) {
            searchData.getListDataHeader().add("THREADS");
            searchData.getListDataChild().put("THREADS", threadList);
        }

        searchResults.put("CONVERSATIONS", new ArrayList<>());
        searchResults.put("CONTACTS", searchEnConversationByRecipients(constraint, eid));

        try {
            Map<String, String> enThreadIdMap = new HashMap<>();
            for (EnConversationThread enThread : allEnConversationList) {
                enThreadIdMap.put(enThread.getId(), enThread.getSubject());
            }

            List<ConversationMessage> searchMessages = searchMessages(1, constraint,
                    enThreadIdMap.keySet());
            if (searchMessages != null && !searchMessages.isEmpty()) {
                for (ConversationMessage cm : searchMessages) {
                    cm.setSubject(enThreadIdMap.get(cm.getThreadId()));
                    searchResults.get("CONVERSATIONS").add(cm);
                }
            }

            for (String key : searchResults.keySet()) {
                if (searchResults.get(key).size() > 0) {
                    searchData.getListDataHeader().add(key);
                    searchData.getListDataChild().put(key, searchResults.get(key));
                }
            }
        } catch (Exception e) {
            TalkSGUtil.e("Fail to get enterprise messages by search text = " + constraint, e);
        }
        return searchData;
    }

    public List<ConversationMessage> filterThreadsBySearchText(List<EnConversationThread> enConversationThreads,
                                                               final String constraint) {
        ArrayList<ConversationMessage> returnValues = new ArrayList<>();

        if (enConversationThreads != null) {
            for (EnConversationThread thread : enConversationThreads) {
                if (thread.getSubject() == null || thread.getSubject().isEmpty()) {
                    continue;
                }
                if (thread.getSubject().toLowerCase().contains(constraint.toLowerCase())) {
                    ConversationMessage cMessage = new ConversationMessage();
                    cMessage.setMsgThread(true);
                    cMessage.setBct(thread);
                    cMessage.setThreadId(thread.getId());
                    cMessage.setSubject(thread.getSubject());
                    cMessage.setText("");
                    returnValues.add(cMessage);
                }
            }
        }

        return returnValues;
    }

    public List<ConversationMessage> searchEnConversationByRecipients(String constraint, String eid) {
        List<ConversationMessage> searchMessages = new ArrayList<>();

        try {
            List<EnConversationThread> allEnThread = enctDao.queryBuilder().where().isNull("pid")
                    .and().eq("eid", eid).query();
            if (allEnThread != null) {
                for (EnConversationThread thread : allEnThread) {
                    String participants = "";
                    boolean found = false;
                    ArrayList<EnterpriseRecipient> recipients = thread.getRecipients();
                    for (EnterpriseRecipient contact : recipients) {
                        if (contact.getName().toLowerCase().contains(constraint.toLowerCase())) {
                            participants = participants + contact.getName() + ",";
                            found = true;
                        }
                    }

                    if (found) {
                        ConversationMessage miniCm = new ConversationMessage();
                        miniCm.setParticipant(true);
                        miniCm.setParticipantString(participants);
                        miniCm.setSubject(thread.getSubject());
                        miniCm.setThreadId(thread.getId());
                        miniCm.setBct(thread);
                        searchMessages.add(miniCm);
                    }
                }
            }
        } catch (Exception e) {
            TalkSGUtil.e("Fail to get enterprise conversation thread by search text = " + constraint, e);
        }
        return searchMessages;
    }

    /**
     * Get the unread message items count for an enterprise conversation thread
     *
     * @param enConversationThreadId
     */
    public long getUnreadCountForThreadId(String enConversationThreadId) {
        try {
            EnConversationThread enConversationThread = enctDao.queryForId(enConversationThreadId);
            if (enConversationThread == null) {
                return 0;
            }
            Date lastRead = enConversationThread.getLastRead();
            TalkSGUtil.d("getUnreadCountForThreadId lastRead=" + lastRead);

            if (lastRead == null) {
                return getMessageCountForThreadId(enConversationThreadId);
            }
            return cmDao.queryBuilder().orderBy("thread_id", true).where().eq("thread_id", enConversationThreadId)
                    .and().eq("myself", false).and().eq("deleted", false).and().gt("timestamp", lastRead).countOf();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get unreadCount for enThreadId = " + enConversationThreadId, e);
        }
        return 0;
    }

    /**
     * Update the timestamp and delivery status of message and the time of its thread.
     */
    public boolean updateMessageTimeAndStatus(String messageId, long reportTime, int deliveryStatus, boolean notify) {
        try {
            ConversationMessage msg = cmDao.queryForId(messageId);
            if (msg != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(reportTime);
                msg.setTimestamp(calendar.getTime());
                msg.setDeliveryStatus(deliveryStatus);
                cmDao.update(msg);

                return updateThreadTimeAndStatus(msg.getThreadId(), calendar.getTime());
            }
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to update messageTime, msgId = " + messageId + ", time = " + reportTime, e);
        }

        return false;
    }

    /**
     * This function will only update thread #time#
     * and NOT thread #delivery status#.
     */
    public boolean updateThreadTimeAndStatus(String enThreadId, Date date) throws SQLException {
        EnConversationThread enThread = enctDao.queryForId(enThreadId);
        if (enThread == null) {
            return false;
        }
        enThread.setLastUpdated(date);
        enThread.setLastRead(enThread.getLastUpdated());
        enctDao.update(enThread);

        return true;
    }

    /**
     * Enterprise thread & eid should be in DB
     */
    public ConversationMessage getMessageByIdThreadIdEnterpriseId(String messageId, String threadId, String eid) {
        try {
            EnConversationThread thread = enctDao.queryBuilder().orderBy("id", false).where()
                    .eq("id", threadId).and()
                    .eq("eid", eid).queryForFirst();
            if (thread == null) {
                return null;
            }

            return getValidMessageById(messageId);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to update message by id = " + messageId + ", enThreadId = " + threadId + ", eid = " + eid, e);
        }

        return null;
    }

    public void createOrUpdateDeleteHistory(String enThreadId, String eid) {
        try {
            final EnThreadDeleteHistory delete = new EnThreadDeleteHistory();
            delete.setId(enThreadId);
            delete.setEid(eid);
            delete.setDeleteDate(new Date());

            enThreadDeleteHistoryDao.createOrUpdate(delete);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to create delete history threadId = " + enThreadId.toString() + ", eid = " + eid, e);
        }
    }

    public EnThreadDeleteHistory getDeleteHistory(String enThreadId, String eid) {
        try {
            return enThreadDeleteHistoryDao.queryBuilder().where()
                    .eq("id", enThreadId).and().eq("eid", eid).queryForFirst();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get delete history threadId = " + (enThreadId == null ? null : enThreadId.toString()) + ", eid = "
                    + eid, e);
            return null;
        }
    }

    public EnThreadDeleteHistory deleteThreadDeleteHistory(String enThreadId, String eid) {
        try {
            final DeleteBuilder<EnThreadDeleteHistory, String> deleteBuilder = enThreadDeleteHistoryDao.deleteBuilder();
            deleteBuilder.where().eq("id", enThreadId).and().eq("eid", eid);
            deleteBuilder.delete();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get delete history threadId = " + enThreadId.toString() + ", eid = " + eid, e);
        }
        return null;
    }
}
