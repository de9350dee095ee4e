package com.lorlavel.tplib.linphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

/**
 * Bluetooth headset state.
 */
public final class BluetoothUtils {

	private BluetoothUtils() {
	}

	/**
	 * Whether a Bluetooth headset is connected; false without Bluetooth or without the permission to ask.
	 */
	public static boolean isBluetoothHeadsetConnected() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return false;
		}
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter != null && adapter.isEnabled()
					&& adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
		} catch (SecurityException e) {
			return false;
		}
	}
}
