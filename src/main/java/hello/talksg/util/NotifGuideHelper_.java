/*
 * Subclass with a static factory that builds a helper for a context; rebind replaces only this
 * subclass's own context field.
 */
package hello.talksg.util;

import android.content.Context;

public final class NotifGuideHelper_ extends NotifGuideHelper {

	private Context context;

	private NotifGuideHelper_(Context context) {
		super(context);
		this.context = context;
		init_();
	}

	public static NotifGuideHelper_ getInstance_(Context context) {
		return new NotifGuideHelper_(context);
	}

	public void rebind(Context context) {
		this.context = context;
		init_();
	}

	private void init_() {
	}
}
