package com.lorlavel.tplib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.amazon.device.messaging.ADM;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.android.gcm.GCMRegistrar;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.model.Contacts;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.model.internal.net.TextPlusHurlStack;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The application shared by every app built on this library: it owns the prefs, the API, the
 * contacts and the request queue, and asks the app's own subclass which classes make up its
 * screens and services.
 */
public abstract class BaseApp extends Application {

    private static final String TAG = "BaseApp";

    private static BaseApp instance;

    public enum AndroidMarket {
        DEFAULT("google"),
        AMAZON("amazon"),
        KINDLE("kindle"),
        SAMSUNG4("samsung4"),
        SAMSUNG5("samsung5"),
        METRO_PCS("metropcs");

        private final String paramValue;

        AndroidMarket(String paramValue) {
            this.paramValue = paramValue;
        }

        public String getParamValue() {
            return paramValue;
        }
    }

    /**
     * The servers the app can talk to; each one's addresses are string resources.
     */
    public enum TextPlusServer {
        LIVE(R.string.server_live_api, R.string.server_live_media, R.string.server_live_billing, R.string.server_live_tptn, R.string.server_live_picture),
        LOCAL(R.string.server_local_api, R.string.server_local_media, R.string.server_local_billing, R.string.server_local_tptn, R.string.server_local_picture);

        private final int apiUrl, mediaUrl, billingUrl, tptnUrl, pictureUrl;

        TextPlusServer(int apiUrl, int mediaUrl, int billingUrl, int tptnUrl, int pictureUrl) {
            this.apiUrl = apiUrl;
            this.mediaUrl = mediaUrl;
            this.billingUrl = billingUrl;
            this.tptnUrl = tptnUrl;
            this.pictureUrl = pictureUrl;
        }

        public static TextPlusServer findByParamValue(String value) {
            for (TextPlusServer server : values()) {
                if (server.toString().equals(value)) {
                    return server;
                }
            }
            return LIVE;
        }
    }

    public enum GcmState {
        UNREGISTERED,
        REGISTERED
    }

    public enum ADMState {
        UNREGISTERED,
        REGISTERED
    }

    private UserPrefs userPrefs;
    private TextPlusAPI textPlusAPI;
    private Contacts contacts;
    private SMSContacts smsContacts;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private Activity currentActivity;
    private GcmState gcmState = GcmState.UNREGISTERED;
    private ADMState admState = ADMState.UNREGISTERED;
    private boolean showTptnAssignedModal;
    private boolean showTptnAssignedModal2;
    private final Map<String, Long> timedEvents = new HashMap<String, Long>();

    public static BaseApp getBaseApplication() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // each start of the app reports the analytics that the screens logged before
        getAnalytics().reportAnalyticsBySession();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            public void onActivityPaused(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    // App-specific answers: the classes that make up the app.

    public abstract Class<?> getInitActivityClass();

    public abstract Class<?> getInitLandingActivityClass();

    public abstract Class<?> getInitLoginActivityClass();

    public abstract Class<?> getHomeClass();

    public abstract Class<?> getHomeTabClass();

    public abstract Class<?> getBackgroundPullClass();

    public abstract Class<?> getVoiceServiceClass();

    public abstract Class<?> getAliasDetailsActivityClass();

    public abstract Class<?> getAliasEmailActivityClass();

    public abstract Class<?> getAliasNumberActivityClass();

    public abstract Class<?> getAliasPostRegistrationActivityClass();

    public abstract Class<?> getAliasSMSCodeActivityClass();

    public abstract Class<?> getAliasUsernameActivityClass();

    public abstract Class<?> getBillingServiceClass();

    public abstract Class<?> getCallLogDetailsActivityClass();

    public abstract Class<?> getCallLogDetailsFragmentClass();

    public abstract Class<?> getCallLogFragmentClass();

    public abstract Class<?> getCallRatingActivityClass();

    public abstract Class<?> getChangePasswordActivityClass();

    public abstract Class<?> getChangeTptnActivityClass();

    public abstract Class<?> getC2DMErrorActivityClass();

    public abstract Class<?> getComposeActivityClass();

    public abstract Class<?> getComposeFragmentClass();

    public abstract Class<?> getConvoInviteActivityClass();

    public abstract Class<?> getConvoInviteFragmentClass();

    public abstract Class<?> getConvoListActivityClass();

    public abstract Class<?> getConvoListFragmentClass();

    public abstract Class<?> getConvoPostsActivityClass();

    public abstract Class<?> getConvoPostsFragmentClass();

    public abstract Class<?> getCountryPickerActivityClass();

    public abstract Class<?> getContactSupportFragmentClass();

    public abstract Class<?> getDialerFragmentClass();

    public abstract Class<?> getForgotPasswordActivityClass();

    public abstract Class<?> getFullscreenImageActivityClass();

    public abstract Class<?> getInCallScreenActivityClass();

    public abstract Class<?> getManageAliasesActivityClass();

    public abstract Class<?> getMediaButtonReceiverClass();

    public abstract Class<?> getNewsfeedActivityClass();

    public abstract Class<?> getNextplusUpgradeActivityClass();

    public abstract Class<?> getPeopleFragmentClass();

    public abstract Class<?> getPeopleSearchActivityClass();

    public abstract Class<?> getPopupActivityClass();

    public abstract Class<?> getProfileRegistrationActivityClass();

    public abstract Class<?> getPurchaseActivityClass();

    public abstract Class<?> getRateDetailsActivityClass();

    public abstract Class<?> getRatesActivityClass();

    public abstract Class<?> getSMSComposeActivityClass();

    public abstract Class<?> getSMSComposeFragmentClass();

    public abstract Class<?> getSMSPostsActivityClass();

    public abstract Class<?> getSMSPostsFragmentClass();

    public abstract Class<?> getSMSReceiverClass();

    public abstract Class<?> getSettingsActivityClass();

    public abstract Class<?> getSponsorPayActivityClass();

    public abstract Class<?> getTptnDialogActivityClass();

    public abstract Class<?> getTptnShareActivityClass();

    public abstract Class<?> getUserDetailsActivityClass();

    public abstract Class<?> getUserDetailsAvatarActivityClass();

    public abstract Class<?> getUserDetailsEditActivityClass();

    public abstract Class<?> getUserDetailsEditFragmentClass();

    public abstract Class<?> getUserDetailsEditLocationActivityClass();

    public abstract Class<?> getUserDetailsFragmentClass();

    public abstract Class<?> getVerifyEmailActivityClass();

    public abstract Class<?> getVerifyResultDialogActivityClass();

    public abstract Class<?> getVoiceErrorActivityClass();

    public abstract Class<?> getSubscriptionActivity();

    public abstract Class<?> getDialogActivityClass();

    public abstract Class<?> getSimpleWebviewActivityClass();

    public abstract Class<?> getWearableServiceClass();

    public abstract String getAdmarvelPartnerId();

    public abstract String getAdmarvelSiteId();

    public abstract String getCAsuperSonicId();

    public abstract String getUSsuperSonicId();

    public abstract String getFactualPartnerId();

    public abstract String getSponsorPayApiKey();

    public abstract String getSponsorPayAppId();

    public abstract String getTapjoyUsCurrencyId();

    public abstract String getTapjoyCaCurrencyId();

    public abstract String getTapjoyUsVideoCurrencyId();

    public abstract String getTapjoyCaVideoCurrencyId();

    public abstract AndroidMarket getMarket();

    public abstract boolean supportsVoice();

    public abstract boolean isTptnEnabled();

    public abstract boolean displayAds();

    public abstract boolean fullVoiceLaunch();

    public abstract boolean supportsEmergencyCalls();

    public abstract boolean getIntegrateDefault();

    // Shared objects

    public synchronized UserPrefs getUserPrefs() {
        if (userPrefs == null) {
            userPrefs = new UserPrefs(this);
        }
        return userPrefs;
    }

    public synchronized TextPlusAPI getTextPlusAPI() {
        if (textPlusAPI == null) {
            textPlusAPI = new TextPlusAPI(this);
        }
        return textPlusAPI;
    }

    public synchronized Contacts getContacts() {
        if (contacts == null) {
            contacts = new Contacts(this);
        }
        return contacts;
    }

    public synchronized SMSContacts getSMSContacts() {
        if (smsContacts == null) {
            smsContacts = new SMSContacts(this);
        }
        return smsContacts;
    }

    public Analytics getAnalytics() {
        return Analytics.getInstance(this);
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new TextPlusHurlStack(this));
        }
        return requestQueue;
    }

    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    // Servers

    public boolean isDefaultServer() {
        return getUserPrefs().getTextPlusServer() == TextPlusServer.LIVE;
    }

    public String getServerURL() {
        return getString(getUserPrefs().getTextPlusServer().apiUrl);
    }

    public String getMediaServerURL() {
        return getString(getUserPrefs().getTextPlusServer().mediaUrl);
    }

    public String getBillingServerURL() {
        return getString(getUserPrefs().getTextPlusServer().billingUrl);
    }

    public String getTptnURL() {
        return getString(getUserPrefs().getTextPlusServer().tptnUrl);
    }

    public String getPictureMessageURL() {
        return getString(getUserPrefs().getTextPlusServer().pictureUrl);
    }

    public String getFreeMarketLink() {
        return getString(R.string.free_market_link, getPackageName());
    }

    // Device

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getVersion() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName + "." + info.versionCode : "";
    }

    public String getSimpleAppVersion() {
        String version = getVersion();
        int space = version.indexOf(' ');
        return space > 0 ? version.substring(0, space) : version;
    }

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public String getCountryCode() {
        TelephonyManager tm = getTelephonyManager();
        String code = tm != null ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(code) && tm != null) {
            code = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        return TextUtils.isEmpty(code) ? "US" : code.toUpperCase(Locale.US);
    }

    public String getOperatorName() {
        TelephonyManager tm = getTelephonyManager();
        return tm != null ? tm.getNetworkOperatorName() : "";
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    public WifiManager getWifiManager() {
        return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public AccessibilityManager getAccessibilityManager() {
        return (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public boolean hasTelephony() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean isCameraAvailable() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public boolean isRecordingSupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public boolean hasVibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }

    public float getUIScale() {
        return getResources().getDisplayMetrics().density;
    }

    public int getDeviceWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public int getDeviceHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public boolean isLandscape(Context context) {
        return UIUtils.isLandscape(context);
    }

    public static boolean isKindleFire() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("KF");
    }

    public static boolean isOldKindleFire() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && "Kindle Fire".equals(Build.MODEL);
    }

    public static boolean isIntentSupported(Intent intent) {
        return !instance.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // Screens

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public List<Fragment> getCurrentFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        if (currentActivity instanceof FragmentActivity) {
            List<Fragment> active = ((FragmentActivity) currentActivity).getSupportFragmentManager().getFragments();
            if (active != null) {
                for (Fragment fragment : active) {
                    if (fragment != null) {
                        fragments.add(fragment);
                    }
                }
            }
        }
        return fragments;
    }

    public boolean showTptnAssignedModal() {
        return showTptnAssignedModal;
    }

    public void setShowTptnAssignedModal(boolean show) {
        showTptnAssignedModal = show;
    }

    public boolean showTptnAssignedModal2() {
        return showTptnAssignedModal2;
    }

    public void setShowTptnAssignedModal2(boolean show) {
        showTptnAssignedModal2 = show;
    }

    // Push

    public boolean supportsGcm() {
        return getMarket() != AndroidMarket.AMAZON && getMarket() != AndroidMarket.KINDLE;
    }

    public boolean supportsADM() {
        return !supportsGcm() && ADM.isSupported(this);
    }

    public void registerGcm() {
        if (supportsGcm()) {
            GCMRegistrar.register(this, getString(R.string.gcm_sender_id));
        } else if (supportsADM()) {
            new ADM(this).startRegister();
        }
    }

    public void unregisterGcm() {
        GCMRegistrar.unregister(this);
    }

    public void unregisterADM() {
        new ADM(this).startUnregister();
    }

    public boolean isGcmRegistered() {
        return gcmState == GcmState.REGISTERED || GCMRegistrar.isRegistered(this);
    }

    public void setGcmState(GcmState state) {
        gcmState = state;
    }

    public void setADMState(ADMState state) {
        admState = state;
    }

    // Voice

    public void checkVoiceIntent() {
        if (supportsVoice() && getUserPrefs().getVoiceEnabled()) {
            startVoiceService(true);
        } else {
            stopVoiceService();
        }
    }

    public void startVoiceService(boolean register) {
        startVoiceService(register, false, null);
    }

    public void startVoiceService(boolean register, boolean force) {
        startVoiceService(register, force, null);
    }

    /**
     * Starts the voice service when the member may make calls; a call to make starts it in any case.
     */
    public void startVoiceService(boolean register, boolean force, String callToMake) {
        if (!supportsVoice()) {
            return;
        }
        if (!force && callToMake == null && !(getUserPrefs().isLoggedIn() && getUserPrefs().getVoiceEnabled())) {
            return;
        }
        Intent intent = new Intent(this, getVoiceServiceClass());
        intent.putExtra("start_and_register", register);
        if (callToMake != null) {
            intent.putExtra("callToMake", callToMake);
        }
        startService(intent);
    }

    public void startVoiceServiceAndCalibrateEcho() {
        Intent intent = new Intent(this, getVoiceServiceClass());
        intent.putExtra("start_and_register", true);
        intent.putExtra("calibrateEcho", true);
        startService(intent);
    }

    public void stopVoiceService() {
        stopService(new Intent(this, getVoiceServiceClass()));
    }

    // Events

    public void logEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public void logEvent(String event, boolean timed) {
        if (timed) {
            timedEvents.put(event, System.currentTimeMillis());
        }
        logEvent(event);
    }

    public void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    public void endTimedEvent(String event) {
        Long start = timedEvents.remove(event);
        if (start != null) {
            Log.i(TAG, "event " + event + " lasted " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public void trackFirstMessage() {
        if (getUserPrefs().getFirstMessage()) {
            getUserPrefs().edit().setFirstMessage(false).commit();
            logEvent("FirstMessage");
        }
    }

    public void uploadRegistrationEvent() {
        FiksuTrackingManager.uploadRegistration(this, FiksuTrackingManager.RegistrationEvent.EVENT1);
    }

    public void uploadInstallEvent(Context context, Intent intent) {
        FiksuTrackingManager.process(context, intent);
    }

    public void setAnalyticsUserId(String userId) {
        logEvent("UserId", singleParam("id", userId));
    }

    public void setAnalyticsAge(int age) {
        logEvent("UserAge", singleParam("age", Integer.toString(age)));
    }

    public void setAnalyticsGender(String gender) {
        logEvent("UserGender", singleParam("gender", gender));
    }

    private static Map<String, String> singleParam(String key, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        return params;
    }
}
