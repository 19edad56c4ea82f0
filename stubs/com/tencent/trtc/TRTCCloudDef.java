/*
 * Stands in for com.tencent.trtc.TRTCCloudDef (Tencent TRTC SDK, not to be had here): the constants and
 * room parameters this app uses, with the SDK's values.
 */
package com.tencent.trtc;

public class TRTCCloudDef {
	public static final int TRTC_APP_SCENE_AUDIOCALL = 2;
	public static final int TRTCRoleAnchor = 20;
	public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0;
	public static final int TRTC_AUDIO_ROUTE_EARPIECE = 1;

	public static class TRTCParams {
		public int sdkAppId;
		public String userId;
		public String userSig;
		public int roomId;
		public int role;
	}
}
