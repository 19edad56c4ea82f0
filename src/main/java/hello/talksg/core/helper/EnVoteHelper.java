/*
 * Keeps enterprise vote threads and their options in two ORMLite tables, where each option's
 * vote_id column holds its thread's id. Callers read threads by id, cid, enterprise and status,
 * and create options with running order numbers. Read state is tracked by comparing a thread's
 * last-read date with its last-updated date, which getUnreadEnVoteCountByEid counts. Query and
 * write methods catch SQLException themselves and report failure through null, 0 or -1 results.
 */
package hello.talksg.core.helper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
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

@EBean(scope = EBean.Scope.Singleton)
public class EnVoteHelper extends GenericContextHelper {

	@Bean
	protected DatabaseHelper dbHelper;
	@Bean
	protected VoteUtil voteUtil;

	private Dao<EnVoteThread, String> enVoteThreadDao;
	private Dao<EnVoteOption, Long> enVoteOptionDao;

	@AfterInject
	public void initialize() {
		try {
			enVoteThreadDao = dbHelper.getEnterpriseVoteThreadDao();
			enVoteOptionDao = dbHelper.getEnterpriseVoteOptionDao();
		} catch (SQLException e) {
			TalkSGUtil.e("Unable to get vote Daos", e);
		}
	}

	public EnVoteThread getVoteThreadById(String enVoteId) {
		EnVoteThread thread = null;
		try {
			thread = enVoteThreadDao.queryForId(enVoteId);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get vote by voteId = " + enVoteId, e);
		}
		return thread;
	}

	/**
	 * Returns the first thread whose cid column matches, or null when none matches or the query
	 * fails.
	 */
	public EnVoteThread getVoteThreadByCid(String enVoteCid) {
		EnVoteThread thread = null;
		try {
			thread = (EnVoteThread) enVoteThreadDao.queryBuilder().where()
					.eq("cid", enVoteCid).queryForFirst();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get vote by cid = " + enVoteCid, e);
		}
		return thread;
	}

	/**
	 * Threads of one enterprise with status -4, newest last_updated first because orderBy with
	 * false sorts descending. Returns null on error.
	 */
	public List<EnVoteThread> getDraftVotesByEidOrderByLastUpdated(
			String eid) {
		List<EnVoteThread> votes = null;
		try {
			Where<EnVoteThread, String> where = enVoteThreadDao
					.queryBuilder().orderBy("last_updated", false).where();
			where.and(
					where.eq("eid", eid),
					where.eq("status", -4));
			votes = where.query();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get all draft votes", e);
		}
		return votes;
	}

	/**
	 * Same ordering as the draft query, but keeps status 0 or -3, and logs the built SQL before
	 * running it. getUnreadEnVoteCountByEid counts over exactly this set.
	 */
	public List<EnVoteThread> getVotesByEidOrderByLastUpdated(
			String enNsId) {
		List<EnVoteThread> votes = null;
		try {
			QueryBuilder<EnVoteThread, String> queryBuilder = enVoteThreadDao
					.queryBuilder().orderBy("last_updated", false);
			Where<EnVoteThread, String> where = queryBuilder.where();
			where.and(
					where.eq("eid", enNsId),
					where.or(where.eq("status", 0),
							where.eq("status", -3)));
			TalkSGUtil.d(queryBuilder.toString());
			votes = where.query();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get all votes", e);
		}
		return votes;
	}

	public List<EnVoteOption> getVoteOptionsByVoteId(String enVoteId) {
		List<EnVoteOption> options = null;
		try {
			options = enVoteOptionDao.queryBuilder().where()
					.eq("vote_id", enVoteId).query();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get all vote options for voteId = " + enVoteId,
					e);
		}
		return options;
	}

	public EnVoteOption getVoteOptionById(Long id) {
		EnVoteOption option = null;
		try {
			option = enVoteOptionDao.queryForId(id);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get vote by id = " + id, e);
		}
		return option;
	}

	/**
	 * Returns the first option with this option_id, or null if none matches or the query fails.
	 */
	public EnVoteOption getVoteOptionByOptionId(String enVoteOptionId) {
		EnVoteOption option = null;
		List<EnVoteOption> options = null;
		try {
			options = enVoteOptionDao.queryBuilder().where()
					.eq("option_id", enVoteOptionId).query();
			if (options.size() > 0) {
				option = options.get(0);
			}
		} catch (SQLException e) {
			TalkSGUtil.e(
					"Fail to get all vote options with optionId = "
							+ enVoteOptionId, e);
		}
		return option;
	}

	/**
	 * Update thread last read time.
	 */
	public void updateUnreadStatus(String enVoteId) {
		// Expects the thread to exist. Making last-read equal to last-updated stops
		// getUnreadEnVoteCountByEid from counting it, since before() is false for equal dates.
		EnVoteThread thread = getVoteThreadById(enVoteId);
		thread.setLastRead(thread.getLastUpdated());
		createOrUpdateVoteThread(thread);
	}

	// update or create vote thread
	public void createOrUpdateVoteThread(EnVoteThread thread) {
		try {
			// A thread without a last-read date gets the cached user's last registration time, or
			// the current date when no user is cached, so this method never stores a null
			// last-read.
			if (thread.getLastRead() == null) {
				User user = TsCacheHelper_.getInstance_(context).getUser();
				thread.setLastRead(user != null ? user.getLastRegTime()
						: DateUtil.getCurrentDate());
			}
			enVoteThreadDao.createOrUpdate(thread);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create or update thread, vThread = " + thread, e);
		}
	}

	// create new vote option
	public EnVoteOption createVoteOption(String enVoteId, String text) {
		// Blank text after trimming creates nothing and returns null. The new option's order is
		// one past the number already stored, so with 3 existing options it gets 4.
		text = text.trim();
		if (text.length() == 0) {
			return null;
		}
		List<EnVoteOption> optionList = getVoteOptionsByVoteId(enVoteId);
		EnVoteOption option = new EnVoteOption();
		option.setVoteId(enVoteId);
		option.setText(text);
		option.setOptionId(voteUtil.getUniqueOptionId());
		option.setOrder(optionList.size() + 1);
		option.setResponders(new ArrayList<String>());
		createOrUpdateVoteOption(option);
		return option;
	}

	// create or update option
	public void createOrUpdateVoteOption(EnVoteOption option) {
		try {
			enVoteOptionDao.createOrUpdate(option);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create or update option, vOption = " + option,
					e);
		}
	}

	// update vote timestamp
	public void updateVoteTimeAndStatus(String enVoteId, Long timestamp,
			int status) {
		try {
			// get thread
			EnVoteThread vote = enVoteThreadDao.queryForId(enVoteId);
			// Created, updated and read dates all get the same instant, so the thread is not
			// counted as unread afterwards.
			Date date = DateUtil.getDateFromMillis(timestamp);

			vote.setCreatedDate(date);
			vote.setLastUpdated(date);
			vote.setLastRead(date);
			// set delivered flag true
			vote.setDelivered(true);

			vote.setStatus(status);
			enVoteThreadDao.update(vote);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to update vote time and status, voteId = " + enVoteId
					+ " timestamp = " + timestamp, e);
		}
	}

	// update vote last read time after viewed
	public int updateLastReadForVote(String enVoteId, Date readTime) {
		TalkSGUtil.i("update enVoteId = " + enVoteId + " lastRead = " + readTime);
		try {
			UpdateBuilder<EnVoteThread, String> builder = enVoteThreadDao
					.updateBuilder();
			builder.updateColumnValue("last_read", readTime);
			// With a null id no where clause is added, so every thread's last_read is set to
			// readTime. Returns the number of rows changed, or 0 on failure.
			if (enVoteId != null) {
				builder.where().eq("id", enVoteId);
			}
			return enVoteThreadDao.update(builder
					.prepare());
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to update lastRead for enVoteId = " + enVoteId
					+ ", date=" + readTime, e);
		} finally {
			// Runs on every path to drop objects the DAO cached, because the update statement
			// changes rows without touching those cached copies.
			enVoteThreadDao.clearObjectCache();
		}
		return 0;
	}

	// find vote options with given vote ID and option ID
	public List<EnVoteOption> findVoteOptionByVoteIdAndOptionId(String enVoteId,
			String enVoteOptionId) {
		// Returns a possibly empty list of options matching both ids, or null if the query fails.
		try {
			return enVoteOptionDao
					.queryBuilder().where().eq("vote_id", enVoteId).and()
					.eq("option_id", enVoteOptionId).query();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get vote option for voteId = " + enVoteId
					+ " and optionId = " + enVoteOptionId, e);
		}
		return null;
	}

	public List<EnVoteOption> createVoteOptions(String enVoteId,
			List<String> texts) {

		// If the vote already has options, they are returned unchanged and texts is ignored, so
		// repeated calls do not duplicate options.
		List<EnVoteOption> options = getVoteOptionsByVoteId(enVoteId);

		if (options != null && options.size() > 0) {
			return options;
		}

		options = new ArrayList<EnVoteOption>();

		EnVoteOption option = null;
		int index = 0;
		String text = null;

		for (int i = 0; i < texts.size(); i++) {
			text = texts.get(i).trim();
			if (text.length() == 0) {
				continue;
			}
			option = new EnVoteOption();
			option.setVoteId(enVoteId);
			option.setText(text);
			option.setOptionId(voteUtil.getUniqueOptionId());
			// index counts only kept texts, so texts "A", " ", "B" give orders 1 and 2 with no
			// gap.
			option.setOrder(++index);
			option.setResponders(new ArrayList<String>());
			createOrUpdateVoteOption(option);

			options.add(option);
		}
		return options;
	}

	public List<EnVoteThread> getAllPendingForInfoThreads() {
		List<EnVoteThread> votes = null;
		try {
			votes = enVoteThreadDao
					.queryBuilder()
					.where()
					.eq("status", -2)
					.query();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get awaiting_for_info enVotes", e);
		}
		return votes;
	}

	public void removeVoteAndOptionsById(String enVoteId) {
		try {
			enVoteThreadDao.deleteById(enVoteId);
			DeleteBuilder<EnVoteOption, Long> builder = enVoteOptionDao
					.deleteBuilder();
			Where<EnVoteOption, Long> where = builder.where();
			where.eq("vote_id", enVoteId);
			builder.delete();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to remove enVote and enVoteOptions with voteId = "
					+ enVoteId, e);
		}
	}

	public long getUnreadEnVoteCountByEid(String enNsId) {
		List<EnVoteThread> votes = getVotesByEidOrderByLastUpdated(enNsId);
		long count = 0;
		if (votes != null) {
			for (EnVoteThread thd : votes) {
				// A thread counts as unread when it was never read or its last read is earlier
				// than its last update; equal dates count as read.
				if (thd.getLastRead() == null || thd.getLastRead().before(thd.getLastUpdated())) {
					++count;
				}
			}
		}
		return count;
	}

	public List<EnVoteThread> getVotesByEnterpriseId(String eid) {
		List<EnVoteThread> votes = null;
		try {
			votes = enVoteThreadDao
					.queryBuilder()
					.where()
					.eq("eid", eid)
					.query();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get votes by enterprise id = " + eid, e);
		}
		return votes;
	}

	public int purgeVotesByEnterpriseId(String eid) {
		// Options go first, by the collected thread ids, and then the threads. Returns the number
		// of thread rows removed, or 0 if the lookup or the thread delete fails.
		List<EnVoteThread> votes = getVotesByEnterpriseId(eid);
		if (votes == null) {
			return 0;
		}

		Set<String> voteIds = new HashSet<String>(votes.size());
		for (EnVoteThread thd : votes) {
			voteIds.add(thd.getId());
		}

		deleteVoteOptionsByVoteIdSet(voteIds);

		try {
			return enVoteThreadDao.deleteIds(voteIds);
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int deleteVoteOptions(String... voteIds) {
		try {
			DeleteBuilder<EnVoteOption, Long> deleteBuilder = enVoteOptionDao
					.deleteBuilder();
			// Only the first id is used. With no arguments, as purgeAll calls it, no filter is
			// added and every option row is deleted. Returns the deleted count, or -1 on failure.
			if (voteIds.length > 0) {
				deleteBuilder.where().eq("vote_id", voteIds[0]);
			}
			return deleteBuilder.delete();
		} catch (SQLException e) {
			TalkSGUtil.e(
					"Fail to delete vote options from en vote "
							+ (voteIds.length > 0 ? "vowith ID = "
									+ voteIds[0] : "."), e);
		}
		return -1;
	}

	public int deleteVoteOptionByOptionId(String voteId, String optionId) {
		try {
			DeleteBuilder<EnVoteOption, Long> deleteBuilder = enVoteOptionDao
					.deleteBuilder();

			// in with a single value matches just that option_id within the given vote.
			deleteBuilder.where().eq("vote_id", voteId).and().in("option_id", optionId);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to delete vote option with option ID = " + optionId,
					e);
		}
		return -1;
	}

	/**
	 * Options are cleared before threads, the same order purgeVotesByEnterpriseId uses.
	 */
	public void purgeAll() {
		deleteVoteOptions();
		deleteAllThreads();
	}

	/**
	 * Delete all enterprise votes.
	 */
	public void deleteAllThreads() {
		try {
			DeleteBuilder<EnVoteThread, String> deletebuilder = enVoteThreadDao
					.deleteBuilder();
			// A delete builder without a where clause removes every thread row.
			deletebuilder.delete();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to delete all vote theads.", e);
		}
	}

	public int deleteVoteOptionsByVoteIdSet(Set<String> voteIds) {
		try {
			DeleteBuilder<EnVoteOption, Long> deleteBuilder = enVoteOptionDao
					.deleteBuilder();
			// Removes options whose vote_id is any member of the set. Returns the count, or -1 on
			// failure.
			deleteBuilder.where().in("vote_id", voteIds);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			TalkSGUtil.e(
					"Fail to delete vote options from a set of voteIds = "
							+ voteIds, e);
		}
		return -1;
	}

	/**
	 * Translate EnVoteOptions options to comma separated string.
	 */
	public String translateEnVoteOptionsToString(List<EnVoteOption> options) {
		StringBuilder sbOptions = new StringBuilder("");
		for (EnVoteOption op : options) {
			String str = op.getText();
			if (str.isEmpty()) {
				continue;
			}
			sbOptions.append(str).append(", ");
		}
		String ret = sbOptions.toString();
		// Each kept text is followed by ", " and the last two characters are then cut. So "Yes",
		// "", "No" yields "Yes, No", and a list with no text yields an empty string.
		return !ret.isEmpty() ? ret.substring(0, ret.length() - 2) : ret;
	}
}
