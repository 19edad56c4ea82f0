/*
 * Stands in for com.google.firebase.messaging.FirebaseMessagingService (Firebase, not to be had here): the
 * service that push messages and new tokens are handed to. Whoever delivers a push starts the service
 * with an intent: action NEW_TOKEN with extra "token" calls onNewToken; any other intent is a message,
 * its string extras the data map ("from" the sender, "google.sent_time" the time it was sent, in ms,
 * the "google." keys not data) and calls onMessageReceived, or onDeletedMessages when "message_type" is
 * "deleted_messages". The calls run one at a time on a worker thread, as in the library.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/** Hooks for the subclass, as in the library. */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

	public void onDeletedMessages() {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handleIntent(intent);
				} finally {
					stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	private void handleIntent(Intent intent) {
		if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
			onNewToken(intent.getStringExtra("token"));
			return;
		}
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		if ("deleted_messages".equals(extras.getString("message_type"))) {
			onDeletedMessages();
			return;
		}
		Map<String, String> data = new HashMap<String, String>();
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			if (value instanceof String && !key.equals("from") && !key.equals("message_type") && !key.startsWith("google.")) {
				data.put(key, (String) value);
			}
		}
		long sentTime = extras.containsKey("google.sent_time")
				? Long.parseLong(String.valueOf(extras.get("google.sent_time"))) : System.currentTimeMillis();
		onMessageReceived(new RemoteMessage(extras.getString("from"), data, sentTime));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		worker.shutdown();
	}
}
