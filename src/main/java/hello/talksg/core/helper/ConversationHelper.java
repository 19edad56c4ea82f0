package hello.talksg.core.helper;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import hello.talksg.entity.Contact;
import hello.talksg.entity.ConversationSearchData;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Shared singleton. The DAOs are filled once in initialize(), after injection. On SQLException the
 * error is only logged and the DAO fields stay null.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ConversationHelper
		extends BaseConversationHelper {

	@Bean
	protected DatabaseHelper dbHelper;

	private Dao<ConversationThread, String> threadDao;
	private Dao<EnConversationThread, String> enctDao;
	@Bean protected ContactHelper contactHelper;

	@AfterInject
	public void initialize() {
		try {
			threadDao = dbHelper.getThreadDao();
			cmDao = dbHelper.getMessageDao();
			enctDao = dbHelper.getEnterpriseConversationThreadDao();
		} catch (SQLException e) {
			TalkSGUtil.e("Unable to get ThreadDao or MessageDao",e);
		}
	}

	/**
	 * Returns false when no message has this id or on SQL error. The message row is written before
	 * its thread, so if the thread update fails the new time and status are already stored, yet
	 * false is returned.
	 */
	public boolean updateMessageTimeAndStatus(String msgId, long timestampInMillis, int status) {
		try {
			ConversationMessage msg = cmDao.queryForId(msgId);
			if ( msg != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(timestampInMillis);
				Date msgTime = calendar.getTime();
				msg.setTimestamp(msgTime);
				msg.setDeliveryStatus(status);//update the delivery status
				cmDao.update(msg);
				updateThreadTimeAndStatus(msg.getThreadId(), msgTime);
				return true;
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to update messageTime, msgId = " + msgId + ", time = " + timestampInMillis, e);
		}
		return false;
	}

	/**
	 * Unknown thread id is a no-op. SQLException goes to the caller.
	 */
	public void updateThreadTimeAndStatus(String threadId, Date lastUpdated) throws SQLException {
		ConversationThread thread = threadDao.queryForId(threadId);
		if (thread != null) {
			thread.setLastUpdated(lastUpdated);
			// lastRead equals lastUpdated, so a message just sent or received never counts as
			// unread.
			thread.setLastRead(thread.getLastUpdated());//as a newly message send/receive mean we have read this thread;
			threadDao.update(thread);
		}
	}

	/**
	 * Get all active top-level threads sorted by last_updated column, newest first
	 * @return the threads, or null on failure
	 */
	public List<ConversationThread> getAllThreadsOrderByLastUpdated() {
		List<ConversationThread> allThreads = null;
		try {
			// Passing false to orderBy sorts descending. status 0 with a null pid keeps only
			// active top-level threads.
			allThreads = threadDao.queryBuilder().orderBy("last_updated", false)
					.where().eq("status", 0)
					.and().isNull("pid")
					.query();

		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get all threads order by last updated", e);
		}
		return allThreads;
	}


	/**
	 * @param threadId
	 * @return The earliest message
	 */
	public ConversationMessage getEarliestMessageForThreadId(String threadId) {
		return getFirstMessageForThreadId(threadId, true);
	}

	/**
	 * @param threadId
	 * @return The latest message
	 */
	public ConversationMessage getLatestMessageForThreadId(String threadId) {
		return getFirstMessageForThreadId(threadId, false);
	}

	/**
	 * @param threadId
	 * @return The total number of unread message
	 */
	public long getUnreadCountForThreadId(String threadId) {
		try {
			ConversationThread thread = threadDao.queryForId(threadId);
			if (thread != null) {
				return getUnreadCountForThreadId(threadId, thread.getLastRead());
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get unreadCount for threadId = " + threadId, e);
		}
		return 0;
	}

	/**
	 * Update the {@link ConversationThread#getLastRead()} for the specified
	 * thread
	 *
	 * @param threadId
	 *            The threadID. If it is null, all threads will be updated
	 * @param date
	 *            the date to be updated as lastRead
	 * @return the number of rows updated
	 */
	public int updateLastReadForThread(String threadId, Date date) {
		try {
			UpdateBuilder<ConversationThread, String> ub = threadDao.updateBuilder();
			ub.updateColumnValue("last_read", date);
			// With a null threadId no where clause is added, so every thread row gets this
			// lastRead.
			if (threadId != null) {
				ub.where().eq("id", threadId);
			}
			PreparedUpdate<ConversationThread> pu = ub.prepare();
			return threadDao.update(pu);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to update lastRead for threadId = " + threadId + ", date=" + date, e);
		} finally {
			// The prepared update bypasses cached objects, so the cache is cleared even on
			// failure. Otherwise later queryForId calls could hand back the old lastRead.
			threadDao.clearObjectCache();
		}
		return 0;
	}


	public ConversationThread getThreadById(String threadId) {
		try {
			return threadDao.queryForId(threadId);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get thread by id = " + threadId, e);
		}
		return null;
	}

	/**
	 * Create the thread in the database. Update it if exists
	 * @param thread thread to update
	 */
	public void createOrUpdateThread(ConversationThread thread) {
		try {
			// A new thread with no lastRead starts at the user's last registration time, or now if
			// there is no cached user. Messages older than that mark count as read.
			if (thread.getLastRead() == null) {
				User user = TsCacheHelper_.getInstance_(context).getUser();
				thread.setLastRead(user != null? user.getLastRegTime() : DateUtil.getCurrentDate());
			}
			threadDao.createOrUpdate(thread);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create or update thread, ct = " + thread, e);
		}
	}

	/**
	 * 1. Set the lastRead of this conversation to now
	 * 2. Clear the previous subject
	 * @param cid conversation identifier
	 */
	public void updateUnreadStatus(String cid) {
		try {
			ConversationThread convThread = getThreadById(cid);
			if (convThread == null) {
				return;
			}
			// Setting lastRead to now brings this thread's unread count to zero.
			convThread.setLastRead(DateUtil.getCurrentDate());
			if (convThread.getPrevSubject() != null) {
				convThread.setPrevSubject(null);
			}
			threadDao.update(convThread);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to update unread status for thread, id = " + cid, e);
		}
	}


	/**
	 * Search the most recent conversation with an empty subject whose participants
	 * match the receivers, sorted by last_updated
	 * @param receivers List of receivers
	 * @param convSubject Conversation Subject (Name), not used
	 * @return conversation thread
	 */
	public ConversationThread getOldEmptySubjectThread(List<Contact> receivers, String convSubject) {
		try {
			QueryBuilder<ConversationThread, String > queryBuilder = threadDao.queryBuilder();
			queryBuilder.orderBy("last_updated", false);
			// convSubject is ignored; threads match only on an empty subject and their
			// participants. The newest match wins.
			queryBuilder.where().eq("subject", "");

			// The iterator holds a database cursor, so it is closed in finally, including on the
			// early return.
			CloseableIterator<ConversationThread> iterator = threadDao.iterator(queryBuilder.prepare());
			if(iterator != null) {
				try {
					while(iterator.hasNext()) {
						ConversationThread thread = iterator.next();
						List<Contact> participants = contactHelper.shrinkGroupAndRecipientsKeepMyself(thread.getGroupIds(), thread.getRecipients());
						// Participants include the current user, so receivers may equal them or be
						// one fewer. Example: me, A and B give 3 participants; receivers [A, B]
						// (size 2) still match. containsAll relies on Contact equality.
						if ((participants.size() == receivers.size()) ||  (receivers.size() == participants.size() - 1)) {
							if(participants.containsAll(receivers)) {
								return thread;
							}
						}
					}
				} finally {
					iterator.close();
				}
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to getOldEmptySubjectEnThreadId order by last updated", e);
		}
		return null;
	}

	/**
	 * @return total unREad message count
	 */
	public long getAllUnreadMessageCount() {
		long unreadCount = 0;
		// One unread query per active top-level thread.
		for (ConversationThread thread : getAllThreadsOrderByLastUpdated()) {
			unreadCount += getUnreadCountForThreadId(thread.getId());
		}
		return unreadCount;
	}

	/**
	 * @param threadIdsSet
	 * @return The number of threads deleted
	 */
	public int deleteThreadsByIdSet(Set<String> threadIdsSet) {
		try {
			DeleteBuilder<ConversationThread, String> deleteBuilder = threadDao.deleteBuilder();
			deleteBuilder.where().in("id", threadIdsSet);
			// Returns the number of rows deleted, or -1 on SQL error.
			return deleteBuilder.delete();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to delete messages from threadIdSet with size = " + threadIdsSet.size(), e);
		}
		return -1;
	}

	/**
	 * remove all conversations with this contact as participants
	 * @param contactId contact identifier
	 * @return The number of conversations deleted
	 */
	public int removeConversationsByContactId(String contactId) {
		// Substring match over the stored recipients text. SelectArg binds the pattern as a
		// parameter rather than inlining it.
		String marker = "%"+contactId+"%";
		try {
			List<ConversationThread> all = threadDao.queryBuilder().where().like("recipients", new SelectArg(marker)).query();
			if (all == null) {
				return 0;
			}
			Set<String> idSet = new HashSet<String>(all.size());
			for(ConversationThread t : all) {
				idSet.add(t.getId());
			}

			/* remove all messages of conversations */
			removeMessagesByThreadIds(idSet);

			/* remove all conversations */
			return deleteThreadsByIdSet(idSet);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to delete conversations with recipient " + contactId, e);
		}
		return -1;
	}

	/**
	 * remove all conversations
	 * @return True if successful
	 */
	public boolean removeAllConversations() {
		try {
			// Threads are deleted before messages with no shared transaction. If the message
			// delete fails, the threads are already gone and false is returned.
			threadDao.deleteBuilder().delete();
			cmDao.deleteBuilder().delete();
			return true;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to delete all conversations", e);
		}
		return false;
	}

	/**
	 * Search personal messages matching the text
	 * @param searchText text to search for
	 * @return the search result, grouped under "CONVERSATIONS"
	 */
	public ConversationSearchData searchConversation(String searchText){
		ConversationSearchData cData = new ConversationSearchData();
		HashMap<String, List<ConversationMessage>> listDataChild;
		listDataChild = new HashMap<String, List<ConversationMessage>>();
		listDataChild.put("CONVERSATIONS", new ArrayList<ConversationMessage>());

		try {
			List<ConversationMessage> personalConversations = this.searchMessages(0,searchText,null);
			// The header is added only when there are results, so an empty search or any exception
			// yields data with no header.
			if(personalConversations != null && !personalConversations.isEmpty()) {
				listDataChild.put("CONVERSATIONS", personalConversations);
				cData.getListDataHeader().add("CONVERSATIONS");
				cData.getListDataChild().put("CONVERSATIONS", listDataChild.get("CONVERSATIONS"));
			}
		} catch (Exception e) {
			TalkSGUtil.e("Fail to get personal messages by search text = " + searchText, e);
		}

		return cData;
	}

}
