package com.lorlavel.tplib.model.voice;

import java.io.Serializable;

/**
 * A snapshot of one call for the screens and the call log. States: 1 calling, 2 incoming, 3 early (ringing),
 * 4 connecting, 5 confirmed, 6 disconnected (in the first snapshot after the end), 0 released (in later ones).
 * Media status: 0 none, 1 active, 2 held here, 3 held by the remote side. Timestamps are 0 until the call
 * connects.
 */
public class SipCallInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final int MEDIA_STATUS_LOCAL_HOLD = 2;

	private int callId = -1;
	private int state;
	private int mediaStatus;
	private int lastStatusCode;
	private String remoteInfo;
	private boolean incoming;
	private long callTimestamp;
	private long connectTimestamp;

	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getMediaStatus() {
		return mediaStatus;
	}

	public void setMediaStatus(int mediaStatus) {
		this.mediaStatus = mediaStatus;
	}

	/** The last SIP status code of the call, e.g. 180 ringing, 200 answered, 603 declined. */
	public int getLastStatusCode() {
		return lastStatusCode;
	}

	public void setLastStatusCode(int lastStatusCode) {
		this.lastStatusCode = lastStatusCode;
	}

	/** The remote party's address, e.g. {@code "Name" <sip:user@domain>}. */
	public String getRemoteInfo() {
		return remoteInfo;
	}

	public void setRemoteInfo(String remoteInfo) {
		this.remoteInfo = remoteInfo;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	/** Wall-clock time (ms) at which the call connected. */
	public long getCallTimestamp() {
		return callTimestamp;
	}

	public void setCallTimestamp(long callTimestamp) {
		this.callTimestamp = callTimestamp;
	}

	/** {@link android.os.SystemClock#elapsedRealtime()} at which the call connected, for a chronometer. */
	public long getConnectTimestamp() {
		return connectTimestamp;
	}

	public void setConnectTimestamp(long connectTimestamp) {
		this.connectTimestamp = connectTimestamp;
	}

	public boolean hasEnded() {
		return state == 6 || state == 0;
	}

	public boolean isHeldLocally() {
		return mediaStatus == MEDIA_STATUS_LOCAL_HOLD;
	}

	/** Clears what belonged to the live call once it has been logged. */
	public void applyDisconnect() {
		incoming = false;
		mediaStatus = 0;
		callTimestamp = 0;
		connectTimestamp = 0;
	}
}
