package com.lorlavel.tplib.util.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.IOException;

/**
 * Rings and vibrates for an incoming call as the phone's ringer mode says: nothing when silent, vibration
 * only when on vibrate, the default ringtone (and vibration if the phone vibrates when ringing) otherwise.
 */
public class Ringer {
	private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

	private final Context mContext;
	private final AudioManager mAudioManager;
	private final Vibrator mVibrator;
	private MediaPlayer mPlayer;
	private boolean mVibrating;

	public Ringer(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public synchronized void ring() {
		int ringerMode = mAudioManager.getRingerMode();
		if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
			return;
		}

		if (mVibrator != null && (ringerMode == AudioManager.RINGER_MODE_VIBRATE
				|| Settings.System.getInt(mContext.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) == 1)) {
			mVibrator.vibrate(VIBRATE_PATTERN, 0);
			mVibrating = true;
		}

		if (ringerMode == AudioManager.RINGER_MODE_NORMAL && mAudioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
			startRingtone();
		}
	}

	private void startRingtone() {
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
		if (ringtone == null) {
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(AudioManager.STREAM_RING);
			player.setDataSource(mContext, ringtone);
			player.setLooping(true);
			player.prepare();
			player.start();
			mPlayer = player;
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// No playable ringtone: the call still vibrates if it should
			player.release();
		}
	}

	public synchronized boolean isRinging() {
		return mPlayer != null || mVibrating;
	}

	public synchronized void stopRing() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		if (mVibrating) {
			mVibrator.cancel();
			mVibrating = false;
		}
	}
}
