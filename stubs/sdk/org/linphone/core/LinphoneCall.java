// Stand-in for the SIP engine's SDK (org.linphone.core): the engine can't be had here. One call as the core
// keeps it: its side, the remote party's address, its state, whether its microphone is muted and, once
// refused, the reason. No media.
package org.linphone.core;

public class LinphoneCall {

	public enum State {
		IncomingReceived, OutgoingInit, OutgoingRinging, CallIncomingEarlyMedia, Connected, StreamsRunning,
		Paused, Error, CallEnd, CallReleased
	}

	private final CallDirection direction;
	private final String remoteContact;
	State state;
	Reason reason = Reason.None;
	boolean connected;
	boolean micMuted;

	LinphoneCall(CallDirection direction, String remoteContact) {
		this.direction = direction;
		this.remoteContact = remoteContact;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public State getState() {
		return state;
	}

	public Reason getReason() {
		return reason;
	}
}
