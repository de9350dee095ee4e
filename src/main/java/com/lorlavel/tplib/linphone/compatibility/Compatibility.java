package com.lorlavel.tplib.linphone.compatibility;

import android.media.AudioManager;
import android.os.Build;

/**
 * Calls whose form depends on the Android version.
 */
public final class Compatibility {

	private Compatibility() {
	}

	/**
	 * Puts the audio in call mode: the communication mode where there is one (API 11), else the in-call mode.
	 */
	public static void setAudioManagerInCallMode(AudioManager manager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			manager.setMode(AudioManager.MODE_IN_CALL);
		}
	}
}
