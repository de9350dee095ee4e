// Stand-in for the SIP engine's SDK (org.linphone.core): the engine can't be had here. Credentials for one account.
package org.linphone.core;

public class LinphoneAuthInfo {
	final String username;
	final String password;
	final String realm;

	LinphoneAuthInfo(String username, String password, String realm) {
		this.username = username;
		this.password = password;
		this.realm = realm;
	}
}
