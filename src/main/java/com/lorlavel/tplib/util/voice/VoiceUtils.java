/*
 * Holds the fixed settings of a SIP voice-calling stack as compile-time constants: transports,
 * TLS, codecs, media, echo cancellation, timers and feature switches. It also has helpers that
 * decide whether the active network may carry a call. All connection checks go through
 * isValidConnectionFor, which tests one NetworkInfo against the Wi-Fi, mobile and other-network
 * rules in turn. For incoming calls, each rule also needs the user's incoming-calls preference and
 * the matching USE_*_IN flag, which comes from AVAILABILITY_MODE. The remaining helpers choose
 * dial-pad feedback from system settings, choose audio streams, and build a writable folder for
 * call records.
 */
package com.lorlavel.tplib.util.voice;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.util.UIUtils;

import java.io.File;

public class VoiceUtils {

    private static final String TAG = "VoiceUtils";
    private static final String THIS_FILE = "VoiceUtils";

    public static final boolean ENABLE_PUSH_SETTING = false;


    public static final String ACTION_ZRTP_SHOW_SAS = "com.lorlavel.voice.SHOW_SAS";
    public final static String ACTION_SERVICE_DESTROYED = "com.lorlavel.voice.SERVICE_DESTROYED";
    public static final String ACTION_SIP_REGISTERED = "com.lorlavel.voice.SIP_REGISTERED";
    public static final String ACTION_TOGGLE_MUTE = "com.lorlavel.voice.TOGGLE_MUTE";
    public static final String ACTION_TOGGLE_SPEAKER = "com.lorlavel.voice.TOGGLE_SPEAKER";
    public static final String ACTION_END_CALL = "com.lorlavel.voice.END_CALL";
    public static final String ACTION_CALL_CHANGED = "com.lorlavel.voice.CALL_CHANGED";
    public static final String ACTION_MEDIA_CHANGED = "com.lorlavel.voice.MEDIA_CHANGED";
    public static final String PERMISSION_USE_SIP = "android.permission.USE_SIP";
    public static final String PROTOCOL_SIP = "sip";
    public static final String PROTOCOL_SIPS = "sips";
    public static final String EXTRA_CALL_INFO = "call_info";
    public static final String EXTRA_CLEAR_NOTIFICATIONS = "com.lorlavel.voice.CLEAR_NOTIFICATIONS";
    public static final String ACTION_HEADSET_DOWN = "com.lorlavel.voice.ACTION_HEADSET_DOWN";
    public static final boolean KEEP_AWAKE_IN_CALL = false;

    public static final int HEADSET_ACTION_CLEAR_CALL = 0;
    public static final int HEADSET_ACTION_MUTE = 1;
    public static final int HEADSET_ACTION_HOLD = 2;

    /**
     * Drives the USE_*_IN flags further down: ALWAYS allows every network type, WIFI and UNKNOWN
     * allow only Wi-Fi and other networks, and NEVER allows none.
     */
    static enum Availability {
        UNKNOWN, ALWAYS, WIFI, NEVER
    }

    /**
     * The ternary chooses the gate. For incoming calls the gate is the incoming-calls preference
     * plus USE_WIFI_IN; for outgoing calls it is ni being a Wi-Fi network. Once past the gate, the
     * result is whether ni is CONNECTED, and a null ni always gives false.
     */
    public static boolean isValidWifiConnectionFor(final BaseApp app, final NetworkInfo ni, final boolean incoming) {
        boolean isValidConnection = false;
        if (incoming ? app.getUserPrefs().getIncomingCallsEnabled() && USE_WIFI_IN : ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
            isValidConnection = ni != null && ni.getState() == NetworkInfo.State.CONNECTED;
        }
        return isValidConnection;
    }

    /**
     * All three flags start true, so outgoing calls accept any connected mobile subtype that one
     * of the branches below matches. Only incoming calls narrow them.
     */
    public static boolean isValidMobileConnectionFor(final BaseApp app, final NetworkInfo ni, final boolean incoming) {
        boolean use3G = true;
        boolean useGPRS = true;
        boolean useEdge = true;
        boolean isValidConnection = false;
        if (incoming) {
            // Each flag needs the incoming-calls preference. With AVAILABILITY_MODE at ALWAYS, all
            // three simply equal that preference.
            use3G = app.getUserPrefs().getIncomingCallsEnabled() && USE_3G_IN;
            useGPRS = app.getUserPrefs().getIncomingCallsEnabled() && USE_GPRS_IN;
            useEdge = app.getUserPrefs().getIncomingCallsEnabled() && USE_EDGE_IN;
        }

        if (use3G || useGPRS || useEdge) {
            if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE
                    && ni.getState() == NetworkInfo.State.CONNECTED) {
                // Network subtypes from UMTS upwards count as 3G
                int subType = ni.getSubtype();
                // The branches are else-if, so order matters. LTE (subtype 13) passes here because
                // 13 is at least UMTS (3). EDGE (subtype 2) fails here and reaches the EDGE
                // branch.
                if (use3G && subType >= TelephonyManager.NETWORK_TYPE_UMTS) {
                    isValidConnection = true;
                } else if (useGPRS && (subType == TelephonyManager.NETWORK_TYPE_GPRS
                        || subType == TelephonyManager.NETWORK_TYPE_UNKNOWN)) {
                    // An UNKNOWN subtype (0) is treated like GPRS, so a mobile link that reports
                    // no subtype still counts when GPRS is allowed.
                    isValidConnection = true;
                } else if (useEdge && subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                    isValidConnection = true;
                }
            }
        }

        return isValidConnection;
    }

    /**
     * Covers connected networks that are neither Wi-Fi nor mobile for outgoing calls. For incoming
     * calls it is gated only by the preference and USE_OTHER_IN.
     */
    public static boolean isValidOtherConnectionFor(final BaseApp app, final NetworkInfo ni, final boolean incoming) {
        boolean useOther = true;
        boolean isValidConnection = false;
        if (incoming) {
            useOther = app.getUserPrefs().getIncomingCallsEnabled() && USE_OTHER_IN;
        } else {
            // The two steps together leave useOther true only for a non-null ni whose type is
            // neither WIFI nor MOBILE, for example Ethernet.
            useOther = ni != null && ni.getType() != ConnectivityManager.TYPE_WIFI;
            boolean isGPRS = ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE;
            useOther &= !isGPRS;
        }

        if (useOther) {
            isValidConnection = ni != null && ni.getState() == NetworkInfo.State.CONNECTED;
        }

        return isValidConnection;
    }

    /**
     * getActiveNetworkInfo returns null when no network is active. Every check below then yields
     * false, so this returns false.
     */
    public static boolean isValidConnectionFor(final BaseApp app, final boolean incoming) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        return isValidConnectionFor(app, ni, incoming);
    }

    /**
     * Short-circuit OR: the first rule that accepts ni decides, and later rules are not evaluated.
     */
    public static boolean isValidConnectionFor(final BaseApp app, final NetworkInfo ni, final boolean incoming) {
        return isValidWifiConnectionFor(app, ni, incoming) ||
                isValidMobileConnectionFor(app, ni, incoming) ||
                isValidOtherConnectionFor(app, ni, incoming);
    }

    /**
     * Convenience form that looks up the ConnectivityManager itself and checks with incoming set
     * to false.
     */
    public static boolean isValidConnectionForOutgoing(BaseApp app) {
        return isValidConnectionForOutgoing(app, (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public static boolean isValidConnectionForOutgoing(BaseApp app, ConnectivityManager connectivityManager) {
        return isValidConnectionFor(app, connectivityManager.getActiveNetworkInfo(), false);
    }

    /**
     * Same as the outgoing form, but passes true so that the incoming-call preference and the
     * USE_*_IN flags apply.
     */
    public static boolean isValidConnectionForIncoming(BaseApp app) {
        return isValidConnectionForIncoming(app, (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public static boolean isValidConnectionForIncoming(BaseApp app, ConnectivityManager connectivityManager) {
        return isValidConnectionFor(app, connectivityManager.getActiveNetworkInfo(), true);
    }

    public static enum DtmfMode {
        AUTO, RTP, INBAND, INFO;
    }
    public static final DtmfMode DTMF_MODE = DtmfMode.AUTO;

    public static enum SipAudioMode {
        NORMAL, RINGTONE, IN_CALL, IN_COMMUNICATION;
    }
    /**
     * Fixed audio-manager mode choice for calls. The enum gives the possible values and this
     * constant picks IN_COMMUNICATION.
     */
    public static final SipAudioMode SIP_AUDIO_MODE = SipAudioMode.IN_COMMUNICATION;

    public static enum AndroidFeedback {
        Use_Android_setting, Force, Prevent;
    }
    /**
     * Use_Android_setting defers to the system settings read in getDialPressTone and
     * getDialPressVibrate, while Force and Prevent override them.
     */
    public static final AndroidFeedback DIAL_PRESS_TONE_MODE = AndroidFeedback.Use_Android_setting;
    public static final AndroidFeedback DIAL_PRESS_VIBRATE_MODE = AndroidFeedback.Use_Android_setting;


    /**
     * With the mode fixed to Use_Android_setting, the result follows DTMF_TONE_WHEN_DIALING. The
     * default of 1 means a missing setting counts as enabled. The final return false is reached
     * only if the switch matches no case.
     */
    public static boolean getDialPressTone(ContentResolver cr) {
        switch (DIAL_PRESS_TONE_MODE) {
            case Use_Android_setting:
                return Settings.System.getInt(cr, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
            case Force:
                return true;
            case Prevent:
                return false;
        }
        return false;
    }

    /**
     * Same pattern as getDialPressTone, but reads HAPTIC_FEEDBACK_ENABLED. A missing setting again
     * defaults to 1 and gives true.
     */
    public static boolean getDialPressVibrate(ContentResolver cr) {
        switch (DIAL_PRESS_VIBRATE_MODE) {
            case Use_Android_setting:
                return Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
            case Force:
                return true;
            case Prevent:
                return false;
        }
        return false;
    }

    /**
     * Always returns HEADSET_ACTION_CLEAR_CALL (0), so the mute and hold codes are never produced
     * here.
     */
    public static int getHeadsetAction() {
        return HEADSET_ACTION_CLEAR_CALL;
    }

    public static final int HAPTIC_LENGTH_MS = 50;
    public static final int TONE_LENGTH_MS = 150;
    public static final int TONE_RELATIVE_VOLUME = 80;
    public static final int DTMF_PAUSE_TIME = 300;
    public static final int DTMF_WAIT_TIME = 2000;

    public static final int KEEP_ALIVE_INTERVAL_WIFI = 306;
    public static final int KEEP_ALIVE_INTERVAL_MOBILE = 306;
    public static final int REGISTRATION_EXPIRATION = 120;

    public static final boolean REGISTRATION_ON_DEMAND = true;

    // Transport types
    public static final boolean UDP_ENABLED = true;
    public static final boolean TCP_ENABLED = false;
    public static final boolean TLS_ENABLED = false;

    public static final int UDP_TRANSPORT_PORT = 5000;
    public static final int TCP_TRANSPORT_PORT = 5000;
    public static final int TLS_TRANSPORT_PORT = 0;

    // Force all traffic through TCP
    public static final boolean FORCE_TCP = false;

    // TLS configuration
    public static final String TLS_SERVER_NAME = "";
    public static final boolean TLS_VERIFY_SERVER = false;
    public static final boolean TLS_VERIFY_CLIENT = false;
    public static final String TLS_CA_LIST_FILE = "";
    public static final String TLS_CERT_FILE = "";
    public static final String TLS_PRIVKEY_FILE = "";
    public static final String TLS_PASSWORD = "";

    // Media transport configurations
    // Start RTP port
    public static final int RTP_PORT = 4000;
    public static final boolean ENABLE_ICE = false;
    public static final boolean ENABLE_TURN = false;
    // Stun servers
    public static final boolean ENABLE_STUN = false;
    public static final boolean ENABLE_STUN2 = false;
    public static final String STUN_SERVER = "stun.counterpath.com";
    // TURN server - with credentials
    public static final String TURN_SERVER = "";
    public static final String TURN_USERNAME = "";
    public static final String TURN_PASSWORD = "";
    public static final boolean ADD_BANDWIDTH_TIAS_IN_SDP = false;

    public static final boolean START_BEFORE_INIT = false;

    public static final boolean DISABLE_TCP_SWITCH = true;

    public static final boolean ICON_IN_STATUS_BAR = true;
    public static final boolean ICON_IN_STATUS_BAR_NBR = false;
    public static final boolean DONT_USE_SLIDE_ANSWER = true;
    public static final boolean DO_FOCUS_AUDIO = true;

    public static final boolean HAS_IO_QUEUE = false;

    public static final boolean USE_ROUTING_API = false;

    /**
     * True only on releases older than Gingerbread (API 9); from Gingerbread on the mode API is
     * not used.
     */
    public static final boolean USE_MODE_API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? false : true;

    public static final String USER_AGENT = "textPlus";

    public static final boolean USE_SGS_CALL_HACK = false;
    public static final boolean USE_WEBRTC_HACK = false;
    public static final boolean AUDIO_CODEC_ENABLED_G729 = false;
    public static final boolean AUDIO_CODEC_ENABLED_G722 = false;
    public static final boolean AUDIO_CODEC_ENABLED_GSM = false;
    public static final boolean AUDIO_CODEC_ENABLED_PCMU = true;
    public static final boolean AUDIO_CODEC_ENABLED_ILBC = true;
    public static final boolean AUDIO_CODEC_ENABLED_PCMA = true;

    public static final boolean AUDIO_CODEC_ENABLED_AMR = false;

    public static final boolean AUDIO_CODEC_ENABLED_SPEEX8 = false;
    public static final boolean AUDIO_CODEC_ENABLED_SPEEX16 = false;
    public static final boolean AUDIO_CODEC_ENABLED_SPEEX32 = false;
    public static final boolean AUDIO_CODEC_ENABLED_OPUS = true;
    public static final boolean AUDIO_CODEC_ENABLED_SILK8 = false;
    public static final boolean AUDIO_CODEC_ENABLED_SILK12 = false;
    public static final boolean AUDIO_CODEC_ENABLED_SILK16 = false;
    public static final boolean AUDIO_CODEC_ENABLED_SILK24 = false;
    public static final boolean AUDIO_CODEC_ENABLED_AMRWB = false;

    public static final int SND_BT_MIC_LEVEL = 1;
    public static final int SND_BT_SPEAKER_LEVEL = 1;

    public static final int SND_MIC_LEVEL = 1;
    public static final int SND_SPEAKER_LEVEL = 1;
    public static final int SND_AUTO_CLOSE_TIME = 1;

    public static final boolean FORCE_NO_UPDATE = false;
    public static final boolean INTEGRATE_WITH_CALL_LOGS = false;
    public static final boolean FORCE_NO_MULTIPLE_CALLS = false;
    public static final boolean USE_COMPACT_FORM = false;
    public static final boolean PREVENT_SCREEN_ROTATION = false;

    public static final String DEFAULT_CALLER_ID = "";

    public static final float SND_INITIAL_STREAM_LEVEL = 8.0f;

    public static final int TSX_T1_TIMEOUT = -1;
    public static final int TSX_TD_TIMEOUT = -1;
    public static final int TSX_T2_TIMEOUT = -1;
    public static final int TSX_T4_TIMEOUT = -1;

    public static final boolean USE_VIDEO = false;

    public static enum EchoMode {
        AUTO, SIMPLE, SPEEX, WEBRTC_M;
    }

    public static final boolean ECHO_CANCELLATION = true;
    public static final int ECHO_CANCELLATION_TAIL = 200;

    public static final EchoMode ECHO_MODE = EchoMode.SIMPLE;

    public static final boolean ENABLE_DNS_SRV = false;
    /**
     * Two nameserver hosts joined by a "|" separator into one string.
     */
    public static final String OVERRIDE_NAMESERVER = "dns1.voip.example" + "|" + "dns2.voip.example";
    public static final int TIMER_MIN_SE = 90;
    public static final int TIMER_SESS_EXPIRES = 1800;
    public static final boolean INTEGRATE_WITH_DIALER = true;
    public static final boolean INTEGRATE_WITH_NATIVE_MUSIC = true;
    public static final boolean USE_PARTIAL_WAKE_LOCK = false;
    public static final boolean LOCK_WIFI = false;
    public static final boolean LOCK_WIFI_HIGH_PERFORMANCE = false;


    public static final boolean ENABLE_QOS = false;
    public static final short DSCP_VAL = 26;

    /**
     * Each constant carries its own integer code, returned by getTlsMethod, instead of its
     * ordinal. For example, SSL23 gives 23, not its ordinal 4.
     */
    public static enum TlsMethod {
        Auto(0), TLSv1(1), SSLv2(2), SSL3(3), SSL23(23);
        final int tlsMethod;

        private TlsMethod(int tlsMethod) {
            this.tlsMethod = tlsMethod;
        }

        public int getTlsMethod() {
            return this.tlsMethod;
        }
    }

    public static final TlsMethod TLS_METHOD = TlsMethod.Auto;

    public static enum SecureRtp {
        Disabled, Optional, Mandatory
    }

    public static final SecureRtp USE_SRTP = SecureRtp.Disabled;

    /**
     * Codes start at 1, so getZrtp returns ordinal plus one: NoZRTP gives 1 and CreateZRTP gives
     * 2.
     */
    public static enum Zrtp {
        NoZRTP(1), CreateZRTP(2);
        final int zrtp;

        private Zrtp(int zrtp) {
            this.zrtp = zrtp;
        }

        public int getZrtp() {
            return this.zrtp;
        }
    }

    public static final boolean ENABLE_VAD = false;
    public static final boolean ENABLE_NOISE_SUPPRESSION = false;
    public static final boolean USE_SOFT_VOLUME = false;

    public static final Zrtp USE_ZRTP = Zrtp.NoZRTP;

    public static final int THREAD_COUNT = 0;

    public static final boolean INVERT_PROXIMITY_SENSOR = false;

    public static final boolean USE_IPV6 = false;


    public static enum PhoneIntegration {
        Auto, Force, Prevent;
    }

    public static final PhoneIntegration GSM_INTEGRATION_TYPE = PhoneIntegration.Auto;

    public static final float PROXIMITY_THRESHOLD = 5.0f;


    public static enum MicroSource {
        DEFAULT,
        MIC,
        VOICE_CALL_UP,
        VOICE_CALL_DOWN,
        VOICE_CALL,
        CAMCORDER,
        VOICE_RECOGNITION,
        VOICE_COMMUNICATION
    }

    /**
     * Sample rates in hertz. getClockRate returns, for example, 16000 for SIXTEEN_K, the rate that
     * SND_CLOCK_RATE selects.
     */
    public static enum ClockRate {
        EIGHT_K(8000),
        SIXTEEN_K(16000),
        THIRTY_TWO_K(32000),
        FOURTY_FOUR_K(44100);

        final long clockRate;

        private ClockRate(long clockRate) {
            this.clockRate = clockRate;
        }

        public long getClockRate() {
            return clockRate;
        }
    }

    public static final ClockRate SND_CLOCK_RATE = ClockRate.SIXTEEN_K;

    public static final int SND_MEDIA_QUALITY = 4;

    public static final int AUDIO_IMPLEMENTATION_JAVA = 0;
    public static final int AUDIO_IMPLEMENTATION_OPENSLES = 1;

    /**
     * Selects between the two implementation codes declared just above.
     */
    public static final int AUDIO_IMPLEMENTATION = AUDIO_IMPLEMENTATION_JAVA;

    public static final boolean SUPPORT_MULTIPLE_CALLS = false;
    public static final int SND_PTIME = 20;
    public static final boolean SET_AUDIO_GENERATE_TONE = false;
    public static final int BITMASK_IN = 0x01;
    public static final int BITMASK_OUT = 0x02;
    /**
     * Combines both direction bits: 0x01 | 0x02 = 0x03.
     */
    public static final int BITMASK_ALL = BITMASK_IN | BITMASK_OUT;

    public static final boolean USE_EDGE_OUT = true;
    public static final boolean USE_3G_OUT = true;
    public static final boolean USE_GPRS_OUT = true;
    public static final boolean USE_OTHER_OUT = true;
    public static final boolean USE_WIFI_OUT = true;

    public static final Availability AVAILABILITY_MODE = Availability.ALWAYS;
    public static final boolean USE_MOBILE_DATA = true;

    /**
     * These flags are fixed at class load from AVAILABILITY_MODE. With ALWAYS, all five are true.
     * With WIFI, only Wi-Fi and other stay true, so incoming calls on 3G, GPRS or EDGE are
     * refused.
     */
    public static final boolean USE_WIFI_IN = AVAILABILITY_MODE != Availability.NEVER;
    public static final boolean USE_3G_IN = AVAILABILITY_MODE == Availability.ALWAYS;
    public static final boolean USE_GPRS_IN = AVAILABILITY_MODE == Availability.ALWAYS;
    public static final boolean USE_EDGE_IN = AVAILABILITY_MODE == Availability.ALWAYS;
    public static final boolean USE_OTHER_IN = AVAILABILITY_MODE != Availability.NEVER;

    public static final boolean START_TEXT_DIALER = false;

    public static final boolean SUPPORT_MESSAGING = false;

    private static String RECORDS_FOLDER = "records";

    public static final boolean AUTO_RECORD_CALLS = false;


    /**
     * Prefers the external storage root and falls back to the app cache dir when that root cannot
     * be written to or favoreCacheDir is set. It then appends and creates a "textPlus" subfolder.
     * Returns null when neither location can be written to, so callers must check for null.
     */
    private static File getStorageFolder(Context ctxt, boolean favoreCacheDir) {
        File folder = Environment.getExternalStorageDirectory();

        // If external storage not writtable or if we favor cache dir
        if (!folder.canWrite() || favoreCacheDir) {
            folder = ctxt.getCacheDir();
        }

        // If storageFolder writtable
        if (folder.canWrite()) {
            // Builds the path by string concatenation. For example, a writable external root
            // /sdcard gives /sdcard/textPlus.
            folder = new File(folder.getAbsolutePath() + File.separator + "textPlus");

            if (!folder.exists()) {
                folder.mkdirs();
            }
        } else {
            folder = null;
        }

        return folder;
    }

    /**
     * Passes false, so external storage is tried before the cache dir. A null storage folder is
     * returned unchanged, and otherwise the subfolder named sub is created beneath it.
     */
    private static File getSubFolder(Context ctxt, String sub) {
        File folder = getStorageFolder(ctxt, false);
        if (folder != null) {
            folder = new File(folder.getAbsoluteFile() + File.separator + sub);
            folder.mkdirs();
        }

        return folder;
    }

    /**
     * Replaces each dot, backslash, angle bracket, colon, semicolon, space, double or single quote
     * and asterisk with an underscore. For example, "a.b c" becomes "a_b_c". A null fl throws
     * NullPointerException.
     */
    public static String sanitizeForFileName(String fl) {
        return fl.replaceAll("[\\.\\\\<>:; \"'\\*]", "_");
    }

    /**
     * Yields the "records" subfolder under the storage folder, or null when no storage can be
     * written to.
     */
    public static File getRecordsFolder(Context ctxt) {
        return getSubFolder(ctxt, RECORDS_FOLDER);
    }

    /**
     * Ignores app and always returns 3, the same stream value getInCallStream picks for tablets.
     */
    public static int getWalkieTalkieStream(BaseApp app) {
        return 3;
    }

    /**
     * Starts from stream 0 and switches to 3 only for qualifying devices. The short widens to int
     * on return.
     */
    public static int getInCallStream(BaseApp app) {
        short stream = 0;
        // Tablets (except Kindle Fire) and the Archos g7a use the music stream
        if (!BaseApp.isKindleFire() && (UIUtils.isTablet(app) || ("archos".equalsIgnoreCase(Build.BRAND) && "g7a".equalsIgnoreCase(Build.DEVICE)))) {
            stream = 3;
        }
        return stream;
    }

}
