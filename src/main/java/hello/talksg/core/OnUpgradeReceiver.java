/*
 * Broadcast receiver whose onReceive ignores every intent it is given.
 */
package hello.talksg.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
