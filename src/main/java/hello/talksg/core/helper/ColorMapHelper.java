/*
 * Singleton bean that stores and reads ColorMap rows keyed by an integer. It uses a DAO fetched
 * from the injected DatabaseHelper once injection completes.
 */
package hello.talksg.core.helper;

import com.j256.ormlite.dao.Dao;

import hello.talksg.entity.dao.ColorMap;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ColorMapHelper extends GenericContextHelper {

	@Bean
	DatabaseHelper dbHelper;
	
	private Dao<ColorMap, Integer> colorMapDao;

	/**
	 * Runs after dbHelper is injected. If getting the DAO fails, colorMapDao stays null and the
	 * other methods will throw NullPointerException, which their SQLException handlers do not
	 * catch.
	 */
	@AfterInject
	public void initialize() {
		try {
			colorMapDao = dbHelper.getColorMapDao();
		} catch (SQLException e) {
			TalkSGUtil.e("Unable to get ContactDao", e);
		}
	}

	/**
	 * Returns the row whose id is mCode, or null when it is absent or the query fails.
	 */
	public ColorMap select(int mCode) {
		try {
			return this.colorMapDao.queryForId(mCode);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to select by hashcode = " + mCode, e);
		}
		return null;
	}

	public void createOrUpdate(ColorMap colorMap) {
		try {
			TalkSGUtil.d("createOrUpdate = " + colorMap);
			this.colorMapDao.createOrUpdate(colorMap);
		} catch (SQLException e) {
			TalkSGUtil.e("Fail to create or update, colorMap = " + colorMap, e);
		}
	}
	
	/**
	 * Deletes every ColorMap row, since the delete has no where clause.
	 */
	public void deleteAll() {
	    try {
            this.colorMapDao.deleteBuilder().delete();
            TalkSGUtil.d("Deleted all ColorMap.");
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to delete ColorMap.", e);
        }
	}


}
