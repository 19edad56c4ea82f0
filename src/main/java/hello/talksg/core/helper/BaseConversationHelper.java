/*
 * Reads and writes ConversationMessage rows through the ORMLite DAO in cmDao, and each method
 * builds one query, update or delete keyed by thread_id or id. Most reads skip rows whose deleted
 * flag is set. The deleteMessages methods only set that flag, so a hidden message stays in the
 * table until a removeMessages method physically deletes it. Every SQLException is logged and
 * turned into a fallback of 0, -1, null or nothing, so callers tell failure from an empty result
 * only by that value. Methods that change ids or flags in bulk clear the DAO object cache
 * afterwards so cached objects do not keep the old values.
 */
package hello.talksg.core.helper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import hello.talksg.entity.ImageConversationMessageDto;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class BaseConversationHelper extends GenericContextHelper {

    /**
     * DAO for the message table, shared by every method here; it must be assigned before any
     * method is called, since each one dereferences it directly.
     */
    Dao<ConversationMessage, String> cmDao;

    /**
     * Counts incoming, not deleted messages of a thread that are newer than lastRead; a null
     * lastRead means nothing has been read, so every incoming message counts.
     */
    public long getUnreadCountForThreadId(String threadId, Date lastRead) {
        try {
            TalkSGUtil.d("getUnreadCountForThreadId lastRead=" + lastRead);
            if (lastRead == null)
                return getIncomingMessageCountForThreadId(threadId);
            QueryBuilder<ConversationMessage, String> qb = cmDao.queryBuilder();
            // The timestamp comparison is strict: a message whose timestamp equals lastRead is
            // treated as read, while one a millisecond later counts as unread.
            qb.where().eq("thread_id", threadId).and().eq("myself", false)
                .and().eq("deleted", false).and().gt("timestamp", lastRead);
            long unreadCount = qb.countOf();
            return unreadCount;
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get unreadCount for enThreadId = " + threadId, e);
            // Returns 0 on failure, which callers cannot tell apart from a thread with no unread
            // messages.
            return 0;
        }
    }

    /**
     * Counts messages where myself is false and deleted is false, that is, received messages still
     * visible in the thread.
     */
    public long getIncomingMessageCountForThreadId(String threadId) {
        try {
            QueryBuilder<ConversationMessage, String> qb = this.cmDao.queryBuilder();
            qb.setCountOf(true);

            // Each where.eq call pushes a clause that the three-argument and() then combines,
            // giving thread_id = ? AND myself = false AND deleted = false.
            Where<ConversationMessage, String> where = qb.where();
            where.and(where.eq("thread_id", threadId),
                    where.eq("myself", false), where.eq("deleted", false));
            PreparedQuery<ConversationMessage> preparedQuery = qb.prepare();
            return this.cmDao.countOf(preparedQuery);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get message count by enThreadId = " + threadId, e);
            return 0;
        }
    }
    
    /**
     * Same as the incoming count but without the myself filter, so sent and received messages both
     * count.
     */
    public long getMessageCountForThreadId(String threadId) {
        try {
            QueryBuilder<ConversationMessage, String> qb = this.cmDao.queryBuilder();
            qb.setCountOf(true);
            qb.where().eq("thread_id", threadId).and().eq("deleted", false);
            PreparedQuery<ConversationMessage> preparedQuery = qb.prepare();
            return this.cmDao.countOf(preparedQuery);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get message count by enThreadId = " + threadId, e);
            return 0;
        }
    }

    /**
     * Returns a thread's messages newest first, ordered by timestamp descending; a limit of 0 or
     * below returns all of them. limit must not be null, because unboxing it throws
     * NullPointerException, which the SQLException handler does not catch.
     */
    public List<ConversationMessage> getMessagesByThreadId(String threadId, Long limit) {
        try {
            TalkSGUtil.d("checkOrmLiteIssue getMessagesByThreadId threadId=" + threadId + ", limit=" + limit);
            QueryBuilder<ConversationMessage, String> qb = cmDao.queryBuilder().orderBy(
                    "timestamp", false);
            qb = limit > 0 ? qb.limit(limit) : qb;
            // Only the listed columns are loaded; any other field of the returned objects keeps
            // its default value.
            qb = qb.selectColumns("efrom", "from", "thumbnail",
                    "id", "image_url", "read_status",
                    "text", "thread_id", "timestamp",
                    "acked", "deleted", "delivery_status",
                    "myself", "try_sent_status",
                    "sent_status", "thread_type", "type");
            qb.where().eq("thread_id", threadId).and().eq("deleted", false);
            return qb.query();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get messages by enThreadId = " + threadId + ", limit = " + limit, e);
            // null, not an empty list, signals a database failure.
            return null;
        }
    }
    
    /**
     * Returns the oldest message of the thread with myself true, deleted false and type 1000, or
     * null when there is none or the query fails.
     */
    public ConversationMessage getFirstOutgoingTextMessage(String threadId){
        try {
            return cmDao.queryBuilder()
                    .orderBy("timestamp", true).where()
                    .eq("thread_id", threadId).and()
                    .eq("myself", true).and()
                    .eq("deleted", false).and()
                    .eq("type", 1000)
                    .queryForFirst();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to getTopOutgoingTextMessage by enThreadId = " + threadId + ", limit = 1", e);
            return null;
        }
    }
    
    /**
     * isAsc picks the end of the thread: true gives the oldest visible message, false the newest.
     */
    public ConversationMessage getFirstMessageForThreadId(String threadId, boolean isAsc) {
        try {
            TalkSGUtil.d("checkOrmLiteIssue getFirstMessageForThreadId threadId=" + threadId);
            QueryBuilder<ConversationMessage, String> qb = this.cmDao.queryBuilder();
            qb.where().eq("thread_id", threadId).and().eq("deleted", false);
            return qb.orderBy("timestamp", isAsc).limit(1L).queryForFirst();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get first message for enThreadId = " + threadId, e);
            return null;
        }
    }
    
    /**
     * Looks a message up by id but returns null if it has been flagged deleted, unlike
     * getMessageById.
     */
    public ConversationMessage getValidMessageById(String id) {
        try {
            TalkSGUtil.d("checkOrmLiteIssue getValidMessageById id=" + id);
            return cmDao.queryBuilder().where().eq("id", id).and()
                    .eq("deleted", false)
                    .queryForFirst();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get conversation message by id = " + id, e);
        }
        return null;
    }

    /**
     * Primary-key lookup with no deleted filter, so flagged messages are returned too.
     */
    public ConversationMessage getMessageById(String id) {
        try {
            return this.cmDao.queryForId(id);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get conversation message by id = " + id, e);
        }
        return null;
    }

    /**
     * Inserts cm or overwrites the row with the same id; failures are only logged, so the caller
     * gets no signal.
     */
    public void createOrUpdateMessage(ConversationMessage cm) {
        try {
            cmDao.createOrUpdate(cm);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to create or update message, cm = " + cm, e);
        }
    }

    /**
     * Inserts cm only if no row has its id; otherwise ORMLite returns the stored row instead of
     * cm. Returns null on failure.
     */
    public ConversationMessage createMessage(ConversationMessage cm) {
        try {
            return this.cmDao.createIfNotExists(cm);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to create or update message, cm = " + cm, e);
        }
        return null;
    }

    /**
     * Rewrites one message's primary key from id to newId and returns the number of rows changed,
     * which is 0 on failure or when id matches nothing.
     */
    public int updateMessageId(String id, String newId) {
        try {
            UpdateBuilder<ConversationMessage, String> ub = cmDao.updateBuilder();
            ub.updateColumnValue("id", newId);
            ub.where().eq("id", id);
            return cmDao.update(ub.prepare());
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to update message id = " + id + " to newId =" + newId, e);
        } finally {
            // Runs on success and failure alike; otherwise objects cached under the old id would
            // still be handed out by id lookups.
            cmDao.clearObjectCache();
        }
        return 0;
    }
    
    /**
     * Soft-deletes every message of a thread by setting deleted to true, which hides them from the
     * reads above that filter on deleted. Returns rows changed, or 0 on failure.
     */
    public int deleteMessagesByThreadId(String enThreadId) {
        try {
            UpdateBuilder<ConversationMessage, String> ub = cmDao.updateBuilder();
            ub.where().eq("thread_id", enThreadId);
            ub.updateColumnValue("deleted", true);
            return ub.update();
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to deleteMessages by thread id = " + enThreadId, e);
        } finally {
            cmDao.clearObjectCache();
        }
        return 0;
    }

    /**
     * Flags the messages whose ids are in msgIdSet as deleted. Returns rows changed or -1 on
     * failure, so unlike deleteMessagesByThreadId a failure can be told from no match.
     */
    public int deleteMessagesByIdSet(Set<String> msgIdSet) {
        try {
            UpdateBuilder<ConversationMessage, String> ub = cmDao.updateBuilder();
            ub.where().in("id", msgIdSet);
            ub.updateColumnValue("deleted", true);
            return ub.update();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to delete messages from msgIdSet with size = " + msgIdSet.size(), e);
            return -1;
        } finally {
            // Cleared so cached copies of these messages do not keep deleted as false.
            cmDao.clearObjectCache();
        }
    }
    
    /**
     * Sets sent_status to true for the listed messages, which removes them from the failed-send
     * queries below once this succeeds. Returns rows changed, or -1 on failure.
     */
    public int setSentStatusByIdSet(Set<String> msgIdSet) {
        try {
            UpdateBuilder<ConversationMessage, String> ub = cmDao.updateBuilder();
            ub.where().in("id", msgIdSet);
            ub.updateColumnValue("sent_status", true);
            return ub.update();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to set sentStatus from msgIdSet with size = " + msgIdSet.size(), e);
            return -1;
        } finally {
            cmDao.clearObjectCache();
        }
    }
    
    /**
     * Counts messages in all threads where try_sent_status is true and sent_status is still false.
     * Messages flagged deleted are counted too, since there is no deleted filter.
     */
    public long getSentStatusFailedMessagesCount(){
        try {
            TalkSGUtil.d("getSentStatusFailedMessagesCount !!!");
            return cmDao.queryBuilder().where().eq("try_sent_status", true).and().eq("sent_status", false).countOf();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail getSentStatusFailedMessages.", e);
            return 0;
        }
    }

    /**
     * Loads the same rows the count above counts, with the column subset used by
     * getMessagesByThreadId; returns null on failure.
     */
    public List<ConversationMessage> getSentStatusFailedMessages(){
        try {
            TalkSGUtil.d("getSentStatusFailedMessages !!!");
            return cmDao.queryBuilder()
                            .selectColumns("efrom", "from",
                                    "thumbnail", "id",
                                    "image_url", "read_status",
                                    "text", "thread_id",
                                    "timestamp", "acked",
                                    "deleted", "delivery_status",
                                    "myself", "try_sent_status",
                                    "sent_status", "thread_type",
                                    "type").where()
                            .eq("try_sent_status", true).and()
                            .eq("sent_status", false).query();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail getSentStatusFailedMessages.", e);
        }
        return null;
    }
    
    /**
     * Physically deletes every row of the thread, including ones already flagged deleted; failures
     * are only logged.
     */
    public void removeMessagesByThreadId(String enThreadId) {
        try {
            DeleteBuilder<ConversationMessage, String> db = cmDao.deleteBuilder();
            db.where().eq("thread_id", enThreadId);
            db.delete();
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to removeMessages by thread id = " + enThreadId, e);
        }
    }

    /**
     * Physically deletes the messages of all listed threads in one statement and returns the
     * number removed, or -1 on failure.
     */
    public int removeMessagesByThreadIds(Set<String> enThreadIdSet) {
        try {
            DeleteBuilder<ConversationMessage, String> db = cmDao.deleteBuilder();
            db.where().in("thread_id", enThreadIdSet);
            return db.delete();
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to delete messages from threadIdSet", e);
            return -1;
        }
    }
    
    /**
     * Fetches by id with no deleted or type filter and wraps the row in an
     * ImageConversationMessageDto; returns null when no row matches or the query fails.
     */
    public ImageConversationMessageDto getImageMessageByID(String id) {
        try {
            ConversationMessage cm = cmDao.queryBuilder()
                    .orderBy("timestamp", false).where()
                    .eq("id", id).queryForFirst();
            if (cm != null)
                return new ImageConversationMessageDto(cm);
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to getImageMessage by id = " + id, e);
        }
        return null;
    }

    /**
     * Lists the thread's visible messages of type 11 or 1001 as DTOs, newest first. The thumbnail
     * column is not selected here, so it is not loaded.
     */
    public List<ImageConversationMessageDto> getAllMessageWithPicture(String threadId) {
        try {
            return getImageConvMessageDtoList(cmDao.queryBuilder()
                    .selectColumns("efrom", "from",
                            "id", "image_url",
                            "read_status", "text",
                            "thread_id", "timestamp",
                            "acked", "deleted",
                            "delivery_status", "myself",
                            "try_sent_status", "sent_status",
                            "thread_type", "type").orderBy("timestamp", false)
                    .where().eq("thread_id", threadId).and()
                    .eq("deleted", false).and()
                    .in("type", 11, 1001).query());
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get messages with picture by enThreadId = " + threadId, e);
        }
        return null;
    }

    /**
     * Counts the rows getAllMessageWithPicture would return; the ordering has no effect on the
     * count.
     */
    public long getCountAllMessageWithPicture(String threadId) {
        try {
            return cmDao.queryBuilder().orderBy("timestamp", false).where()
                    .eq("thread_id", threadId).and()
                    .eq("deleted", false).and()
                    .in("type", 11, 1001)
                    .countOf();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get messages with picture by enThreadId = " + threadId, e);
        }
        return 0;
    }

    /**
     * Like getAllMessageWithPicture but also includes types 1003 and 1004.
     */
    public List<ImageConversationMessageDto> getAllMessageWithMedia(String threadId) {
        try {
            return getImageConvMessageDtoList(cmDao.queryBuilder()
                    .selectColumns("efrom", "from",
                            "id", "image_url",
                            "read_status", "text",
                            "thread_id", "timestamp",
                            "acked", "deleted",
                            "delivery_status", "myself",
                            "try_sent_status", "sent_status",
                            "thread_type", "type").orderBy("timestamp", false)
                    .where().eq("thread_id", threadId).and()
                    .eq("deleted", false).and()
                    .in("type", 11, 1001, 1003, 1004)
                    .query());
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get messages with media by enThreadId = " + threadId, e);
        }
        return null;
    }

    /**
     * Counts the rows getAllMessageWithMedia would return, or 0 on failure.
     */
    public long getCountAllMessageWithMedia(String threadId) {
        
        try {
            return cmDao.queryBuilder().orderBy("timestamp", false).where()
                    .eq("thread_id", threadId).and()
                    .eq("deleted", false).and()
                    .in("type", 11, 1001, 1003, 1004)
                    .countOf();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to get messages with Media by enThreadId = " + threadId, e);
        }
        return 0;
    }
    
    /**
     * Wraps each message in a DTO, keeping list order; a null input gives an empty list rather
     * than null.
     */
    protected List<ImageConversationMessageDto> getImageConvMessageDtoList(List<ConversationMessage> messages) {
        List<ImageConversationMessageDto> list = new ArrayList<ImageConversationMessageDto>();
        if (messages != null) {
            for (ConversationMessage cm : messages) {
                list.add(new ImageConversationMessageDto(cm));
            }
        }
        return list;
    }
    
    /**
     * Finds visible messages of one thread type whose text contains searchString as a substring
     * via SQL LIKE. When threadIdList is null every thread qualifies; otherwise only the listed
     * thread ids do.
     */
    public List<ConversationMessage> searchMessages(int threadType, String searchString, final Iterable<String> threadIdList) {
        TalkSGUtil.d("Search messages.");
        try {
            QueryBuilder<ConversationMessage, String> qb = cmDao.queryBuilder();
            // searchString is not escaped, so a % or _ inside it acts as a LIKE wildcard.
            Where<ConversationMessage, String> where = qb.where();
            where.eq("thread_type", threadType);
            
            where.and().eq("deleted", false);
            where.and().like("text", "%" + searchString + "%");
            
            if (threadIdList != null) {
                where.and().in("thread_id", threadIdList);
            }
            return where.query();
        } catch (Exception e) {
            // Any exception, not only SQLException, is caught and turned into a null result.
            TalkSGUtil.e("Fail to searchMessages by threadType = " + threadType + ", threadIds=" + threadIdList, e);
        }
        return null;
    }
}
