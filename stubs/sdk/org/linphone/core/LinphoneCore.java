// Stand-in for the SIP engine's SDK (org.linphone.core): the engine can't be had here. A core with no audio and
// no network: it registers an account at once (when it holds a password), places and takes calls and moves
// them through their states, telling its listener of each change. The remote party is played by a test's own
// calls: receiveCall (an incoming call), remoteAnswer and remoteTerminate.
package org.linphone.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {

	public enum GlobalState {
		GlobalOn, GlobalOff
	}

	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	public enum EcCalibratorStatus {
		Done, Failed, DoneNoEcho
	}

	private final LinphoneCoreListener listener;
	private final List<LinphoneProxyConfig> proxyConfigs = new CopyOnWriteArrayList<LinphoneProxyConfig>();
	private final List<LinphoneAuthInfo> authInfos = new CopyOnWriteArrayList<LinphoneAuthInfo>();
	private final List<LinphoneCall> calls = new CopyOnWriteArrayList<LinphoneCall>();
	private volatile LinphoneProxyConfig defaultProxyConfig;
	private volatile LinphoneCall currentCall;
	private volatile int maxCalls = 5;
	private volatile float playbackGain;

	LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
		listener.globalState(this, GlobalState.GlobalOn, "Ready");
	}

	public void destroy() {
		for (LinphoneCall call : calls) {
			end(call, "Core stopped");
		}
		clearProxyConfigs();
		authInfos.clear();
		listener.globalState(this, GlobalState.GlobalOff, "Off");
	}

	// Accounts

	public void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	public void clearAuthInfos() {
		authInfos.clear();
	}

	public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
		if (cfg.core != null && cfg.core != this) {
			throw new LinphoneCoreException("The account belongs to another core");
		}
		cfg.core = this;
		if (!proxyConfigs.contains(cfg)) {
			proxyConfigs.add(cfg);
		}
		updateRegistration(cfg);
	}

	/** Removes every account; a registered one is unregistered first. */
	public void clearProxyConfigs() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			proxyConfigs.remove(cfg);
			cfg.registerEnabled = false;
			updateRegistration(cfg);
			cfg.core = null;
		}
		defaultProxyConfig = null;
	}

	public LinphoneProxyConfig[] getProxyConfigList() {
		return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
	}

	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxyConfig = cfg;
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxyConfig;
	}

	void updateRegistration(LinphoneProxyConfig cfg) {
		if (cfg.registerEnabled) {
			setRegistrationState(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
			if (hasPassword()) {
				setRegistrationState(cfg, RegistrationState.RegistrationOk, "Registration successful");
			} else {
				setRegistrationState(cfg, RegistrationState.RegistrationFailed, "Unauthorized");
			}
		} else if (cfg.state == RegistrationState.RegistrationOk) {
			setRegistrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
		}
	}

	private boolean hasPassword() {
		for (LinphoneAuthInfo info : authInfos) {
			if (info.password != null && info.password.length() > 0) {
				return true;
			}
		}
		return false;
	}

	private boolean hasRegisteredAccount() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			if (cfg.isRegistered()) {
				return true;
			}
		}
		return false;
	}

	private void setRegistrationState(LinphoneProxyConfig cfg, RegistrationState state, String message) {
		cfg.state = state;
		listener.registrationState(this, cfg, state, message);
	}

	// Calls

	/** Places a call to a SIP address, or to a user name at the default account's domain; the remote rings at once. */
	public LinphoneCall invite(String destination) throws LinphoneCoreException {
		if (destination == null || destination.length() == 0) {
			throw new LinphoneCoreException("No destination");
		}
		if (calls.size() >= maxCalls) {
			throw new LinphoneCoreException("No more calls allowed");
		}
		String address = destination;
		if (destination.indexOf('@') < 0) {
			LinphoneProxyConfig cfg = defaultProxyConfig;
			if (cfg == null) {
				throw new LinphoneCoreException("No account to call " + destination + " through");
			}
			address = "sip:" + destination + "@" + cfg.getDomain();
		} else if (!destination.startsWith("sip")) {
			address = "sip:" + destination;
		}
		LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, address);
		calls.add(call);
		currentCall = call;
		setCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		setCallState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
		return call;
	}

	public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		if (!calls.contains(call) || (call.state != LinphoneCall.State.IncomingReceived
				&& call.state != LinphoneCall.State.CallIncomingEarlyMedia)) {
			throw new LinphoneCoreException("No incoming call to accept");
		}
		currentCall = call;
		connect(call);
	}

	public void declineCall(LinphoneCall call, Reason reason) {
		if (calls.contains(call)) {
			call.reason = reason;
			end(call, "Call declined");
		}
	}

	public void terminateCall(LinphoneCall call) {
		end(call, "Call terminated");
	}

	public void pauseCall(LinphoneCall call) {
		if (calls.contains(call) && call.state == LinphoneCall.State.StreamsRunning) {
			if (currentCall == call) {
				currentCall = null;
			}
			setCallState(call, LinphoneCall.State.Paused, "Call paused");
		}
	}

	public void resumeCall(LinphoneCall call) {
		if (calls.contains(call) && call.state == LinphoneCall.State.Paused) {
			currentCall = call;
			setCallState(call, LinphoneCall.State.StreamsRunning, "Call resumed");
		}
	}

	public LinphoneCall getCurrentCall() {
		return currentCall;
	}

	public LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[0]);
	}

	public int getCallsNb() {
		return calls.size();
	}

	public boolean isIncall() {
		return currentCall != null;
	}

	public boolean isInComingInvitePending() {
		for (LinphoneCall call : calls) {
			if (call.state == LinphoneCall.State.IncomingReceived
					|| call.state == LinphoneCall.State.CallIncomingEarlyMedia) {
				return true;
			}
		}
		return false;
	}

	public void setMaxCalls(int max) {
		maxCalls = max;
	}

	public int getMaxCalls() {
		return maxCalls;
	}

	private void connect(LinphoneCall call) {
		call.connected = true;
		setCallState(call, LinphoneCall.State.Connected, "Connected");
		setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	private void end(LinphoneCall call, String message) {
		if (calls.remove(call)) {
			if (currentCall == call) {
				currentCall = null;
			}
			setCallState(call, LinphoneCall.State.CallEnd, message);
			setCallState(call, LinphoneCall.State.CallReleased, "Call released");
		}
	}

	private void setCallState(LinphoneCall call, LinphoneCall.State state, String message) {
		call.state = state;
		listener.callState(this, call, state, message);
	}

	// Media: there is no audio here, so the core only keeps what it is set to.

	/** Sends a DTMF digit in the current call; with no network it reaches nobody. */
	public void sendDtmf(char number) {
	}

	/** Mutes the current call's microphone; each call starts unmuted, and with no current call there is nothing to mute. */
	public void muteMic(boolean muted) {
		LinphoneCall call = currentCall;
		if (call != null) {
			call.micMuted = muted;
		}
	}

	public boolean isMicMuted() {
		LinphoneCall call = currentCall;
		return call != null && call.micMuted;
	}

	public void enableSpeaker(boolean enabled) {
	}

	public void setPlaybackGain(float gain) {
		playbackGain = gain;
	}

	public float getPlaybackGain() {
		return playbackGain;
	}

	public void enableEchoCancellation(boolean enabled) {
	}

	/** Measures the echo; with no sound card the calibrator hears none of its tones, so it finds no echo. */
	public void startEchoCalibration(Object data) throws LinphoneCoreException {
		if (currentCall != null) {
			throw new LinphoneCoreException("Cannot calibrate during a call");
		}
		listener.ecCalibrationStatus(this, EcCalibratorStatus.DoneNoEcho, 0, data);
	}

	// The remote party, played by a test

	/** A remote party calls; returns the call, or null when the core takes no call (no account registered, or no more calls allowed). */
	public LinphoneCall receiveCall(String from) {
		if (calls.size() >= maxCalls || !hasRegisteredAccount()) {
			return null;
		}
		LinphoneCall call = new LinphoneCall(CallDirection.Incoming, from);
		calls.add(call);
		if (currentCall == null) {
			currentCall = call;
		}
		setCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
		return call;
	}

	/** The remote party answers an outgoing call. */
	public void remoteAnswer(LinphoneCall call) {
		if (calls.contains(call) && call.getDirection() == CallDirection.Outgoing && !call.connected) {
			connect(call);
		}
	}

	/** The remote party hangs up; before answering an outgoing call, that declines it. */
	public void remoteTerminate(LinphoneCall call) {
		if (calls.contains(call)) {
			if (call.getDirection() == CallDirection.Outgoing && !call.connected) {
				call.reason = Reason.Declined;
			}
			end(call, "Call ended by the remote party");
		}
	}
}
