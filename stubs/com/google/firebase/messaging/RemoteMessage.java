/*
 * Stands in for com.google.firebase.messaging.RemoteMessage (Firebase, not to be had here): a push
 * message, its data map with the sender and the time it was sent. Built by whoever delivers a push
 * (FirebaseMessagingService's start intent, or a test).
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final String from;
	private final Map<String, String> data;
	private final long sentTime;

	public RemoteMessage(String from, Map<String, String> data, long sentTime) {
		this.from = from;
		this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
		this.sentTime = sentTime;
	}

	/** A message sent now, from no named sender. */
	public RemoteMessage(Map<String, String> data) {
		this(null, data, System.currentTimeMillis());
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	public long getSentTime() {
		return sentTime;
	}
}
