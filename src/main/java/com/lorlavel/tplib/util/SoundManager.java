/*
 * Plays short sounds through a SoundPool on the music stream, with up to four at once. A map from
 * resource id to the pool's sound id lets play load an id only when it is missing. After close
 * releases the pool, the manager cannot play again.
 */
package com.lorlavel.tplib.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager {

	private SoundPool soundPool;
	private AudioManager audioManager;
	private SparseIntArray soundPoolMap;
	private Context context;

	public SoundManager(Context context, int soundCount) {
		this.context = context;
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new SparseIntArray(soundCount);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public void load(int... resIds) {
		for (int resId : resIds) {
			load(resId);
		}
	}
	
	public void load(int resId) {
		if (resId != 0) {
			soundPoolMap.put(resId, soundPool.load(context, resId, 1));
		}
	}

	public void play(int resId) {
		play(resId, 0);
	}
	
	public void loop(int resId) {
		play(resId, -1);
	}
	
	/**
	 * loop 0 plays once and -1 repeats until stopped; a resource id of 0 is ignored here and in
	 * load.
	 */
	public void play(int resId, int loop) {
		if (resId != 0) {
			if (soundPoolMap.indexOfKey(resId) < 0) {
				load(resId);
			}
			float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			soundPool.play(soundPoolMap.get(resId), volume, volume, 1, loop, 1f);
		}
	}
	
	public void close() {
		soundPool.release();
	}
}
