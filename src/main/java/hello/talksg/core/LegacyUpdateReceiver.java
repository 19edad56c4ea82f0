/*
 * Receives broadcasts and takes no action, because onReceive is empty.
 */
package hello.talksg.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LegacyUpdateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
