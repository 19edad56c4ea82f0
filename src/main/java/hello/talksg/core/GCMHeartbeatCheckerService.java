package hello.talksg.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import hello.talksg.util.TalkSGUtil;

public class GCMHeartbeatCheckerService extends Service {

	private final IBinder myBinder = new MyBinder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TalkSGUtil.d("init GCMHeartbeatCheckerService " + this);

		// Each round waits 10 s, sends both heartbeat broadcasts, then calls doJob again. The loop
		// runs on the thread that called onStartCommand.
		doJob();

		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public void doJob() {

		// send the GCM heartbeat broadcasts every 10 seconds
		try {
			Thread.sleep(10000);
			sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
            sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
		} catch (InterruptedException ex) {
			// Restores the interrupt flag. That round's broadcasts are skipped, but the next round
			// still runs.
			Thread.currentThread().interrupt();
		}

		TalkSGUtil.d("run GCMHeartbeatCheckerService " + this);
		doJob();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TalkSGUtil.d("destroy GCMHeartbeatCheckerService " + this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		TalkSGUtil.d("onBind GCMHeartbeatCheckerService " + this);
		return myBinder;
	}

	/**
	 * Gives bound clients in the same process the service instance. getService is package-private.
	 */
	public class MyBinder extends Binder {
		GCMHeartbeatCheckerService getService() {
			return GCMHeartbeatCheckerService.this;
		}
	}
}
