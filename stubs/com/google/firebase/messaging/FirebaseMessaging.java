/*
 * Stands in for com.google.firebase.messaging.FirebaseMessaging (Firebase, not to be had here). The
 * auto-init flag is only kept: the token of FirebaseInstanceId is made locally either way.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	private volatile boolean autoInitEnabled;

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public void setAutoInitEnabled(boolean enable) {
		autoInitEnabled = enable;
	}
}
