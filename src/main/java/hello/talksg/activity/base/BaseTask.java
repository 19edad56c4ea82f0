/*
 * Holds a UiCallBack for a background job: each doInBackground overload that takes a callback only
 * stores it, the no-argument one does nothing, and showResult forwards a result to the stored
 * callback when one is set.
 */
package hello.talksg.activity.base;

import java.util.Map;

public class BaseTask<T, K> {
	private UiCallBack<T> ucb;

	public UiCallBack<T> getUcb() {
		return ucb;
	}

	public void doInBackground(UiCallBack<T> uiCallBack) {
		ucb = uiCallBack;
	}

	public void doInBackground(Map<String, Object> contextMap, UiCallBack<T> uiCallBack) {
		ucb = uiCallBack;
	}

	public void doInBackground() {

	}

	@SuppressWarnings("unchecked")
	public void doInBackground(UiCallBack<T> uiCallBack, K... params) {
		ucb = uiCallBack;
	}

	public void showResult(T object) {
		if (ucb != null) {
			ucb.runOnUiThread(object);
		}
	}

}
