/*
 * Manages call audio: the output route (earpiece, speaker or Bluetooth), microphone mute, ringing
 * and in-call tones. The constructor, setSource and resetSetting-style calls only change flags
 * such as mUseSpeaker and mUseBluetooth. actualSetAudioInCall later applies those flags to
 * AudioManager mode, speakerphone, stream solo, focus and volume, after saveAudioState has stored
 * the device's previous settings in UserPrefs. unsetAudioInCall undoes this through
 * restoreAudioState and releases the locks. A SCO broadcast receiver keeps the handsfree flag
 * current, pushes conference levels and announces media changes; focusAudio registers
 * mHeadsetButtonReceiverName, which only startService assigns.
 */
package com.lorlavel.tplib.util.voice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.model.voice.AudioState;
import com.lorlavel.tplib.service.BaseVoiceService;
import com.lorlavel.tplib.util.AndroidUtil;

import java.util.Set;

/**
 * Manage audio source, volume, microphone mute. This is the implementation using
 * {@link BluetoothAdapter} and {@link AudioManager}.
 */
@SuppressWarnings("deprecation")
public class MediaManager implements AudioManager.OnAudioFocusChangeListener {

    // Audio source constants
    public static final int SOURCE_DEFAULT = 0;
    /**
     * SOURCE_EARPIECE shares the value 0 with SOURCE_DEFAULT, so the initial source and
     * setSource(SOURCE_DEFAULT) both take the earpiece branch in setSource.
     */
    public static final int SOURCE_EARPIECE = 0;
    public static final int SOURCE_SPEAKER= 1;
    /**
     * SOURCE_HEADSET has no case in setSource, so selecting it is recorded as the current source
     * but leaves the speaker and Bluetooth flags unchanged.
     */
    public static final int SOURCE_HEADSET= 2;
    public static final int SOURCE_BLUETOOTH = 3;

    // Tone ids for playInCallTone
    public static final int TONE_NONE = 0;
    /**
     * TONE_NONE has no case in InCallTonePlayer.run, so passing it to playInCallTone makes the
     * player thread throw IllegalArgumentException.
     */
    public static final int TONE_CALL_WAITING = 1;
    public static final int TONE_BUSY = 2;
    public static final int TONE_CONGESTION = 3;
    public static final int TONE_BATTERY_LOW = 4;
    public static final int TONE_CALL_ENDED = 5;

    /**
     * The enum's ordinal is used directly as an AudioManager mode by getAudioMode when neither of
     * its branches applies.
     */
    private static final int MODE_SIP_IN_CALL = VoiceUtils.SIP_AUDIO_MODE.ordinal();

    /**
     * setSource is the only writer; the previous source holds whatever was current before the
     * latest setSource call.
     */
    private int audioCurrentSource = SOURCE_DEFAULT;
    private int audioPreviousSource = SOURCE_DEFAULT;

    private BaseApp app;

    private BaseVoiceService mVoiceService;
    private BluetoothAdapter mBluetoothAdapter;
    private AudioManager mAudioManager;
    private AccessibilityManager mAccessibilityManager;
    private PowerManager.WakeLock mScreenLock;
    /**
     * Created lazily once and set non-reference-counted, so a single release in unsetAudioInCall
     * undoes any number of acquires.
     */
    private WifiManager.WifiLock mWifiLock;
    private ComponentName mHeadsetButtonReceiverName;
    private Ringer mRinger;
    /**
     * Guards focusAudio and unfocusAudio so the media-button registration and the focus request
     * are each done once per focus/unfocus pair.
     */
    private boolean mFocusedAudio;

    /**
     * True while in-call audio is applied: actualSetAudioInCall does nothing while it is set, and
     * unsetAudioInCall only acts while it is set.
     */
    private boolean mSetAudioMode;
    private boolean mUseSpeaker;
    private boolean mUseBluetooth;
    private boolean mMute;
    /**
     * Written by the SCO receiver and read by setVolume on the executor thread.
     */
    private boolean mBluetoothConnected;  // Handsfree connection state

    public MediaManager(BaseVoiceService voiceService) {
        this.app= BaseApp.getBaseApplication();

        mVoiceService = voiceService;
        mAudioManager = (AudioManager) mVoiceService.getSystemService(Context.AUDIO_SERVICE);
        mAccessibilityManager = app.getAccessibilityManager();
        mRinger = new Ringer(mVoiceService);
        mMediaStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                    // A missing extra yields -1, which matches neither state, so the flag keeps
                    // its value but volume and the broadcast are still refreshed.
                    int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

                    if (status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        mBluetoothConnected = true;
                    } else if (status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        mBluetoothConnected = false;
                    }

                    setVolume();
                    broadcastMediaChanged();
                }
            }
        };

        mFocusedAudio = false;
        mBluetoothConnected = false;

        resetSettings();

        // Forcing the flag true lets unsetAudioInCall restore any audio state still saved in
        // UserPrefs, since its guard needs both conditions; clearing it afterwards lets the next
        // actualSetAudioInCall apply the call setup.
        mSetAudioMode = true;
        unsetAudioInCall();
        mSetAudioMode = false;
    }

    public void startService() {
        // The null check means the receiver is registered once per start; stopService clears the
        // adapter, allowing a fresh registration later.
        if (mBluetoothAdapter == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Register receiver for SCO AUDIO intent broadcasts
            mVoiceService.registerReceiver(mMediaStateReceiver,
                    new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
        }
        mHeadsetButtonReceiverName = new ComponentName(mVoiceService.getPackageName(), BaseApp.getBaseApplication().getMediaButtonReceiverClass().getName());
    }

    public void stopService() {
        unsetAudioInCall();
        // A non-null adapter means startService registered the receiver; the catch covers an
        // unregistration that fails anyway.
        if (mBluetoothAdapter != null) {
            try {
                mVoiceService.unregisterReceiver(mMediaStateReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
            mBluetoothAdapter = null;
        }
    }

    public void onAudioFocusChange(int focusChange) {
        
    }

    public void focusAudio() {
        if (!mFocusedAudio) {
            // Transient focus on the in-call stream is requested together with the media-button
            // registration, and both are undone in unfocusAudio.
            mAudioManager.registerMediaButtonEventReceiver(mHeadsetButtonReceiverName);

            mAudioManager.requestAudioFocus(this, VoiceUtils.getInCallStream(app), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            mFocusedAudio = true;
        }
    }

    private void unfocusAudio() {
        if (mFocusedAudio) {
            mAudioManager.unregisterMediaButtonEventReceiver(mHeadsetButtonReceiverName);

            mAudioManager.abandonAudioFocus(this);
            mFocusedAudio = false;
        }
    }

    /**
     * Returns audio mode for current settings.
     * @return Audio mode
     */
    private int getAudioMode() {
        // Worked cases: with USE_MODE_API, speaker gives MODE_NORMAL and earpiece or Bluetooth
        // gives MODE_IN_CALL; without it, Bluetooth gives MODE_NORMAL and everything else the SIP
        // mode, so the speaker flag is ignored there.
        int targetMode = MODE_SIP_IN_CALL;
        if (VoiceUtils.USE_MODE_API) {
            targetMode = (mUseSpeaker ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
        } else if (mUseBluetooth) {
            targetMode = AudioManager.MODE_NORMAL;
        }

        return targetMode;
    }

    /** Media Receiver for SCO Broadcasts */
    private BroadcastReceiver mMediaStateReceiver;

    /**
     * A holding call leaves audio untouched; the result is 0 in every case.
     */
    public int setAudioInCall(boolean holding) {

        // Only apply the in-call audio setup when not holding
        if (!holding) {
            actualSetAudioInCall();
        }

        return 0;
    }
    
    private synchronized void actualSetAudioInCall() {
    	
        if (!mSetAudioMode) {
            // Ringing is stopped and the state saved before anything is changed. saveAudioState
            // skips if a state is already saved, so values saved by startRinging are kept rather
            // than overwritten with ringing-time settings.
            stopRinging();
            saveAudioState();

            ContentResolver contentResolver= mVoiceService.getContentResolver();

            // The Wi-Fi sleep policy set here is put back by restoreAudioState from the value
            // saved just above.
            Settings.System.putInt(contentResolver, AndroidUtil.Constants.WIFI_SLEEP_POLICY.getStr(), AndroidUtil.Constants.WIFI_SLEEP_POLICY_NEVER.getInt());
            
            // Check connect status and acquire wake lock as required
            WifiManager wifiManager = (WifiManager)mVoiceService.getSystemService(Context.WIFI_SERVICE);

            if (mWifiLock == null) {
                mWifiLock = wifiManager.createWifiLock(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "com.lorlavel.voice.CALL_LOCK");

                mWifiLock.setReferenceCounted(false);
            }
            
            WifiInfo winfo = wifiManager.getConnectionInfo();
            
            if (winfo != null) {
            	NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());
                // The lock is acquired only when the supplicant state maps to obtaining an address
                // or connected, and only if it is not already held.
                if ((detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR || detailedState == NetworkInfo.DetailedState.CONNECTED) && !mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                }
            }
           
            // Determine and set audio mode
            int targetMode = getAudioMode();
            mAudioManager.setMode(targetMode);

            // Conditionally route through speaker
            if (mAudioManager.isSpeakerphoneOn() != mUseSpeaker) {
                mAudioManager.setSpeakerphoneOn(mUseSpeaker);
            }

            // The system microphone is always unmuted here; the mute flag is applied instead
            // through the conference levels in setVolume.
            mAudioManager.setMicrophoneMute(false);

            if (mBluetoothAdapter != null) {
                if (mUseBluetooth && canBluetooth()){
                }
            }

            int inCallStream = VoiceUtils.getInCallStream(app);
            // Soloing mutes the other streams, so it is skipped while accessibility services are
            // enabled.
            if (!mAccessibilityManager.isEnabled()) {
                mAudioManager.setStreamSolo(inCallStream, true);
            }
            
            focusAudio();

            // Sets 80% of the stream maximum, rounded down: a maximum of 7 gives 7*8/10f = 5.6,
            // cast to 5.
            setStreamVolume(inCallStream,(int)(mAudioManager.getStreamMaxVolume(inCallStream) * 8/(float)10), 0);
            
            mSetAudioMode = true;
        }
    }

    private synchronized void saveAudioState() {
        // Only the first save before a restore is stored; restoreAudioState clears the flag so the
        // next save captures fresh values.
        if (!app.getUserPrefs().isSavedAudioState()) {
               UserPrefs.Editor edit = app.getUserPrefs().edit();
               edit.setSavedWifiSleepPolicy(Settings.System.getInt(mVoiceService.getContentResolver(), AndroidUtil.Constants.WIFI_SLEEP_POLICY.getStr(), AndroidUtil.Constants.WIFI_SLEEP_POLICY_DEFAULT.getInt()))
                    .setSavedInCallStreamVolume(mAudioManager.getStreamVolume(VoiceUtils.getInCallStream(app)));
                   edit.setSavedSpeakerphoneOn(mAudioManager.isSpeakerphoneOn());
                   edit.setSavedAudioMode(mAudioManager.getMode())
                    .setSavedAudioState(true).commit();
        }
    }
    
    private synchronized void restoreAudioState() {
        if (app.getUserPrefs().isSavedAudioState()) {
            Settings.System.putInt(mVoiceService.getContentResolver(), AndroidUtil.Constants.WIFI_SLEEP_POLICY.getStr(), app.getUserPrefs().getSavedWifiSleepPolicy());
            int inCallStream = VoiceUtils.getInCallStream(app);
            // The argument is 80% of the stream maximum, e.g. a maximum of 15 gives (int)12.0 =
            // 12.
            setStreamVolume(inCallStream, app.getUserPrefs().getSavedInCallStreamVolume((int) (mAudioManager.getStreamMaxVolume(inCallStream) * .8)), 0);
            mAudioManager.setSpeakerphoneOn(app.getUserPrefs().getSavedSpeakerphoneOn());
            mAudioManager.setMode(app.getUserPrefs().getSavedAudioMode());
                app.getUserPrefs().edit().setSavedAudioState(false).commit();
            }
    }
    
    public synchronized void unsetAudioInCall() {
        // Both flags are needed, so a call whose setup was never applied, or whose state was
        // already restored, leaves the device as it is.
        if (app.getUserPrefs().isSavedAudioState() && mSetAudioMode) {
            int inCallStream = VoiceUtils.getInCallStream(app);

            if (mBluetoothAdapter != null) {
            }
            
            mAudioManager.setMicrophoneMute(false);
            mAudioManager.setStreamSolo(inCallStream, false);

            // Focus is dropped and settings are restored before the locks are released; the flag
            // is cleared last so a new call can set audio up again.
            unfocusAudio();
            restoreAudioState();

            if (mWifiLock != null && mWifiLock.isHeld()) {
                mWifiLock.release();
            }

            if (mScreenLock != null && mScreenLock.isHeld()) {
                mScreenLock.release();
            }

            mSetAudioMode = false;
        }
    }

    /**
     * Saving state and taking focus before ringing lets the later unsetAudioInCall restore what
     * the device had before the ring.
     */
    public void startRinging() {
        saveAudioState();
        focusAudio();

        if (!mRinger.isRinging()) {
            mRinger.ring();
        }
    }

    public void stopRinging() {
        if (mRinger.isRinging()) {
            mRinger.stopRing();
        }
    }

    public void stopRingingAndUnfocus() {
        stopRinging();
        unfocusAudio();
    }

    /**
     * Only the flags change; AudioManager sees them at the next actualSetAudioInCall.
     */
    public void resetSettings() {
        mUseBluetooth = false;
        mMute = false;
        mUseSpeaker = false;
    }

    public void setMicrophoneMute(boolean on) {
        // An unchanged value returns early, so no levels are pushed and nothing is broadcast.
        if (on != mMute) {
            mMute = on;
            setVolume();
            broadcastMediaChanged();
        }
    }

    /**
     * Set current audio source and broadcast the change.
     *
     * @param source audio source
     */
    public void setSource(int source) {
        // Only the route flags change here, between the service's setNoSnd and setSnd; the
        // broadcast below is sent even when there is no service.
        if (mVoiceService != null) {
            mVoiceService.setNoSnd();
            audioPreviousSource = audioCurrentSource;
            audioCurrentSource = source;

            switch (source) {
                case SOURCE_BLUETOOTH:
                    mUseSpeaker = false;
                    mUseBluetooth = true;
                    break;
                case SOURCE_EARPIECE:
                    mUseSpeaker = false;
                    mUseBluetooth = false;
                    break;
                case SOURCE_SPEAKER:
                    mUseSpeaker = true;
                    mUseBluetooth = false;
                    break;
                default:
                    break;
            }

            mVoiceService.setSnd();
        }

        broadcastMediaChanged();
    }

    public int getCurrentSource() {
        return(audioCurrentSource);
    }

    public int getPreviousSource() {
        return audioPreviousSource;
    }

    /**
     * A bonded device with the render service or a handsfree, wearable-headset or car-audio class
     * counts, after which AudioManager must report SCO available off call.
     */
    public boolean canBluetooth() {
        boolean result = false;

        if (mBluetoothAdapter != null) {
            boolean deviceConnected = false;

            if (mBluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> bluetoothDeviceSet = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice bluetoothDevice : bluetoothDeviceSet) {
                    BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
                    if (bluetoothClass != null) {
                        int deviceClass = bluetoothClass.getDeviceClass();
                        if (bluetoothClass.hasService(BluetoothClass.Service.RENDER) ||
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
                            deviceConnected = true;
                            break;
                        }
                    }
                }
            }

            if (deviceConnected) {
                result = mAudioManager.isBluetoothScoAvailableOffCall();
            }
        }

        return result;
    }

    /**
     * Get {@link AudioState} for current audio settings.
     *
     * @return {@link AudioState}
     */
    public AudioState getAudioState() {
        AudioState audioState = new AudioState();
        audioState.setMicrophoneMute(mMute);
        audioState.setCanMicrophoneMute(true);

        // Without an adapter (before startService or after stopService) both Bluetooth fields
        // report false.
        if (mBluetoothAdapter != null) {
            audioState.setBluetoothScoOn(mUseBluetooth);
            audioState.setCanBluetoothSco(mVoiceService.isBluetoothConnected());
        } else {
            audioState.setBluetoothScoOn(false);
            audioState.setCanBluetoothSco(false);
        }

        audioState.setSpeakerphoneOn(mUseSpeaker);
        audioState.setCanUseSpeakerphone(true);

        return audioState;
    }

    public void setVolume() {
        if (mVoiceService != null) {
            // The levels are pushed on the service's executor rather than on the caller's thread.
            mVoiceService.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The transmit level is 1 in all cases; the receive level is 0 when muted and
                    // 1 otherwise.
                    boolean bluetoothOn = ((mBluetoothAdapter != null) && mBluetoothConnected ? true: false);
                    int volTx = (bluetoothOn ? 1 : 1);
                    int volRx = (!mMute ? (bluetoothOn ? 1 : 1) : 0);
                    mVoiceService.confAdjustTxLevel(volTx);
                    mVoiceService.confAdjustRxLevel(volRx);
                }
            });
        }
    }

    public void broadcastMediaChanged() {
        // Sent through the local broadcast manager, so only receivers in this process get it.
        mVoiceService.getLocalBroadcastManager().sendBroadcast(new Intent("com.lorlavel.voice.MEDIA_CHANGED"));
    }

    public void setStreamVolume(int streamType, int index, int flags) {
        mAudioManager.setStreamVolume(streamType, index, flags);
    }
    
    public void playInCallTone(int toneId) {
        // Each call starts a new thread, so tones requested in quick succession can overlap.
        InCallTonePlayer toneplayer = new InCallTonePlayer(toneId);
        toneplayer.start();        
    }
    
    /**
     * Plays an in-call tone using a ToneGenerator instead of a tone file.
     */
    private class InCallTonePlayer extends Thread {
        // Volume (relative to maximum) for tones played through the earpiece.
        private static final int TONE_RELATIVE_VOLUME_HIPRI = 80;
        /**
         * Used only for the call-ended tone; every other tone uses the higher level.
         */
        private static final int TONE_RELATIVE_VOLUME_LOPRI = 50;

        private int mToneId;

        InCallTonePlayer(int toneId) {
            mToneId = toneId;
        }

        @Override
        public void run() {
            final int TONE_RELATIVE_VOLUME = TONE_RELATIVE_VOLUME_HIPRI;

            final int toneType;  // passed to ToneGenerator.startTone()
            final int toneVolume;  // passed to the ToneGenerator constructor
            final int toneLengthMillis;

            switch (mToneId) {
                
                case TONE_CALL_WAITING:
                    toneType = ToneGenerator.TONE_SUP_CALL_WAITING;
                    toneVolume = TONE_RELATIVE_VOLUME;
                    toneLengthMillis = 5000;
                    break;
                case TONE_BUSY:
                    toneType = ToneGenerator.TONE_SUP_BUSY;
                    toneVolume = TONE_RELATIVE_VOLUME;
                    toneLengthMillis = 4000;
                    break;
                case TONE_CONGESTION:
                    toneType = ToneGenerator.TONE_SUP_CONGESTION;
                    toneVolume = TONE_RELATIVE_VOLUME;
                    toneLengthMillis = 4000;
                    break;
                case TONE_BATTERY_LOW:
                    toneType = ToneGenerator.TONE_PROP_ACK;
                    toneVolume = TONE_RELATIVE_VOLUME;
                    toneLengthMillis = 1000;
                    break;
                case TONE_CALL_ENDED:
                    toneType = ToneGenerator.TONE_PROP_PROMPT;
                    toneVolume = TONE_RELATIVE_VOLUME_LOPRI;
                    toneLengthMillis = 2000;
                    break;
                default:
                    throw new IllegalArgumentException("Bad toneId: " + mToneId);
            }

            // If the ToneGenerator creation fails, just continue without it.

            ToneGenerator toneGenerator = null;

            // Failure to create the generator is swallowed and the tone is skipped.
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, toneVolume);
            } catch (RuntimeException e) { }

            if (toneGenerator != null) {
                toneGenerator.startTone(toneType);
                // The sleep blocks only this player thread for the tone length, after which the
                // tone is stopped and the generator released.
                SystemClock.sleep(toneLengthMillis);
                toneGenerator.stopTone();
                toneGenerator.release();
            }
        }
    }
}
