// Stand-in for the SIP engine's device table (org.linphone.mediastream): the engine can't be had here. The
// real table names devices whose audio needs work-arounds; this one names none.
package org.linphone.mediastream.video.capture.hwconf;

public final class Hacks {

	private Hacks() {
	}

	/** Whether the device's call volume must be applied by the engine in software; no device here does. */
	public static boolean needSoftvolume() {
		return false;
	}
}
