package hello.talksg.activity.base;

/**
 * Implementations take a result of type T and apply it to the UI.
 */
public abstract class UiCallBack<T> {

	/**
	 * Deal with UI logic
	 * @param data
	 */
	public abstract void runOnUiThread(T data);

}
