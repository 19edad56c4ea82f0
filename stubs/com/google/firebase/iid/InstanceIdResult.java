/*
 * Stands in for com.google.firebase.iid.InstanceIdResult (Firebase, not to be had here): the result of
 * FirebaseInstanceId.getInstanceId, carrying the push token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
	String getToken();
}
