/*
 * Runs the Linphone SIP stack inside an Android service and turns its callbacks into broadcasts,
 * notifications, wake-lock handling and in-call screens. Almost every stack operation is posted as
 * a Runnable to VoiceHandler, which runs on one static background looper. Call-state snapshots are
 * then passed to WorkerHandler on a second looper for UI and logging work. onStartCommand calls
 * startVoice, which starts the stack, registers, and dials any pending number in callToMake, in
 * that order. A connectivity receiver and a phone-state listener track network, VPN and GSM
 * changes, and can re-register, hang up or unregister. The singleton, the voice looper and the
 * listener list are static and shared across instances.
 */
package com.lorlavel.tplib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.linphone.LinphoneManager;
import com.lorlavel.tplib.linphone.LinphonePreferenceManager;
import com.lorlavel.tplib.linphone.LinphoneSimpleListener;
import com.lorlavel.tplib.linphone.LinphoneUtils;
import com.lorlavel.tplib.linphone.compatibility.Compatibility;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.voice.AudioState;
import com.lorlavel.tplib.model.voice.SipCallInfo;
import com.lorlavel.tplib.model.voice.SipProfile;
import com.lorlavel.tplib.util.AudioUtils;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.RtcpStatCollector;
import com.lorlavel.tplib.util.TpNotificationManager;
import com.lorlavel.tplib.util.voice.CallLogUtils;
import com.lorlavel.tplib.util.voice.MediaManager;
import com.lorlavel.tplib.util.voice.SipWakeLock;
import com.lorlavel.tplib.util.voice.VoiceUtils;
import com.lorlavel.tplib.view.settings.BaseChangeTptnFragment;
import com.lorlavel.tplib.view.voice.BaseVoiceErrorActivity;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.ShortNumberInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

/**
 * Receives Linphone's call, registration, audio, Bluetooth and echo-calibration callbacks through
 * LinphoneServiceListener. LinphoneManager.createAndStart in startVoiceStack registers this
 * instance for those callbacks.
 */
public abstract class BaseVoiceService extends Service
		implements LinphoneSimpleListener.LinphoneServiceListener {
	
	private static final String TAG = "VoiceService";
	
	/**
	 * Intent extra keys that onStartCommand reads before it decides to start or stop the stack.
	 */
	public static final String EXTRA_CALL_TO_MAKE = "callToMake";
	public static final String EXTRA_START_AND_REGISTER = "start_and_register";
    public static final String EXTRA_CALIBRATE_ECHO = "calibrateEcho";
	
	/**
	 * Minimum gap in milliseconds between two in-call screen launches in launchCallHandler. For
	 * example, if the last launch was at elapsed time 10000, a request at 11500 is skipped because
	 * 10000 + 2000 is not less than 11500.
	 */
	private static final long LAUNCH_TRIGGER_DELAY = 2000L;

	/**
	 * Static, so every instance of the service reuses the same looper, which getVoiceServiceLooper
	 * creates the first time it is needed.
	 */
	private static HandlerThread mHandlerThread;
	
	private LinphoneManager mLinphoneManager;
	
	private LocalBroadcastManager mLocalBroadcastManager;
	
	private WorkerHandler mWorkerHandler;
	private HandlerThread mWorkerHandlerThread;
	
	private TelephonyManager mTelephonyManager;

	/**
	 * Linphone call paused when GSM went off-hook. It is resumed and cleared when GSM returns to
	 * idle.
	 */
	private LinphoneCall callOnHold = null;
	/**
	 * Ringer mode saved before silencing during a GSM ring that overlaps a SIP call. Null means
	 * there is nothing to restore on idle.
	 */
	private Integer savedRingerMode = null;
	/**
	 * Not reference counted, so repeated acquires from call-state callbacks are undone by one
	 * release once the last call ends.
	 */
	private PowerManager.WakeLock ongoingCallLock;
	
	/**
	 * Static registry of listeners. getVoiceListeners filters it by interface type when callbacks
	 * are dispatched.
	 */
	private static List<BaseVoiceListener> voiceListeners = new ArrayList<BaseVoiceListener>();
	
	/**
	 * Makes the "ActiveCall" event and the tracking upload happen once per call. The end-of-call
	 * branch in WorkerHandler resets it.
	 */
	private static boolean trackActiveCallEvent = false;
	
	public MediaManager mMediaManager;

	/**
	 * Reference-counted lock behind lockCpu and unlockCpu. eventLockCount mirrors the number of
	 * outstanding acquires, so unlockCpu never releases more than was taken.
	 */
	private PowerManager.WakeLock eventLock;
	private int eventLockCount;
	
	/**
	 * Number still to dial. A non-null value makes isConnectivityValid apply the outgoing check,
	 * lets retryAfterRegistrationFailed redial, and is cleared on OutgoingRinging, CallEnd or any
	 * registration state other than failure.
	 */
	private String callToMake;
	/**
	 * Guard that makes acquireResources a no-op until releaseResources clears it.
	 */
	private boolean holdResources;
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	private String oldIPAddress;
	
	private boolean autoAcceptCurrent;
	
	private final IBinder mBinder = new SipBinder();

	/**
	 * Local binder: bound clients in the same process get the service object directly and call its
	 * public methods.
	 */
	public class SipBinder extends Binder {
		public BaseVoiceService getService() {
			return BaseVoiceService.this;
		}
	}
	
	/**
	 * Message "what" codes dispatched by WorkerHandler.handleMessage.
	 */
	private static final int ON_CALL_STATE = 2;
	private static final int ON_MEDIA_STATE = 3;
	private static final int ON_REGISTRATION_STATE = 4;
	
	/**
	 * Wake lock keyed by task object. It keeps the CPU awake while a Runnable is queued or running
	 * on the voice looper, and while a connectivity timer task is pending.
	 */
	private SipWakeLock mVoiceWakeLock;
	private VoiceHandler mVoiceHandler;

	/**
	 * Runs every posted task on the shared voice looper, so stack operations are serialized on one
	 * thread.
	 */
	public class VoiceHandler extends Handler {

		public VoiceHandler() {
			super(getVoiceServiceLooper());
		}

		/**
		 * Takes the wake lock with the task as key only around the enqueue. handleMessage takes it
		 * again for the duration of the run.
		 */
		public void execute(Runnable task) {
			mVoiceWakeLock.acquire(task);
			Message.obtain(this, 0/* don't care */, task).sendToTarget();
			mVoiceWakeLock.release(task);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Runnable) {
				Runnable task = (Runnable) msg.obj;
				mVoiceWakeLock.acquire(task);
				task.run();
				mVoiceWakeLock.release(task);
			}
		}
	}
	
	/**
	 * Starts the shared handler thread on first use and returns its looper. Later calls return the
	 * same looper.
	 */
	private static Looper getVoiceServiceLooper() {
		if (mHandlerThread == null) {
			mHandlerThread = new HandlerThread("SipServiceHandlerThread");
			mHandlerThread.start();
		}
		return mHandlerThread.getLooper();
	}
	
	/**
	 * Set by startVoiceStack once the manager is created. isReady and instance only read it.
	 */
	private static BaseVoiceService singleton = null;

	private BaseApp app;
	
//    Timer and related components and values for periodic RTCP stat collection.
    private static final long DELAY = 3000;
    /**
     * The timer fires RtcpTimerTask every DELAY ms while a call is active. The collector is
     * volatile because the timer thread reads it.
     */
    private Timer timer;
    private volatile RtcpStatCollector rtcpStatCollector;

	/**
	 * Prevents starting two collectors or stopping one that was never started.
	 */
	private boolean hasTimerScheduled;
	
	/**
	 * System managers and the notification manager are always created. The headset receiver and
	 * both wake locks are set up only when the current connection is valid. Otherwise stopVoice
	 * queues shutdown, and eventLock stays null, which turns lockCpu and unlockCpu into no-ops.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		app = BaseApp.getBaseApplication();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mConnectivityManager = (ConnectivityManager) getSystemService(
				BaseVoiceService.CONNECTIVITY_SERVICE);
		notificationManager = new TpNotificationManager(app);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mVoiceWakeLock = new SipWakeLock(pm, "VoiceService");
		
		if (isConnectivityValid()) {
			registerServiceBroadcasts();

			if (eventLock == null) {
				PowerManager pMan = (PowerManager) getSystemService(POWER_SERVICE);
				eventLock = pMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceService");
				eventLock.setReferenceCounted(true);
			}
			
			if (ongoingCallLock == null) {
				PowerManager pMan = (PowerManager) getSystemService(POWER_SERVICE);
				ongoingCallLock = pMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SipServiceWakeLock");
				ongoingCallLock.setReferenceCounted(false);
			}
		
			lastKnownVpnState = false;

			autoAcceptCurrent = false;
			// Zero lets the first launchCallHandler call pass whenever elapsed realtime exceeds
			// LAUNCH_TRIGGER_DELAY.
			lastLaunchCallHandler = 0;
			eventLockCount = 0;
			holdResources = false;

			oldIPAddress = "0.0.0.0";
			hasTimerScheduled = false;
		} else {
			stopVoice();
		}		
	}

	/**
	 * callToMake is set before isConnectivityValid runs, because that method picks the outgoing
	 * check when a number is pending. START_STICKY lets the system restart the service with a null
	 * intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		boolean needRegister = false;
        boolean calibrateEcho = false;

		if (intent != null) {
			callToMake = intent.getStringExtra(EXTRA_CALL_TO_MAKE);
			needRegister = intent.getBooleanExtra(EXTRA_START_AND_REGISTER, false);
            calibrateEcho = intent.getBooleanExtra(EXTRA_CALIBRATE_ECHO, false);

		} else {
			// invalidate
			callToMake = null;
		}
	
		if (isConnectivityValid()) {
			startVoice(needRegister, calibrateEcho);
		} else {
			stopVoice();
		}
		return START_STICKY;
	}

	/**
	 * The headset receiver is removed on the calling thread. The rest of the teardown is posted to
	 * the voice looper, where stopVoiceStack also runs.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterServiceBroadcasts();
		
		// Context: We are in UI thread. Prepare for the worse: make
		// everything in another thread
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Clearing the handler means a later getExecutor call builds a new VoiceHandler on
				// the same static looper.
				mVoiceHandler = null;
				mVoiceWakeLock.reset();
				
				if (stopVoiceStack()) {
					notificationManager.cancelCalls();
				}
				
				// Local broadcast that tells in-process components the service has finished its
				// teardown.
				mLocalBroadcastManager.sendBroadcast(new Intent("com.lorlavel.voice.SERVICE_DESTROYED"));				
			}
		});	
	}
	
	public TpNotificationManager notificationManager;
	
	private BroadcastReceiver headsetStateReceiver;
	/**
	 * Called only from onCreate, and only when connectivity is valid. unregisterServiceBroadcasts
	 * checks for null in case it never ran.
	 */
	private void registerServiceBroadcasts() {
		headsetStateReceiver = new AudioUtils.HeadsetPlugReceiver();
		registerReceiver(headsetStateReceiver,
				new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}
	
	private void unregisterServiceBroadcasts() {
		if (headsetStateReceiver != null) {
			unregisterReceiver(headsetStateReceiver);
			headsetStateReceiver = null;
		}
	}
	
    private static final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
    private static final String BROADCAST_CONNECTION_STATE = "connection_state";

	private ConnectivityStateReceiver mConnectivityStateReceiver;
	private ConnectivityManager mConnectivityManager;
	private boolean lastKnownVpnState;
	
	/**
	 * Idempotent through the null checks. The same receiver handles platform connectivity, VPN
	 * state and three local voice actions. The phone-state listener tracks mobile data and GSM
	 * call state. startVoiceStack calls this before it acquires resources.
	 */
	private void registerBroadcasts() {
		if (mConnectivityStateReceiver == null) {
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentfilter.addAction(ACTION_VPN_CONNECTIVITY);
			
			intentfilter.addAction("com.lorlavel.voice.TOGGLE_MUTE");
			intentfilter.addAction("com.lorlavel.voice.END_CALL");
			intentfilter.addAction("com.lorlavel.voice.ACTION_HEADSET_DOWN");
			
			mConnectivityStateReceiver = new ConnectivityStateReceiver();
			registerReceiver(mConnectivityStateReceiver, intentfilter);
		}
		
		if (mVoicePhoneStateListener == null) {
			mVoicePhoneStateListener = new VoicePhoneStateListener();
			mTelephonyManager.listen(mVoicePhoneStateListener,
					PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
							| PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	
	/**
	 * stop cancels any pending delayed connectivity task before the receiver is removed. An
	 * IllegalArgumentException from an unregistered receiver is swallowed, and the field then
	 * stays set.
	 */
	private void unregisterBroadcasts() {
		if (mConnectivityStateReceiver != null) {
			try {
				mConnectivityStateReceiver.stop();
				unregisterReceiver(mConnectivityStateReceiver);
				mConnectivityStateReceiver = null;
			} catch (IllegalArgumentException e) {
			}
		}
		
		if (mVoicePhoneStateListener != null) {
			// LISTEN_NONE detaches the listener so its callbacks stop after the stack is torn
			// down.
			mTelephonyManager.listen(mVoicePhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mVoicePhoneStateListener = null;
		}
	}

    /**
     * A pending outgoing number switches the test from the incoming rules to the outgoing rules in
     * VoiceUtils.
     */
    public boolean isConnectivityValid() {
    	return (callToMake == null ? VoiceUtils.isValidConnectionForIncoming(app) :
    			VoiceUtils.isValidConnectionForOutgoing(app));
    }
    
    protected void dumpDeviceInformation() {
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public LocalBroadcastManager getLocalBroadcastManager() {
		return mLocalBroadcastManager;
	}
	
	/**
	 * Built lazily. releaseResources quits its thread and nulls it, so the next call creates a new
	 * thread and handler.
	 */
	public WorkerHandler getWorkerHandler() {
		if (mWorkerHandler == null) { // Lazy load
			mWorkerHandler = new WorkerHandler();
		}
		
		return mWorkerHandler;
	}

	/**
	 * Creates and starts the worker thread if none exists. WorkerHandler's constructor calls this.
	 */
	public Looper getWorkerHandlerLooper() {
		if (mWorkerHandlerThread == null) {
			mWorkerHandlerThread = new HandlerThread("textPlusWorkerHandler");
			mWorkerHandlerThread.start();
		}
		
		return mWorkerHandlerThread.getLooper();
	}
	
	/**
	 * Recreates the handler after onDestroy has nulled it. The looper underneath is always the
	 * static one.
	 */
	public VoiceHandler getExecutor() {
		if (mVoiceHandler == null) {
			mVoiceHandler = new VoiceHandler();
		}
		return mVoiceHandler;	
	}
	
	public boolean makeCall(String callee, long accountId) {
		return internalMakeCall(callee, accountId);
	}
	
	/**
	 * Parses the callee with the address-book country, uses the raw callee if formatting yields
	 * nothing, and tests emergency status against the TPTN country. A number counts as valid if
	 * libphonenumber accepts it, or if it is an emergency number and the app supports emergency
	 * calls. If the stack is not running, the service is restarted with the callee as the call to
	 * make. Otherwise the dial is posted to the voice looper.
	 */
	private boolean internalMakeCall(final String callee, final long accountId) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        final ShortNumberInfo shortNumberInfo = ShortNumberInfo.getInstance();

        Phonenumber.PhoneNumber number =
                PhoneUtils.parsePhoneNumber(phoneNumberUtil, callee,
                app.getUserPrefs().getAddressBookCountryCode());

		String numberString = PhoneUtils.getPhoneNumberString(
				phoneNumberUtil, number, app.getUserPrefs().getAddressBookCountryCode());

		// Keeps the user's raw input when libphonenumber cannot produce a formatted string, so the
		// later checks still have something to test.
		if (TextUtils.isEmpty(numberString)) {
			numberString = callee;
		}

        // Check ShortNumberInfo first in the presence of valid emergency number
        // If number is the emergency number, processing will be handled in call
        final boolean onlyEmergencyNumberSupported =
                PhoneUtils.isEmergencyNumber(shortNumberInfo, numberString,
                app.getUserPrefs().getTptnCountryCode());
        final boolean validNumber = (number != null
                && (phoneNumberUtil.isValidNumber(number)
                || (app.supportsEmergencyCalls()
                && onlyEmergencyNumberSupported)));

		// With no TPTN number, the change-number screen opens with the number and the emergency
		// flag. The return value is true only when the TPTN country code equals the
		// country_code_united_states resource.
		if (numberString != null) {
            if (app.getUserPrefs().getTptnPhoneNumber() == null) {
                final String countryCode =
                        app.getUserPrefs().getTptnCountryCode();
                final boolean supportsMms =
                        (getString(
                        com.lorlavel.tplib.R.string.country_code_united_states).equals(countryCode));
                final Intent changeTptnIntent = BaseChangeTptnFragment.getIntent(
                        app, countryCode, supportsMms,
                        !supportsMms, true, numberString, onlyEmergencyNumberSupported);
                changeTptnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                app.startActivity(changeTptnIntent);
                return supportsMms;
            } else if (number != null
                    && (number.equals(app.getUserPrefs().getTptnPhoneNumber()))
                    ) {

                BaseVoiceErrorActivity.newError(this, 5);
                return false;
            } else if (!app.supportsEmergencyCalls()
                    && onlyEmergencyNumberSupported
                    ) {
                BaseVoiceErrorActivity.newError(this, 7, numberString);
                return false;
            }
		}

		if (!validNumber) {
			BaseVoiceErrorActivity.newError(this, 6);

			return false;
		}

        // Clears the register-after-call preference so this dial does not leave it set.
        if (app.getUserPrefs().getRegisterSipAfterCall()) {
            app.getUserPrefs().edit().setRegisterSipAfterCall(false).commit();
        }

		// The restarted service gets the callee through EXTRA_CALL_TO_MAKE. onStartCommand then
		// calls startVoice, which comes back into this method once the stack is instantiated. The
		// method returns true here even though the call has not been placed yet.
		if(!LinphoneManager.isInstanciated()) {
            app.startVoiceService(false, false, callee);
		} else {

			SipCallInfo currentCall = null;
			
			if (LinphoneManager.isInstanciated()) {
				currentCall = getCurrentCallInfo();

				// Only one SIP call at a time: a dial while any call exists returns false without
				// posting.
				if (currentCall != null) {// Avoid sending call out if we have
											// one in the stack
					return false;
				}
			}
			
			// Stored so retryAfterRegistrationFailed can redial after a failed registration.
			callToMake = callee;
			
			final String calleeNumberString = numberString;

			// Accounts are re-initialized before newOutgoingCall, and a LinphoneCoreException from
			// that step is only logged. Any throwable from the dial shows error 8 for a supported
			// emergency number and error 4 otherwise.
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						try {
							LinphoneManager.getInstance().initAccounts();
						} catch (LinphoneCoreException e) {
							Log.e(TAG, "LinphoneCoreException in makeCall.");
						}
						mLinphoneManager.newOutgoingCall(calleeNumberString);
					} catch (Throwable e) {
                        if (calleeNumberString != null
                                && app.supportsEmergencyCalls()
                                && PhoneUtils.isEmergencyNumber(
                                shortNumberInfo,
                        		calleeNumberString, app.getUserPrefs().getTptnCountryCode())) {
                            BaseVoiceErrorActivity.newError(BaseVoiceService.this, 8);
                        } else {
                            BaseVoiceErrorActivity.newError(BaseVoiceService.this, 4);
                        }
					}
				}
			});
		}

		return true;		
	}
	
	/**
	 * Invoked from the onCallStateChanged runnable on the voice looper. A second call that arrives
	 * while another is current is declined as busy. Otherwise the ongoing-call lock is taken, and
	 * the phone rings only when GSM is idle and this is the current call; in any other case an
	 * in-call tone plays. The ringing state is then broadcast and the in-call screen launched.
	 * Each path ends with exactly one unlockCpu to match the lockCpu at the top.
	 */
	public void onIncomingCall(LinphoneCall linphonecall, LinphoneCall.State state,
			String message) {
	
		lockCpu();
		
		LinphoneCall currentCall = mLinphoneManager.getCurrentCall();
		if (currentCall != null && !linphonecall.equals(currentCall)) {
			mLinphoneManager.declineCallBecauseBusy(linphonecall);
			unlockCpu();
		} else {
			try {
				SipCallInfo callInfo = updateCallInfoFromStack(linphonecall);
				
				if (ongoingCallLock != null && !ongoingCallLock.isHeld()) {
					ongoingCallLock.acquire();
				}
				
				String remContact = callInfo.getRemoteInfo();
				callInfo.setIncoming(true);
				
				if (mMediaManager != null) {
					if (getCallState() == TelephonyManager.CALL_STATE_IDLE
							&& linphonecall.equals(currentCall) ) {
						mMediaManager.startRinging();
					} else {
						mMediaManager.playInCallTone(1);
					}			
						
				}
				
				broadCastAndroidCallState(TelephonyManager.EXTRA_STATE_RINGING, remContact);
						
				launchCallHandler(callInfo);
			} finally {
				unlockCpu();
			}
		}	
	}
	
	/**
	 * Accepts any pending incoming invite, then pauses every other call so only the answered one
	 * stays active. A LinphoneCoreException is ignored.
	 */
	public void answerCall() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					mLinphoneManager.acceptCallIfIncomingPending();
					mLinphoneManager.pauseNonCurrentCalls();
				} catch (LinphoneCoreException e1) {
					
				}

				
			}
		});
	}
	
	/**
	 * A pending invite is declined; otherwise an active call is terminated. Call notifications are
	 * cancelled whether or not the stack exists.
	 */
	public void hangupCall() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (LinphoneManager.isInstanciated()) {
					if (mLinphoneManager.isInComingInvitePending()) 
						mLinphoneManager.declineCallBecauseDeclined();
					else if (mLinphoneManager.isIncall())
						mLinphoneManager.terminateCall();
				}
				
				notificationManager.cancelCalls();
			}
		});
	}

	public void sendDtmf(final int callId, final int keyCode) {
		getExecutor().execute(new Runnable () {
			@Override
			public void run() {
				mLinphoneManager.startDtmf(keyCode);				
			}
		});
	}

	/**
	 * The Linphone mute state is toggled rather than set to on, while MediaManager receives on
	 * directly. The TOGGLE_MUTE branch therefore passes the negation of the current audio state.
	 * Any throwable shows a toast.
	 */
	public void setMicrophoneMute(final boolean on) {
		getExecutor().execute(new Runnable () {
			@Override
			public void run() {
				try {
					if (LinphoneManager.isInstanciated()) {
						mLinphoneManager.toggleMute();
					}

					if (mMediaManager != null)
						mMediaManager.setMicrophoneMute(on);
				} catch (Throwable e) {
					Toast.makeText(BaseVoiceService.this, R.string.mute_error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Source codes: 0 routes to the receiver, 1 to the speaker and 3 to Bluetooth. Any other
	 * value, including 2, does nothing. onAudioStateChanged uses the same codes.
	 */
	public void setSource(final int source) {
		getExecutor().execute(new Runnable () {
			@Override
			public void run() {
				if (LinphoneManager.isInstanciated()) {
					switch (source) {
					case 0:
						mLinphoneManager.routeAudioToReceiver();
						break;
					case 1:
						mLinphoneManager.routeAudioToSpeaker();
						break;
					case 3:
						mLinphoneManager.routeAudioToBluetooth();
						break;
					default:
						break;
					}
				}
			}
		});
	}

	public void zrtpSASVerified(final int callId) {
		getExecutor().execute(new Runnable () {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Returns a default AudioState when no MediaManager exists, so callers never get null.
	 */
	public AudioState getCurrentAudioState() {
		AudioState ms = new AudioState();
		
		if (mMediaManager != null)
			ms = mMediaManager.getAudioState();
		
		return ms;		
	}
	
	/**
	 * WorkerHandler runs this for each registration-state message. Any throwable while reading the
	 * proxy configs counts as zero accounts. One or more registered accounts broadcasts
	 * SIP_REGISTERED locally; zero cancels call notifications.
	 */
	public void updateRegistrationsState() {
		ArrayList<LinphoneProxyConfig> registeredAccounts = null;	

		try {
			if (LinphoneManager.isInstanciated()) {
				registeredAccounts = mLinphoneManager.getRegisteredProxyConfigs();
			}
		} catch (Throwable e) {
			registeredAccounts = null;
		}
		
		int registeredAccountsNb = 0;
		if (registeredAccounts != null) {
			registeredAccountsNb = registeredAccounts.size();
		}	

		if (registeredAccountsNb > 0) {
			mLocalBroadcastManager.sendBroadcast(new Intent("com.lorlavel.voice.SIP_REGISTERED"));				
		} else {
			notificationManager.cancelCalls();
		}	
	}

	/**
	 * 200 only when the stack exists, the network is up, voice is supported and enabled, and
	 * VoiceUtils accepts the connection. Any failing condition gives 503.
	 */
	public int getAccountStatusCode() {
		return (LinphoneManager.isInstanciated() && 
				isNetworkConnected() && 
				app.supportsVoice() && 
				app.getUserPrefs().getVoiceEnabled() && 
				VoiceUtils.isValidConnectionFor(app, true) ? 
						200 : 503);
	}
	
	/**
	 * Maps the code from getAccountStatusCode onto the "ok" or "service unavailable" status
	 * string.
	 */
	public String getAccountStatusText() {
		return (getAccountStatusCode() == 200 ?
				getString(R.string.sip_status_ok) :
					getString(R.string.sip_status_service_unavailable));
	}

	public void confAdjustTxLevel(int speakVolume) {
		if (LinphoneManager.isInstanciated()) {
			this.mLinphoneManager.adjustVolume(speakVolume);
		}		
	}

	public void confAdjustRxLevel(int speakVolume) {
	}

	public boolean isBluetoothConnected() {
		return (LinphoneManager.isInstanciated() && mLinphoneManager.isBluetoothConnected());
	}

	
	/**
	 * MediaManager is switched first, then the platform audio mode is set through Compatibility.
	 */
	public void setAudioInCall() {
        if (mMediaManager != null)
        	mMediaManager.setAudioInCall(false);

		AudioManager audioManager = ((AudioManager) getSystemService(
				Context.AUDIO_SERVICE));

		Compatibility.setAudioManagerInCallMode(audioManager);
	}

	public void unsetAudioInCall() {
		if (mMediaManager != null)
			mMediaManager.unsetAudioInCall();

		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);

	}
	
	/**
	 * Synchronized and guarded by holdResources, so repeated calls are no-ops until released. The
	 * Wi-Fi lock is created once as a full, non-reference-counted lock. It is acquired only when
	 * LOCK_WIFI is set and the supplicant state maps to OBTAINING_IPADDR or CONNECTED. The
	 * MediaManager is then created if needed and started.
	 */
	private synchronized void acquireResources() {
		if (holdResources)
			return;

		WifiManager wman = ((WifiManager) getSystemService(Context.WIFI_SERVICE));

		if (mWifiLock == null) {
			int mode = WifiManager.WIFI_MODE_FULL;
			mWifiLock = wman.createWifiLock(mode, "VoiceService");
			mWifiLock.setReferenceCounted(false);
		}

		if (VoiceUtils.LOCK_WIFI == true && !mWifiLock.isHeld()) {
			WifiInfo winfo = wman.getConnectionInfo();

			if (winfo != null) {
				NetworkInfo.DetailedState dstate = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());

				if ((dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR || dstate == NetworkInfo.DetailedState.CONNECTED) && !mWifiLock.isHeld()) {
					mWifiLock.acquire();
				}
			}
		}

		if (mMediaManager == null)
			mMediaManager = new MediaManager(this);

		mMediaManager.startService();

		holdResources = true;
	}

	/**
	 * Also quits the worker looper and drops WorkerHandler. The loop drains every outstanding
	 * acquire on the reference-counted eventLock.
	 */
	private synchronized void releaseResources() {
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();

		if (mWifiLock != null && mWifiLock.isHeld())
			mWifiLock.release();

		if (mMediaManager != null) {
			mMediaManager.stopService();
			mMediaManager = null;
		}

		holdResources = false;
		
		if (mWorkerHandlerThread != null) {
			mWorkerHandlerThread.quit();
			mWorkerHandlerThread = null;
		}
		
		mWorkerHandler = null;

		if (eventLock != null)
			while (eventLock.isHeld())
				eventLock.release();
	}

	public boolean isNetworkConnected() {
		return app.isNetworkConnected();
	}

 	private String getLocalIpAddress() {

 		try {
 			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

 			while (en.hasMoreElements()) {
 				NetworkInterface intf = en.nextElement();

 				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
 					InetAddress inetAddress = enumIpAddr.nextElement();
 					if (!inetAddress.isLoopbackAddress())
 						return inetAddress.getHostAddress();
 				}
 			}
 		} catch (Exception err) {

 		}

		return null;
	}

	/**
	 * Connect events are debounced through a 2000 ms timer task, so only the latest connect within
	 * the window reaches dataConnectionChanged. Disconnect events are handled at once.
	 */
	private class ConnectivityStateReceiver extends BroadcastReceiver {

		/**
		 * Carries the network type and direction of one connect event. run hops onto the voice
		 * looper so the handling stays serialized with other stack work.
		 */
		private class MyTimerTask extends TimerTask {
			private String mNetworkType;
			private boolean mConnected;

			public MyTimerTask(String type, boolean connected) {
				mNetworkType = type;
				mConnected = connected;
			}

			@Override
			public void run() {
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						realRun();
					};
				});
			}

			/**
			 * A task that onChanged has replaced only releases its wake lock. The current task
			 * fires dataConnectionChanged only if the connection suits incoming calls or a call
			 * exists, then clears itself.
			 */
			private void realRun() {
				synchronized (createLock) {
					if (mTask != this) {
						// Older task
						mVoiceWakeLock.release(this);
						mTask = null;
						return;
					}

					if (VoiceUtils.isValidConnectionForIncoming(app) || getCurrentCallInfo() != null) {
						dataConnectionChanged(mNetworkType, mConnected);
					}
					mVoiceWakeLock.release(this);
					mTask = null;
				}
			}

		}

		/**
		 * Guards mTask and mTimer against the broadcast path, the timer thread and the data-detach
		 * thread.
		 */
		private final Object createLock = new Object();
		private Timer mTimer = null;

		private MyTimerTask mTask;

		public ConnectivityStateReceiver() {
			// Default constructor
		}

		/**
		 * Cancels the pending task and the timer. onChanged creates a new timer lazily if events
		 * arrive later.
		 */
		public void stop() {
			synchronized (createLock) {
				if (mTask != null) {
					mTask.cancel();
					mVoiceWakeLock.release(mTask);
				}

				if (mTimer != null) {
					mTimer.purge();
					mTimer.cancel();
				}

				mTimer = null;
			}
		}

		/**
		 * Posts the work to the voice looper so it runs off the main thread and in order with
		 * stack operations.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					onReceiveInternal(context, intent);
				}
			});
		}

		private void onReceiveInternal(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				Bundle extras = intent.getExtras();

				if (extras != null) {
					NetworkInfo netInfo = (NetworkInfo)extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
					String type = netInfo.getTypeName();
					NetworkInfo.State state = netInfo.getState();
					NetworkInfo activeNetInfo = getActiveNetworkInfo();

					// Drops a CONNECTED event for a network that is not the active one. For
					// example, a mobile CONNECTED event while Wi-Fi is active is ignored.
					if (state != null && activeNetInfo != null && state == NetworkInfo.State.CONNECTED &&
							activeNetInfo.getType() != netInfo.getType()) {
						return;
					}

					if (state == NetworkInfo.State.CONNECTED) {
						if (VoiceUtils.isValidConnectionForIncoming(app)) {
							onChanged(type, true);
						}
					} else if (state == NetworkInfo.State.DISCONNECTED) {
						onChanged(type, false);
					}
				}
			} else if (action.equals(ACTION_VPN_CONNECTIVITY)) {
				// A missing VPN extra throws inside the try and leaves the state as "", which
				// reads as not connected. Accounts are re-initialized only when the state flips.
				String connectionState = "";
				try {
					connectionState=intent.getSerializableExtra(BROADCAST_CONNECTION_STATE).toString();
				} catch (Exception ignore) { }
				boolean currentVpnState = connectionState.equalsIgnoreCase("CONNECTED");
				if (lastKnownVpnState != currentVpnState) {
					initAccounts();
					lastKnownVpnState = currentVpnState;
				}
			} else if(action.equals("com.lorlavel.voice.TOGGLE_MUTE")) {
				// Mute and end-call requests act only while a call exists.
				final SipCallInfo call = getCurrentCallInfo();
				if (call != null) {
					setMicrophoneMute(!getCurrentAudioState().isMicrophoneMute());
				}
			} else if(action.equals("com.lorlavel.voice.END_CALL")) {
				final SipCallInfo call = getCurrentCallInfo();
				if (call != null) {
					hangupCall();
				}
			} else if(action.equals("com.lorlavel.voice.ACTION_HEADSET_DOWN")) {
				handleHeadsetButton();
			}
		}

		private NetworkInfo getActiveNetworkInfo() {
			// Same service name as Context.CONNECTIVITY_SERVICE.
			final String CONNECTIVITY_SERVICE = "connectivity";
			ConnectivityManager connectivityManager =
					(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();

			return info;
		}

		/**
		 * A connect event replaces any pending task, schedules a new one after 2000 ms and takes
		 * the wake lock keyed by that task until realRun releases it. A disconnect event cancels
		 * the pending task only if it is for the same network type. For example, a Wi-Fi connect
		 * followed by a mobile disconnect keeps the Wi-Fi task. dataConnectionChanged is called
		 * outside createLock.
		 */
		protected void onChanged(String type, boolean connected) {
			boolean fireChanges = false;

			synchronized (createLock) {
				if (connected) {
					if (mTask != null) {
						mTask.cancel();
						mVoiceWakeLock.release(mTask);
					}

					mTask = new MyTimerTask(type, connected);

					if(mTimer == null) {
						mTimer = new Timer("ConnectionChanged");
					}

					mTimer.schedule(mTask, 2000);
					mVoiceWakeLock.acquire(mTask);
				} else {
					if (mTask != null && mTask.mNetworkType.equals(type)) {
						mTask.cancel();
						mVoiceWakeLock.release(mTask);
						mTask = null;
					}

					fireChanges = true;
				}
			}

			if (fireChanges) {
				dataConnectionChanged(type, false);
			}

			mVoiceWakeLock.release(mTask);
		}
	}

	/**
	 * Ignores events for a network that is not active while a usable connection exists. On a
	 * connect it compares the local IP with oldIPAddress. With a valid connection, it starts the
	 * stack if none exists; on an IP change it re-initializes accounts when idle, or hangs up and
	 * shows error 10 during a call. Without a valid connection, it hangs up an active call, or
	 * otherwise unregisters.
	 */
	private synchronized void dataConnectionChanged(String type, boolean connecting) {
		NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
		
		boolean ipHasChanged = false;

		if (ni != null && !ni.getTypeName().equalsIgnoreCase(type)
				&& (VoiceUtils.isValidConnectionForIncoming(app)
                        || VoiceUtils.isValidConnectionForOutgoing(app))) {
			return;
		}

		if (ni != null && connecting) {
			String currentIPAddress = getLocalIpAddress();
			
			if ((oldIPAddress == null || !oldIPAddress.equalsIgnoreCase(currentIPAddress)) 
					&& (oldIPAddress == null || (oldIPAddress != null && !oldIPAddress.equalsIgnoreCase("0.0.0.0")))) {
				ipHasChanged = true;
			}
			
			oldIPAddress = currentIPAddress;
			
		} else {
			oldIPAddress = null;
		}

		if ((VoiceUtils.isValidConnectionForOutgoing(app)
                || VoiceUtils.isValidConnectionForIncoming(app))) {

			if (connecting) {
				if (!LinphoneManager.isInstanciated()) {
					startVoice();
				} else if (ipHasChanged) {
					if (LinphoneManager.isInstanciated() && getCurrentCallInfo() == null) {
						initAccounts();
					} else {
						hangupCall();
						BaseVoiceErrorActivity.newError(BaseVoiceService.this, 10);
					}
				}
			}
		} else {
			if (LinphoneManager.isInstanciated() && getCurrentCallInfo() != null) {
				hangupCall();
			} else {
				unRegister();
			}
		}
	}
	
	public int getCallState() {
		return mTelephonyManager.getCallState();
	}
	
	private VoicePhoneStateListener mVoicePhoneStateListener;

	/**
	 * Android delivers the current state as soon as the listener is registered, so the first
	 * callback of each kind is skipped and only later changes are acted on.
	 */
	private class VoicePhoneStateListener extends PhoneStateListener {

		private boolean ignoreFirstConnectionState = true;
		private boolean ignoreFirstCallState = true;

		@Override
		public void onDataConnectionStateChanged(final int state) {
			if (!ignoreFirstConnectionState) {
                // A separate thread feeds mobile-data changes into the same debounced onChanged
                // path as the broadcast receiver. Only DATA_CONNECTED counts as connected.
                Thread phoneStateThread = new Thread("DataConnectionDetach") {
                    public void run() {
                        if (mConnectivityStateReceiver != null)
                            mConnectivityStateReceiver.onChanged("MOBILE", state == TelephonyManager.DATA_CONNECTED);
                    }
                };
                phoneStateThread.start();
			} else {
				ignoreFirstConnectionState = false;
			}
			super.onDataConnectionStateChanged(state);
		}

		@Override
		public void onCallStateChanged(final int state, String incomingNumber) {
			if (!ignoreFirstCallState) {
				// Posted to the voice looper and skipped when the Linphone core is gone. GSM IDLE
				// resumes a paused SIP call and restores the ringer. RINGING during a SIP call
				// saves the ringer mode, silences it, stops SIP ringing and plays an in-call tone.
				// OFFHOOK pauses the SIP call, remembers it in callOnHold and switches to in-call
				// audio mode.
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

						if (lc == null) {
							return;
						}

						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						LinphoneCall currentCall = lc.getCurrentCall();

						switch (state) {
						case TelephonyManager.CALL_STATE_IDLE:
							if (callOnHold != null) {
								lc.resumeCall(callOnHold);
								callOnHold = null;
							}
							if (savedRingerMode != null) {
								audioManager.setRingerMode(savedRingerMode);
								savedRingerMode = null;
							}
							LinphoneManager.setGsmIdle(true);
							break;

						case TelephonyManager.CALL_STATE_RINGING:
							LinphoneManager.setGsmIdle(false);
							if (currentCall != null) {
								savedRingerMode = audioManager.getRingerMode();
								audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
								if (mMediaManager != null) {
									mMediaManager.stopRinging();
									mMediaManager.playInCallTone(1);
								}
							}
							break;

						case TelephonyManager.CALL_STATE_OFFHOOK:
							LinphoneManager.setGsmIdle(false);
							if (currentCall != null) {
								lc.pauseCall(currentCall);
								callOnHold = currentCall;
								audioManager.setMode(AudioManager.MODE_IN_CALL);
								if (mMediaManager != null) {
									mMediaManager.stopRinging();
								}
							}
							break;

						default:
							break;
						}
					}
				});
			} else {
				ignoreFirstCallState = false;
			}

			super.onCallStateChanged(state, incomingNumber);
		}
	}
	
	
	public void saveSipAccount() {
		app.getTextPlusAPI().saveSipAccount();
	}
	
	/**
	 * Builds a new profile from user preferences on every call.
	 */
	public SipProfile getAccount(final long accountId) {
		return SipProfile.createFromPrefs(app.getUserPrefs());
	}

	public void  setNoSnd() {
		if (LinphoneManager.isInstanciated()) {
			mLinphoneManager.setNoSnd();
		}
	}
	
	public void setSnd() {
		if (LinphoneManager.isInstanciated()) {
			mLinphoneManager.setSnd();
		}
	}

	public TelephonyManager getTelephonyManager() {
		return mTelephonyManager;
	}
	
	public ConnectivityManager getConnectivityManager() {
		return mConnectivityManager;
	}
	
	public int getVoiceStream() {
		return VoiceUtils.getInCallStream(app);
	}
	
	/**
	 * Runs on the worker looper and holds the CPU lock while it handles each message.
	 * ON_CALL_STATE carries a SipCallInfo snapshot built in onCallStateChanged.
	 * ON_REGISTRATION_STATE carries no payload.
	 */
	private class WorkerHandler extends Handler {
		public WorkerHandler() {
			super(getWorkerHandlerLooper());
		}
		
		@Override
		public void handleMessage(Message msg) {
			lockCpu();
			
			switch (msg.what) {
			case BaseVoiceService.ON_CALL_STATE: {
				SipCallInfo callInfo = (SipCallInfo) msg.obj;

				int callState = callInfo.getState();

				// States 1 and 2 show the notification, launch the in-call screen and broadcast
				// RINGING. State 5 falls through into the 3/4 branch without a break, so it also
				// shows the notification, launches the screen and broadcasts OFFHOOK.
				switch (callState) {
				case 1:
				case 2:
					notificationManager.showNotificationForCall(callInfo);
					launchCallHandler(callInfo);
					
					broadCastAndroidCallState(TelephonyManager.EXTRA_STATE_RINGING,
							callInfo.getRemoteInfo());
					break;
				case 5:
					// Done once per call: logs the timed ActiveCall event and uploads a tracking
					// purchase event with a zero amount.
					if (! trackActiveCallEvent) {
						app.logEvent("ActiveCall", true);
						trackActiveCallEvent = true;

						FiksuTrackingManager.uploadPurchase(
								getApplicationContext(), FiksuTrackingManager.PurchaseEvent.EVENT3, 0.0, "USD");
					}

					startCollectingRtcpStats();

					if (mMediaManager != null) {
						mMediaManager.stopRinging();
					}

					// The start time is stamped only once, so repeated state-5 messages do not
					// reset the duration written to the call log.
					if (callInfo.getCallTimestamp() == 0) {
						callInfo.setCallTimestamp(System.currentTimeMillis());
					}
				case 3:
				case 4:
					notificationManager.showNotificationForCall(callInfo);
					launchCallHandler(callInfo);

					broadCastAndroidCallState(TelephonyManager.EXTRA_STATE_OFFHOOK,
							callInfo.getRemoteInfo());
					break;				
				case 6:
					app.endTimedEvent("ActiveCall");
					trackActiveCallEvent = false;

					stopCollectingRtcpStats();

					if (mMediaManager != null)
						mMediaManager.stopRinging();

					broadCastAndroidCallState(TelephonyManager.EXTRA_STATE_IDLE,
							callInfo.getRemoteInfo());
					
					if (getCurrentCallInfo() == null) {
						notificationManager.cancelCalls();
					}
					
					// Writes the native call log entry using the stamped start time before the
					// call info is marked disconnected.
					CallLogUtils.insertNativeCallLog(BaseVoiceService.this, CallLogUtils.getCallContentValues(
							BaseVoiceService.this, callInfo, callInfo.getCallTimestamp()), null);

					callInfo.applyDisconnect();

					if (getCurrentCallInfo() == null) {
						notificationManager.cancelCalls();

						// Registration is kept only when the connection suits incoming calls and
						// background registration is on; otherwise the stack unregisters.
						if (VoiceUtils.isValidConnectionForIncoming(app) &&
								app.getUserPrefs().getBackgroundSipRegistration()) {
//	                       		Do nothing and keep the core registered
						} else {
							unRegister();
						}
					}
					break;
					default:
						break;
				}
				
				// Every call-state message ends with a local CALL_CHANGED broadcast, including
				// states the switch does not handle.
				onBroadcastCallState(callInfo);
				break;
			}
			case BaseVoiceService.ON_REGISTRATION_STATE: 
				updateRegistrationsState();
				
				break;
			}
			
			unlockCpu();
		}
	}
	
	/**
	 * Throws until startVoiceStack has set the singleton.
	 */
	public static BaseVoiceService instance() {
		if (! isReady())
			throw new RuntimeException("BaseVoiceService has not instantiated yet");
		return singleton;
	}

	private void applyComponentEnablingState(boolean active) {
	}
	
	public void logAudioSettings(String tag) {
	}
	
    
    /**
     * Formats a stream volume as "current / max" plus a newline. For example, volume 5 of 15 gives
     * "5 / 15\n".
     */
    public StringBuffer logAudioStreamVolume(AudioManager audioManager, int stream) {
		return new StringBuffer()
		.append(audioManager.getStreamVolume(stream))
		.append(" / ")
		.append(audioManager.getStreamMaxVolume(stream))
		.append("\n");
    }

	
	/**
	 * Linphone callback, handled on the voice looper. An incoming call, or early media when
	 * allow_ringing_while_early_media is set, goes to onIncomingCall. Other states adjust audio
	 * and the ongoing-call lock. A SipCallInfo snapshot is then sent to WorkerHandler.
	 */
	@Override
	public void onCallStateChanged(final LinphoneCall linphonecall, final LinphoneCall.State state, final String message) {
		lockCpu();

		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

					if (lc == null) {
						return;
					}

					int callsNb = lc.getCallsNb();

					boolean callEnded = false;

					if (state == LinphoneCall.State.IncomingReceived ||
							(state == LinphoneCall.State.CallIncomingEarlyMedia && getResources().getBoolean(R.bool.allow_ringing_while_early_media))
							) {
						onIncomingCall(linphonecall, state, message);
					} else {
						if (state == LinphoneCall.State.Connected) {

							// On Connected, audio switches to in-call mode. Audio focus is
							// requested only when this is the sole call, and soft-volume devices
							// get a volume reset to 0.
							setAudioInCall();
							if (callsNb == 1)
								mMediaManager.focusAudio();

							if (Hacks.needSoftvolume()) {
								mLinphoneManager.adjustVolume(0);
							}
						}

						if (state == LinphoneCall.State.StreamsRunning && ongoingCallLock != null) {
							if (!ongoingCallLock.isHeld()) {
								ongoingCallLock.acquire();
							}
						}

						// When a call is released or fails, ringing stops. Once no calls remain,
						// media settings reset, the ongoing-call lock is released, and audio
						// routes back to the receiver if GSM is idle. Recording and playback for
						// the call are stopped and in-call audio mode is left.
						if (state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error) {
							mMediaManager.stopRingingAndUnfocus();

							if (callsNb == 0) {
								mMediaManager.resetSettings();

								if (ongoingCallLock != null && ongoingCallLock.isHeld()) {
									ongoingCallLock.release();
								}

								if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
									setSource(0);
								}

								callEnded = true;
							}

							int callId = LinphoneUtils.getLinphoneCallId(linphonecall);

							mLinphoneManager.stopRecording();
							mLinphoneManager.stopPlaying(callId);

							unsetAudioInCall();
						} else {
							// Make sure CPU and device stays active
							if (state != LinphoneCall.State.CallReleased && ongoingCallLock != null) {
								if (!ongoingCallLock.isHeld()) {
									ongoingCallLock.acquire();
								}
							}
						}
					}

					// The snapshot is taken after the handling above, so the worker sees the
					// stack's state at this point.
					SipCallInfo callInfo = updateCallInfoFromStack(linphonecall);	

					getWorkerHandler().sendMessage(getWorkerHandler().obtainMessage(ON_CALL_STATE, callInfo));

					// After the last call ends, an incoming call unregisters the stack directly.
					// An outgoing call synthesizes RegistrationCleared, which runs
					// onRegistrationStateChanged, clears callToMake and queues a registration
					// update.
					if (callEnded) {
						if (notificationManager != null)
							notificationManager.cancelCalls();

						if (linphonecall.getDirection() == CallDirection.Incoming) {
							mLinphoneManager.unRegister();
						} else {
							onRegistrationStateChanged(mLinphoneManager.getDefaultProxyConfig(),
									LinphoneCore.RegistrationState.RegistrationCleared, "");
						}
					}

					// Once the far end is ringing or the call has ended, the pending number must
					// not be redialed.
					if (state == LinphoneCall.State.OutgoingRinging || state == LinphoneCall.State.CallEnd) {
						callToMake = null;
					}
				} finally {
					unlockCpu();
				}
			}
		});

		unlockCpu();
	}

	/**
	 * Sends the snapshot in a local CALL_CHANGED broadcast under the "call_info" extra.
	 */
	private void onBroadcastCallState(final SipCallInfo currentCallInfo2) {
			Intent callStateChangedIntent = new Intent("com.lorlavel.voice.CALL_CHANGED");			
			callStateChangedIntent.putExtra("call_info", currentCallInfo2);
			mLocalBroadcastManager.sendBroadcast(callStateChangedIntent);
	}

	/**
	 * Sends a phone-state broadcast in the platform format, only to receivers holding
	 * READ_PHONE_STATE. An extra keyed by the app name marks it as coming from this app. A
	 * SecurityException from sending it is ignored.
	 */
	private void broadCastAndroidCallState(final String state, final String number) {
		try {
			Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			intent.putExtra(TelephonyManager.EXTRA_STATE, state);

			if (number != null)
				intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);

			intent.putExtra(getString(R.string.app_name), true);

			sendBroadcast(intent, android.Manifest.permission.READ_PHONE_STATE);
		} catch (SecurityException e) {
			
		}
	}

	private long lastLaunchCallHandler;
	/**
	 * Synchronized because both the voice looper and the worker looper call it. A launch is
	 * suppressed within LAUNCH_TRIGGER_DELAY of the previous one, and SINGLE_TOP reuses an in-call
	 * screen already on top.
	 */
	private synchronized void launchCallHandler(final SipCallInfo currentCallInfo2) {
		long currentElapsedTime = SystemClock.elapsedRealtime();
		
		if (lastLaunchCallHandler + LAUNCH_TRIGGER_DELAY < currentElapsedTime) {
			Intent callHandlerIntent = new Intent(this, app.getInCallScreenActivityClass());
			callHandlerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			startActivity(callHandlerIntent);
			
			lastLaunchCallHandler = currentElapsedTime;
		} 
	}


	@Override
	public void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken) {
	}

	@Override
	public void onRingerPlayerCreated(MediaPlayer mRingerPlayer) {
	}

	@Override
	public void onDisplayStatus(String message) {
	}

	@Override
	public void onGlobalStateChanged(LinphoneCore.GlobalState state, String message) {
	}

	/**
	 * A pending call is redialed through internalMakeCall, which sets up accounts again before
	 * dialing. With no pending call it simply re-registers.
	 */
	protected void retryAfterRegistrationFailed() {
		if (callToMake != null) {
			internalMakeCall(callToMake, 0);
		} else {
			register();
		}
	}

	/**
	 * On failure, registration is retried while LinphoneManager still has untried proxies. Once
	 * all have been tried, the tried set and stored SIP credentials are cleared, new credentials
	 * are requested asynchronously, and a pending call shows error 19. Any other state clears
	 * callToMake. Either way a registration message goes to WorkerHandler.
	 */
	@Override
	public void onRegistrationStateChanged(LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
		lockCpu();

		 if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
			if (!mLinphoneManager.allProxiesTried()) {
				retryAfterRegistrationFailed();
			} else {
				mLinphoneManager.clearProxiesTried();
                SipProfile.resetPrefs(app.getUserPrefs());
                app.getTextPlusAPI().registerVoiceDevice(new TextPlusAPI.SimpleCallback() {
                    @Override
                    public void callback(Boolean success) {
                        if (success) {
                            Log.d(TAG, "New sip credentials acquired");
                        }
                    }
                });
			if (callToMake != null) {
					app.logEvent("Call/SIPAuthFailure");
					BaseVoiceErrorActivity.newError(this, 19,
							getString(R.string.sip_registration_failure_retry));
				}
	
			}
		} else {
			callToMake = null;
		}

		getWorkerHandler().sendMessage(getWorkerHandler().obtainMessage(ON_REGISTRATION_STATE, null));

		unlockCpu();
	}
	
	@Override
	public void tryingNewOutgoingCallButAlreadyInCall() {
	}

	@Override
	public void tryingNewOutgoingCallButCannotGetCallParameters() {
	}

	@Override
	public void tryingNewOutgoingCallButWrongDestinationAddress() {
	}
	
	/**
	 * Builds "<records folder>/<sanitized remote contact or default name>_<MM-dd-yy_kkmmss>.wav",
	 * where kk is the hour from 1 to 24. Returns null when VoiceUtils provides no records folder.
	 */
	@Override
	public String getRecordFile() {
		String recordFile = null;

		File recordsFolder = VoiceUtils.getRecordsFolder(this);

		if (recordsFolder != null) {
			LinphoneCall currentCall = mLinphoneManager.getCurrentCall();
			String filename = currentCall != null ? currentCall.getRemoteContact() : getString(R.string.default_record_file_name);
			String timestamp = (String) DateFormat.format("MM-dd-yy_kkmmss", new Date());

			recordFile = new StringBuilder(recordsFolder.getAbsolutePath()).
					append(File.separator).
					append(VoiceUtils.sanitizeForFileName(filename)).
					append("_").
					append(timestamp).
					append(".wav").toString();
		}

		return recordFile;
	}

	public static boolean isReady() {
		return singleton != null;
	}

	// Anything related to locks
    public synchronized void lockCpu() {
        if (eventLock != null) {
            eventLock.acquire();
            eventLockCount++;
        }
    }

    /**
     * Releases only while the counter is positive, so more unlocks than locks are ignored instead
     * of over-releasing.
     */
    public synchronized void unlockCpu() {
        if (eventLock != null && eventLock.isHeld()) {
            if(eventLockCount > 0) {
                eventLock.release();
                eventLockCount--;
            }
        }
    }
    
    private class RtcpTimerTask extends TimerTask {
		@Override
		public void run() {
			if (rtcpStatCollector != null) {
			}
		}
	}
	
	/**
	 * Runs once per active call: starts a fresh collector and a new Timer that fires immediately
	 * and then every DELAY ms, 3000 ms.
	 */
	private void startCollectingRtcpStats() {
		if (!hasTimerScheduled) {
			hasTimerScheduled = true;

			rtcpStatCollector = RtcpStatCollector.createRtcpStatCollector();
			rtcpStatCollector.start();

			timer = new Timer();

			RtcpTimerTask task = new RtcpTimerTask();
			timer.scheduleAtFixedRate(task, 0, DELAY);
		}
	}
	
	/**
	 * Stops the collector with the current time and member id, hands it to analytics, and then
	 * drops it.
	 */
	private void stopCollectingRtcpStats() {
		if (hasTimerScheduled) {
			timer.cancel();

			hasTimerScheduled = false;
			rtcpStatCollector.stop(System.currentTimeMillis(), app.getUserPrefs().getMemberId());

			app.getAnalytics().recordRtcpStats(rtcpStatCollector);

			rtcpStatCollector = null;
		}
	}
	
	public void startVoice() {
		startVoice(false, false);
	}

	/**
	 * The stack starts before register and before the pending dial. internalMakeCall then finds
	 * the manager instantiated and posts the call instead of restarting the service. Echo
	 * calibration, when requested, comes last.
	 */
	public void startVoice(final boolean needRegister, final boolean calibrateEcho) {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				startVoiceStack();

				if (needRegister)
					register();

				if (callToMake != null)
					internalMakeCall(callToMake, 0);

                if (calibrateEcho)
                    startEchoCancellerCalibration();
			}
		});
	}

	public void stopVoice() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// stopVoiceStack returns true in every case, so the service always stops itself
				// after teardown.
				if (stopVoiceStack())
					stopSelf();
			}
		});
	}

	/**
	 * Runs only when no manager exists. Preferences are initialized before the manager starts, and
	 * the singleton is published before receivers and locks are set up.
	 */
	private synchronized void startVoiceStack() {
		if (!LinphoneManager.isInstanciated()) {
			LinphonePreferenceManager.getInstance(this);
			mLinphoneManager = LinphoneManager.createAndStart(this, this);
			singleton = this;

			applyComponentEnablingState(true);

			registerBroadcasts();
			acquireResources();
		}
	}

	/**
	 * Below API 14 component enabling is switched off. Receivers and resources are released before
	 * the manager is destroyed.
	 */
	private synchronized boolean stopVoiceStack() {
		if (LinphoneManager.isInstanciated()) {
			if (Build.VERSION.SDK_INT < 14)
				applyComponentEnablingState(false);

			unregisterBroadcasts();
			releaseResources();

			LinphoneManager.destroy();
		}

		return true;
	}
	
	/**
	 * Posted to the voice looper; a LinphoneCoreException is ignored.
	 */
	public void initAccounts() {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (LinphoneManager.isInstanciated()) {
					try {
						mLinphoneManager.initAccounts();
					} catch (LinphoneCoreException e) {
					}
				}
			}
		});	
	}
	
	public void register() {
		register(false);
	}
	
	/**
	 * Starts the stack first if needed, and optionally clears accounts before registering.
	 */
	public void register(final boolean removeAccounts) {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (! LinphoneManager.isInstanciated()) {
					startVoiceStack();
				}
				if (LinphoneManager.isInstanciated()) {
					if (removeAccounts) 
						mLinphoneManager.removeAccounts();
					
					mLinphoneManager.register();
				}
			}
		});
	}
	
	public void unRegister() {
		unRegister(true);
	}
	
	/**
	 * Accounts are removed only when unRegister reported one and removeAccounts is set, which the
	 * no-argument form does by default. Call notifications are cancelled in every case.
	 */
	public void unRegister(final boolean removeAccounts) {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (LinphoneManager.isInstanciated()) {
					boolean accountExists = mLinphoneManager.unRegister();
					
					if (accountExists && removeAccounts)
						mLinphoneManager.removeAccounts();
				}
				
				if (notificationManager != null)
					notificationManager.cancelCalls();
			}
		});
	}
	
	public synchronized void startEchoCancellerCalibration() {
		if( LinphoneManager.isInstanciated() )
			mLinphoneManager.startEchoCancellerCalibration();
	}
	
	/**
	 * Returns null rather than an empty array when the stack is down or has no calls. Each element
	 * is a fresh snapshot.
	 */
	public SipCallInfo[] getCallInfos() {
		SipCallInfo[] callInfos = null;
		
		if (LinphoneManager.isInstanciated()) {
			LinphoneCall[] calls = mLinphoneManager.getCalls();
			int length = (calls != null ? calls.length : 0);
			
			if (length > 0) {
				callInfos = new SipCallInfo[length];
					
				for (int i = 0; i < length; i++) {
					callInfos[i] = updateCallInfoFromStack(calls[i]);
				}
			}
		}
		
		return callInfos;
	}
	
	/**
	 * A NullPointerException during lookup, for example before mLinphoneManager is set, yields
	 * null, which callers read as no call.
	 */
	public SipCallInfo getCurrentCallInfo() {
		SipCallInfo callInfo = null;

		try {
			LinphoneCall call = null;
			if (LinphoneManager.isInstanciated()) {
				call = mLinphoneManager.getCurrentCall();
			}
			
			if (call != null)
				callInfo = updateCallInfoFromStack(call);
		} catch (NullPointerException ignore) { }

		return callInfo;
	}
	
	/**
	 * A new SipCallInfo is built on every call, so snapshots never share state with each other.
	 */
	private SipCallInfo updateCallInfoFromStack(LinphoneCall call) {		
		int callId = LinphoneUtils.getLinphoneCallId(call);	
		
		SipCallInfo callInfo = new SipCallInfo();
		callInfo.setCallId(callId);

		mLinphoneManager.updateSipCallInfoFromCall(callInfo, call);

		return callInfo;
	}	

	public static void addListener(BaseVoiceListener voiceListener) {
		if (! voiceListeners.contains(voiceListener))
			voiceListeners.add(voiceListener);
	}

	public static void removeListener(BaseVoiceListener voiceListener) {
		voiceListeners.remove(voiceListener);
	}

	/**
	 * Each element passes clazz.isInstance before the unchecked cast.
	 */
	private <T> List<T> getVoiceListeners(Class<T> clazz) {
		List<T> filteredListeners = new ArrayList<T>();

		for(BaseVoiceListener voiceListener : voiceListeners) {
			if (clazz.isInstance(voiceListener)) {
				filteredListeners.add((T) voiceListener);
			}
		}

		return filteredListeners;
	}

	/**
	 * DoneNoEcho reports no change; Done and Failed report a change. Done formats the measured
	 * delay into the message, for example 120 ms. Any other status reports no change with an empty
	 * message, and listeners are still notified.
	 */
	@Override
    public void onEcCalibrationStatusChanged(LinphoneCore.EcCalibratorStatus status, int delay_ms) {
        boolean calibrationStatusChanged = false;
        String calibrationStatusMessage = "";
        if (status == LinphoneCore.EcCalibratorStatus.DoneNoEcho) {
            calibrationStatusChanged = false;
            calibrationStatusMessage = getString(R.string.settings_echo_calibration_summary_done_no_echo);
        } else if (status == LinphoneCore.EcCalibratorStatus.Done) {
            calibrationStatusChanged = true;
            calibrationStatusMessage = String.format(getString(R.string.settings_echo_calibration_summary_done_with_echo),
                    delay_ms);
        } else if (status == LinphoneCore.EcCalibratorStatus.Failed) {
            calibrationStatusChanged = true;
            calibrationStatusMessage = getString(R.string.settings_echo_calibration_summary_failed);
        }

        for (BaseVoiceListener.BaseEchoCalibrationListener echoCalibrationListener : this.<BaseVoiceListener.BaseEchoCalibrationListener>getVoiceListeners(BaseVoiceListener.BaseEchoCalibrationListener.class)) {
            echoCalibrationListener.onEchoCalibrationStatusChanged(calibrationStatusChanged, calibrationStatusMessage);
        }
    }

	@Override
	public void onAudioStateChanged(
			LinphoneSimpleListener.LinphoneOnAudioChangedListener.LinphoneAudioState state) {
		// Maps the Linphone audio route onto the same source codes setSource uses: speaker 1,
		// Bluetooth 3, anything else 0.
		if (mMediaManager != null) {
			switch (state) {
			case SPEAKER:
				mMediaManager.setSource(1);
				break;
			case BLUETOOTH:
				mMediaManager.setSource(3);
				break;
			default:
				mMediaManager.setSource(0);
				break;
			}
		}
	}

	/**
	 * When Bluetooth drops, the current source is kept unless it was Bluetooth, in which case the
	 * previous one is restored. For example, if the previous source was the speaker (1) and the
	 * current one is Bluetooth (3), setSource(1) runs.
	 */
	@Override
	public void onBluetoothChanged(final boolean bluetoothConnected) {
		if(bluetoothConnected) {
			setSource(3);
		} else {
			if(mMediaManager == null) {
				setSource(0);
			} else {
				int currentSource = mMediaManager.getCurrentSource();
				setSource((currentSource != 3) ? 
						currentSource : mMediaManager.getPreviousSource());
			}
		}
	}
	
	/**
	 * Called by the receiver for ACTION_HEADSET_DOWN. It answers a pending invite; during a call
	 * it runs the configured headset action on the voice looper. Returns true when either case
	 * applied.
	 */
	public boolean handleHeadsetButton() {
		boolean ret;
		if (mLinphoneManager.isInComingInvitePending()) {
			answerCall();
			ret = true;
		} else if (mLinphoneManager.isIncall()) {
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					int action = VoiceUtils.getHeadsetAction();
					// 0 hangs up, 1 toggles mute
					if( action == 0 )
						hangupCall();
					else if( action == 1 )
						mLinphoneManager.toggleMute();
				}
			});
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

}
