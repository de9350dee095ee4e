package com.lorlavel.tplib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlavel.tplib.service.BaseVoiceService;
import com.lorlavel.tplib.util.voice.MediaManager;

/**
 * Audio helpers for calls.
 */
public class AudioUtils {

	/**
	 * When a wired headset is plugged in during a call on the speaker, moves the call off the speaker so
	 * that it plays in the headset.
	 */
	public static class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean plugged = intent.getIntExtra("state", 0) == 1;
			if (plugged && BaseVoiceService.isReady()) {
				BaseVoiceService service = BaseVoiceService.instance();
				if (service.getCurrentCallInfo() != null && service.getCurrentAudioState().isSpeakerphoneOn()) {
					service.setSource(MediaManager.SOURCE_EARPIECE);
				}
			}
		}
	}
}
