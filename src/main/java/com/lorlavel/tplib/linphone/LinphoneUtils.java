package com.lorlavel.tplib.linphone;

import org.linphone.core.LinphoneCall;

/**
 * Helpers around the engine's calls.
 */
public final class LinphoneUtils {

	private LinphoneUtils() {
	}

	/**
	 * A non-negative id that stays the same for one call object, or -1 for no call.
	 */
	public static int getLinphoneCallId(LinphoneCall call) {
		return call == null ? -1 : System.identityHashCode(call) & Integer.MAX_VALUE;
	}
}
