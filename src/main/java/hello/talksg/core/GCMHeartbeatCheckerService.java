package hello.talksg.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import hello.talksg.util.TalkSGUtil;

public class GCMHeartbeatCheckerService extends Service {

	private final IBinder myBinder = new MyBinder();

	private Thread heartbeatThread;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TalkSGUtil.d("init GCMHeartbeatCheckerService " + this);

		// Each round waits 10 s and sends both heartbeat broadcasts. The rounds run on a thread of
		// their own, one for the service, until it is destroyed.
		if (heartbeatThread == null) {
			heartbeatThread = new Thread(new Runnable() {
				@Override
				public void run() {
					doJob();
				}
			});
			heartbeatThread.start();
		}

		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public void doJob() {

		// send the GCM heartbeat broadcasts every 10 seconds
		while (true) {
			try {
				Thread.sleep(10000);
				sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
				sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
			} catch (InterruptedException ex) {
				// The service is destroyed: the rounds end.
				return;
			}

			TalkSGUtil.d("run GCMHeartbeatCheckerService " + this);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (heartbeatThread != null) {
			heartbeatThread.interrupt();
		}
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
