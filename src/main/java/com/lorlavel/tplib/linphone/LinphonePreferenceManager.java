package com.lorlavel.tplib.linphone;

import android.content.Context;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.model.voice.SipProfile;

/**
 * The engine's settings, read from the app's {@link UserPrefs}: the SIP account and echo cancellation.
 */
public class LinphonePreferenceManager {
	private static LinphonePreferenceManager instance;

	public static synchronized LinphonePreferenceManager getInstance(Context context) {
		if (instance == null) {
			instance = new LinphonePreferenceManager();
		}
		return instance;
	}

	// Read from the running app each time, so an instance never holds on to another app's settings
	private UserPrefs prefs() {
		return BaseApp.getBaseApplication().getUserPrefs();
	}

	public SipProfile getSipProfile() {
		return SipProfile.createFromPrefs(prefs());
	}

	public boolean isEchoCancellationEnabled() {
		return prefs().getEnableEchoCancellation();
	}
}
