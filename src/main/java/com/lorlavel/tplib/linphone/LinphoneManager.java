package com.lorlavel.tplib.linphone;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.linphone.LinphoneSimpleListener.LinphoneOnAudioChangedListener.LinphoneAudioState;
import com.lorlavel.tplib.linphone.LinphoneSimpleListener.LinphoneServiceListener;
import com.lorlavel.tplib.model.voice.SipCallInfo;
import com.lorlavel.tplib.model.voice.SipProfile;
import com.lorlavel.tplib.util.voice.VoiceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.Reason;

/**
 * Keeps the SIP engine for the voice service: registers the member's SIP account (trying its proxies in
 * turn), places and takes calls, routes the call audio, and reports the engine's registration and call state
 * changes to the service's listener.
 */
public class LinphoneManager implements LinphoneCoreListener {
	private static final String TAG = "LinphoneManager";

	// Playback gain (dB) that silences the call while its audio route changes
	private static final float MUTED_GAIN = -100f;

	private static LinphoneManager instance;

	private final Context mServiceContext;
	private final LinphoneServiceListener mListener;
	private final AudioManager mAudioManager;
	private final LinphonePreferenceManager mPrefs;
	private final LinphoneCore mLc;

	// The account's proxies: how many there are, which one registers next, how many failed in a row
	private int mProxyCount;
	private int mProxyIndex;
	private int mFailedProxies;

	// The engine's call limit, saved while a GSM call keeps SIP calls out
	private int mSavedMaxCalls;

	private boolean mSoundOff;
	private float mSavedPlaybackGain;

	// The call that ended last, still shown by the in-call screen until another call begins
	private volatile LinphoneCall mLastEndedCall;
	// Wall-clock and elapsed-realtime time at which each call connected
	private final Map<LinphoneCall, long[]> mConnectTimes =
			Collections.synchronizedMap(new WeakHashMap<LinphoneCall, long[]>());
	// Ended calls whose end a snapshot has shown already
	private final Set<LinphoneCall> mEndsShown =
			Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<LinphoneCall, Boolean>()));

	private BroadcastReceiver mBluetoothReceiver;

	private LinphoneManager(Context c, LinphoneServiceListener listener) throws LinphoneCoreException {
		mServiceContext = c;
		mListener = listener;
		mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		mPrefs = LinphonePreferenceManager.getInstance(c);
		mLc = LinphoneCoreFactory.instance().createLinphoneCore(this, c);
		mLc.enableEchoCancellation(mPrefs.isEchoCancellationEnabled());
	}

	public static synchronized LinphoneManager createAndStart(Context c, LinphoneServiceListener listener) {
		if (instance != null) {
			throw new RuntimeException("LinphoneManager is already started");
		}
		try {
			instance = new LinphoneManager(c, listener);
		} catch (LinphoneCoreException e) {
			throw new RuntimeException("Cannot start the SIP engine", e);
		}
		instance.listenToBluetooth();
		return instance;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("LinphoneManager is not started");
		}
		return instance;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			LinphoneManager manager = instance;
			instance = null;
			manager.stop();
		}
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.mLc;
	}

	/**
	 * While a GSM call is on, the engine takes no SIP call; the limit comes back when the GSM line is idle.
	 */
	public static synchronized void setGsmIdle(boolean gsmIdle) {
		if (instance == null) {
			return;
		}
		LinphoneCore lc = instance.mLc;
		if (gsmIdle) {
			if (instance.mSavedMaxCalls != 0) {
				lc.setMaxCalls(instance.mSavedMaxCalls);
				instance.mSavedMaxCalls = 0;
			}
		} else if (instance.mSavedMaxCalls == 0) {
			instance.mSavedMaxCalls = lc.getMaxCalls();
			lc.setMaxCalls(0);
		}
	}

	private void listenToBluetooth() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return;
		}
		// A headset connecting or leaving during a call takes or gives back the call audio
		mBluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				if (mLc.getCallsNb() > 0 && (state == BluetoothProfile.STATE_CONNECTED
						|| state == BluetoothProfile.STATE_DISCONNECTED)) {
					mListener.onBluetoothChanged(state == BluetoothProfile.STATE_CONNECTED);
				}
			}
		};
		mServiceContext.registerReceiver(mBluetoothReceiver,
				new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
	}

	private void stop() {
		if (mBluetoothReceiver != null) {
			try {
				mServiceContext.unregisterReceiver(mBluetoothReceiver);
			} catch (IllegalArgumentException e) {
				// Not registered
			}
			mBluetoothReceiver = null;
		}
		mLastEndedCall = null;
		mLc.destroy();
	}

	// Account

	/**
	 * Puts the member's SIP account from the preferences into the engine, which registers it through the
	 * account's current proxy. Without an account, the engine is left with none.
	 */
	public synchronized void initAccounts() throws LinphoneCoreException {
		removeAccounts();

		SipProfile profile = mPrefs.getSipProfile();
		mProxyCount = profile.proxies.size();
		if (!profile.isValid() || mProxyCount == 0) {
			return;
		}

		LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
		mLc.addAuthInfo(factory.createAuthInfo(profile.username, profile.password, profile.realm));

		String proxy = profile.proxies.get(mProxyIndex % mProxyCount);
		LinphoneProxyConfig cfg = factory.createProxyConfig(profile.accountUri, proxy, null, true);
		mLc.addProxyConfig(cfg);
		mLc.setDefaultProxyConfig(cfg);
	}

	public void register() {
		try {
			initAccounts();
		} catch (LinphoneCoreException e) {
			Log.e(TAG, "Cannot register the SIP account", e);
		}
	}

	/**
	 * Unregisters every account and keeps it; returns whether there was one.
	 */
	public boolean unRegister() {
		LinphoneProxyConfig[] configs = mLc.getProxyConfigList();
		for (LinphoneProxyConfig cfg : configs) {
			cfg.edit();
			cfg.enableRegister(false);
			cfg.done();
		}
		return configs.length > 0;
	}

	public void removeAccounts() {
		mLc.clearProxyConfigs();
		mLc.clearAuthInfos();
	}

	public ArrayList<LinphoneProxyConfig> getRegisteredProxyConfigs() {
		ArrayList<LinphoneProxyConfig> registered = new ArrayList<LinphoneProxyConfig>();
		for (LinphoneProxyConfig cfg : mLc.getProxyConfigList()) {
			if (cfg.isRegistered()) {
				registered.add(cfg);
			}
		}
		return registered;
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return mLc.getDefaultProxyConfig();
	}

	/** Whether every proxy of the account failed to register since the last success. */
	public synchronized boolean allProxiesTried() {
		return mFailedProxies >= mProxyCount;
	}

	public synchronized void clearProxiesTried() {
		mFailedProxies = 0;
	}

	// Calls

	public void newOutgoingCall(String to) throws LinphoneCoreException {
		if (TextUtils.isEmpty(to)) {
			mListener.tryingNewOutgoingCallButWrongDestinationAddress();
			return;
		}
		if (mLc.isIncall()) {
			mListener.tryingNewOutgoingCallButAlreadyInCall();
			return;
		}
		mLc.invite(to);
	}

	public LinphoneCall getCurrentCall() {
		return mLc.getCurrentCall();
	}

	/** The engine's calls, and after them the call that ended last, until another call begins. */
	public LinphoneCall[] getCalls() {
		LinphoneCall[] calls = mLc.getCalls();
		LinphoneCall ended = mLastEndedCall;
		if (ended == null) {
			return calls;
		}
		LinphoneCall[] all = Arrays.copyOf(calls, calls.length + 1);
		all[calls.length] = ended;
		return all;
	}

	private LinphoneCall getIncomingPendingCall() {
		for (LinphoneCall call : mLc.getCalls()) {
			if (call.getState() == LinphoneCall.State.IncomingReceived
					|| call.getState() == LinphoneCall.State.CallIncomingEarlyMedia) {
				return call;
			}
		}
		return null;
	}

	public boolean isInComingInvitePending() {
		return mLc.isInComingInvitePending();
	}

	public boolean isIncall() {
		return mLc.isIncall();
	}

	public void acceptCallIfIncomingPending() throws LinphoneCoreException {
		LinphoneCall call = getIncomingPendingCall();
		if (call != null) {
			mLc.acceptCall(call);
		}
	}

	public void declineCallBecauseBusy(LinphoneCall call) {
		mLc.declineCall(call, Reason.Busy);
	}

	public void declineCallBecauseDeclined() {
		LinphoneCall call = getIncomingPendingCall();
		if (call != null) {
			mLc.declineCall(call, Reason.Declined);
		}
	}

	/** Holds every running call but the current one. */
	public void pauseNonCurrentCalls() {
		LinphoneCall current = mLc.getCurrentCall();
		for (LinphoneCall call : mLc.getCalls()) {
			if (call != current && call.getState() == LinphoneCall.State.StreamsRunning) {
				mLc.pauseCall(call);
			}
		}
	}

	public void terminateCall() {
		LinphoneCall call = mLc.getCurrentCall();
		if (call != null) {
			mLc.terminateCall(call);
		}
	}

	/** Sends the DTMF digit of a dial pad key code (0-9, * and #) in the current call. */
	public void startDtmf(int keyCode) {
		char digit;
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			digit = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
		} else if (keyCode == KeyEvent.KEYCODE_STAR) {
			digit = '*';
		} else if (keyCode == KeyEvent.KEYCODE_POUND) {
			digit = '#';
		} else {
			return;
		}
		mLc.sendDtmf(digit);
	}

	/** Fills a call snapshot from the engine's call; see {@link SipCallInfo} for the states. */
	public void updateSipCallInfoFromCall(SipCallInfo info, LinphoneCall call) {
		LinphoneCall.State state = call.getState();
		long[] connectedAt = mConnectTimes.get(call);

		int sipState = getSipCallState(state);
		// The end is shown once (the service logs the call then); after that the call reads as released
		info.setState(sipState == 6 && !mEndsShown.add(call) ? 0 : sipState);
		info.setMediaStatus(state == LinphoneCall.State.StreamsRunning ? 1
				: state == LinphoneCall.State.Paused ? 2 : 0);
		info.setRemoteInfo(call.getRemoteContact());
		info.setIncoming(call.getDirection() == CallDirection.Incoming);
		info.setLastStatusCode(getStatusCode(call, connectedAt != null));
		if (connectedAt != null) {
			info.setCallTimestamp(connectedAt[0]);
			info.setConnectTimestamp(connectedAt[1]);
		}
	}

	private static int getSipCallState(LinphoneCall.State state) {
		switch (state) {
		case OutgoingInit:
			return 1;
		case IncomingReceived:
			return 2;
		case OutgoingRinging:
		case CallIncomingEarlyMedia:
			return 3;
		case Connected:
			return 4;
		case CallEnd:
		case CallReleased:
		case Error:
			return 6;
		default:
			return 5;
		}
	}

	private static int getStatusCode(LinphoneCall call, boolean connected) {
		switch (call.getState()) {
		case OutgoingRinging:
			return 180;
		case CallEnd:
		case CallReleased:
		case Error:
			if (call.getReason() == Reason.Declined) {
				return 603;
			} else if (call.getReason() == Reason.Busy) {
				return 486;
			}
			// An end before the call connected cancelled it
			return connected ? 200 : 487;
		default:
			return connected ? 200 : 0;
		}
	}

	/**
	 * Calls are never recorded here (VoiceUtils.AUTO_RECORD_CALLS is off), so there is no recording to stop.
	 */
	public void stopRecording() {
	}

	/**
	 * No sound file is ever played into a call here, so there is nothing to stop.
	 */
	public void stopPlaying(int callId) {
	}

	// Audio

	public void toggleMute() {
		mLc.muteMic(!mLc.isMicMuted());
	}

	public void routeAudioToReceiver() {
		stopBluetoothSco();
		setSpeaker(false);
		mListener.onAudioStateChanged(LinphoneAudioState.EARPIECE);
	}

	public void routeAudioToSpeaker() {
		stopBluetoothSco();
		setSpeaker(true);
		mListener.onAudioStateChanged(LinphoneAudioState.SPEAKER);
	}

	/** Routes the call audio to a connected Bluetooth headset, or to the receiver when there is none. */
	public void routeAudioToBluetooth() {
		if (isBluetoothConnected() && mAudioManager.isBluetoothScoAvailableOffCall()) {
			setSpeaker(false);
			mAudioManager.setBluetoothScoOn(true);
			mAudioManager.startBluetoothSco();
			mListener.onAudioStateChanged(LinphoneAudioState.BLUETOOTH);
		} else {
			routeAudioToReceiver();
		}
	}

	private void setSpeaker(boolean on) {
		mLc.enableSpeaker(on);
		mAudioManager.setSpeakerphoneOn(on);
	}

	private void stopBluetoothSco() {
		if (mAudioManager.isBluetoothScoOn()) {
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
	}

	public boolean isBluetoothConnected() {
		return BluetoothUtils.isBluetoothHeadsetConnected();
	}

	/** Raises (i > 0), lowers (i < 0) or keeps (0) the call volume by one step. */
	public void adjustVolume(int i) {
		int direction = i > 0 ? AudioManager.ADJUST_RAISE : (i < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_SAME);
		mAudioManager.adjustStreamVolume(VoiceUtils.getInCallStream(BaseApp.getBaseApplication()), direction, 0);
	}

	/** Silences the call until {@link #setSnd()}. */
	public synchronized void setNoSnd() {
		if (!mSoundOff) {
			mSavedPlaybackGain = mLc.getPlaybackGain();
			mLc.setPlaybackGain(MUTED_GAIN);
			mSoundOff = true;
		}
	}

	public synchronized void setSnd() {
		if (mSoundOff) {
			mLc.setPlaybackGain(mSavedPlaybackGain);
			mSoundOff = false;
		}
	}

	public void startEchoCancellerCalibration() {
		try {
			mLc.startEchoCalibration(null);
		} catch (LinphoneCoreException e) {
			Log.e(TAG, "Cannot calibrate the echo canceller", e);
			mListener.onEcCalibrationStatusChanged(LinphoneCore.EcCalibratorStatus.Failed, 0);
		}
	}

	// Engine callbacks

	@Override
	public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
		mListener.onGlobalStateChanged(state, message);
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state,
			String message) {
		synchronized (this) {
			if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
				// The next registration goes through the next proxy
				mFailedProxies++;
				mProxyIndex = (mProxyIndex + 1) % Math.max(mProxyCount, 1);
			} else if (state == LinphoneCore.RegistrationState.RegistrationOk) {
				mFailedProxies = 0;
			}
		}
		// The service takes every other state as the end of a registration, so it hears neither that
		// one began nor of the account that initAccounts replaces
		if (state == LinphoneCore.RegistrationState.RegistrationProgress
				|| !Arrays.asList(lc.getProxyConfigList()).contains(cfg)) {
			return;
		}
		mListener.onRegistrationStateChanged(cfg, state, message);
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
		if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.IncomingReceived) {
			mLastEndedCall = null;
		} else if (state == LinphoneCall.State.Connected) {
			mConnectTimes.put(call, new long[] { System.currentTimeMillis(), SystemClock.elapsedRealtime() });
		} else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
			mLastEndedCall = call;
		}
		mListener.onCallStateChanged(call, state, message);
	}

	@Override
	public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data) {
		lc.enableEchoCancellation(status != LinphoneCore.EcCalibratorStatus.DoneNoEcho);
		mListener.onEcCalibrationStatusChanged(status, delayMs);
	}
}
