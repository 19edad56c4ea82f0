/*
 * Stands in for com.tencent.trtc.TRTCCloudListener (Tencent TRTC SDK, not to be had here): the room events
 * TRTCCloud reports, on the main thread. As in the SDK, each callback does nothing unless overridden.
 */
package com.tencent.trtc;

import android.os.Bundle;

public abstract class TRTCCloudListener {
	public void onError(int errCode, String errMsg, Bundle extraInfo) {
	}

	public void onEnterRoom(long result) {
	}

	public void onExitRoom(int reason) {
	}

	public void onRemoteUserEnterRoom(String userId) {
	}

	public void onRemoteUserLeaveRoom(String userId, int reason) {
	}

	public void onUserAudioAvailable(String userId, boolean available) {
	}

	public void onAudioRouteChanged(int newRoute, int oldRoute) {
	}
}
