/*
 * Stands in for com.tencent.trtc.TRTCCloud (Tencent TRTC SDK, whose cloud and native code cannot be had
 * here): a call room kept in this process. enterRoom joins it and reports onEnterRoom with the time
 * taken (ms, > 0); exitRoom leaves it and reports onExitRoom(0); setAudioRoute switches the speakerphone
 * and reports onAudioRouteChanged. Reports go to the current listener on the main thread, after the
 * call returns. No audio is captured or sent, and no remote user ever joins the room.
 */
package com.tencent.trtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class TRTCCloud {
	private static TRTCCloud instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AudioManager audioManager;
	private TRTCCloudListener listener;
	private TRTCCloudDef.TRTCParams room;
	private boolean localAudio;
	private int audioRoute = TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER;

	private TRTCCloud(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized TRTCCloud sharedInstance(Context context) {
		if (instance == null) {
			instance = new TRTCCloud(context.getApplicationContext());
		}
		return instance;
	}

	public void setListener(TRTCCloudListener listener) {
		this.listener = listener;
	}

	public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
		final long start = SystemClock.elapsedRealtime();
		room = params;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - start));
				}
			}
		});
	}

	/** Leaving also ends local audio, as in the SDK. Outside a room nothing is reported. */
	public void exitRoom() {
		if (room == null) {
			return;
		}
		room = null;
		localAudio = false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onExitRoom(0);
				}
			}
		});
	}

	public void startLocalAudio() {
		localAudio = true;
	}

	public void stopLocalAudio() {
		localAudio = false;
	}

	public void setAudioRoute(final int route) {
		if (route == audioRoute) {
			return;
		}
		final int oldRoute = audioRoute;
		audioRoute = route;
		audioManager.setSpeakerphoneOn(route == TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAudioRouteChanged(route, oldRoute);
				}
			}
		});
	}
}
