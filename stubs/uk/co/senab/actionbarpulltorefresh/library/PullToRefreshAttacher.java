/*
 * Stands in for uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher of ActionBar-PullToRefresh
 * in the API this app calls (only 0.5 is served, with another API). A refreshable view gets a touch
 * listener: pulling down by half the view's height while the list is at its top starts a refresh,
 * which shows an indeterminate progress bar over the top of the activity's content and calls the view's
 * OnRefreshListener. setRefreshing and setRefreshComplete set that state from code, without calling the
 * listener. The touch listener leaves the view's own scrolling untouched.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

public class PullToRefreshAttacher {
	private static final float PULL_FRACTION = 0.5f;

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}

	private final WeakReference<Activity> activity;
	private boolean enabled = true;
	private boolean refreshing;
	private ProgressBar indicator;

	protected PullToRefreshAttacher(Activity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	public void addRefreshableView(View view, OnRefreshListener listener) {
		view.setOnTouchListener(new PullListener(listener));
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshing(boolean refreshing) {
		if (this.refreshing == refreshing) {
			return;
		}
		this.refreshing = refreshing;
		showIndicator(refreshing);
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	/** While disabled, pulling starts no refresh. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private void showIndicator(boolean show) {
		Activity host = activity.get();
		if (host == null) {
			return;
		}
		if (indicator == null) {
			indicator = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
			indicator.setIndeterminate(true);
		}
		// A later setContentView empties the content frame, so the bar is put back when missing.
		if (show && indicator.getParent() == null) {
			ViewGroup content = (ViewGroup) host.getWindow().getDecorView().findViewById(android.R.id.content);
			content.addView(indicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		indicator.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private static boolean isAtTop(View view) {
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			return list.getChildCount() == 0
					|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
		}
		return view.getScrollY() <= 0;
	}

	private class PullListener implements View.OnTouchListener {
		private final OnRefreshListener listener;
		/** Where the pull began, or NaN while the view is not at its top. */
		private float startY = Float.NaN;

		PullListener(OnRefreshListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startY = isAtTop(view) ? event.getY() : Float.NaN;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!isAtTop(view)) {
					startY = Float.NaN;
				} else if (Float.isNaN(startY) || event.getY() < startY) {
					startY = event.getY();
				} else if (enabled && !refreshing && event.getY() - startY > view.getHeight() * PULL_FRACTION) {
					startY = Float.NaN;
					setRefreshing(true);
					listener.onRefreshStarted(view);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = Float.NaN;
				break;
			}
			return false;
		}
	}
}
