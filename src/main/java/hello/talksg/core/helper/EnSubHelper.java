/*
 * Stores enterprise subscription requests through an ORMLite DAO and sets each request's unread
 * flag before saving it. createOrUpdateEnSubRequests compares each incoming request with the
 * stored row of the same request id, then saves it through createOrUpdateEnSubRequest. The
 * single-row methods log SQLException instead of throwing it.
 */
package hello.talksg.core.helper;

import com.j256.ormlite.dao.Dao;

import hello.talksg.entity.dao.enterprise.EnSubRequest;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class EnSubHelper extends GenericContextHelper {

	@Bean
	DatabaseHelper dbHelper;

	private Dao<EnSubRequest, Long> enSubRequestDao;

	@AfterInject
	public void initialize() {
		try {
			enSubRequestDao = dbHelper.getEnSubRequestDao();
		} catch (SQLException e) {
			TalkSGUtil.e("Unable to get enterprise subscription request DAOs", e);
		}
	}

	/**
	 * An already stored request becomes unread only if the stored lastUpdated is nonzero and the
	 * incoming one is larger: stored 100 and incoming 150 gives unread, incoming 100 gives read,
	 * and stored 0 always gives read. A request not yet stored is unread when its type is 0 or its
	 * state is anything but 1.
	 */
	public void createOrUpdateEnSubRequests(List<EnSubRequest> subRequests){
		for(EnSubRequest subRequest:subRequests) {
			EnSubRequest subRequestDB = getEnSubRequestById(subRequest.getReqId());
			if(subRequestDB != null) {
				boolean isRead = false;
				if(subRequestDB.getLastUpdated() != 0) {
					isRead = (subRequest.getLastUpdated() > subRequestDB.getLastUpdated());
				}
				subRequest.setUnread(isRead);
			} else {

				boolean shouldRead = ((subRequest.getType() == 0) || (subRequest.getState() != 1));
				subRequest.setUnread(shouldRead);
			}

			createOrUpdateEnSubRequest(subRequest);
			TalkSGUtil.d("createOrUpdateEnSubRequests EnterpriseSubRequest -> "+subRequest.toString());
		}
	}

	public void createOrUpdateEnSubRequest(EnSubRequest enSubRequest) {
		try {
			enSubRequestDao.createOrUpdate(enSubRequest);
		} catch (SQLException e) {
			TalkSGUtil.e("Failed to createOrUpdateEnSubRequest.", e);
		}
	}

	public void deleteEnSubRequest(EnSubRequest enSubRequest) {
		try {
			enSubRequestDao.delete(enSubRequest);
		} catch (SQLException e) {
			TalkSGUtil.e("Failed to deleteEnSubRequest.", e);
		}
	}

	/**
	 * Returns null both when no row has this id and when the query fails.
	 */
	public EnSubRequest getEnSubRequestById(long reqId) {
		EnSubRequest subRequest = null;
		try {
			subRequest = enSubRequestDao.queryForId(reqId);
		} catch (SQLException e) {
			TalkSGUtil.e("Failed to getEnSubRequest.", e);
		}
		return subRequest;
	}
}
