package com.lorlavel.tplib.model.voice;

/**
 * The audio settings of the ongoing call: microphone mute, speaker and Bluetooth routing, and which of
 * them can be used.
 */
public class AudioState {
	private boolean microphoneMute;
	private boolean canMicrophoneMute;
	private boolean speakerphoneOn;
	private boolean canUseSpeakerphone;
	private boolean bluetoothScoOn;
	private boolean canBluetoothSco;

	public boolean isMicrophoneMute() {
		return microphoneMute;
	}

	public void setMicrophoneMute(boolean microphoneMute) {
		this.microphoneMute = microphoneMute;
	}

	public void setCanMicrophoneMute(boolean canMicrophoneMute) {
		this.canMicrophoneMute = canMicrophoneMute;
	}

	public boolean isSpeakerphoneOn() {
		return speakerphoneOn;
	}

	public void setSpeakerphoneOn(boolean speakerphoneOn) {
		this.speakerphoneOn = speakerphoneOn;
	}

	public void setCanUseSpeakerphone(boolean canUseSpeakerphone) {
		this.canUseSpeakerphone = canUseSpeakerphone;
	}

	public boolean isBluetoothScoOn() {
		return bluetoothScoOn;
	}

	public void setBluetoothScoOn(boolean bluetoothScoOn) {
		this.bluetoothScoOn = bluetoothScoOn;
	}

	public void setCanBluetoothSco(boolean canBluetoothSco) {
		this.canBluetoothSco = canBluetoothSco;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioState)) {
			return false;
		}
		AudioState other = (AudioState) o;
		return microphoneMute == other.microphoneMute
				&& canMicrophoneMute == other.canMicrophoneMute
				&& speakerphoneOn == other.speakerphoneOn
				&& canUseSpeakerphone == other.canUseSpeakerphone
				&& bluetoothScoOn == other.bluetoothScoOn
				&& canBluetoothSco == other.canBluetoothSco;
	}

	@Override
	public int hashCode() {
		return (microphoneMute ? 1 : 0) | (canMicrophoneMute ? 2 : 0) | (speakerphoneOn ? 4 : 0)
				| (canUseSpeakerphone ? 8 : 0) | (bluetoothScoOn ? 16 : 0) | (canBluetoothSco ? 32 : 0);
	}
}
