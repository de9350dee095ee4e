// Stand-in for the SIP engine's SDK (org.linphone.core): the engine can't be had here. Makes the core and
// the objects handed to it.
package org.linphone.core;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

	public static LinphoneCoreFactory instance() {
		return INSTANCE;
	}

	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Object context)
			throws LinphoneCoreException {
		if (listener == null) {
			throw new LinphoneCoreException("A core needs a listener");
		}
		return new LinphoneCore(listener);
	}

	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route,
			boolean enableRegister) throws LinphoneCoreException {
		if (identity == null || identity.indexOf('@') < 0) {
			throw new LinphoneCoreException("Bad identity " + identity);
		}
		return new LinphoneProxyConfig(identity, enableRegister);
	}

	public LinphoneAuthInfo createAuthInfo(String username, String password, String realm) {
		return new LinphoneAuthInfo(password);
	}
}
