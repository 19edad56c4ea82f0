/*
 * Stands in for uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher, the
 * ActionBarSherlock flavour of ActionBar-PullToRefresh, in the API this app calls (only 0.5 is served,
 * with another API). It is the library attacher (see there), one per activity.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {
	private static final Map<Activity, PullToRefreshAttacher> ATTACHERS = new WeakHashMap<Activity, PullToRefreshAttacher>();

	public static PullToRefreshAttacher get(Activity activity) {
		PullToRefreshAttacher attacher = ATTACHERS.get(activity);
		if (attacher == null) {
			attacher = new PullToRefreshAttacher(activity);
			ATTACHERS.put(activity, attacher);
		}
		return attacher;
	}

	protected PullToRefreshAttacher(Activity activity) {
		super(activity);
	}
}
