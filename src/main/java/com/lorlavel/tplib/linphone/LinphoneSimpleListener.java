package com.lorlavel.tplib.linphone;

import android.media.MediaPlayer;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Callbacks from {@link LinphoneManager} to the voice service.
 */
public interface LinphoneSimpleListener {

	interface LinphoneOnAudioChangedListener extends LinphoneSimpleListener {
		enum LinphoneAudioState {
			EARPIECE, SPEAKER, BLUETOOTH
		}

		void onAudioStateChanged(LinphoneAudioState state);
	}

	interface LinphoneServiceListener extends LinphoneOnAudioChangedListener {
		void onGlobalStateChanged(LinphoneCore.GlobalState state, String message);

		void onRegistrationStateChanged(LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);

		void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);

		void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken);

		void onEcCalibrationStatusChanged(LinphoneCore.EcCalibratorStatus status, int delayMs);

		void onBluetoothChanged(boolean bluetoothConnected);

		void onRingerPlayerCreated(MediaPlayer ringerPlayer);

		void onDisplayStatus(String message);

		void tryingNewOutgoingCallButAlreadyInCall();

		void tryingNewOutgoingCallButCannotGetCallParameters();

		void tryingNewOutgoingCallButWrongDestinationAddress();

		/** Where to record the current call, or null when there is no folder for it. */
		String getRecordFile();
	}
}
