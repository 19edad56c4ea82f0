/*
 * Singleton bean over the ContactEntry table: after injection it takes the DAO from
 * DatabaseHelper. It then serves queries for verified and type-0 entries and deletes unverified or
 * all entries. Failures are logged and reported as null or -1 rather than thrown.
 */
package hello.talksg.core.helper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import hello.talksg.entity.dao.ContactEntry;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ContactEntryHelper extends GenericContextHelper {

	@Bean
	protected DatabaseHelper dbHelper;
	
	private Dao<ContactEntry, Long> contactEntryDao;

	public ContactEntryHelper() {
		super();
	}

	/**
	 * Called once dbHelper is set. If getting the DAO fails, contactEntryDao stays null and later
	 * calls throw NullPointerException past their SQLException handlers.
	 */
	@AfterInject
	public void initialize() {
		try {
			contactEntryDao = dbHelper.getContactEntryDao();
			TalkSGUtil.i("contactEntryDao=" + contactEntryDao);
		} catch (SQLException e) {
			TalkSGUtil.e("Unable to get ContactEntryDao", e);
		}
	}
	
	/**
	 * Collects the contact id of each verified entry into a set, so an id on several entries
	 * appears once. Returns an empty set when none are verified and null on failure.
	 */
	public Set<String> getAllVerifiedContactEntryStrings() {
		try {
			List<ContactEntry> entryList = this.contactEntryDao.queryBuilder().where().eq("verified", true).query();
			Set<String> entryValsSet = new HashSet<>();
			for (ContactEntry entry : entryList){
				entryValsSet.add(entry.getContactId());
			}
			return entryValsSet;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get all verified contactEntry strings", e);
		}
		return null;
	}
	
	/**
	 * Returns entries whose type column is 0, or null on failure.
	 */
	public List<ContactEntry> getAllMobileEntry() {
		try {
			return this.contactEntryDao.queryBuilder().where().eq("type", 0).query();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get primary mobile contactEntry", e);
		}
		return null;
	}
	
	public void removeAllUnverifiedContactEntryStrings() {
		try {
			DeleteBuilder<ContactEntry, Long> db = this.contactEntryDao.deleteBuilder();
			db.where().eq("verified", false);
			db.delete();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to delete all unverified contactEntry strings", e);
		}
	}
	
	/**
	 * Deletes every row and returns how many were removed, or -1 on failure.
	 */
	public int purgeAll(){
	    try {
            return this.contactEntryDao.deleteBuilder().delete();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to delete all contact entries", e);
        }
	    return -1;
	}

}
