/*
 * Records a persistent isContactChanged preference flag on every change notification, including
 * self-caused ones, since deliverSelfNotifications returns true. It takes no other action.
 */
package hello.talksg.core;

import android.content.Context;
import android.database.ContentObserver;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class MyContentObserver extends ContentObserver {

	@Pref
	TalkSGPref_ pref;

	private Context context;

	public MyContentObserver(Context context) {
		// With a null Handler, onChange runs on whichever thread delivers the notification instead
		// of being posted to a looper.
		super(null);
		this.context = context;

	}

	@Override
	public boolean deliverSelfNotifications() {
		TalkSGUtil.i("DeliverSelfNotifications---");
		return true;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		TalkSGUtil.i("Contacts changed...");
		pref.edit().isContactChanged().put(true).apply();
	}
}
