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

	private final UserPrefs mPrefs;

	private LinphonePreferenceManager(Context context) {
		mPrefs = ((BaseApp) context.getApplicationContext()).getUserPrefs();
	}

	public static synchronized LinphonePreferenceManager getInstance(Context context) {
		if (instance == null) {
			instance = new LinphonePreferenceManager(context);
		}
		return instance;
	}

	public SipProfile getSipProfile() {
		return SipProfile.createFromPrefs(mPrefs);
	}

	public boolean isEchoCancellationEnabled() {
		return mPrefs.getEnableEchoCancellation();
	}
}
