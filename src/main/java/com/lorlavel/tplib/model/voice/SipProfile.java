package com.lorlavel.tplib.model.voice;

import android.text.TextUtils;

import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.util.voice.VoiceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's SIP account as the server handed it out and {@link UserPrefs} keeps it: the account URI
 * (identity), the registrar, the credentials and the proxies to register through, in order of preference.
 */
public class SipProfile {
	public String accountUri;
	public String registrationUri;
	public String realm;
	public String username;
	public String password;
	public final List<String> proxies = new ArrayList<String>();

	public static SipProfile createFromPrefs(UserPrefs prefs) {
		SipProfile profile = new SipProfile();
		profile.accountUri = prefs.getSipAccountUri();
		if (!TextUtils.isEmpty(profile.accountUri) && !profile.accountUri.startsWith(VoiceUtils.PROTOCOL_SIP)) {
			profile.accountUri = VoiceUtils.PROTOCOL_SIP + ":" + profile.accountUri;
		}
		profile.registrationUri = prefs.getSipRegistrationUri();
		profile.realm = prefs.getSipRealm();
		profile.username = prefs.getSipAuthUsername();
		profile.password = prefs.getSipAuthData();

		// A list separated by commas, semicolons or spaces; without one, the registrar is the proxy
		String proxies = prefs.getSipProxies();
		if (!TextUtils.isEmpty(proxies)) {
			for (String proxy : proxies.split("[,;\\s]+")) {
				if (proxy.length() > 0) {
					profile.proxies.add(proxy);
				}
			}
		}
		if (profile.proxies.isEmpty() && !TextUtils.isEmpty(profile.registrationUri)) {
			profile.proxies.add(profile.registrationUri);
		}
		return profile;
	}

	/**
	 * Forgets the stored account, so that the next voice device registration gets a fresh one.
	 */
	public static void resetPrefs(UserPrefs prefs) {
		prefs.edit()
				.setSipAccountUri(null)
				.setSipRegistrationUri(null)
				.setSipRealm(null)
				.setSipAuthUsername(null)
				.setSipAuthData(null)
				.setSipProxies(null)
				.commit();
	}

	/** Whether there is an account to register: an identity with a user and a domain. */
	public boolean isValid() {
		return accountUri != null && accountUri.indexOf('@') > 0;
	}
}
