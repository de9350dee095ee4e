// Stand-in for the SIP engine's SDK (org.linphone.core): the engine can't be had here. One SIP account
// (identity, proxy) and its registration state; the core registers it at once, with no network.
package org.linphone.core;

public class LinphoneProxyConfig {
	final String identity;
	boolean registerEnabled;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
	LinphoneCore core;

	LinphoneProxyConfig(String identity, boolean registerEnabled) {
		this.identity = identity;
		this.registerEnabled = registerEnabled;
	}

	/** Begins a change; the change takes effect in {@link #done()}. */
	public void edit() {
	}

	public void enableRegister(boolean value) {
		registerEnabled = value;
	}

	/** Applies the change: the account registers or unregisters in the core it was added to. */
	public void done() {
		if (core != null) {
			core.updateRegistration(this);
		}
	}

	public boolean isRegistered() {
		return state == LinphoneCore.RegistrationState.RegistrationOk;
	}

	String getDomain() {
		String domain = identity.substring(identity.indexOf('@') + 1);
		int end = domain.indexOf('>');
		return end < 0 ? domain : domain.substring(0, end);
	}
}
