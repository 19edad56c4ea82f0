/*
 * Keeps the local enterprise directory and the user's favourites in the database through ORMLite
 * DAOs: namespaces, contacts, groups, group-contact and group-group links, roles, filters, top
 * groups, linked contacts, favourite recipients with their role labels, aliases, and pending
 * processes. initialize fetches every DAO from the injected database helper after injection, and
 * every other method reads those shared fields, so it must have run first. Most methods catch
 * SQLException, log it and return null, 0, false or a possibly partial list instead of throwing.
 * Recipients move between objects and compact "groupId/role1;role2[/filterId]" strings. Top-level
 * favourites keep a dense order sequence, which is maintained by shifting neighbouring rows
 * whenever one is added, moved or deleted.
 */
package hello.talksg.core.helper;

import android.util.Pair;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import hello.talksg.entity.Contact;
import hello.talksg.entity.comparator.EnGroupByNameComparator;
import hello.talksg.entity.dao.enterprise.EnAlias;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnFavRecipRole;
import hello.talksg.entity.dao.enterprise.EnFavouriteRecipient;
import hello.talksg.entity.dao.enterprise.EnFilter;
import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnGGLink;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnPendingProcess;
import hello.talksg.entity.dao.enterprise.EnRole;
import hello.talksg.entity.dao.enterprise.EnTopGroup;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseFavouriteRecipientDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContact;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.enterprise.EnPendingProcessExtraInfo;
import hello.talksg.util.EnLinkContactComparator;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Singleton scope means one instance and one set of DAO fields serve every caller in the app.
 */
@EBean(scope = EBean.Scope.Singleton)
public class EnContactHelper extends GenericContextHelper {
	/**
	 * Injected helper that supplies every DAO assigned in initialize.
	 */
	@Bean
	DatabaseHelper dbHelper;

	/**
	 * Keyed by the String namespace id, unlike the other DAOs, which use Long keys.
	 */
	private Dao<EnNameSpace, String> enNsDao;
	private Dao<EnContact, Long> enContactDao;
	private Dao<EnGroup, Long> enGroupDao;
	private Dao<EnGCLink, Long> enGCLinkDao;
	private Dao<EnGGLink, Long> enGGLinkDao;
	private Dao<EnRole, Long> enRoleDao;
	private Dao<EnFilter, Long> enFilterDao;
	private Dao<EnTopGroup, Long> enTopGroupDao;
	/**
	 * Linked-contact rows; getEnTopLinkedContact reads those with type 1 from here.
	 */
	private Dao<EnterpriseLinkedContact, Long> enLinkedContactDao;
	private Dao<EnFavouriteRecipient, Long> enFavouriteRecipDao;
	private Dao<EnAlias, Long> enAliasDao;
	// Contact table
	private Dao<Contact, Long> contactDao;
	/**
	 * Role labels attached to favourite group recipients, matched by en_fav_recip_id.
	 */
	private Dao<EnFavRecipRole, Long> enRecipRoleLabelDao;
	/**
	 * Pending process rows; their extra-info children point back to them through process_id.
	 */
	private Dao<EnPendingProcess, Long> enPendingProcessDao;
	private Dao<EnPendingProcessExtraInfo, Long> enPendingProcessExtraInfoDao;

	/**
	 * Runs after injection and before any DAO is used. If one getter throws, the remaining fields
	 * stay null and the error is only logged. getAllEnterpriseNameSpace calls this again when
	 * enNsDao is still null.
	 */
	@AfterInject
	public void initialize() {
		try {
			enNsDao = dbHelper.getEnterpriseNameSpaceDao();
			enContactDao = dbHelper.getEnterpriseContactDao();
			enGroupDao = dbHelper.getEnterpriseGroupDao();
			enGCLinkDao = dbHelper.getEnterpriseGCLinkDao();
			enGGLinkDao = dbHelper.getEnterpriseGGLinkDao();
			enRoleDao = dbHelper.getEnterpriseRoleDao();
			enTopGroupDao = dbHelper.getEnterpriseTopGroupDao();
			enFilterDao = dbHelper.getEnterpriseFilterDao();
			enLinkedContactDao = dbHelper.getEnterpriseLinkedContactDao();
			enFavouriteRecipDao = dbHelper.getEnterpriseFavouriteRecipientDao();
			enRecipRoleLabelDao = dbHelper.getEnterpriseFavRecipRolesDao();
			enAliasDao = dbHelper.getEnterpriseAliasDao();
			contactDao = dbHelper.getContactDao();
			enPendingProcessDao = dbHelper.getEnPendingProcessDao();
			enPendingProcessExtraInfoDao = dbHelper
					.getEnPendingProcessExtraInfoDao();
		} catch (SQLException e) {
			TalkSGUtil.e("Unable to get enterprise DAOs", e);
		}
	}

	// ------------------------------ Getters
	public Dao<EnContact, Long> getEnContactDao() {
		return enContactDao;
	}

	public Dao<EnGroup, Long> getEnGroupDao() {
		return enGroupDao;
	}

	public Dao<EnGCLink, Long> getEnGCLinkDao() {
		return enGCLinkDao;
	}

	public Dao<EnGGLink, Long> getEnGGLinkDao() {
		return enGGLinkDao;
	}

	/**
	 * The parent row is created first so its generated id exists before each extra-info row is
	 * linked to it with setEnPendingProcess. A null list stores the process alone. Each create
	 * runs on its own, so an exception partway leaves the process and the earlier extras stored.
	 */
	public void createProcess(EnPendingProcess process,
			List<EnPendingProcessExtraInfo> pInfoList) {
		try {
			TalkSGUtil.d("createOrUpdateEnPendingProcess EnPendingProcess -> "
					+ process);
			enPendingProcessDao.create(process);
			if (pInfoList != null) {
				for (EnPendingProcessExtraInfo pInfo : pInfoList) {
					pInfo.setEnPendingProcess(process);
					enPendingProcessExtraInfoDao.create(pInfo);
				}
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Failed to createOrUpdateProcess.", e);
		}
	}

	/**
	 * Removes only the process row; deletePendingProcess also removes its extra-info rows first.
	 */
	public void deleteProcess(EnPendingProcess process) {
		try {
			TalkSGUtil.d("deleteProcess EnPendingProcess -> " + process);
			enPendingProcessDao.delete(process);
		} catch (SQLException e) {
			TalkSGUtil.e("Failed to deleteProcess.", e);
		}
	}

	/**
	 * All three conditions are ANDed together. Returns the first match, or null both when nothing
	 * matches and on a database error.
	 */
	public EnPendingProcess findProcess(String enNsId, String parentGroupId,
			int type) {
		try {
			TalkSGUtil.d(String.format(
					"findProcess eid=%s, parentId=%s, type=%s", enNsId,
					parentGroupId, type));
			QueryBuilder<EnPendingProcess, Long> pQb = enPendingProcessDao
					.queryBuilder();
			Where<EnPendingProcess, Long> where = pQb.where();
			where.eq("en_ns_id", enNsId);
			where.and().eq("parent_id", parentGroupId);
			where.and().eq("type", type);
			return pQb.queryForFirst();
		} catch (SQLException e) {
			TalkSGUtil.e("Failed to findProcess.", e);
		}
		return null;
	}

	/**
	 * Only the first vararg is used as a parent filter. With none, every group process in the
	 * namespace is returned. Rows are sorted ascending on the "process" column, and null is
	 * returned on error, unlike the empty list returned for no matches.
	 */
	public List<EnPendingProcess> getAllGroupProcess(String enNsId,
			String... parentGroupIds) {
		try {
			TalkSGUtil.d("getAllGroupProcess eid=" + enNsId + ", parentGroupId="
					+ parentGroupIds);
			QueryBuilder<EnPendingProcess, Long> pQb = enPendingProcessDao
					.queryBuilder();
			pQb.orderBy("process", true);
			Where<EnPendingProcess, Long> where = pQb.where();
			where.eq("en_ns_id", enNsId);
			if (parentGroupIds.length > 0) {
				where.and().eq("parent_id", parentGroupIds[0]);
			}
			// Group processes only
			where.and().eq("type", 1);
			return where.query();
		} catch (SQLException e) {
			TalkSGUtil.e("Failed to findProcess.", e);
		}
		return null;
	}

	/**
	 * Children are deleted by process_id before the parent, so no extra-info row is left pointing
	 * at a removed process.
	 */
	public void deletePendingProcess(EnPendingProcess process) {
		try {
			DeleteBuilder<EnPendingProcessExtraInfo, Long> deleteBuilder = enPendingProcessExtraInfoDao
					.deleteBuilder();
			deleteBuilder.where().eq("process_id", process.getId());
			deleteBuilder.delete();
			enPendingProcessDao.delete(process);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to remove enPendingProcess = " + process, e);
		}
	}

	// ------------------------------ Operations
	public EnNameSpace createEnterpriseNameSpace(EnNameSpace enNs) {
		try {
			return enNsDao.createIfNotExists(enNs);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create enNs, enNs = " + enNs, e);
			return null;
		}
	}

	/**
	 * Returns the number of rows deleted: 0 when the id is absent and also on error.
	 */
	public int removeEnterpriseNameSpace(String enNsId) {
		try {
			return enNsDao.deleteById(enNsId);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to remove enNs, enNsId = " + enNsId, e);
			return 0;
		}
	}

	public int updateEnterpriseNameSpace(EnNameSpace enNs) {
		try {
			return enNsDao.update(enNs);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to update enNs, enNs = " + enNs, e);
			return 0;
		}
	}

	public EnNameSpace getEnterpriseNameSpace(String enNsId) {
		try {
			return enNsDao.queryForId(enNsId);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnterpriseNameSpace by enNsId = "
					+ enNsId, e);
			return null;
		}
	}

	/**
	 * Re-runs initialize when the DAOs were never set, then lists namespaces sorted by name
	 * ascending. Null on error.
	 */
	public List<EnNameSpace> getAllEnterpriseNameSpace() {
		try {
			if (enNsDao == null) {
				this.initialize();
			}
			return enNsDao.queryBuilder().orderBy("name", true).query();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get all EnterpriseNameSpace", e);
			return null;
		}
	}

	public EnContact createEnterpriseContact(EnContact enContact) {
		try {
			return enContactDao.createIfNotExists(enContact);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create enContact, enContact = " + enContact,
					e);
			return null;
		}
	}

	/**
	 * Returns rows deleted, or 0 on error; the other remove methods follow the same pattern.
	 */
	public int removeEnterpriseContact(EnContact enContact) {
		try {
			return enContactDao.delete(enContact);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to remove enContact, enContact = " + enContact,
					e);
			return 0;
		}
	}

	public EnGroup createEnterpriseGroup(EnGroup enGroup) {
		try {
			return enGroupDao.createIfNotExists(enGroup);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create enGroup, enGroup = " + enGroup, e);
			return null;
		}
	}

	/**
	 * This overload takes an EnGroup and deletes it from the group table.
	 */
	public int removeEnterpriseContact(EnGroup enGroup) {
		try {
			return enGroupDao.delete(enGroup);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to remove enGroup, enGroup = " + enGroup, e);
			return 0;
		}
	}

	public EnGCLink createEnterpriseGCLink(EnGCLink enGCLink) {
		try {
			return enGCLinkDao.createIfNotExists(enGCLink);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create enGCLink, enLink = " + enGCLink, e);
			return null;
		}
	}

	public int removeEnterpriseGCLink(EnGCLink enGCLink) {
		try {
			return enGCLinkDao.delete(enGCLink);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to remove enGCLink, enLink = " + enGCLink, e);
			return 0;
		}
	}

	public EnGGLink createEnterpriseGGLink(EnGGLink enGGLink) {
		try {
			return enGGLinkDao.createIfNotExists(enGGLink);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create enGGLink, enLink = " + enGGLink, e);
			return null;
		}
	}

	public int removeEnterpriseGGLink(EnGGLink enGGLink) {
		try {
			return enGGLinkDao.delete(enGGLink);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to remove enGGLink, enLink = " + enGGLink, e);
			return 0;
		}
	}

	public EnTopGroup createEnterpriseTopGroup(EnTopGroup enTopGroup) {
		try {
			return enTopGroupDao.createIfNotExists(enTopGroup);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create enTopGroup, enTopGroup = "
					+ enTopGroup, e);
			return null;
		}
	}

	public int removeEnterpriseTopGroup(EnTopGroup enTopGroup) {
		try {
			return enTopGroupDao.delete(enTopGroup);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to remove enTopGroup, enTopGroup = "
					+ enTopGroup, e);
			return 0;
		}
	}

	public EnterpriseLinkedContact createEnterpriseLinkedContact(
			EnterpriseLinkedContact enLinkedContact) {
		try {
			return enLinkedContactDao.createIfNotExists(enLinkedContact);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create enTopGroup, enLinkedContact = "
					+ enLinkedContact, e);
			return null;
		}
	}

	/**
	 * This overload takes a linked contact and deletes it from the linked-contact table.
	 */
	public int removeEnterpriseTopGroup(EnterpriseLinkedContact enLinkedContact) {
		try {
			return enLinkedContactDao.delete(enLinkedContact);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to remove enLinkedContact, enLinkedContact = "
					+ enLinkedContact, e);
			return 0;
		}
	}

	public EnRole createEnterpriseRole(EnRole enRole) {
		try {
			return enRoleDao.createIfNotExists(enRole);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create enRole, enRole = " + enRole, e);
			return null;
		}
	}

	public int removeEnterpriseRole(EnRole enRole) {
		try {
			return enRoleDao.delete(enRole);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to remove enRole, enRole = " + enRole, e);
			return 0;
		}
	}

	public EnFilter createEnterpriseFilter(EnFilter enFilter) {
		try {
			return enFilterDao.createIfNotExists(enFilter);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create enFilter, enFilter = " + enFilter, e);
			return null;
		}
	}

	/**
	 * Several rows may match; only the first is returned. Null when none match or on error.
	 */
	public EnContact getEnContact(String enNsId, String contactId) {
		try {
			List<EnContact> enContacts = enContactDao
					.queryBuilder()
					.where()
					.eq("en_ns_id", enNsId)
					.and()
					.eq("contact_id", contactId)
					.query();
			if (enContacts != null && enContacts.size() > 0) {
				return enContacts.get(0);
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnContact by enNsId = " + enNsId
					+ " and contactId = " + contactId, e);
		}
		return null;
	}

	/**
	 * Only four columns are selected, so the other fields of each EnContact stay at their
	 * defaults. Rows are streamed through a wrapped iterable instead of being loaded at once. A
	 * contact adds entries only when its linked-contact list is non-empty. Returns null on
	 * SQLException, otherwise the list, possibly empty.
	 */
	public List<EnterpriseLinkedContactDuo> getEnLinkedContactDuosByEid(
			String enNsId) {
		long time = System.currentTimeMillis();
		List<EnterpriseLinkedContactDuo> enLinkedContacts = new ArrayList<EnterpriseLinkedContactDuo>();
		try {
			// Create query
			QueryBuilder<EnContact, Long> queryBuilder = enContactDao
					.queryBuilder();
			queryBuilder.selectColumns("id", "name", "contact_id",
					"linked_contact_list");
			queryBuilder.where().eq("en_ns_id", enNsId);

			// Query in a loop
			PreparedQuery<EnContact> pQuery = queryBuilder.prepare();
			CloseableWrappedIterable<EnContact> iterable = enContactDao
					.getWrappedIterable(pQuery);
			try {
				for (EnContact enContact : iterable) {
					// Get each recipient record
					if (enContact.getLinkedContactList().size() > 0) {
						addEnLinkedContactDuos(enLinkedContacts,
								enContact.getLinkedContactList(), enNsId,
								enContact.getContactId(), enContact.getName());
					}
				}
			} finally {
				// Close the iterator
				iterable.close();
				// Reset the DB Query instance
				queryBuilder.clear();
				// Reset the Cache
				enContactDao.clearObjectCache();
			}

		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get getEnLinkedContactDuosByEid = " + enNsId);
			return null;
		}
		TalkSGUtil.d("Time elapsed by getEnLinkedContactDuosByEid(" + enNsId
				+ ") = " + (System.currentTimeMillis() - time));
		return enLinkedContacts;
	}

	/**
	 * Emits one duo per linked contact, pairing the source contact's id and name with the linked
	 * contact's id and label. A source contact with no group-contact link in the namespace adds
	 * nothing. Example: contact A linked to B and C, with one group link, adds (A,B) and (A,C).
	 */
	private void addEnLinkedContactDuos(
			List<EnterpriseLinkedContactDuo> enLinkedContactDuos,
			List<EnterpriseLinkedContact> enLinkedContacts, String enNsId,
			String contactId, String contactName) {
		List<EnGCLink> enGCLinks = getGCLinksByContact(enNsId, contactId);
		if (enGCLinks == null || enGCLinks.size() == 0) {
			return;
		}
		for (EnterpriseLinkedContact enLinkedContact : enLinkedContacts) {
			EnterpriseLinkedContactDuo enLinkedContactDuo = new EnterpriseLinkedContactDuo(
					contactId, contactName, enLinkedContact.getContactId(),
					enLinkedContact.getLabel());
			enLinkedContactDuos.add(enLinkedContactDuo);
		}
	}

	/**
	 * With registered true, every contact in the namespace is first set unregistered, so the given
	 * ids become the full registered set. Example: a, b, c all registered and a call with {a}
	 * leaves only a registered. With false, only the listed ids change. Returns rows updated, or 0
	 * on error. The object cache is cleared in finally so cached contacts do not keep an old
	 * registered flag.
	 */
	public int updateEnContactRegStatus(String enNsId, Set<String> contactIds,
			boolean registered) {
		long time = System.currentTimeMillis();
		try {
			if (registered) {
				resetEnContactRegStatus(enNsId);
			}
			UpdateBuilder<EnContact, Long> upBuilder = enContactDao
					.updateBuilder();
			upBuilder.where().eq("en_ns_id", enNsId).and()
					.in("contact_id", contactIds);

			upBuilder.updateColumnValue("registered", registered);

			return upBuilder.update();
		} catch (SQLException e) {
			TalkSGUtil
					.i("updateEnContactRegStatus failed. contactId = "
							+ contactIds);
		} finally {
			enContactDao.clearObjectCache();
			TalkSGUtil
					.i("updateEnContactRegStatus time elapsed = "
							+ (System.currentTimeMillis() - time) + ", eid="
							+ enNsId);
		}
		return 0;
	}

	/**
	 * Throws instead of logging, so a failed reset aborts the update in updateEnContactRegStatus.
	 */
	private void resetEnContactRegStatus(String enNsId) throws SQLException {
		UpdateBuilder<EnContact, Long> reUpBuilder = enContactDao
				.updateBuilder();
		reUpBuilder.where().eq("en_ns_id", enNsId);
		reUpBuilder.updateColumnValue("registered", false);
		reUpBuilder.update();
	}

	public EnGroup getEnGroup(String enNsId, String groupId) {
		try {
			List<EnGroup> enGroups = enGroupDao.queryBuilder()
					.where().eq("en_ns_id", enNsId)
					.and().eq("group_id", groupId).query();
			if (enGroups != null && enGroups.size() > 0) {
				return enGroups.get(0);
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnGroup by enNsId = " + enNsId
					+ " and groupId = " + groupId, e);
		}
		return null;
	}
	
	/**
	 * setCountOf turns the prepared query into a row count. Returns 0 on error.
	 */
	public Long getEnGroupCount(String enNsId) {
		try {
			QueryBuilder<EnGroup, Long> builder = enGroupDao
					.queryBuilder();
			builder.setCountOf(true);
			builder.where().eq("en_ns_id", enNsId);
			return enGroupDao.countOf(builder.prepare());
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnGroup count by enNsId = " + enNsId, e);
		}
		return 0L;
	}

	public EnRole getEnRole(String enNsId, String roleName) {
		try {
			List<EnRole> enRoles = enRoleDao.queryBuilder().where()
					.eq("en_ns_id", enNsId).and().eq("role", roleName).query();
			if (enRoles != null && enRoles.size() > 0) {
				return enRoles.get(0);
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnRole by enNsId = " + enNsId
					+ " and role = " + roleName, e);
		}
		return null;
	}

	public EnFilter getEnFilter(String enNsId, String filterId) {
		try {
			List<EnFilter> enFilters = enFilterDao.queryBuilder().where()
					.eq("en_ns_id", enNsId).and().eq("filter_id", filterId)
					.query();
			if (enFilters != null && enFilters.size() > 0) {
				return enFilters.get(0);
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnterpriseFilter by enNsId = " + enNsId
					+ " and filterId = " + filterId, e);
		}
		return null;
	}

	/**
	 * Runs a raw MAX(id) over the namespace's roles and reads the first column of the first row.
	 * With no roles, MAX yields NULL, so the result stays 0. Example: role ids 3 and 7 give 7. The
	 * value is parsed as an int, then widened to long.
	 */
	public long getMaxRoleId(String enNsId) {
		long result = 0;
		try {
			QueryBuilder<EnRole, Long> queryBuilder = enRoleDao.queryBuilder();
			queryBuilder.selectRaw("MAX(`id`)");
			queryBuilder.where().eq("en_ns_id", enNsId);
			String[] maxIds = enRoleDao
					.queryRaw(queryBuilder.prepareStatementString()).getResults()
					.get(0);
			if (maxIds != null && maxIds.length != 0 && maxIds[0] != null) {
				result = Integer.parseInt(maxIds[0]);
			}
			return result;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnRole by enNsId = " + enNsId, e);
			return 0;
		}
	}

	/**
	 * Sorted by role name ascending. Null on error.
	 */
	public List<EnRole> getAllEnRoles(String enNsId) {
		try {
			QueryBuilder<EnRole, Long> queryBuilder = enRoleDao.queryBuilder();
			queryBuilder.where().eq("en_ns_id", enNsId);
			queryBuilder.orderBy("role", true);
			return queryBuilder.query();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnRole by enNsId = " + enNsId, e);
			return null;
		}
	}

	/**
	 * Sorted by filter name ascending. Null on error.
	 */
	public List<EnFilter> getAllEnFilters(String enNsId) {
		try {
			QueryBuilder<EnFilter, Long> queryBuilder = enFilterDao
					.queryBuilder();
			queryBuilder.where().eq("en_ns_id", enNsId);
			queryBuilder.orderBy("name", true);
			return queryBuilder.query();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnterpriseFilter by enNsId = " + enNsId,
					e);
			return null;
		}
	}

	/**
	 * Get user admin groups
	 */
	public List<EnGroup> getEnAdminGroups(String enNsId) {
		// Only groups flagged my_group are returned, and each one gets its parent-admin flag and
		// path.
		try {
			List<EnGroup> enGroups = enGroupDao.queryBuilder().where()
					.eq("en_ns_id", enNsId).and().eq("my_group", true).query();
			if (enGroups != null) {
				for (EnGroup enGroup : enGroups) {
					setParentGroupIsAdmin(enGroup);
				}
			}
			return enGroups;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnterpriseTopGroup by enNsId = " + enNsId,
					e);
			return null;
		}
	}
	
	/**
	 * Get user admin group
	 */
	public EnGroup getEnAdminGroup(String enNsId, String enGroupId) {
		// Unlike getEnAdminGroups, this annotates whichever group matches the ids, whether or not
		// it is flagged my_group.
		try {
			EnGroup enGroup = getEnGroup(enNsId, enGroupId);
			if (enGroup != null) {
				setParentGroupIsAdmin(enGroup);
			}
			return enGroup;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnterpriseTopGroup by enNsId = " + enNsId,
					e);
			return null;
		}
	}

	/**
	 * Get user admin group count
	 */
	public int getEnAdminGroupCount(String enNsId) {
		// The count is narrowed from long to int. Returns 0 on error.
		try {
			return (int) enGroupDao.queryBuilder().where()
					.eq("en_ns_id", enNsId).and().eq("my_group", true)
					.countOf();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnterpriseTopGroup by enNsId = " + enNsId,
					e);
			return 0;
		}
	}

	/**
	 * Resolves each top-group entry to its EnGroup, skipping entries whose group row is missing.
	 * Only admin groups get the parent path. On error, the groups gathered so far are returned
	 * instead of null.
	 */
	public List<EnGroup> getTopEnGroups(String enNsId) {
		List<EnGroup> enGroups = new ArrayList<EnGroup>();
		try {
			List<EnTopGroup> topGroups = enTopGroupDao.queryBuilder().where()
					.eq("en_ns_id", enNsId).query();
			if (topGroups != null) {
				for (EnTopGroup topGroup : topGroups) {
					EnGroup enGroup = getEnGroup(enNsId, topGroup.getGroupId());
					if (enGroup == null) {
						continue;
					}

					// Support display admin group parent
					if (enGroup.isMyGroup()) {
						setParentGroupIsAdmin(enGroup);
					}
					enGroups.add(enGroup);
				}
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnterpriseTopGroup by enNsId = " + enNsId,
					e);
		}
		return enGroups;
	}

	/**
	 * Same walk as getTopEnGroups, but it keeps only groups not flagged my_group and does not
	 * compute parent paths.
	 */
	public List<EnGroup> getNormalTopEnGroups(String enNsId) {
		List<EnGroup> enGroups = new ArrayList<EnGroup>();
		try {
			List<EnTopGroup> topGroups = enTopGroupDao.queryBuilder().where()
					.eq("en_ns_id", enNsId).query();
			if (topGroups != null) {
				for (EnTopGroup topGroup : topGroups) {
					EnGroup enGroup = getEnGroup(enNsId, topGroup.getGroupId());
					if (enGroup == null) {
						continue;
					}

					if (!enGroup.isMyGroup()) {
						enGroups.add(enGroup);
					}
				}
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get EnterpriseTopGroup by enNsId = " + enNsId,
					e);
		}
		return enGroups;
	}

	/**
	 * Returns only linked contacts of type 1 in the namespace. Null on error.
	 */
	public List<EnterpriseLinkedContact> getEnTopLinkedContact(String enNsId) {
		try {
			return enLinkedContactDao.queryBuilder().where()
					.eq("en_ns_id", enNsId)
					.and()
					.eq("type", 1)
					.query();
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get top EnterpriseLinkedContact by enNsId = "
					+ enNsId, e);
		}
		return null;
	}

	/**
	 * Children are found through group-group links whose parent is parentId. Links to a missing
	 * group are skipped, and admin children get their parent path. Null on error.
	 */
	public List<EnGroup> getSubGroups(String enNsId, String parentId) {
		try {
			List<EnGGLink> enGGLinks = enGGLinkDao.queryBuilder().where()
					.eq("en_ns_id", enNsId).and().eq("parent", parentId)
					.query();
			List<EnGroup> enGroups = new ArrayList<EnGroup>(enGGLinks.size());
			for (EnGGLink enGGLink : enGGLinks) {
				EnGroup enGroup = getEnGroup(enNsId, enGGLink.getChild());
				if (enGroup == null) {
					continue;
				}
				if (enGroup.isMyGroup()) {
					setParentGroupIsAdmin(enGroup);
				}
				enGroups.add(enGroup);
			}
			return enGroups;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get subgroups by enNsId = " + enNsId
					+ " and parentId = " + parentId, e);
			return null;
		}
	}

	/**
	 * A non-empty path means at least one direct ancestor is an admin group. An empty path clears
	 * both fields.
	 */
	private void setParentGroupIsAdmin(EnGroup enGroup) throws SQLException {
		String path = this.getAdminGroupParentPath(enGroup, "");
		if (path.isEmpty()) {
			enGroup.setParentAdmin(false);
			enGroup.setParentPath("");
		} else {
			enGroup.setParentAdmin(true);
			enGroup.setParentPath(path);
		}
	}

	/**
	 * Recursive upward walk. It takes the first link whose child is this group, using the
	 * namespace in TalkSGCommonConstants.enNsId rather than a caller's id. If the parent is an
	 * admin group, it prepends the parent's name and a slash and continues. It stops at the first
	 * missing or non-admin parent. Example: Root(admin) above Mid(admin) above Leaf gives "" then
	 * "Mid/" then "Root/Mid/", with the trailing slash kept.
	 */
	private String getAdminGroupParentPath(EnGroup enGroup, String path)
			throws SQLException {
		EnGGLink enGGLink = enGGLinkDao
				.queryBuilder()
				.where()
				.eq("child", enGroup.getGroupId())
				.and()
				.eq("en_ns_id", TalkSGCommonConstants.enNsId)
				.queryForFirst();

		if (enGGLink != null) {
			EnGroup parentGroup = getEnGroup(enGGLink.getEnNsId(),
					enGGLink.getParent());
			if (parentGroup != null && parentGroup.isMyGroup()) {
				return getAdminGroupParentPath(parentGroup,
						parentGroup.getName() + "/" + path);
			}
		}

		return path;
	}

	/**
	 * Null from getSubGroups is passed through. Otherwise the same list is sorted in place with
	 * the name comparator.
	 */
	public List<EnGroup> getSubGroupsOrderByName(String enNsId, String parentId) {
		List<EnGroup> enGroups = getSubGroups(enNsId, parentId);
		if (enGroups == null) {
			return null;
		}
		Collections.sort(enGroups, new EnGroupByNameComparator());
		return enGroups;
	}

	/**
	 * queryForFieldValues ANDs every map entry, so this matches on both the namespace and the
	 * parent. Null on error.
	 */
	public List<EnGGLink> getGGLinksUnderGroup(String enNsId, String parentId) {
		try {
			long time = System.currentTimeMillis();
			Map<String, Object> fieldValues = new HashMap<String, Object>();
			fieldValues.put("en_ns_id", enNsId);
			fieldValues.put("parent", parentId);
			List<EnGGLink> enGGLinks = enGGLinkDao
					.queryForFieldValues(fieldValues);

			TalkSGUtil.d("Time elapsed for getGGLinksUnder ParentGroup = "
					+ parentId + " and MS = "
					+ (System.currentTimeMillis() - time));
			return enGGLinks;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get gglinks under group by enNsId = " + enNsId
					+ " and parentId = " + parentId, e);
			return null;
		}
	}

	private List<EnGGLink> getGGLinksByChild(String enNsId, String childId) {
		try {
			long time = System.currentTimeMillis();
			Map<String, Object> fieldValues = new HashMap<String, Object>();
			fieldValues.put("en_ns_id", enNsId);
			fieldValues.put("child", childId);
			List<EnGGLink> enGGLinks = enGGLinkDao
					.queryForFieldValues(fieldValues);

			TalkSGUtil.d("Time elapsed for getGGLinksByChild childId = "
					+ childId + " and MS = "
					+ (System.currentTimeMillis() - time));
			return enGGLinks;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get getGGLinksByChild by enNsId = " + enNsId
					+ " and childId = " + childId, e);
			return null;
		}
	}

	/**
	 * Grouping by role returns one link per distinct role of the contact, not one per group
	 * membership. addEnLinkedContactDuos and getAllRolesByContact rely on this.
	 */
	public List<EnGCLink> getGCLinksByContact(String enNsId, String contactId) {
		try {
			long time = System.currentTimeMillis();
			QueryBuilder<EnGCLink, Long> queryBuilder = enGCLinkDao
					.queryBuilder();
			queryBuilder.groupBy("role").where().eq("en_ns_id", enNsId).and()
					.eq("contact", contactId);
			List<EnGCLink> enGCLinks = queryBuilder.query();
			TalkSGUtil.d("Time elapsed for getGCLinksByContact contact = "
					+ contactId + " and MS = "
					+ (System.currentTimeMillis() - time));
			return enGCLinks;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get gclinks under group by enNsId = " + enNsId
					+ " and contact = " + contactId, e);
			return null;
		}
	}

	/**
	 * Spans every namespace. Under SQL rules, `<> ''` also excludes rows whose lname is NULL.
	 */
	public List<EnGCLink> getGCLinksByLnameNotEmpty() {
		try {
			long time = System.currentTimeMillis();
			QueryBuilder<EnGCLink, Long> queryBuilder = enGCLinkDao
					.queryBuilder();
			queryBuilder.where().ne("lname", "");
			List<EnGCLink> enGCLinks = queryBuilder.query();
			TalkSGUtil.d("Time elapsed for getGcLinksByLnameNotEmpty MS = "
					+ (System.currentTimeMillis() - time));
			return enGCLinks;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get gclinks with lname not empty");
			return null;
		}
	}

	/**
	 * Returns each per-role link's label. Returns null, not an empty list, when there are no links
	 * or on error.
	 */
	public List<String> getAllRolesByContact(String enNsId, String contactId) {
		List<EnGCLink> enGCLinks = getGCLinksByContact(enNsId, contactId);
		if (enGCLinks == null || enGCLinks.size() == 0) {
			return null;
		}
		List<String> roles = new ArrayList<String>(enGCLinks.size());
		for (EnGCLink enGCLink : enGCLinks) {
			roles.add(enGCLink.getLabel());
		}
		return roles;
	}

	/**
	 * Links whose "group" column equals parentId. The debug line counts a null result as 0.
	 */
	public List<EnGCLink> getGCLinksUnderGroup(String enNsId, String parentId) {
		try {
			long time = System.currentTimeMillis();
			Map<String, Object> fieldValues = new HashMap<String, Object>();
			fieldValues.put("en_ns_id", enNsId);
			fieldValues.put("group", parentId);
			List<EnGCLink> enGCLinks = enGCLinkDao
					.queryForFieldValues(fieldValues);
			TalkSGUtil.d("Time elapsed for getGCLinksUnder ParentGroup = "
					+ parentId + " and MS = "
					+ (System.currentTimeMillis() - time) + ", softLinks="
					+ ((enGCLinks == null) ? 0 : enGCLinks.size()));
			return enGCLinks;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to getGCLinksUnder group by enNsId = " + enNsId
					+ " and parentId = " + parentId, e);
			return null;
		}
	}

	/**
	 * A null parentId falls back to the namespace id as the group id. Returns 0 on error.
	 */
	public long getGCLinksCountUnderGroup(String enNsId, String parentId) {
		try {
			QueryBuilder<EnGCLink, Long> queryBuilder = enGCLinkDao
					.queryBuilder();
			Where<EnGCLink, Long> where = queryBuilder.where();
			where.eq("en_ns_id", enNsId);
			where.and().eq("group", (parentId == null) ? enNsId : parentId);
			long count = queryBuilder.countOf();
			return count;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get gclinks under group by enNsId = " + enNsId
					+ " and parentId = " + parentId, e);
			return 0;
		}
	}

	/**
	 * Returns null on error. Contacts are bucketed by role, and each bucket is sorted with
	 * EnLinkContactComparator. The TreeMap is then keyed by EnRole in that type's natural order. A
	 * null roleNames means every role. Links whose contact row is missing are skipped but still
	 * create their role bucket, so a role can map to an empty list. Roles with no EnRole row are
	 * dropped.
	 */
	public TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> getRoleContactMapUnderGroup(
			String enNsId, String parentId, List<String> roleNames) {
		try {
			long time = System.currentTimeMillis();
			QueryBuilder<EnGCLink, Long> queryBuilder = enGCLinkDao
					.queryBuilder();
			// The and() left dangling after the namespace test on the next line is what joins it
			// to the group condition.
			Where<EnGCLink, Long> where = queryBuilder.where();
			where.eq("en_ns_id", enNsId).and();
			where.eq("group", parentId);
			if (roleNames != null) {
				where.and().in("role", roleNames);
			}
			List<EnGCLink> enGCLinks = where.query();

			// All role contacts
			TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> roleContactMap = new TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>>();
			Map<String, List<Pair<EnGCLink, EnContact>>> contactMap = new HashMap<String, List<Pair<EnGCLink, EnContact>>>();

			// Construct a map first
			for (EnGCLink enGCLink : enGCLinks) {
				String role = enGCLink.getRole();
				if (!contactMap.containsKey(role)) {
					contactMap.put(role,
							new ArrayList<Pair<EnGCLink, EnContact>>());
				}
				List<Pair<EnGCLink, EnContact>> enList = contactMap.get(role);
				EnContact enContact = getEnContact(enNsId, enGCLink.getContact());
				TalkSGUtil.i("updateEnContactRegStatus enContact = "
						+ enContact);
				if (enContact != null) {
					enList.add(Pair.create(enGCLink, enContact));
				}
			}
			
			// Convert contactMap to treeMap
			for (String role : contactMap.keySet()) {
				EnRole enRole = getEnRole(enNsId, role);
				List<Pair<EnGCLink, EnContact>> enList = contactMap.get(role);
				Collections.sort(enList, new EnLinkContactComparator());
				if (enRole != null) {
					roleContactMap.put(enRole, enList);
				} 
			}

			TalkSGUtil.d("time elapsed by getContactsUnderGroup(enNsId=" + enNsId 
					+ ", parentId=" + parentId + "), "
					+ (System.currentTimeMillis() - time));
			return roleContactMap;
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to get contacts under group by enNsId = "
					+ enNsId + " and parentId = " + parentId, e);
			return null;
		}
	}

	/**
	 * Each item is prefixed with a comma, and substring(1) removes the first one. Example: two
	 * contacts c1 and c2 give "c1,c2". An empty list gives "".
	 */
	public String translateEnRecipToString(
			List<? extends EnterpriseRecipient> recips) {
		StringBuilder sb = new StringBuilder();
		for (EnterpriseRecipient recip : recips) {
			sb.append(",");
			sb.append(translateEnRecipToString(recip));
		}
		if (sb.length() > 0) {
			return sb.substring(1);
		}
		return "";
	}

	/**
	 * Contacts (corg 0) become their id. Groups (corg 1) become the group id, then "/" and the
	 * roles sorted and joined with ";", or "*" when there are none, then "/filterId" when a filter
	 * is set. Example: group g1, roles {b,a}, filter f gives "g1/a;b/f". Sorting makes the text
	 * independent of set order. Any other corg gives "".
	 */
	public String translateEnRecipToString(EnterpriseRecipient recip) {
		if (recip == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (recip.getCorg() == 0) {
			// Contact
			sb.append(recip.getContactDuo().getContactId());
		} else if (1 == recip.getCorg()) {
			// Group: groupId/role1;role2[/filterId]
			sb.append(recip.getGroupDuo().getGroupId());
			if (recip.getRoles().size() > 0) {
				List<String> roles = new ArrayList<String>(recip.getRoles());
				Collections.sort(roles);
				sb.append("/");
				for (String role : roles) {
					sb.append(role);
					sb.append(";");
				}
				// Removes the ';' left after the last role.
				sb.deleteCharAt(sb.length() - 1);
			} else {
				sb.append("/");
				sb.append("*");
			}

			if (recip.getFilterId() != null && recip.getFilterId().length() > 0) {
				sb.append("/");
				sb.append(recip.getFilterId());
			}
		}
		return sb.toString();
	}

	/**
	 * Joins display names with ", ", skipping the excepted recipient (by equals) and blank names.
	 * Returns "" for a null or empty list. Returns "You" when the list has entries but none
	 * produced a name. Example: [A, B, Me] excluding Me gives "A, B". [Me] excluding Me gives
	 * "You".
	 */
	public String displayEnRecips(ArrayList<EnterpriseRecipient> listRec,
			EnterpriseRecipient exceptionRec) {
		StringBuilder sb = new StringBuilder();
		if (listRec == null || listRec.size() == 0) {
			return "";
		}
		for (EnterpriseRecipient recip : listRec) {
			if (exceptionRec != null && recip.equals(exceptionRec)) {
				continue;
			}
			String displayString = displayEnRecips(recip);
			if (displayString != null && displayString.length() > 0) {
				sb.append(", ");
				sb.append(displayString);
			}
		}
		if (sb.length() > 0) {
			return sb.substring(2);
		}
		return "You";
	}

	/**
	 * Builds lookup keys by concatenating the namespace id, a group id and a contact id with no
	 * separator. Each contact recipient is checked against every group recipient in the same list.
	 * A match replaces that contact's display name, so a later group's match overwrites an earlier
	 * one.
	 */
	private void replaceWithGDName(ArrayList<EnterpriseRecipient> recips) {
		Map<String, String> map = TsCacheHelper_.getInstance_(context)
				.loadGclink();
		List<String> groupIds = new ArrayList<String>();
		for (EnterpriseRecipient recip : recips) {
			if (recip.getCorg() == 1) {
				groupIds.add(recip.getGroupDuo().getGroupId());
			}
		}

		for (EnterpriseRecipient recip : recips) {
			if (recip.getCorg() == 0) {
				for (String groupId : groupIds) {
					String key = recip.getEnNsId() + groupId
							+ recip.getContactId();
					if (map.containsKey(key)) {
						recip.getContactDuo().setName(map.get(key));
					}
				}
			}
		}

	}

	/**
	 * Same as the two-argument form with nothing excluded.
	 */
	public String displayEnRecips(ArrayList<EnterpriseRecipient> listRec) {
		return displayEnRecips(listRec, null);
	}

	/**
	 * Returns the contact or group name by corg, or "" for null input or any other corg.
	 */
	public String displayEnRecips(EnterpriseRecipient recip) {
		if (recip == null) {
			return "";
		}
		if (recip.getCorg() == 0) {
			return recip.getContactDuo().getName();
		} else if (1 == recip.getCorg()) {
			return recip.getGroupDuo().getName();
		}
		return "";
	}

	/**
	 * Only the first vararg is used. With none, every row of each table is deleted regardless of
	 * namespace. Each table has its own try, so a failure is logged and the remaining tables are
	 * still cleared. Favourites, aliases, namespace rows and pending processes are left in place.
	 */
	public void clearNamespaceData(String... enNsId) {
		String enNsIdToPurge = null;
		if (enNsId.length > 0) {
			enNsIdToPurge = enNsId[0];
		}
		DeleteBuilder<EnContact, Long> dcBuilder = enContactDao
				.deleteBuilder();
		// The count only feeds the log line and is reset before each table.
		int res = 0;
		try {
			if (enNsIdToPurge != null) {
				dcBuilder.where().eq("en_ns_id", enNsIdToPurge);
			}
			res = dcBuilder.delete();
			TalkSGUtil.i("deleted " + res + " EnterpriseContact");
		} catch (SQLException e) {
			TalkSGUtil.e("delete EnterpriseContact error", e);
		}

		DeleteBuilder<EnGroup, Long> dgBuilder = enGroupDao.deleteBuilder();
		res = 0;
		try {
			if (enNsIdToPurge != null) {
				dgBuilder.where().eq("en_ns_id", enNsIdToPurge);
			}
			res = dgBuilder.delete();
			TalkSGUtil.i("deleted " + res + " EnterpriseGroup");
		} catch (SQLException e) {
			TalkSGUtil.e("delete EnterpriseGroup error", e);
		}

		DeleteBuilder<EnGCLink, Long> dclBuilder = enGCLinkDao.deleteBuilder();
		res = 0;
		try {
			if (enNsIdToPurge != null) {
				dclBuilder.where().eq("en_ns_id", enNsIdToPurge);
			}
			res = dclBuilder.delete();
			TalkSGUtil.i("deleted " + res + " EnterpriseGCLink");
		} catch (SQLException e) {
			TalkSGUtil.e("delete EnterpriseGCLink error", e);
		}

		DeleteBuilder<EnGGLink, Long> dglBuilder = enGGLinkDao.deleteBuilder();
		res = 0;
		try {
			if (enNsIdToPurge != null) {
				dglBuilder.where().eq("en_ns_id", enNsIdToPurge);
			}
			res = dglBuilder.delete();
			TalkSGUtil.i("deleted " + res + " EnterpriseGGLink");
		} catch (SQLException e) {
			TalkSGUtil.e("delete EnterpriseGGLink error", e);
		}

		DeleteBuilder<EnRole, Long> drBuilder = enRoleDao.deleteBuilder();
		res = 0;
		try {
			if (enNsIdToPurge != null) {
				drBuilder.where().eq("en_ns_id", enNsIdToPurge);
			}
			res = drBuilder.delete();
			TalkSGUtil.i("deleted " + res + " EnterpriseRole");
		} catch (SQLException e) {
			TalkSGUtil.e("delete EnterpriseRole error", e);
		}

		DeleteBuilder<EnTopGroup, Long> dtgBuilder = enTopGroupDao
				.deleteBuilder();
		res = 0;
		try {
			if (enNsIdToPurge != null) {
				dtgBuilder.where().eq("en_ns_id", enNsIdToPurge);
			}
			res = dtgBuilder.delete();
			TalkSGUtil.i("deleted " + res + " EnterpriseTopGroup");
		} catch (SQLException e) {
			TalkSGUtil.e("delete EnterpriseTopGroup error", e);
		}

		DeleteBuilder<EnFilter, Long> dfBuilder = enFilterDao.deleteBuilder();
		res = 0;
		try {
			if (enNsIdToPurge != null) {
				dfBuilder.where().eq("en_ns_id", enNsIdToPurge);
			}
			res = dfBuilder.delete();
			TalkSGUtil.i("deleted " + res + " EnterpriseFilter");
		} catch (SQLException e) {
			TalkSGUtil.e("delete EnterpriseFilter error", e);
		}

		DeleteBuilder<EnterpriseLinkedContact, Long> dlcBuilder = enLinkedContactDao
				.deleteBuilder();
		res = 0;
		try {
			if (enNsIdToPurge != null) {
				dlcBuilder.where().eq("en_ns_id", enNsIdToPurge);
			}
			res = dlcBuilder.delete();
			TalkSGUtil.i("deleted " + res + " EnterpriseLinkedContact");
		} catch (SQLException e) {
			TalkSGUtil.e("delete EnterpriseLinkedContact error", e);
		}
	}

	/**
	 * Clears the directory tables first, then favourite recipients, aliases and finally the
	 * namespace row, which is matched on ns_id. As in clearNamespaceData, passing no id empties
	 * the tables for every namespace.
	 */
	public void purge(String... enNsId) {
		String enNsIdToPurge = null;
		if (enNsId.length > 0) {
			enNsIdToPurge = enNsId[0];
		}
		// Entity tables delete
		clearNamespaceData(enNsId);

		DeleteBuilder<EnFavouriteRecipient, Long> dlcBuilder = enFavouriteRecipDao
				.deleteBuilder();
		int res = 0;
		try {
			if (enNsIdToPurge != null) {
				dlcBuilder.where().eq("en_ns_id", enNsIdToPurge);
			}
			res = dlcBuilder.delete();
			TalkSGUtil.i("deleted " + res + " EnterpriseLinkedContact");
		} catch (SQLException e) {
			TalkSGUtil.e("delete EnterpriseLinkedContact error", e);
		}

		DeleteBuilder<EnAlias, Long> daBuilder = enAliasDao.deleteBuilder();
		res = 0;
		try {
			if (enNsIdToPurge != null) {
				daBuilder.where().eq("en_ns_id", enNsIdToPurge);
			}
			res = daBuilder.delete();
			TalkSGUtil.i("deleted " + res + " EnterpriseLinkedContact");
		} catch (SQLException e) {
			TalkSGUtil.e("delete EnterpriseLinkedContact error", e);
		}

		DeleteBuilder<EnNameSpace, String> dnBuilder = enNsDao.deleteBuilder();
		res = 0;
		try {
			if (enNsIdToPurge != null) {
				dnBuilder.where().eq("ns_id", enNsIdToPurge);
			}
			res = dnBuilder.delete();
			TalkSGUtil.i("deleted " + res + " EnterpriseLinkedContact");
		} catch (SQLException e) {
			TalkSGUtil.e("delete EnterpriseLinkedContact error", e);
		}
	}

	/**
	 * Passing no namespace makes purge clear every table it touches completely.
	 */
	public void purgeAllEnterprises() {
		purge();
	}

	public EnterpriseRecipient translateStringToEnRecip(String recipString,
			String enNsId) {
		EnterpriseRecipient enRecip = new EnterpriseRecipient();
		enRecip.setEnNsId(enNsId);
		String[] split = recipString.split("/");
		// String.split drops trailing empty parts, so "g1/" also has one part and is treated as a
		// contact.
		if (split.length == 1) {
			// It is a contact
			enRecip.setCorg(0);
			enRecip.setContactDuo(new EnterpriseContactDuo(recipString,
					"Enterprise Contact"));
			enRecip.setRoles(new HashSet<String>());
		} else {
			// It is a group
			enRecip.setCorg(1);
			enRecip.setGroupDuo(new EnterpriseGroupDuo(split[0],
					"Enterprise Group"));
			HashSet<String> roleSet = new HashSet<String>();
			String[] roles = split[1].split(";");
			for (String role : roles) {
				roleSet.add(role);
			}
			enRecip.setRoles(roleSet);

			if (split.length > 2) {
				enRecip.setFilterId(split[2]);
			}
		}
		return enRecip;
	}

	/**
	 * Builds a contact recipient for the namespace's own id. The name comes from its EnContact
	 * row, or is "" when that row is absent. Returns null when the id is null or the namespace is
	 * not stored.
	 */
	public EnterpriseRecipient getSelfEnterpriseRecipient(String enNsId) {
		if (enNsId == null) {
			return null;
		}
		EnNameSpace enNs = getEnterpriseNameSpace(enNsId);
		if (enNs == null) {
			return null;
		}
		EnContact enContact = getEnContact(enNsId, enNs.getMyId());
		EnterpriseRecipient enRecip = new EnterpriseRecipient();
		enRecip.setCorg(0);
		enRecip.setEnNsId(enNsId);
		if (enContact == null) {
			enRecip.setContactDuo(new EnterpriseContactDuo(enNs.getMyId(), ""));
		} else {
			enRecip.setContactDuo(new EnterpriseContactDuo(enContact
					.getContactId(), enContact.getName()));
		}
		return enRecip;
	}

	/**
	 * Long.valueOf throws NumberFormatException for a non-numeric id, and that exception is not
	 * caught here. Returns null when the alias is missing or on a database error, and timing is
	 * logged either way.
	 */
	public EnterpriseAliasDuo getEnAliasDuoById(String enAliasId) {
		long time = System.currentTimeMillis();
		EnterpriseAliasDuo enAliasDuo = null;
		try {
			EnAlias enAlias = enAliasDao.queryForId(Long.valueOf(enAliasId));
			if (enAlias != null) {
				enAliasDuo = getEnterpriseAliasDuo(enAlias);
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Get getEnAliasDuoById error", e);
		} finally {
			TalkSGUtil.d("Get getEnAliasDuoById finished. id=" + enAliasId
					+ ", ms=" + (System.currentTimeMillis() - time));
		}

		return enAliasDuo;
	}

	/**
	 * Aliases of the namespace are streamed in ascending "order" and converted together with their
	 * members. The iterator is closed in finally. On error, the aliases converted so far are
	 * returned.
	 */
	public List<EnterpriseAliasDuo> getEnAliasDuos(String enNsId) {
		List<EnterpriseAliasDuo> enAliasDuos = new ArrayList<EnterpriseAliasDuo>();
		long time = System.currentTimeMillis();
		try {
			QueryBuilder<EnAlias, Long> enFavRecipQueryBuilder = enAliasDao
					.queryBuilder().orderBy("order", true);

			enFavRecipQueryBuilder.where().eq("en_ns_id", enNsId);
			PreparedQuery<EnAlias> enFavRecipDbQuery = enFavRecipQueryBuilder
					.prepare();
			CloseableIterator<EnAlias> iterator = enAliasDao
					.iterator(enFavRecipDbQuery);
			if (iterator != null) {
				try {
					while (iterator.hasNext()) {
						EnAlias enAlias = iterator.next();
						EnterpriseAliasDuo enterpriseAliasDuo = getEnterpriseAliasDuo(enAlias);
						if (enterpriseAliasDuo != null) {
							enAliasDuos.add(enterpriseAliasDuo);
						}
					}
				} finally {
					iterator.close();
				}
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Get EnAliasDuos error", e);
		} finally {
			TalkSGUtil.d("Get EnAliasDuos finished. enNsId=" + enNsId + ", ms="
					+ (System.currentTimeMillis() - time));
		}
		return enAliasDuos;
	}

	/**
	 * A null alias id selects top-level favourites (en_alias_id IS NULL); otherwise it selects
	 * that alias's members. Entries whose contact or group row cannot be resolved are dropped by
	 * the converter.
	 */
	public List<EnterpriseFavouriteRecipientDuo> getEnFavouriteRecipientDuos(
			String enAliasId, String enNsId) {
		List<EnterpriseFavouriteRecipientDuo> enFavouriteRecipientDuos = new ArrayList<EnterpriseFavouriteRecipientDuo>();
		try {
			QueryBuilder<EnFavouriteRecipient, Long> enFavRecipQueryBuilder = enFavouriteRecipDao
					.queryBuilder().orderBy("order", true);

			Where<EnFavouriteRecipient, Long> where = enFavRecipQueryBuilder
					.where().eq("en_ns_id", enNsId);
			if (enAliasId == null) {
				where.and().isNull("en_alias_id");
			} else {
				where.and().eq("en_alias_id", enAliasId);
			}

			PreparedQuery<EnFavouriteRecipient> enFavRecipDbQuery = enFavRecipQueryBuilder
					.prepare();
			CloseableIterator<EnFavouriteRecipient> iterator = enFavouriteRecipDao
					.iterator(enFavRecipDbQuery);
			if (iterator != null) {
				try {
					while (iterator.hasNext()) {
						EnFavouriteRecipient enFavouriteRecipient = iterator
								.next();
						EnterpriseFavouriteRecipientDuo recipDuo = getEnFavouriteRecipientDuo(enFavouriteRecipient);
						if (recipDuo != null) {
							enFavouriteRecipientDuos.add(recipDuo);
						}
					}
				} finally {
					iterator.close();
				}
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Get EnFavouriteRecipientDuos error", e);
		}
		return enFavouriteRecipientDuos;
	}

	/**
	 * Create favorite recipient. Returns false if an equal favourite already
	 * exists or on a database error.
	 */
	public boolean createEnFavouriteRecipient(
			EnterpriseFavouriteRecipientDuo enFavouriteRecipientDuo,
			EnAlias... enAliases) {
		long time = System.currentTimeMillis();
		try {
			// The order is one past the highest in the same scope. The scope is the alias the duo
			// carries, read before any alias argument is applied. Example: top-level orders 1, 2,
			// 3 give 4, and no rows give MAX NULL, so 0 + 1 = 1.
			EnFavouriteRecipient enFavouriteRecipient = getEnFavouriteRecipient(enFavouriteRecipientDuo);
			enFavouriteRecipient
					.setOrder(getMaxOrder(enFavouriteRecipient) + 1);
			if (enAliases.length > 0) {
				EnAlias enAlias = enAliases[0];
				enFavouriteRecipient.setEnAlias(enAlias);
			}

			// Duplicate check: same namespace, same ext_id, same alias scope, and (added below)
			// same type.
			QueryBuilder<EnFavouriteRecipient, Long> queryBuilder = enFavouriteRecipDao
					.queryBuilder();
			Where<EnFavouriteRecipient, Long> where = queryBuilder.where();
			where.eq("en_ns_id", enFavouriteRecipient.getEnNsId());
			where.and().eq("ext_id", enFavouriteRecipient.getExtId());
			if (enFavouriteRecipient.getEnAlias() == null) {
				where.and().isNull("en_alias_id");
			} else {
				where.and().eq("en_alias_id",
						enFavouriteRecipient.getEnAlias());
			}
			// The type comes from the duo's corg. A type other than 0 or 1 stores nothing but
			// still returns true.
			switch (enFavouriteRecipient.getType()) {
			case 0:
				// Contact
				where.and().eq("type", 0);
				// check contact exists or not
				EnContact enContactExists = enContactDao.queryBuilder().where()
						.eq("contact_id", enFavouriteRecipientDuo.getEnRecipient().getContactDuo()
								.getContactId()).queryForFirst();				
				TalkSGUtil.i("createEnFavouriteRecipient: contact exists ? " + enContactExists);
				// The lookup matches contact_id in any namespace. When nothing is found, a minimal
				// contact row is written so the favourite can be resolved later. That row is
				// written before the duplicate test, so it stays even when false is returned.
				if (enContactExists == null) {
					EnContact enContact = new EnContact();
					enContact.setContactId(enFavouriteRecipientDuo.getEnRecipient().getContactId());
					enContact.setEnNsId(enFavouriteRecipientDuo.getEnRecipient().getEnNsId());
					enContact.setName(enFavouriteRecipientDuo.getEnRecipient().getName());
					enContactDao.createOrUpdate(enContact);
					TalkSGUtil.i("createEnFavouriteRecipient: create contact " + enContact.getName());
				}
				
				// The count runs the query built above, including the type 0 condition.
				if (queryBuilder.countOf() <= 0) {					
					enFavouriteRecipDao.create(enFavouriteRecipient);
				} else {
					// Already a favourite
					return false;
				}
				break;
			case 1:
				// Group
				where.and().eq("type", 1);
				// Every existing favourite of the same group in this scope is compared by role
				// set. Only an identical set blocks creation, so one group can be a favourite
				// several times with different roles.
				PreparedQuery<EnFavouriteRecipient> prepare = queryBuilder
						.prepare();
				CloseableIterator<EnFavouriteRecipient> iterator = enFavouriteRecipDao
						.iterator(prepare);
				try {
					while (iterator.hasNext()) {
						EnFavouriteRecipient curFavouriteRecipient = iterator
								.next();
						if (curFavouriteRecipient != null) {
							Set<String> roles = enFavouriteRecipientDuo
									.getEnRecipient().getRoles();
							if (isSameRoles(
									curFavouriteRecipient.getGroupRoleLabels(),
									roles)) {
								// A favourite group with the same role labels
								// already exists
								return false;
							}
						}
					}
				} finally {
					iterator.close();
				}
				// check group exists or not
				EnGroup enGroupExists = enGroupDao.queryBuilder().where()
						.eq("group_id", enFavouriteRecipientDuo.getEnRecipient().getGroupDuo()
								.getGroupId()).queryForFirst();
				TalkSGUtil.i("createEnFavouriteRecipient: group exists ? " + enGroupExists);
				// The group lookup matches group_id in any namespace. When nothing is found, a
				// minimal group row is created so the favourite can be resolved.
				if (enGroupExists == null) {
					EnGroup enGroup = new EnGroup();
					enGroup.setEnNsId(enFavouriteRecipientDuo.getEnRecipient().getEnNsId());
					enGroup.setGroupId(enFavouriteRecipientDuo.getEnRecipient().getGroupDuo().getGroupId());
					enGroup.setName(enFavouriteRecipientDuo.getEnRecipient().getGroupDuo().getName());
					enGroupDao.createOrUpdate(enGroup);
					TalkSGUtil.i("createEnFavouriteRecipient: create group " + enGroup.getName());
				}
				// The favourite is created before its role labels because each label references
				// its generated id.
				enFavouriteRecipDao.create(enFavouriteRecipient);
				createEnRecipientRoleLabel(enFavouriteRecipientDuo
						.getEnRecipient().getRoles(), enFavouriteRecipient);
				break;
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Create EnFavouriteRecipient error", e);
			return false;
		} finally {
			// Runs on every exit path, including the early false returns.
			TalkSGUtil.d("Time elapsed by createEnFavouriteRecipient name = "
					+ enFavouriteRecipientDuo.getEnRecipient().getName()
					+ ", type="
					+ enFavouriteRecipientDuo.getEnRecipient().getCorg()
					+ " and MS = "
					+ (System.currentTimeMillis() - time));
		}
		return true;
	}

	/**
	 * Create Custom Alias
	 */
	public boolean createEnterpriseAlias(EnterpriseAliasDuo enAliasDuo) {
		// The alias order is one past the highest order over all aliases, since
		// getMaxOrder(EnAlias) has no namespace filter. The alias is created first to obtain its
		// id, then each member is created under it. A member's false result is ignored, so true
		// only means the alias itself was stored.
		long time = System.currentTimeMillis();
		try {
			EnAlias enAlias = getEnterpriseAlias(enAliasDuo);
			enAlias.setOrder(getMaxOrder(enAlias) + 1);
			enAliasDao.create(enAlias);
			for (EnterpriseFavouriteRecipientDuo item : enAliasDuo
					.getEnMembers()) {
				createEnFavouriteRecipient(item, enAlias);
			}
		} catch (SQLException e) {
			TalkSGUtil.e("Create EnterpriseAlias error", e);
			return false;
		} finally {
			TalkSGUtil.d("Time elapsed by createEnterpriseAlias name = "
					+ enAliasDuo.getName() + ", ms="
					+ (System.currentTimeMillis() - time));
		}
		return true;
	}

	/**
	 * Update Custom Favorite Recipient
	 */
	public boolean updateEnFavouriteRecipient(
			EnterpriseFavouriteRecipientDuo enFavouriteRecipientDuo) {
		// Builds the entity from the duo, including its id, then loads the stored row. The stored
		// row supplies the old order and old role labels.
		try {
			EnFavouriteRecipient enFavouriteRecipient = getEnFavouriteRecipient(enFavouriteRecipientDuo);
			EnFavouriteRecipient oldEnRecipient = enFavouriteRecipDao
					.queryForId(enFavouriteRecipient.getEnFavRecipId());
			switch (enFavouriteRecipient.getType()) {
			case 0:
				// Contact
				if (enFavouriteRecipient.getEnAlias() == null) {
					doOrdering(enFavouriteRecipient, oldEnRecipient);
				}
				enFavouriteRecipDao.createOrUpdate(enFavouriteRecipient);
				break;
			case 1:
				// Group
				if (enFavouriteRecipient.getEnAlias() == null) {
					// For a top-level group, a changed order means a move and is saved as such. An
					// unchanged order means a role edit. That path rewrites only the role labels,
					// not the favourite row.
					if (enFavouriteRecipient.getOrder() != oldEnRecipient.getOrder()) {
						// Order changed, update order
						doOrdering(enFavouriteRecipient, oldEnRecipient);
						enFavouriteRecipDao.createOrUpdate(enFavouriteRecipient);
					} else {
						// Favourite group changed
						if (isExistEnFavGroupWithSameRole(enFavouriteRecipientDuo
								.getEnRecipient().getRoles(),
								enFavouriteRecipient)) {
							return false;
						}
						
						updateEnRecipientRoleLabel(enFavouriteRecipientDuo
								.getEnRecipient().getRoles(),
								enFavouriteRecipient, oldEnRecipient);
					}
				} else {
					// Alias group recipient changed
					updateEnRecipientRoleLabel(enFavouriteRecipientDuo
							.getEnRecipient().getRoles(),
							enFavouriteRecipient, oldEnRecipient);
				}
				break;
			}
			return true;
		} catch (SQLException e) {
			TalkSGUtil.e("updateEnFavouriteRecipient error", e);
			return false;
		}
	}

	/**
	 * Update Custom Group Name
	 */
	public boolean updateEnterpriseAlias(EnterpriseAliasDuo enAliasDuo) {
		// Copies only the name and order onto the stored alias, without reordering other aliases.
		// Returns false when the id matches no alias.
		try {
			EnAlias enAlias = enAliasDao.queryForId(Long.valueOf(enAliasDuo
					.getId()));
			if (enAlias == null) {
				return false;
			}
			enAlias.setName(enAliasDuo.getName());
			enAlias.setOrder(enAliasDuo.getOrder());
			enAliasDao.createOrUpdate(enAlias);
			return true;
		} catch (SQLException e) {
			TalkSGUtil.e("updateEnFavouriteRecipient error", e);
			return false;
		}
	}

	/**
	 * Add new members to a Custom Group and update its existing group members
	 */
	public EnterpriseAliasDuo updateEnterpriseAliasMember(
			EnterpriseAliasDuo enPseudoGroupDuo) {
		try {
			// Returns null when the alias does not exist or on error.
			EnAlias enAlias = enAliasDao.queryForId(Long.valueOf(enPseudoGroupDuo
					.getId()));
			if (enAlias == null) {
				return null;
			}
			
			for (EnterpriseFavouriteRecipientDuo item : enPseudoGroupDuo.getEnMembers()) {
				// Members without an id are created under the alias. Existing group members get
				// the alias id set, so updateEnFavouriteRecipient takes its alias path and only
				// adds labels. Existing contact members are left unchanged.
				if (item.getId() == null) {
					// need to add current item
					createEnFavouriteRecipient(item, enAlias);
				} else {
					// update existing group item
					if (item.getEnRecipient().getCorg() == 1) {
						item.setEnAliasId(enPseudoGroupDuo.getId());
						updateEnFavouriteRecipient(item);
					}
				}
			}
			
			// Reloads the alias so the result reflects the rows now stored.
			return getEnAliasDuoById(enPseudoGroupDuo.getId());
		} catch (SQLException e) {
			TalkSGUtil.e("updateEnFavouriteRecipient error", e);
			return null;
		}
	}
	
	/**
	 * Delete Custom Favorite Recipient
	 */
	public boolean deleteEnFavouriteRecipient(long enFavouriteRecipientId) {
		// For a top-level favourite, the gap is closed before the row is removed. Groups also lose
		// their role labels. A type other than 0 or 1 deletes nothing but still returns true.
		try {
			EnFavouriteRecipient enFavouriteRecipient = enFavouriteRecipDao
					.queryForId(enFavouriteRecipientId);
			if (enFavouriteRecipient == null) {
				return false;
			}
			if (enFavouriteRecipient.getEnAlias() == null) {
				// Update order
				decreaseOrderingIndex(
						enFavouriteRecipient.getEnFavRecipId(),
						enFavouriteRecipient.getOrder());
			}

			switch (enFavouriteRecipient.getType()) {
			case 0:
				enFavouriteRecipDao.delete(enFavouriteRecipient);
				break;
			case 1:
				deleteOldEnRecipient(enFavouriteRecipient);
				break;
			}
			return true;
		} catch (SQLException e) {
			TalkSGUtil.e("deleteEnFavouriteRecipient error", e);
			return false;
		}
	}

	/**
	 * Delete Custom Favorite Recipients by their ext ids
	 */
	public boolean deleteEnFavouriteRecipientByExtId(String[] extIds) {
		// Matches ext_id in every namespace and every alias scope. The array is cast to Object[]
		// so its elements become the IN list.
		TalkSGUtil.d("deleteEnFavouriteRecipientByExtId "
				+ Arrays.asList(extIds));
		try {
			DeleteBuilder<EnFavouriteRecipient, Long> deleteBuilder = enFavouriteRecipDao
					.deleteBuilder();
			deleteBuilder.where().in("ext_id", (Object[]) extIds);
			enFavouriteRecipDao.delete(deleteBuilder.prepare());
			return true;
		} catch (SQLException e) {
			TalkSGUtil.e("deleteEnFavouriteRecipientByExtId error", e);
			return false;
		}
	}

	/**
	 * Delete Custom Group
	 */
	public boolean deleteEnterpriseAlias(long enAliasId) {
		// Each member is removed through deleteEnFavouriteRecipient, so group labels go too and no
		// reordering happens for alias members. The alias is then deleted by id. Returns true even
		// if no alias had that id.
		try {
			EnAlias enAlias = enAliasDao.queryForId(enAliasId);
			if (enAlias != null) {
				// Delete alias favourite recipients
				deleteDbEnFavRecips(enAlias.getEnFavRecips());
			}
			enAliasDao.deleteById(enAliasId);
			return true;
		} catch (SQLException e) {
			TalkSGUtil.e("deleteEnterpriseAlias error", e);
			return false;
		}
	}

	/**
	 * Delete fav recipient
	 */
	private void deleteDbEnFavRecips(
			ForeignCollection<EnFavouriteRecipient> enFavouriteRecipients)
			throws SQLException {
		// Each member is deleted by its id while the foreign collection is being iterated.
		CloseableIterator<EnFavouriteRecipient> iterator = enFavouriteRecipients
				.closeableIterator();
		try {
			while (iterator.hasNext()) {
				EnFavouriteRecipient enFavouriteRecipient = iterator.next();
				deleteEnFavouriteRecipient(enFavouriteRecipient
						.getEnFavRecipId());
			}
		} finally {
			iterator.close();
		}
	}

	/**
	 * Update custom group fav group ordering
	 */
	private void decreaseOrderingIndex(long enFavRecipId, int startIndex,
			int... endIndexes) throws SQLException {
		long time = System.currentTimeMillis();
		QueryBuilder<EnFavouriteRecipient, Long> enFavRecipQueryBuilder = enFavouriteRecipDao
				.queryBuilder().orderBy("order", true);

		Where<EnFavouriteRecipient, Long> where = enFavRecipQueryBuilder
				.where();
		where.ne("en_fav_recip_id", enFavRecipId);
		where.and().gt("order", startIndex);
		where.and().isNull("en_alias_id");
		// Only orders in (startIndex, end] move. Without an end index, every other top-level item after
		// startIndex moves up by one, which closes the gap left by a deleted item. Example: orders
		// 1, 2, 3, 4 with startIndex 2 leave the last two as 2, 3.
		if (endIndexes.length > 0) {
			where.and().le("order", endIndexes[0]);
		}
		CloseableIterator<EnFavouriteRecipient> iterator = enFavouriteRecipDao
				.iterator(enFavRecipQueryBuilder.prepare());
		try {
			while (iterator.hasNext()) {
				EnFavouriteRecipient nextExtra = iterator.next();
				nextExtra.setOrder(nextExtra.getOrder() - 1);
				enFavouriteRecipDao.createOrUpdate(nextExtra);
			}
		} finally {
			iterator.close();
		}
		TalkSGUtil
				.d("Time elapsed by decreaseOrderingIndex exceptionId = "
						+ enFavRecipId + ", startIndex=" + startIndex
						+ ", endIndex = "
						+ ((endIndexes.length == 0) ? "end" : endIndexes[0])
						+ " and MS = " + (System.currentTimeMillis() - time));
	}

	/**
	 * Update fav recipient ordering
	 */
	private void doOrdering(EnFavouriteRecipient enFavouriteRecipient,
			EnFavouriteRecipient oldEntRecipient) throws SQLException {
		// Top-level rows other than the one being moved are the only candidates.
		QueryBuilder<EnFavouriteRecipient, Long> enFavRecipQueryBuilder = enFavouriteRecipDao
				.queryBuilder().orderBy("order", true);
		Where<EnFavouriteRecipient, Long> where = enFavRecipQueryBuilder
				.where();
		where.ne("en_fav_recip_id", enFavouriteRecipient.getEnFavRecipId());
		where.and().isNull("en_alias_id");
		if (oldEntRecipient != null) {
			// Moving up (new order smaller than old): rows in [new, old) move down one place.
			// Example: A1 B2 C3 D4, with D moved to 2, gives B 3 and C 4, so the list reads A1 D2
			// B3 C4.
			if (oldEntRecipient.getOrder() > enFavouriteRecipient.getOrder()) {
				// Need to update other item ordering index
				long time = System.currentTimeMillis();
				where.and().ge("order", enFavouriteRecipient.getOrder());
				where.and().lt("order", oldEntRecipient.getOrder());
				CloseableIterator<EnFavouriteRecipient> iterator = enFavouriteRecipDao
						.iterator(enFavRecipQueryBuilder.prepare());
				try {
					while (iterator.hasNext()) {
						EnFavouriteRecipient nextExtra = iterator.next();
						nextExtra.setOrder(nextExtra.getOrder() + 1);
						enFavouriteRecipDao.createOrUpdate(nextExtra);
					}
				} finally {
					iterator.close();
				}
				TalkSGUtil
						.d("Time elapsed by decreaseOrderingIndex enFavRecipId = "
								+ enFavouriteRecipient.getEnFavRecipId()
								+ ", startIndex="
								+ enFavouriteRecipient.getOrder()
								+ ", endIndex = " + oldEntRecipient.getOrder()
								+ " and MS = "
								+ (System.currentTimeMillis() - time));
			}

			// Moving down (new order larger than old): rows in (old, new] move up one place.
			// Example: B moved from 2 to 4 in A1 B2 C3 D4 gives A1 C2 D3 B4. Equal orders, or no
			// stored row, change nothing.
			if (oldEntRecipient.getOrder() < enFavouriteRecipient.getOrder()) {
				// Need update in middle
				decreaseOrderingIndex(enFavouriteRecipient.getEnFavRecipId(),
						oldEntRecipient.getOrder(),
						enFavouriteRecipient.getOrder());
			}
		}
	}

	/**
	 * Check whether another favourite of the same group with the selected
	 * roles exists
	 */
	private boolean isExistEnFavGroupWithSameRole(Set<String> roles,
			EnFavouriteRecipient curFavouriteRecipient) throws SQLException {
		// Candidates are the other top-level group favourites of the same namespace and group.
		QueryBuilder<EnFavouriteRecipient, Long> qr = enFavouriteRecipDao
				.queryBuilder();
		Where<EnFavouriteRecipient, Long> g = qr.where();
		g.eq("en_ns_id", curFavouriteRecipient.getEnNsId());
		g.and().eq("ext_id", curFavouriteRecipient.getExtId());
		g.and().isNull("en_alias_id");
		g.and().eq("type", 1);
		g.and().ne("en_fav_recip_id",
				curFavouriteRecipient.getEnFavRecipId());
		PreparedQuery<EnFavouriteRecipient> groupDbQuery = qr
				.prepare();
		CloseableIterator<EnFavouriteRecipient> groupIterator = enFavouriteRecipDao
				.iterator(groupDbQuery);
		try {
			while (groupIterator.hasNext()) {
				EnFavouriteRecipient next = groupIterator
						.next();
				if (next != null) {
					if (isSameRoles(next.getGroupRoleLabels(),
							roles)) {
						return true;
					}
				}
			}
		} finally {
			groupIterator.close();
		}
		return false;
	}

	/**
	 * Update favourite recipient roles (saving to database)
	 */
	private void updateEnRecipientRoleLabel(Set<String> duoRoles,
			EnFavouriteRecipient favouriteRecipient,
			EnFavouriteRecipient existFavouriteRecipient) throws SQLException {
		// Top-level favourites replace their labels: the stored row's labels are deleted and the
		// new set is created. Alias members are handled additively.
		if (favouriteRecipient.getEnAlias() == null) {
			// Delete old and create new
			if (existFavouriteRecipient != null) {
				deleteOldEnRecipientRoleLabel(existFavouriteRecipient);
			}
			createEnRecipientRoleLabel(duoRoles, favouriteRecipient);
		} else {
			addNewEnRecipientRoleLabels(duoRoles, favouriteRecipient,
					existFavouriteRecipient);
		}
	}

	/**
	 * Add new fav recipient roles
	 */
	private void addNewEnRecipientRoleLabels(Set<String> duoRoles,
			EnFavouriteRecipient favouriteRecipient,
			EnFavouriteRecipient existFavouriteRecipient) throws SQLException {

		// Removes from duoRoles each role already stored, which changes the caller's set. Only the
		// remaining roles are created, and stored roles missing from duoRoles are kept. Example:
		// stored {a,b} and duo {b,c} create only c.
		if (existFavouriteRecipient != null) {
			// Skip roles that already exist
			CloseableIterator<EnFavRecipRole> it = existFavouriteRecipient
					.getGroupRoleLabels().closeableIterator();
			try {
				while (it.hasNext()) {
					EnFavRecipRole next = it.next();
					if (duoRoles.contains(next.getRole())) {
						// still existing
						duoRoles.remove(next.getRole());
					}
				}
			} finally {
				it.close();
			}
		}

		if (duoRoles.size() > 0) {
			createEnRecipientRoleLabel(duoRoles, favouriteRecipient);
		}
	}

	/**
	 * Create fav recipient roles
	 */
	private void createEnRecipientRoleLabel(Set<String> entRoles,
			EnFavouriteRecipient enFavouriteRecipient) throws SQLException {
		// The favourite must already be stored, because each label references its id.
		for (String role : entRoles) {
			EnFavRecipRole enFavRecipRoleLabel = new EnFavRecipRole(
					enFavouriteRecipient, role);
			enRecipRoleLabelDao.create(enFavRecipRoleLabel);
		}
	}

	/**
	 * Delete old fav recipient and its roles
	 */
	private int deleteOldEnRecipient(EnFavouriteRecipient oldFavouriteRecipient)
			throws SQLException {
		// Labels are deleted before the favourite row so none is left pointing at a removed
		// favourite.
		deleteOldEnRecipientRoleLabel(oldFavouriteRecipient);
		int result = enFavouriteRecipDao.delete(oldFavouriteRecipient);
		return result;
	}

	/**
	 * Delete fav recipient roles
	 */
	private int deleteOldEnRecipientRoleLabel(
			EnFavouriteRecipient favouriteRecipient) throws SQLException {
		DeleteBuilder<EnFavRecipRole, Long> deleteBuilder = enRecipRoleLabelDao
				.deleteBuilder();
		deleteBuilder.where().eq("en_fav_recip_id",
				favouriteRecipient.getEnFavRecipId());
		return enRecipRoleLabelDao.delete(deleteBuilder.prepare());
	}

	/**
	 * Check the roles are same or not
	 */
	private boolean isSameRoles(ForeignCollection<EnFavRecipRole> enFavRecipRoles,
			Set<String> tempRoles) throws SQLException {
		// Treated as set equality: sizes must match and every stored role must be in tempRoles.
		// Example: {a,b} against {b,a} is true, and {a} against {a,b} fails on size.
		if (enFavRecipRoles != null 
				&& enFavRecipRoles.size() != tempRoles.size()) {
			return false;
		}
		CloseableIterator<EnFavRecipRole> it = enFavRecipRoles
				.closeableIterator();
		try {
			while (it.hasNext()) {
				EnFavRecipRole next = it.next();
				if (!tempRoles.contains(next.getRole())) {
					return false;
				}

			}
		} finally {
			it.close();
		}
		return true;
	}

	/**
	 * Get max order for current favourite recipient
	 */
	private int getMaxOrder(EnFavouriteRecipient enFavouriteRecipient)
			throws SQLException {
		// The highest order among rows in the same scope: the same alias, or top level when there
		// is none. No namespace filter is applied. Returns 0 when no row exists, because MAX
		// yields NULL.
		int result = 0;
		QueryBuilder<EnFavouriteRecipient, Long> queryBuilder = enFavouriteRecipDao
				.queryBuilder();
		queryBuilder.selectRaw("MAX(`order`)");
		Where<EnFavouriteRecipient, Long> where = queryBuilder.where();
		if (enFavouriteRecipient.getEnAlias() == null) {
			where.isNull("en_alias_id");
		} else {
			where.eq("en_alias_id", enFavouriteRecipient.getEnAlias());
		}
		String[] maxIds = enFavouriteRecipDao.queryRaw(
				queryBuilder.prepareStatementString()).getResults().get(0);
		if (maxIds != null && maxIds.length != 0 && maxIds[0] != null) {
			result = Integer.parseInt(maxIds[0]);
		}
		return result;
	}

	/**
	 * Get max order for custom group
	 */
	private int getMaxOrder(EnAlias enAlias) throws SQLException {
		// The highest order over every alias in the table, or 0 when there are none.
		int result = 0;
		QueryBuilder<EnAlias, Long> queryBuilder = enAliasDao.queryBuilder();
		queryBuilder.selectRaw("MAX(`order`)");
		String[] maxIds = enAliasDao.queryRaw(
				queryBuilder.prepareStatementString()).getResults().get(0);
		if (maxIds != null && maxIds.length != 0 && maxIds[0] != null) {
			result = Integer.parseInt(maxIds[0]);
		}
		return result;
	}

	/**
	 * Trans Duo entity to Db entity
	 */
	private EnFavouriteRecipient getEnFavouriteRecipient(
			EnterpriseFavouriteRecipientDuo enFavouriteRecipientDuo)
			throws SQLException {
		// The alias is loaded from the duo's alias id, and a non-numeric id throws
		// NumberFormatException. The recipient's contact id is used as the external id for both
		// contacts and groups.
		EnFavouriteRecipient enFavouriteRecipient = new EnFavouriteRecipient(
				enFavouriteRecipientDuo.getEnRecipient().getEnNsId(),
				enFavouriteRecipientDuo.getEnRecipient().getContactId(),
				(enFavouriteRecipientDuo.getEnAliasId() == null) ? null
						: enAliasDao.queryForId(Long.parseLong(enFavouriteRecipientDuo.getEnAliasId())),
				enFavouriteRecipientDuo.getEnRecipient().getCorg(),
				enFavouriteRecipientDuo.getOrder());
		// A duo without an id is treated as new and gets a creation timestamp. Otherwise it
		// carries the id, so queryForId and createOrUpdate target the stored row.
		if (enFavouriteRecipientDuo.getId() == null) {
			enFavouriteRecipient.setCreateTimestamp(System.currentTimeMillis());
		} else {
			enFavouriteRecipient.setEnFavRecipId(Long
					.parseLong(enFavouriteRecipientDuo.getId()));
		}

		return enFavouriteRecipient;
	}

	/**
	 * Trans Duo entity to Db entity(Custom Group)
	 */
	private EnAlias getEnterpriseAlias(EnterpriseAliasDuo enAliasDuo) {
		// No id is set, so the alias is treated as a new row.
		return new EnAlias(enAliasDuo.getEnNsId(), enAliasDuo.getOrder(),
				enAliasDuo.getName());
	}

	/**
	 * Trans Db entity to Duo entity(Custom Group )
	 */
	private EnterpriseAliasDuo getEnterpriseAliasDuo(EnAlias enAlias)
			throws SQLException {
		// The numeric alias id becomes a String, and the member favourites are converted with it.
		return new EnterpriseAliasDuo(String.valueOf(enAlias.getEnAliasId()),
				enAlias.getName(), enAlias.getEnNsId(), enAlias.getOrder(),
				getEnFavRecipDuosByForeignCollection(enAlias.getEnFavRecips()));
	}

	/**
	 * Convert db entity to duo entity
	 */
	private List<EnterpriseFavouriteRecipientDuo> getEnFavRecipDuosByForeignCollection(
			ForeignCollection<EnFavouriteRecipient> foreignCollection)
			throws SQLException {
		// Members whose backing contact or group cannot be resolved are left out.
		List<EnterpriseFavouriteRecipientDuo> list = new ArrayList<EnterpriseFavouriteRecipientDuo>(
				foreignCollection.size());
		CloseableIterator<EnFavouriteRecipient> iterator = foreignCollection
				.closeableIterator();
		try {
			while (iterator.hasNext()) {
				EnFavouriteRecipient next = iterator.next();
				EnterpriseFavouriteRecipientDuo enFavRecipDuo = getEnFavouriteRecipientDuo(next);
				if (enFavRecipDuo != null) {
					list.add(enFavRecipDuo);
				}
			}
		} finally {
			iterator.close();
		}
		return list;
	}

	/**
	 * Transfer EnFavouriteRecipient to EnFavouriteRecipientDuo
	 */
	private EnterpriseFavouriteRecipientDuo getEnFavouriteRecipientDuo(
			EnFavouriteRecipient next) throws SQLException {
		EnterpriseRecipient enterpriseRecipient = new EnterpriseRecipient();
		// Branches on the stored type. For any other type, the recipient is left empty but still
		// wrapped.
		switch (next.getType()) {
		case 0:
			// Contact
			EnContact enContact = getEnContact(next.getEnNsId(),
					next.getExtId());
			// Returns null when the contact row is gone, so callers drop the favourite.
			if (enContact == null) {
				return null;
			}
			getAllRolesByContact(next.getEnNsId(), next.getExtId());
			EnterpriseContactDuo contactDuo = new EnterpriseContactDuo();
			contactDuo.setContactId(enContact.getContactId());
			contactDuo.setName(enContact.getName());
			enterpriseRecipient.setContactDuo(contactDuo);
			enterpriseRecipient.setCorg(0);
			enterpriseRecipient.setEnNsId(next.getEnNsId());

			break;
		case 1:
			// Group
			EnGroup enGroup = getEnGroup(next.getEnNsId(), next.getExtId());
			List<EnRole> enRoleList = getEnRoleListByFavRecip(next.getEnNsId(),
					next.getGroupRoleLabels());
			HashSet<String> enRoleNames = getEnRoleNamesFromRoleListNew(next.getGroupRoleLabels());
			// A label containing "*" anywhere replaces all role names with the single wildcard
			// "*".
			boolean containws = isContainWildCard(next.getGroupRoleLabels());
			if (containws) {
				enRoleNames.clear();
				enRoleNames.add("*");
			}
			// Returns null when the group row is gone or the favourite has no role labels.
			if (enGroup == null) {
				return null;
			}
			if (enRoleNames.size() == 0) {
				return null;
			}

			HashMap<String, Integer> roleCount = TalkSGUtil.getRoleCount(
					enRoleList, enGroup.getMeta());
			// The size is the sum of the counts in the map from TalkSGUtil.getRoleCount. Example:
			// counts {doctor:3, nurse:2} give 5. A wildcard replaces that with the group's whole
			// count. isContactExist is true only when the size is above zero.
			int size = 0;
			if (roleCount.size() > 0) {
				for (Map.Entry<String, Integer> entrySet : roleCount.entrySet()) {
					size += entrySet.getValue();
				}
			}
			// A wildcard role covers the whole group
			if (containws){
				size = enGroup.getGroupCount();
			}
			EnterpriseGroupDuo groupDuo = new EnterpriseGroupDuo();
			groupDuo.setGroupId(enGroup.getGroupId());
			groupDuo.setName(enGroup.getName());
			groupDuo.setSize(size);
			groupDuo.setIsContactExist((size > 0) ? true : false);
			groupDuo.setMeta(enGroup.getMeta());
			enterpriseRecipient.setGroupDuo(groupDuo);
			enterpriseRecipient.setCorg(1);
			enterpriseRecipient.setEnNsId(next.getEnNsId());
			enterpriseRecipient.setRoles(enRoleNames);
			break;
		}

		EnterpriseFavouriteRecipientDuo enFavouriteRecipientDuo = new EnterpriseFavouriteRecipientDuo(
				String.valueOf(next.getEnFavRecipId()),
				(next.getEnAlias() == null) ? null : String.valueOf(next
						.getEnAlias().getEnAliasId()), next.getOrder(),
				enterpriseRecipient);
		return enFavouriteRecipientDuo;
	}

	/**
	 * True when any label contains "*" as a substring, not only when it equals "*". A failure to
	 * close the iterator is logged, not thrown.
	 */
	private boolean isContainWildCard(ForeignCollection<EnFavRecipRole> roles) {
		CloseableIterator<EnFavRecipRole> iterator = roles.closeableIterator();
		try {
			while (iterator.hasNext()) {
				EnFavRecipRole next = iterator.next();
				if (next.getRole().contains("*")) {
					return true;
				}
			}
		} finally {
			try {
				iterator.close();
			} catch (SQLException e) {
				TalkSGUtil.e("isContainWildCard close error", e);
			}
		}
		return false;
	}

	/**
	 * Null roles are skipped, and duplicate names collapse in the set.
	 */
	private HashSet<String> getEnRoleNamesFromRoleList(List<EnRole> roles) {
		HashSet<String> enRoleNames = new HashSet<String>();
		for (EnRole enRole : roles) {
			if (enRole != null) {
				enRoleNames.add(enRole.getRole());
			}
		}
		return enRoleNames;
	}

	/**
	 * The plain role names of the labels, with duplicates collapsed.
	 */
	private HashSet<String> getEnRoleNamesFromRoleListNew(
			ForeignCollection<EnFavRecipRole> enRoleList) throws SQLException {
		HashSet<String> enRoleNames = new HashSet<String>();
		CloseableIterator<EnFavRecipRole> iterator = enRoleList
				.closeableIterator();
		try {
			while (iterator.hasNext()) {
				enRoleNames.add(iterator.next().getRole());
			}
		} finally {
			iterator.close();
		}
		return enRoleNames;
	}

	/**
	 * Each label is resolved to its EnRole in the namespace, and labels with no stored role are
	 * dropped. Returns null for a null collection.
	 */
	private List<EnRole> getEnRoleListByFavRecip(String enNsId,
			ForeignCollection<EnFavRecipRole> enFavRecipRoles)
			throws SQLException {
		if (enFavRecipRoles == null) {
			return null;
		}
		List<EnRole> enRoles = new ArrayList<EnRole>(enFavRecipRoles.size());

		CloseableIterator<EnFavRecipRole> iterator = enFavRecipRoles
				.closeableIterator();

		try {
			while (iterator.hasNext()) {
				String role = iterator.next().getRole();
				EnRole enRole = getEnRole(enNsId, role);
				if (enRole != null) {
					enRoles.add(enRole);
				}
			}
		} finally {
			iterator.close();
		}
		return enRoles;
	}

	/**
	 * Works in two steps. First it finds the ids of contacts in the namespace whose name contains
	 * the text. Then it returns the group-contact links whose lname contains the text or whose
	 * contact is one of those ids. Each link yields its contact with the link attached, so a
	 * contact in several groups appears once per matching link. On error the stack trace is
	 * printed and the list gathered so far is returned.
	 */
	public List<EnContact> searchContacts(String text, String enNsId) {
		List<EnContact> enContacts = new ArrayList<EnContact>(); // return list
		List<EnGCLink> enGCLinks ; // all LinkList of roles
		List<String[]> resultsNew; // specific contacts
		List<String> ids = new ArrayList<String>(); // search contacts' ids
		Where<EnGCLink, Long> where;
		try {
			TalkSGUtil.i("searchText=" + text + ", enNsId=" + enNsId);

			QueryBuilder<EnContact, Long> qbc = enContactDao.queryBuilder();
			// With selectRaw, each raw result row is a String[] whose first element is the contact
			// id.
			qbc.selectRaw("contact_id");
			qbc.where().eq("en_ns_id", enNsId).and()
					.like("name", new SelectArg("%" + text + "%"));
			// The extra argument supplies the value for the SelectArg placeholder in the prepared
			// text. Any "%" or "_" in the text also acts as a LIKE wildcard.
			resultsNew = enContactDao.queryRaw(qbc.prepareStatementString(),
					"%" + text + "%").getResults();

			if (resultsNew != null && resultsNew.size() > 0) {
				for (int i = 0; i < resultsNew.size(); i++) {
					if (resultsNew.get(i) != null
							&& resultsNew.get(i)[0] != null
							&& !resultsNew.get(i)[0].isEmpty()) {
						ids.add(resultsNew.get(i)[0]);
					}
				}
			}
			where = enGCLinkDao.queryBuilder().where();
			where.and(where.eq("en_ns_id", enNsId), 
                    where.or(
                        where.like("lname", new SelectArg("%" + text + "%")),
                        where.in("contact", ids)));
			// The nested calls above form en_ns_id = ? AND (lname LIKE ? OR contact IN ids).
			enGCLinks = where.query();
			if (enGCLinks!=null && enGCLinks.size()>0){
				for (EnGCLink link : enGCLinks) {
					EnContact enContact = getEnContact(enNsId,
							link.getContact());
					if (enContact != null) {
						enContact.setEntGCLink(link);
						enContacts.add(enContact);
						}	
					}
				} 
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return enContacts;
	}

	public List<Contact> getAllPrivateContacts(String text) {
		List<Contact> privateContacts= new ArrayList<Contact>();
		try {
			// Matches any of four name columns containing the text, across the whole Contact
			// table. Returns an empty list on error.
			privateContacts = contactDao.queryBuilder().where().
					like("display_name", new SelectArg("%" + text + "%")).or().like("first_name", new SelectArg("%" + text + "%")).or().
					like("last_name", new SelectArg("%" + text + "%")).or().like("middle_name", new SelectArg("%" + text + "%")).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return privateContacts;
	}
	
	/**
	 * Flattens every member of every alias in TalkSGCommonConstants.enNsId into one comma-joined
	 * string. Group members with roles become "groupId/r1;r2", with roles in set order and
	 * unsorted. Other members become their contact id. Example: alias 1 holds g1 with {a} and
	 * contact c1, and alias 2 holds c2, giving "g1/a,c1,c2". Aliases without members add nothing.
	 */
	public String getAliasRecipIds() {
		List<EnterpriseAliasDuo> myGroups = this
				.getEnAliasDuos(TalkSGCommonConstants.enNsId);
		StringBuilder myGoupStrB = new StringBuilder();
		if (myGroups != null && myGroups.size() != 0) {
			for (EnterpriseAliasDuo eachGroup : myGroups) {
				TalkSGUtil.i("MyGroups each:   " + eachGroup.getEnNsId() + ", "
						+ eachGroup.getId() + ", " + eachGroup.getName());
				List<EnterpriseFavouriteRecipientDuo> recipsDuos = getEnFavouriteRecipientDuos(
						eachGroup.getId(), TalkSGCommonConstants.enNsId);
				StringBuilder oneGroupIdsB = new StringBuilder();
				for (EnterpriseFavouriteRecipientDuo entDuos : recipsDuos) {
					if (entDuos.getEnRecipient().getCorg() == 1&&entDuos.getEnRecipient().getRoles().size()>0) {
						String id = entDuos.getEnRecipient().getGroupDuo()
								.getGroupId();
						TalkSGUtil.i("    child group:   " + id);
						StringBuilder pre = new StringBuilder(id + "/");
						for (String rolStr : entDuos.getEnRecipient().getRoles()) {
							pre.append(rolStr);
							pre.append(";");
						}
						// Strips the ';' after the last role.
						if (pre.charAt(pre.length() - 1) == ';') {
							pre.deleteCharAt(pre.length() - 1);
						}
						TalkSGUtil.i("    group label:   " + pre);
						oneGroupIdsB.append(pre);
						oneGroupIdsB.append(",");
					} else {
						// is a contact
						String id = entDuos.getEnRecipient().getContactDuo()
								.getContactId();
						TalkSGUtil.i("    child contact:   " + id);
						oneGroupIdsB.append(id);
						oneGroupIdsB.append(",");
					}
				}
				if (oneGroupIdsB.length() > 0) {
					// Drops the trailing comma before the alias's ids are appended to the overall
					// string.
					if (oneGroupIdsB.charAt(oneGroupIdsB.length() - 1) == ',') {
						oneGroupIdsB.deleteCharAt(oneGroupIdsB.length() - 1);
					}
					TalkSGUtil.i("    for " + eachGroup.getName()
							+ " oneGroupIds: " + oneGroupIdsB);
					myGoupStrB.append(oneGroupIdsB);
					myGoupStrB.append(",");
				}
			}
			if (myGoupStrB.length() > 0
					&& myGoupStrB.charAt(myGoupStrB.length() - 1) == ',') {
				myGoupStrB.deleteCharAt(myGoupStrB.length() - 1);
			}
			TalkSGUtil.i("getAliasRecipIds end: " + myGoupStrB);
			return myGoupStrB.toString();
		}
		return "";
	}

	/**
	 * Logs every favourite row with its namespace, ext id, alias name and type. Returns nothing.
	 */
	public void getAllFavRecip() {
		try {
			List<EnFavouriteRecipient> enFavoritesAll = enFavouriteRecipDao
					.queryForAll();
			TalkSGUtil.i("getAllFavRecip al: " + enFavoritesAll);
			for (EnFavouriteRecipient enFav : enFavoritesAll) {
				TalkSGUtil.i("existing fav reci:  " + enFav.getEnNsId() + ","
						+ enFav.getExtId() + ","
						+ ((enFav.getEnAlias() == null) ? null : enFav.getEnAlias().getName())
						+ "," + enFav.getType());
			}
		} catch (SQLException e) {
			TalkSGUtil.e("getAllFavRecip error: " + e);
		}
	}

}
