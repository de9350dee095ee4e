// Stand-in for the SIP engine's SDK (org.linphone.core): the engine can't be had here. Credentials for one account.
package org.linphone.core;

public class LinphoneAuthInfo {
	final String password;

	LinphoneAuthInfo(String password) {
		this.password = password;
	}
}
