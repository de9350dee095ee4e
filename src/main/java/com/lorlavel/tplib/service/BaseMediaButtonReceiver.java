package com.lorlavel.tplib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lorlavel.tplib.linphone.LinphoneManager;

/**
 * Headset button during a call: answers a ringing call, or hangs up the ongoing one. The press is kept from
 * other media apps when the voice service took it.
 */
public class BaseMediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
			return;
		}
		int keyCode = event.getKeyCode();
		if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			return;
		}

		if (BaseVoiceService.isReady() && LinphoneManager.isInstanciated()
				&& BaseVoiceService.instance().handleHeadsetButton() && isOrderedBroadcast()) {
			abortBroadcast();
		}
	}
}
