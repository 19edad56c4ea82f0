/*
 * Plays a short notification sound through a SoundPool and decides whether a sound may play right
 * now. It also starts, releases and logs errors for MediaPlayers it listens to. load() must run
 * and finish loading before toPlay() can return true.
 */
package hello.talksg.core.helper;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.util.TalkSGUtil;

import java.util.Date;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class MediaPlayerHelper extends GenericContextHelper implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private SoundPool soundPool;
	private int soundId;
	@Pref
	protected TalkSGPref_ mPref;
	@SystemService
	protected AudioManager am;
	private int maxVol = 1;
	/**
	 * Static time of the last allowed play, in milliseconds.
	 */
	private static Long lastPlayed = 0l;
	/**
	 * Set by the load-complete callback; toPlay() refuses until then.
	 */
	private boolean load = false;

	public void load() {
		soundPool = new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
		TalkSGUtil.i("context is " + getContext());
		soundId = soundPool.load(getContext(), R.raw.double_hip_hop, 1);
		maxVol = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				load = true;
			}
		});
	}

	public void playSound(String url) {
		float fff = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		// Scales by the current notification volume: at level 3 of a maximum 7, both channels play
		// at about 0.43. The url argument is not used.
		float sss = fff / maxVol;
		soundPool.play(soundId, sss, sss, 1, 0, 1);
	}

	/**
	 * Returns false when the sound is not loaded, the ringer is not normal, the notification
	 * volume is zero, or the playSound preference is off (unset counts as on). Otherwise it allows
	 * one play per 5 seconds and records the time, so a true result also starts the next wait:
	 * calls at 0, 3000 and 5000 ms give true, false, true.
	 */
	public boolean toPlay() {
		if (!load) {
			return false;
		}
		if (AudioManager.RINGER_MODE_NORMAL != am.getRingerMode()) {
			return false;
		}
		if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) {
			return false;
		}
		if (!mPref.playSound().getOr(true)) {
			return false;
		}
		Date date = new Date();
		Long now = date.getTime();
		// Play at most once every 5 seconds
		if (now - lastPlayed < 5000) {
			return false;
		}
		lastPlayed = now;
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mPlayer) {
		mPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mPlayer) {
		mPlayer.release();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int type, int arg2) {

		StringBuilder builder = new StringBuilder();
		builder.append("MediaPlayer error type: ");
		switch (type) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			builder.append("MEDIA_ERROR_SERVER_DIED");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			builder.append("MEDIA_ERROR_UNKNOWN");
			break;
		default:
			builder.append(type);
		}

		builder.append(", extra = ");
		switch (arg2) {
		case MediaPlayer.MEDIA_ERROR_IO:
			builder.append("MEDIA_ERROR_IO");
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			builder.append("MEDIA_ERROR_MALFORMED");
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			builder.append("MEDIA_ERROR_TIMED_OUT");
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			builder.append("MEDIA_ERROR_UNSUPPORTED");
			break;

		default:
			builder.append(arg2);
		}

		TalkSGUtil.i(builder.toString());
		// Returning false lets MediaPlayer go on to call onCompletion, which releases the player.
		return false;
	}

}
