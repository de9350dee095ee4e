/*
 * A settings screen built on the deprecated android.preference framework. onCreate inflates
 * R.xml.settings, reads the launch extras and caches preference fields. onResume then rebuilds
 * every section's visibility, summaries and listeners each time the screen returns, based on login
 * state, voice support, telephony, market and server. Most changes write to UserPrefs, and many
 * also call TextPlusAPI asynchronously, reverting the control or showing an alert when the server
 * reports failure. Dialogs are managed by integer id through showDialog and onCreateDialog, and
 * child screens report back through onActivityResult by request code. Voice status arrives through
 * local broadcasts and the BaseVoiceService listener, both registered in onCreate and released in
 * onDestroy.
 */
package com.lorlavel.tplib.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.BaseApp.AndroidMarket;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics.AnalyticsEvent;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.TextPlusAPI.DataCallback;
import com.lorlavel.tplib.model.TextPlusAPI.SimpleCallback;
import com.lorlavel.tplib.model.TextPlusAPI.UserPrivacyData;
import com.lorlavel.tplib.model.TptnRegion;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.model.UserPrefs.Notification;
import com.lorlavel.tplib.model.voice.SipCallInfo;
import com.lorlavel.tplib.service.BaseVoiceListener;
import com.lorlavel.tplib.service.BaseVoiceService;
import com.lorlavel.tplib.social.EmailUtils;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.SoundManager;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BasePreferenceActivity;
import com.lorlavel.tplib.view.BaseSimpleWebviewFragment;
import com.lorlavel.tplib.view.alias.BaseAliasNumberFragment;
import com.lorlavel.tplib.view.billing.BaseCountryPickerFragment;
import com.lorlavel.tplib.view.compose.BaseComposeFragment;
import com.lorlavel.tplib.widget.CustomListPreference;
import com.lorlavel.tplib.widget.CustomListPreference.OnPreferenceSaveListener;
import com.lorlavel.tplib.widget.NumberPickerDialog;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;

/**
 * Abstract base for the settings screen. Subclasses are launched through
 * BaseApp.getSettingsActivityClass(), so getIntent and onRestart always target the app's concrete
 * subclass rather than this type. The class implements the echo calibration listener so the voice
 * service can report calibration results back to the screen.
 */
public abstract class BaseSettingsActivity extends BasePreferenceActivity
        implements BaseVoiceListener.BaseEchoCalibrationListener {
    
    /**
     * Request codes passed to pushActivity. They must stay distinct because onActivityResult tells
     * the returning screens apart only by this value.
     */
    private static final int TPTN_REQUEST_CODE = 1234;
    /**
     * Extra key read from the TPTN screen's result Intent. A true value triggers the summary
     * refresh and the success dialog.
     */
    private static final String TPTN_RESULT_KEY = "resultKey";
    private static final int EMERGENCY_SUPPORT_REQUEST_CODE = 1235;
    private static final int COUNTRY_PICKER_REQUEST_CODE = 1236;
    
    /**
     * Ids for the managed dialogs passed to showDialog. onCreateDialog builds each one once per
     * id, and the platform reuses the cached instance afterwards.
     */
    private static final int DIALOG_MMS_SIZE_LIMIT = 0;
    private static final int DIALOG_PICK_NEW_TPTN = 1;
    private static final int DIALOG_LOGOUT_FAILED = 2;
    private static final int DIALOG_LOGOUT_CALL_ACTIVE = 3;
    private static final int HOW_TO_MAKE_FREE_CALLS_DIALOG = 4;
    private static final int FREE_CALLS_BETA_DIALOG = 5;
    private static final int EMERGENCY_CALLS_DIALOG = 6;
    private static final int ENABLE_VOICE_ERROR_DIALOG = 7;
    private static final int DIALOG_PICK_COUNTRY = 8;
    private static final int DIALOG_NO_LIST = 9;
    private static final int DIALOG_GET_NUMBER_SUCCESS = 10;
    
    /**
     * Inclusive bounds for the MMS size picker. Any number it reports is stored unchanged as the
     * MMS size limit.
     */
    private static final int MESSAGE_LIMIT_MIN = 1;
    private static final int MESSAGE_LIMIT_MAX = 999;
    
    /**
     * Extra keys written by the static getIntent factories and read back in onCreate. A missing
     * key reads as false.
     */
    private static final String INTENT_CHANGE_TPTN = "changeTptn";
    private static final String INTENT_BACK_TO_HOME = "backToHome";
    private static final String INTENT_NAVIGATE_BACK = "navigateBack";

    /**
     * Set to true only after the server confirms a logout. The field is protected, so subclasses
     * are the readers.
     */
    protected boolean notifyFirePhone;

    private CheckBoxPreference autoSyncPreference;
    private CheckBoxPreference popupPreference;
    private CheckBoxPreference notificationBarPreference;
    private CheckBoxPreference vibratePreference;
    private CheckBoxPreference screenOnPreference;
    private CheckBoxPreference incomingCallsPreference;
    private CheckBoxPreference inviteBannerPreference;
    private CheckBoxPreference echoCancellationPreference;
    /**
     * Stays non-null only while voice can still be turned on. onResume nulls it when the
     * preference is removed, and the later checks use that to decide whether the voice-dependent
     * rows start disabled.
     */
    private CheckBoxPreference enableVoicePreference;

    /**
     * Read by the broadcast receiver and by the incoming-calls guard. Both tolerate null, and
     * onResume nulls this field whenever it removes the preference.
     */
    private Preference voiceStatusPreference;
    private Preference subscribePreference;
    private Preference mmsSizeLimit;
    private Preference balancePreference;
    private Preference freeCallPreference;

    /**
     * One receiver handles both voice service actions. Its matching filters are registered in
     * onCreate.
     */
    private BroadcastReceiver sipRegistrationReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;

    private CustomListPreference themePreference;
    private CustomListPreference ringtonePreference;
    
    private PhoneNumberUtil phoneNumberUtil;
    
    /**
     * Exists only between onResume and onPause. The ringtone preview plays through it, so a
     * preview is only possible while the screen is in the foreground.
     */
    private SoundManager sounds;
    /**
     * Taken from the launch extras. These two flags steer onBackPressed.
     */
    private boolean backToHome;
    private boolean navigateBack;
    /**
     * The member id captured in onCreate. onRestart compares it with the current id to detect that
     * another account logged in while this screen was stopped.
     */
    private String memberId;
    /**
     * True from the start of logout until the server answers. If the screen is paused in between,
     * onPause closes the screen.
     */
    private boolean loggingOut;
    
    /**
     * Created empty in onCreate and not read anywhere in the code shown.
     */
    private ArrayList<TptnRegion> regionList;


    /**
     * Turns an array resource of resource references into plain ids. A missing entry yields 0. The
     * TypedArray is recycled before returning, so it must not be used afterwards. For example, a
     * three-item sound array gives three raw ids in the same order.
     */
    private int[] getResourceArray(int arrayRes) {
        TypedArray ar = getResources().obtainTypedArray(arrayRes);
        int[] resIds = new int[ar.length()];
        for (int i = 0; i < ar.length(); i++) {
            resIds[i] = ar.getResourceId(i, 0);
        }
        ar.recycle();
        return resIds;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflation must happen before any findPreference call, because every cached field below
        // is looked up by key in this hierarchy.
        addPreferencesFromResource(R.xml.settings);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            backToHome = extras.getBoolean(INTENT_BACK_TO_HOME, false);
            navigateBack = extras.getBoolean(INTENT_NAVIGATE_BACK, false);
            
            // open the change tptn screen when requested by the intent
            if (savedInstanceState == null && extras.getBoolean(INTENT_CHANGE_TPTN, false)) {
                pickTptn(true, true);
            }
        }

        // Cleared here so that a logout left pending by an earlier instance does not make the new
        // instance close in onPause.
        loggingOut = false;

        phoneNumberUtil = PhoneNumberUtil.getInstance();
        // Captured once per creation, so onRestart can tell whether the logged-in account changed.
        memberId = app.getUserPrefs().getMemberId();
        regionList = new ArrayList<>();

        autoSyncPreference = (CheckBoxPreference) findPreference(getString(R.string.settings_auto_native_contact_sync));
        popupPreference = (CheckBoxPreference) findPreference(getString(R.string.settings_popup));
        notificationBarPreference = (CheckBoxPreference) findPreference(getString(R.string.settings_notification_bar));
        ringtonePreference = (CustomListPreference) findPreference(getString(R.string.settings_notification_sounds));
        vibratePreference = (CheckBoxPreference) findPreference(getString(R.string.settings_vibrate));
        screenOnPreference = (CheckBoxPreference) findPreference(getString(R.string.settings_screen_on));
        mmsSizeLimit = findPreference(getString(R.string.settings_mms_storage));
        themePreference = (CustomListPreference) findPreference(getString(R.string.settings_theme));
        inviteBannerPreference = (CheckBoxPreference) findPreference(getString(R.string.settings_invite_banner));

        // Fetches the server-side preferences and, when they arrive, refreshes the balance summary
        // from UserPrefs. The callback may run after onResume has assigned balancePreference, or
        // before; the null check covers both orders.
        app.getTextPlusAPI().getPreferences(new DataCallback<UserPrivacyData>() {
            @Override
            public void callback(UserPrivacyData data) {
                if (balancePreference != null) {
                    balancePreference.setSummary(getString(R.string.credits_remaining, app.getUserPrefs().getBalance()));
                }
            }
        });

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Maps the two voice service actions to the online and offline summaries. Broadcasts
        // arriving while voiceStatusPreference is null are ignored, and onResume nulls that field
        // whenever it removes the preference.
        sipRegistrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (voiceStatusPreference != null) {
                    if ("com.lorlavel.voice.SIP_REGISTERED".equals(intent.getAction())) {
                        voiceStatusPreference.setSummary(R.string.voice_status_online);
                    } else if ("com.lorlavel.voice.SERVICE_DESTROYED".equals(intent.getAction())) {
                        voiceStatusPreference.setSummary(R.string.voice_status_offline);
                    }
                }
            }
        };

        // The same receiver is registered under two filters. The single unregisterReceiver call in
        // onDestroy removes both.
        mLocalBroadcastManager.registerReceiver(sipRegistrationReceiver, new IntentFilter("com.lorlavel.voice.SIP_REGISTERED"));
        mLocalBroadcastManager.registerReceiver(sipRegistrationReceiver, new IntentFilter("com.lorlavel.voice.SERVICE_DESTROYED"));

        // The listener is added here and removed in onDestroy.
        BaseVoiceService.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and removing the listener here balances the registration in onCreate.
        // Without it, the voice service would keep a reference to a destroyed activity.
        mLocalBroadcastManager.unregisterReceiver(sipRegistrationReceiver);
        BaseVoiceService.removeListener(this);
    }
    
    /**
     * Builds a dialog for each id the first time showDialog is called with it. An unknown id
     * returns null. Text computed here, such as the formatted number in the success dialog, is
     * fixed at creation time, because only the MMS picker is refreshed in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog result = null;
        
        switch (id) {
            case DIALOG_MMS_SIZE_LIMIT:
                // The picker accepts values from 1 to 999. Its callback saves the limit and
                // refreshes the summary immediately, so the screen does not wait for the next
                // onResume.
                NumberPickerDialog picker = new NumberPickerDialog(this,
                    new NumberPickerDialog.OnNumberSetListener() {
                        @Override            
                        public void onNumberSet(View view, int number) {
                        	app.getUserPrefs().edit().setMMSSizeLimit(number).commit();
                            mmsSizeLimit.setSummary(number + getString(R.string.settings_mms_size));
                        }
                    },
                    MESSAGE_LIMIT_MIN,
                    MESSAGE_LIMIT_MAX
                );
                result = picker;
                picker.setTitle(R.string.settings_picker_mms_size_title);
                picker.setMessage(getString(R.string.settings_picker_mms_size_message));
                // The stored limit is cast to int for the picker. onPrepareDialog repeats this
                // because the dialog object is cached between showings.
                picker.setValue((int) app.getUserPrefs().getMMSSizeLimit());
                break;
            case DIALOG_PICK_NEW_TPTN:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.change_tptn_title);
                builder.setMessage(R.string.change_tptn_body);
                builder.setPositiveButton(R.string.change_tptn_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive answer: opens the TPTN screen with the intro turned off. The
                        // user has already confirmed here that they want to replace the existing
                        // number.
                        pickTptn(true, false);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.change_tptn_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                result = builder.create();
                break;

            case DIALOG_LOGOUT_FAILED:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.settings_logout_failed_title);
                alert.setMessage(R.string.settings_logout_failed_message);
                alert.setPositiveButton(android.R.string.ok, null);
                result = alert.create();
                break;

            case DIALOG_LOGOUT_CALL_ACTIVE:
                AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
                alert1.setTitle(R.string.call_in_progress);
                alert1.setMessage(R.string.logout_active_call_message);
                // Logging out during a call binds to the voice service, hangs up the call if one
                // is still active, logs out and unbinds. BIND_AUTO_CREATE makes the bind succeed
                // even if the service has stopped since the dialog appeared.
                alert1.setPositiveButton(R.string.settings_logout_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        ServiceConnection connection = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName className, IBinder service) {
                                BaseVoiceService voiceService = ((BaseVoiceService.SipBinder) service).getService();
                                SipCallInfo callInfo = voiceService.getCurrentCallInfo();
                                if (callInfo != null) {
                                    voiceService.hangupCall();
                                }
                                logout();
                                // Unbinding inside the callback keeps the bind short-lived. The
                                // connection is used only for this single check.
                                unbindService(this);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName arg0) {
                            }
                        };

                        bindService(new Intent(BaseSettingsActivity.this, app.getVoiceServiceClass()),
                                connection, Context.BIND_AUTO_CREATE);
                    }
                });
                alert1.setNegativeButton(android.R.string.cancel, null);
                result = alert1.create();
                break;

            case HOW_TO_MAKE_FREE_CALLS_DIALOG:
                AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
                alert2.setTitle(R.string.helpsupport_free_call_title);
                alert2.setMessage(R.string.helpsupport_free_call_message);
                alert2.setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens an email client with an empty recipient and an invite message. The
                        // message is filled with the user's formatted TPTN number.
                        EmailUtils.openEmailClient(
                                BaseSettingsActivity.this,
                                "",
                                getString(R.string.user_details_email_title),
                                String.format(
                                    getString(R.string.user_details_email_message),
                                    PhoneUtils.formatPhoneNumber(phoneNumberUtil,
                                            app.getUserPrefs().getTptnPhoneNumber(),
                                            app.getUserPrefs().getTptnCountryCode())
                                )
                        );
                    }
                });
                alert2.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                result = alert2.create();
                break;

            case FREE_CALLS_BETA_DIALOG:
                AlertDialog.Builder alert3 = new AlertDialog.Builder(this);
                alert3.setTitle(R.string.settings_free_calls_beta_title);
                alert3.setMessage(R.string.settings_free_calls_beta_message);
                alert3.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting the beta dialog enrolls the account in the voice call service
                        // and then registers this device. Only the registration result decides the
                        // outcome. On success the emergency dialog appears and the voice-dependent
                        // rows are enabled; on failure an error dialog appears and the enable box
                        // is unchecked.
                        app.getTextPlusAPI().enrollVoiceCallService(new TextPlusAPI.SimpleCallback() {
                            @Override
                            public void callback(Boolean success) {
                                app.getTextPlusAPI().registerVoiceDevice(new TextPlusAPI.SimpleCallback() {
                                    @Override
                                    public void callback(Boolean success) {
                                        if (success) {
                                            showDialog(EMERGENCY_CALLS_DIALOG);
                                            if (incomingCallsPreference != null) {
                                                incomingCallsPreference.setEnabled(true);
                                            }
                                            if (balancePreference != null) {
                                                balancePreference.setEnabled(true);
                                            }
                                            if (freeCallPreference != null) {
                                                freeCallPreference.setEnabled(true);
                                            }
                                        } else {
                                            showDialog(ENABLE_VOICE_ERROR_DIALOG);
                                            if (enableVoicePreference != null) {
                                                enableVoicePreference.setChecked(false);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                // Cancelling undoes the checkbox tick. The change listener already let the box
                // become checked before this dialog opened.
                alert3.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (enableVoicePreference != null) {
                            enableVoicePreference.setChecked(false);
                        }
                    }
                });
                result = alert3.create();
                break;

            case EMERGENCY_CALLS_DIALOG:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                if (app.supportsEmergencyCalls()) {
                    builder1.setTitle(R.string.emergency_support);
                    builder1.setMessage(R.string.emergency_support_message);
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(R.string.i_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            app.getAnalytics().record(AnalyticsEvent.PHONE_KEYPAD_VIEW_E911DISCLAIMER_ACCEPT, null);
                            app.getUserPrefs().edit().setHasAcceptedEmergencyWarning(true).commit();
                        }
                    });
                    builder1.setNegativeButton(R.string.emergency_support_info, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The page opens with EMERGENCY_SUPPORT_REQUEST_CODE. When it closes,
                            // onActivityResult shows this dialog again, so the user keeps
                            // returning to the disclaimer until they accept it.
                            pushActivity(BaseSimpleWebviewFragment.getIntent(
                                    BaseSettingsActivity.this,
                                    getString(R.string.emergency_support_info_link),
                                    getString(R.string.emergency_support_info)),
                                    EMERGENCY_SUPPORT_REQUEST_CODE);
                        }
                    });
                } else {
                    builder1.setTitle(R.string.no_emergency_calls);
                    builder1.setMessage(R.string.no_emergency_calls_message);
                    builder1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without emergency support the same analytics event is recorded, but
                            // the acceptance flag is not written.
                            app.getAnalytics().record(AnalyticsEvent.PHONE_KEYPAD_VIEW_E911DISCLAIMER_ACCEPT, null);
                        }
                    });
                }
                result = builder1.create();
                break;

            case ENABLE_VOICE_ERROR_DIALOG:
                AlertDialog.Builder alert4 = new AlertDialog.Builder(this);
                alert4.setTitle(R.string.enable_voice_error_alert_title);
                alert4.setMessage(R.string.enable_voice_error_alert_message);
                alert4.setPositiveButton(android.R.string.ok, null);
                result = alert4.create();
                break;

            case DIALOG_NO_LIST:
                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                builder3.setTitle(R.string.try_again);
                builder3.setMessage(R.string.error_tptn_area_list);
                builder3.setPositiveButton(android.R.string.ok, null);
                result = builder3.create();
                break;
                
            case DIALOG_GET_NUMBER_SUCCESS:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(R.string.success);
                // The TPTN number is formatted once, when the dialog is first built.
                builder2.setMessage(getString(R.string.get_number_success_message,
                        PhoneUtils.formatPhoneNumber(phoneNumberUtil,
                                app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode())));
                builder2.setPositiveButton(R.string.ok, null);
                builder2.setNegativeButton(R.string.dialog_send_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // "Send text" takes the user to the compose screen through popToActivity.
                        popToActivity(BaseComposeFragment.getIntent(
                                BaseSettingsActivity.this));
                    }
                });
                result = builder2.create();
                break;
            }

        return result;
    }

    @SuppressWarnings({ "deprecation", "incomplete-switch" })
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_MMS_SIZE_LIMIT:
                NumberPickerDialog picker = (NumberPickerDialog) dialog;
                picker.setValue((int) app.getUserPrefs().getMMSSizeLimit());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (navigateBack) {
            super.onBackPressed();
        } else if (!app.getUserPrefs().isLoggedIn() && (!app.hasTelephony() || !app.getUserPrefs().getIntegrateSms())) {
            popToActivity(app.getInitLoginActivityClass());
        } else if (backToHome) {
            popToActivity(ActivityHelper.getHomeIntent(BaseSettingsActivity.this, false));
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();

        // Releases the sound pool while the screen is hidden. onResume builds a new one.
        if (sounds != null) {
            sounds.close();
        }
        sounds = null;

        // If a logout is still waiting for the server, leaving the screen closes it. The logout
        // callback may still run afterwards.
        if (loggingOut) {
            popActivity();
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        
    	// Closes any existing SoundManager before creating another. onResume can run again without
    	// a matching onPause having cleared it.
    	if (sounds != null) {
            sounds.close();
        }
        int[] soundResources = getResourceArray(R.array.sound_resources);
        // The manager is sized to the number of sound resources and loads all of them. The preview
        // listener later indexes the same array.
        sounds = new SoundManager(this, soundResources.length);
        sounds.load(soundResources);

        final UserPrefs userPrefs = app.getUserPrefs();
        userPrefs.getUsername();
        userPrefs.getTptnPhoneNumber();
        userPrefs.getEmailAddress();

        // Everything below runs on every resume. Removals, summaries and listeners are recomputed
        // from current state, so changes made on other screens show up when the user returns.
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        PreferenceCategory pcLogin = (PreferenceCategory) findPreference(getString(R.string.settings_category_login));
        PreferenceCategory pcTextPlus = (PreferenceCategory) findPreference(getString(R.string.settings_category_textplus));
        PreferenceCategory pcVoice = (PreferenceCategory) findPreference(getString(R.string.settings_category_voice));
        PreferenceCategory pcNotification = (PreferenceCategory) findPreference(getString(R.string.settings_category_notification));
        PreferenceCategory pcIntegrateSMS = (PreferenceCategory) findPreference(getString(R.string.settings_category_integrate_sms));
        PreferenceCategory pcDebug = (PreferenceCategory) findPreference(getString(R.string.settings_category_debug));


        // Logged-in branch: the login category is removed and each member section is configured.
        // The else branch does the opposite.
        if (userPrefs.isLoggedIn()) {
            if (pcLogin != null) {
                preferenceScreen.removePreference(pcLogin);
            }

            Preference contactInfoPreference = findPreference(getString(R.string.settings_receive));
            // Collects the validated phones (formatted with the address book country), the
            // validated emails and the username when it was not generated. These are joined into
            // the contact info summary.
            final ArrayList<String> aliases = new ArrayList<>();
            for (String phone : app.getUserPrefs().getValidatedPhones()) {
            	aliases.add(PhoneUtils.formatPhoneNumber(phoneNumberUtil, phone, app.getUserPrefs().getAddressBookCountryCode()));
            }
            aliases.addAll(app.getUserPrefs().getValidatedEmails());
            if (app.getUserPrefs().getUsername() != null && !app.getUserPrefs().getUsername().isGenerated()) {
            	aliases.add(app.getUserPrefs().getUsername().getUsername());
            }
            StringBuilder contactInfoSummary = new StringBuilder();
            for (String alias : aliases) {
            	contactInfoSummary.append(alias).append(", ");
            }
        	if (contactInfoSummary.length() > 0) {
        		contactInfoSummary = new StringBuilder(contactInfoSummary.toString().substring(0, contactInfoSummary.length()-2)); // strip off last ', '
        		contactInfoPreference.setSummary(contactInfoSummary.toString());
        	}
        	contactInfoPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(BaseSettingsActivity.this, app.getManageAliasesActivityClass());
					pushActivity(intent);
					return true;
				}
			});

            /** TPTN */
            Preference tptnPreference = findPreference(getString(R.string.settings_tptn));
            // With no TPTN number the row is titled as the button that gets a free number.
            // Otherwise it shows the standard title and the formatted number.
            tptnPreference.setTitle(userPrefs.getTptnPhoneNumber() != null ? R.string.settings_tptn_title : R.string.get_a_free_tptn_button);
            tptnPreference.setSummary(PhoneUtils.formatPhoneNumber(phoneNumberUtil,
                    userPrefs.getTptnPhoneNumber(), userPrefs.getTptnCountryCode()));
            tptnPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // A member with a number is asked before changing it.
                    if (app.getUserPrefs().getTptnPhoneNumber() != null) {
                        showDialog(DIALOG_PICK_NEW_TPTN);
                    } else {
                        // A member without a number goes straight to the TPTN screen with the
                        // intro shown.
                        pickTptn(true, true);
                    }
                    return true;
                }
            });

            Preference addressBookCountryPreference = findPreference(getString(R.string.settings_address_book_country));
            // Converts the stored region code to its dialing code for the summary. The chosen
            // region is saved in onActivityResult, and because that runs before the next onResume,
            // the summary here picks it up.
            int countryCode = phoneNumberUtil.getCountryCodeForRegion(app.getUserPrefs().getAddressBookCountryCode());
            addressBookCountryPreference.setSummary(getString(R.string.country_and_code, 
                    PhoneUtils.getCountryNameForRegionCode(this, app.getUserPrefs().getAddressBookCountryCode()),
                    countryCode));
            addressBookCountryPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
                    pushActivity(BaseCountryPickerFragment.getIntent(BaseSettingsActivity.this), COUNTRY_PICKER_REQUEST_CODE);
					return true;
				}
			});

            
            /** Change Password */
            Preference pref = findPreference(getString(R.string.settings_change_password));
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    pushActivity(app.getChangePasswordActivityClass());
                    return true;
                }
            });

            /** Logout */
            pref = findPreference(getString(R.string.settings_logout));
            // When voice is supported and turned on, the voice service is bound first to check for
            // an ongoing call. With no call the logout starts at once; otherwise the call-active
            // dialog asks the user to confirm. Without voice the logout starts directly.
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    app.logEvent("MenuOption/LogoutTapped");
                    if (app.supportsVoice() && app.getUserPrefs().getVoiceEnabled()) {
                        ServiceConnection connection = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName className, IBinder service) {
                                BaseVoiceService voiceService = ((BaseVoiceService.SipBinder) service).getService();
                                SipCallInfo callInfo = voiceService.getCurrentCallInfo();
                                if (callInfo == null) {
                                    logout();
                                } else {
                                    showDialog(DIALOG_LOGOUT_CALL_ACTIVE);
                                }
                                unbindService(this);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName arg0) {
                            }
                        };

                        bindService(new Intent(BaseSettingsActivity.this, app.getVoiceServiceClass()),
                                connection, Context.BIND_AUTO_CREATE);
                    } else {
                        logout();
                    }
                    return true;
                }
            });

            /** Unlink facebook */
            pref = findPreference(getString(R.string.settings_unlink_facebook));
            // The unlink row is removed unless the account logged in through that provider. The
            // listener is still attached to the detached object, but only a row that stays on
            // screen can be clicked.
            if(pref != null && !app.getUserPrefs().getHasLoginFacebook()) {
            	pcTextPlus.removePreference(pref);
            }
            if (pref != null) {
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        app.logEvent("Settings/UnLinkFacebook");
                        app.getAnalytics().record(AnalyticsEvent.SETTINGS_UNLINK_FACEBOOK, null);
                        return true;
                    }
                });
            }

            /** Tablet Mode */
            CheckBoxPreference tabletModePreference = (CheckBoxPreference) findPreference(getString(R.string.settings_tablet_mode));
            if (tabletModePreference != null) {
                // Tablet mode is offered only on large-screen phones and not when
                // BaseApp.isKindleFire() is true. A change saves the flag and returns to home, so
                // the UI is rebuilt in the new mode.
                if (BaseApp.isKindleFire() || !UIUtils.isPhablet(app)) {
                    pcTextPlus.removePreference(tabletModePreference);
                } else {
                    tabletModePreference.setChecked(app.getUserPrefs().getUseTabletMode());
                    tabletModePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The identity comparison with Boolean.TRUE works because a
                            // CheckBoxPreference reports its new state as an autoboxed Boolean,
                            // and autoboxing yields the canonical instances. The same idiom
                            // appears in the listeners below.
                            app.getUserPrefs().edit().setUseTabletMode(Boolean.TRUE == newValue).commit();
                            popToActivity(ActivityHelper.getHomeIntent(BaseSettingsActivity.this, false));
                            return true;
                        }
                    });
                }
            }

            /** Enable Voice */
            if (app.supportsVoice()) {
                enableVoicePreference = (CheckBoxPreference) findPreference(getString(R.string.settings_enable_voice));
                if (enableVoicePreference != null) {
                    // The opt-in row is removed and the field nulled when TPTN is off or voice is
                    // already on. A non-null field later in this method therefore means voice can
                    // still be enabled, and the incoming calls, balance and rates rows start
                    // disabled.
                    if (!app.isTptnEnabled() || app.getUserPrefs().getVoiceEnabled()) {
                        pcVoice.removePreference(enableVoicePreference);
                        enableVoicePreference = null;
                    } else {
                        enableVoicePreference.setChecked(app.getUserPrefs().getVoiceEnabled());
                        // Checking the box returns true and opens the beta dialog, which later
                        // confirms or reverts the tick. Unchecking returns false, so the platform
                        // refuses it and the box stays checked.
                        enableVoicePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                boolean handled = false;
                                if (Boolean.TRUE == newValue) {
                                    showDialog(FREE_CALLS_BETA_DIALOG);
                                    handled = true;
                                }
                                return handled;
                            }
                        });
                    }
                }

                /** Voicemail */
                pref = findPreference(getString(R.string.settings_voicemail));
                if (pref != null) {
                    pcVoice.removePreference(pref);
                }

                incomingCallsPreference = (CheckBoxPreference) findPreference(getString(R.string.settings_incoming_calls));
                // This row has no null check. The XML must contain it whenever voice is supported.
                incomingCallsPreference.setChecked(app.getUserPrefs().getIncomingCallsEnabled());
                if (enableVoicePreference != null) {
                    incomingCallsPreference.setEnabled(false);
                }
                incomingCallsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean handled = false;
                        // A toggle is refused while the status summary reads connecting or
                        // disconnecting, so two service transitions cannot overlap. With no status
                        // preference, toggling always proceeds; onResume nulls that preference
                        // whenever it finds one.
                        if (voiceStatusPreference == null
                                || !Objects.equals(getString(R.string.voice_status_connecting), voiceStatusPreference.getSummary())
                                && !Objects.equals(getString(R.string.voice_status_disconnecting), voiceStatusPreference.getSummary())) {
                            final boolean incomingCallsEnabled = Boolean.TRUE == newValue;
                            // The row is disabled until the server answers. It is re-enabled in
                            // the callback whatever the result.
                            incomingCallsPreference.setEnabled(false);
                            // Sends the negation of the new state as the ninth argument and leaves
                            // the other settings null. Returning true lets the box flip before the
                            // server answers.
                            app.getTextPlusAPI().updateVoiceCallServiceSetting(null, null, null, null, null, null, null, null, !incomingCallsEnabled, new SimpleCallback() {
                                @Override
                                public void callback(Boolean success) {
                                    incomingCallsPreference.setEnabled(true);
                                    if (!success) {
                                        // On failure the box is flipped back to its previous state
                                        // and a network error alert is shown. UserPrefs is not
                                        // touched.
                                        incomingCallsPreference.setChecked(!incomingCallsEnabled);
                                        showNetworkErrorAlert();
                                    } else {
                                        app.getUserPrefs().edit().setIncomingCallsEnabled(incomingCallsEnabled).commit();
                                        if (incomingCallsEnabled) {
                                            // Enabling incoming calls clears the
                                            // register-after-call flag, starts the voice service
                                            // and shows "connecting". Disabling stops the service
                                            // and shows "disconnecting". These summaries only
                                            // update if a status preference is still attached.
                                            if (app.getUserPrefs().getRegisterSipAfterCall()) {
                                                app.getUserPrefs().edit().setRegisterSipAfterCall(false).commit();
                                            }
                                            app.getAnalytics().record(AnalyticsEvent.ENABLE_INCOMING_CALL_CHECKED, null);
                                            app.startVoiceService(true);
                                            if (voiceStatusPreference != null) {
                                                voiceStatusPreference.setSummary(getString(R.string.voice_status_connecting));
                                            }
                                        } else {
                                            app.getAnalytics().record(AnalyticsEvent.ENABLE_INCOMING_CALL_UNCHECKED, null);
                                            app.stopVoiceService();
                                            if (voiceStatusPreference != null) {
                                                voiceStatusPreference.setSummary(getString(R.string.voice_status_disconnecting));
                                            }
                                        }
                                    }
                                }
                            });
                            handled = true;
                        }
                        return handled;
                    }
                });

                /** echo cancellation */
                echoCancellationPreference = (CheckBoxPreference) findPreference(getString(R.string.settings_echo_cancellation));
                if (echoCancellationPreference != null) {
                    echoCancellationPreference.setSummary(app.getUserPrefs().getEchoCalibrationSummary());
                    echoCancellationPreference.setChecked(app.getUserPrefs().getEnableEchoCancellation());
                    echoCancellationPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The click itself toggled the checkbox, so it is reset to the stored
                            // value. The final state comes from onEchoCalibrationStatusChanged
                            // when calibration finishes. On screens 1000 px wide or narrower, a
                            // newline is added after the calibrating message.
                            int screenWidth = getResources().getDisplayMetrics().widthPixels;
                            String message = getString(R.string.settings_echo_calibration_summary_calibrating) + (screenWidth > 1000 ? "" : "\n");
                            echoCancellationPreference.setSummary(message);
                            echoCancellationPreference.setChecked(app.getUserPrefs().getEnableEchoCancellation());

                            app.startVoiceServiceAndCalibrateEcho();

                            return true;
                        }
                    });
                }

                /** Background Registration */
                pref = findPreference(getString(R.string.settings_background_registration));
                if (pref != null) {
                    pcVoice.removePreference(pref);
                }

                /** Voice Status */
                voiceStatusPreference = findPreference(getString(R.string.settings_voice_status));
                if (voiceStatusPreference != null) {
                    pcVoice.removePreference(voiceStatusPreference);
                    voiceStatusPreference = null;
                }

                /** Subscriptions and Recharge credits */
                subscribePreference = findPreference(getString(R.string.settings_subscriptions));
                // Subscriptions are offered only for the default market. For other markets the row
                // is removed from the main category.
                if (app.getMarket() == AndroidMarket.DEFAULT) {
                    subscribePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            app.logEvent("Settings/SubscriptionsTapped");
                            pushActivity(app.getSubscriptionActivity());
                            return true;
                        }
                    });
                } else {
                    if (subscribePreference != null) {
                        pcTextPlus.removePreference(subscribePreference);
                    }
                }
                
                /** Voice Balance */
                balancePreference = findPreference(getString(R.string.settings_balance));
                // Shows the cached balance first. updateVoiceBalance at the end of onResume
                // replaces it once the server answers.
                balancePreference.setSummary(getString(R.string.credits_remaining, app.getUserPrefs().getBalance()));
                if (enableVoicePreference != null) {
                    balancePreference.setEnabled(false);
                }
                balancePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        pushActivity(app.getPurchaseActivityClass());
                        return true;
                    }
                });
                
                /** VoIP rates */
                Preference ratesPreference = findPreference(getString(R.string.settings_rates));
                // Rates, like balance, start disabled while voice is still off. The beta dialog's
                // success path enables balance but not rates.
                if (enableVoicePreference != null) {
                    ratesPreference.setEnabled(false);
                }
                ratesPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        pushActivity(app.getRatesActivityClass());
                        return true;
                    }
                });

                /** Free Calls */
                freeCallPreference = findPreference(getString(R.string.helpsupport_key_free_call));
                freeCallPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showDialog(HOW_TO_MAKE_FREE_CALLS_DIALOG);
                        return true;
                    }
                });
                // The free-calls help row is enabled only once voice is enabled. The beta dialog's
                // success path also enables it.
                freeCallPreference.setEnabled(app.getUserPrefs().getVoiceEnabled());
            } else {
                // Without voice support the whole voice category goes, along with the balance and
                // subscription rows that sit in the main category.
                if (pcVoice != null) {
                    preferenceScreen.removePreference(pcVoice);
                }
                if (findPreference(getString(R.string.settings_balance)) != null) {
                    pcTextPlus.removePreference(findPreference(getString(R.string.settings_balance)));
                }
                if (findPreference(getString(R.string.settings_subscriptions)) != null) {
                    pcTextPlus.removePreference(findPreference(getString(R.string.settings_subscriptions)));
                }
            }

            /** Push Notifications */
            final CheckBoxPreference pushPreference = (CheckBoxPreference) findPreference(getString(R.string.settings_enable_push));
            // The push row is offered only when GCM is supported and push is not already the mode.
            // Given that guard, the checked state set here is always false. Once push is active,
            // the row is removed on the next resume.
            if (pushPreference != null && app.getUserPrefs().getNotification() != Notification.PUSH && app.supportsGcm()) {
            	pushPreference.setChecked(app.getUserPrefs().getNotification() == Notification.PUSH);
            	pushPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean handled = false;
                        // Checking starts the switch to push through updateSettings, whose server
                        // callback stores the new mode. Unchecking returns false and is refused.
                        if (Boolean.TRUE == newValue) {
                         	 Notification oldNotificationSetting = userPrefs.getNotification();
                        	 Notification newNotificationSetting = Notification.PUSH;
                        	 updateSettings(oldNotificationSetting, newNotificationSetting);
                        	 handled = true;
                        }
                        return handled;
                    }
                });
            } else {
            	if(pushPreference != null) {
            		pcNotification.removePreference(pushPreference);
            	}
            }

            /** Auto Native Contact Sync */
            autoSyncPreference.setChecked(app.getUserPrefs().getAutoNativeContactSync());
            autoSyncPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Saves the sync flag on the server and optimistically accepts the change. If
                    // the server fails, the box is reverted and an alert shown.
                    app.getTextPlusAPI().updateAutoNativeContactSync(Boolean.TRUE == newValue, new SimpleCallback() {
                        @Override
                        public void callback(Boolean success) {
                            if (!success) {
                                autoSyncPreference.setChecked(!(Boolean) newValue);
                                showNetworkErrorAlert();
                            }
                        }
                    });
                    // Enabling also resets the stored last sync time to 0. This is written
                    // immediately, before the server confirms.
                    if (Boolean.TRUE == newValue) {
                    	app.getUserPrefs().edit().setLastSyncTime(0).commit();
                    }
                    return true;
                }
            });

            inviteBannerPreference.setChecked(app.getUserPrefs().getInviteBannerSwitch());
            inviteBannerPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
            		app.getUserPrefs().edit().setInviteBannerSwitch(Boolean.TRUE == newValue).commit();
                	// Reads back the value just committed to choose which toggle event to log.
                	if (app.getUserPrefs().getInviteBannerSwitch()){
		                 app.logEvent("ChatInviteBanner/ToggledOn");
					}
					else {
						app.logEvent("ChatInviteBanner/ToggledOff");
					}
                    return true;
                }
            });

            /** Notification Settings */

            // TP popups
            popupPreference.setChecked(app.getUserPrefs().getTPPopup());
            popupPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
            		app.getUserPrefs().edit().setTPPopup(Boolean.TRUE == newValue).commit();
                    // Inside a change listener the changed box still reports its old state. The
                    // new value is passed for this box, and the current state is read from the
                    // other one. The notification bar listener below mirrors this.
                    checkNotifications(Boolean.TRUE == newValue, notificationBarPreference.isChecked());
                    return true;
                }
            });

            // Notification bar
            notificationBarPreference.setChecked(app.getUserPrefs().getNotificationBarAlerts());
            notificationBarPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
            		app.getUserPrefs().edit().setNotificationBarAlerts(Boolean.TRUE == newValue).commit();
                    checkNotifications(popupPreference.isChecked(), Boolean.TRUE == newValue);
                    return true;
                }
            });

            // enable/disable notifications
            checkNotifications(popupPreference.isChecked(), notificationBarPreference.isChecked());

            // Sound
            final String[] soundKeys = getResources().getStringArray(R.array.sound_keys);
            final String[] soundLabels = getResources().getStringArray(R.array.sound_labels);
            String soundKey = userPrefs.getNotificationSoundKey();
            // sound_keys, sound_labels and sound_resources are parallel arrays. The index found
            // for a key selects both the label here and the sound the preview plays.
            int index = Objects.indexOf(soundKeys, soundKey, 1);

            ringtonePreference.setSummary(soundLabels[index]);
            // Selecting an entry only previews it through the SoundManager loaded in onResume.
            // Nothing is stored until the save listener runs.
            ringtonePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String soundKey = newValue.toString();
                    int[] soundResIds = getResourceArray(R.array.sound_resources);
                    int index = Objects.indexOf(soundKeys, soundKey, 1);
                    sounds.play(soundResIds[index]);
                    return true;
                }
            });

            // The save listener persists the chosen key and updates the summary with the matching
            // label.
            ringtonePreference.setOnPreferenceSaveListener(new OnPreferenceSaveListener() {
                @Override
                public boolean onPreferenceSave(Preference preference, Object value) {
                    app.getUserPrefs().edit().setNotificationSoundKey(value.toString()).commit();
                    String soundKey = value.toString();
                    int index = Objects.indexOf(soundKeys, soundKey, 1);
                    preference.setSummary(soundLabels[index]);
                    return true;
                }
            });

            // The vibrate row is wired only on devices that report a vibrator; otherwise it is
            // removed. checkNotifications still toggles the detached object, which has no visible
            // effect.
            if (app.hasVibrator()) {
	            vibratePreference.setChecked(app.getUserPrefs().getVibrate());
	            vibratePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	                @Override
	                public boolean onPreferenceChange(Preference preference, Object newValue) {
                		userPrefs.edit().setVibrate(Boolean.TRUE == newValue).commit();
	                    return true;
	                }
	            });
            } else {
            	if(vibratePreference != null) {
            		pcNotification.removePreference(vibratePreference);
            	}
            }

            screenOnPreference.setChecked(app.getUserPrefs().getScreenOn());
            screenOnPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
            		userPrefs.edit().setScreenOn(Boolean.TRUE == newValue).commit();
                    return true;
                }
            });
        } else {
            // Logged-out branch: the member, voice and notification categories are removed,
            // leaving login, register and the sections configured below.
            if (pcTextPlus != null) {
                preferenceScreen.removePreference(pcTextPlus);
            }
            if (pcVoice != null) {
                preferenceScreen.removePreference(pcVoice);
            }
            if (pcNotification != null) {
                preferenceScreen.removePreference(pcNotification);
            }
            
            Preference pref = findPreference(getString(R.string.settings_login));
            if (pref != null) {
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // The login row opens the login screen only while UserPrefs reports the
                        // app as active; otherwise the click is consumed without action.
                        if(app.getUserPrefs().isAppActive()) {
                            pushActivity(app.getInitLoginActivityClass());
                        }
                        return true;
                    }
                });
            }

            pref = findPreference(getString(R.string.settings_register));
            if (pref != null) {
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) { 
                        pushActivity(BaseAliasNumberFragment.getIntent(
                                BaseSettingsActivity.this, true, app.getUserPrefs().getAddressBookCountryCode()));
                        return true;
                    }
                });
            }
            // The invite banner row is removed from the screen root. It is not inside the
            // notification category removed above.
            preferenceScreen.removePreference(inviteBannerPreference);
        }
        
        // The telephony section is configured whether or not the user is logged in. Its labels use
        // the operator name, and the AndroidMarket.METRO_PCS market gets its own title and
        // summary.
        if (app.hasTelephony()) {
            /** Telephony */

            CheckBoxPreference integrateSMSPreference = (CheckBoxPreference) findPreference(getString(R.string.settings_integrate_sms));
            if (app.getMarket() == AndroidMarket.METRO_PCS) {
                integrateSMSPreference.setTitle(getString(R.string.settings_integrate_sms_title_metro));
                integrateSMSPreference.setSummary(getString(R.string.settings_integrate_sms_summary_metro));
            } else {
                integrateSMSPreference.setTitle(String.format(getString(R.string.settings_integrate_sms_title),
                        app.getOperatorName()));
                integrateSMSPreference.setSummary(String.format(getString(R.string.settings_integrate_sms_summary),
                        app.getOperatorName()));
            }
            integrateSMSPreference.setChecked(app.getUserPrefs().getIntegrateSms());
            integrateSMSPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                	// Only the local preference is written. onBackPressed reads this flag to
                	// decide whether a logged-out user may leave without logging in.
                	app.getUserPrefs().edit().setIntegrateSms(Boolean.TRUE == newValue).commit();
                    return true;
                }
            });


            // The label array must hold at least three entries. Index 2 is overwritten with the
            // operator name before the entries are set.
            String[] textNetworkLabels = getResources().getStringArray(R.array.text_network_labels);
            // Slot 2 of the label array is replaced with the carrier name.
            textNetworkLabels[2] = app.getOperatorName();
            
            final ListPreference textNetworkPreference = (ListPreference) findPreference(getString(R.string.settings_text_network));
            // The final copy lets the anonymous listener remove the row from its category.
            final PreferenceCategory pcor = pcIntegrateSMS;
            if (textNetworkPreference != null) {
                textNetworkPreference.setEntries(textNetworkLabels);
                UserPrefs.TextNetwork textNetwork = app.getUserPrefs().getDefaultTextNetwork();
                // TEXTPLUS and SMS each select their key and summary. Any other network selects
                // the none key and removes the row, so the choice cannot be changed again until
                // some other code changes the stored network.
                if (textNetwork == UserPrefs.TextNetwork.TEXTPLUS) {
                	textNetworkPreference.setValue(getString(R.string.text_network_key_textplus));
                	textNetworkPreference.setSummary(getString(R.string.text_network_label_textplus));
                } else if (textNetwork == UserPrefs.TextNetwork.SMS) {
                	textNetworkPreference.setValue(getString(R.string.text_network_key_sms));
                	textNetworkPreference.setSummary(app.getOperatorName());
                } else {
                	textNetworkPreference.setValue(getString(R.string.text_network_key_none));
                	pcIntegrateSMS.removePreference(textNetworkPreference);
                }
                textNetworkPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String textNetworkKey = newValue.toString();
						// Picking "none" stores NONE and removes the row at once. The other two
						// keys store their network and update the summary. An unknown key changes
						// nothing but is still accepted.
						if(getString(R.string.text_network_key_none).equals(textNetworkKey)) {
							app.getUserPrefs().edit().setDefaultTextNetwork(UserPrefs.TextNetwork.NONE).commit();
							pcor.removePreference(textNetworkPreference);
			            }
						else if(getString(R.string.text_network_key_textplus).equals(textNetworkKey)) {
							app.getUserPrefs().edit().setDefaultTextNetwork(UserPrefs.TextNetwork.TEXTPLUS).commit();
		            		preference.setSummary(getString(R.string.text_network_label_textplus));
		            	}
		            	else if(getString(R.string.text_network_key_sms).equals(textNetworkKey)) {
		            		app.getUserPrefs().edit().setDefaultTextNetwork(UserPrefs.TextNetwork.SMS).commit();
		            		preference.setSummary(app.getOperatorName());
		            	}
						
						return true;
					}
                });
            }

            Preference pref = findPreference(getString(R.string.settings_integrate_info));
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    showNotificationModal();
                    return true;
                }
            });
        
	        /** MMS size limit */
            mmsSizeLimit.setSummary(app.getUserPrefs().getMMSSizeLimit() + getString(R.string.settings_mms_size));
            mmsSizeLimit.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    showDialog(DIALOG_MMS_SIZE_LIMIT);
                    return true;
                }
            });

        } else {
            if (pcIntegrateSMS != null) {
                preferenceScreen.removePreference(pcIntegrateSMS);
            }
        }

        /** Theme */
        final String[] themeKeys = getResources().getStringArray(R.array.theme_keys);
        final String[] themeLabels = getResources().getStringArray(R.array.theme_labels);
        String themeKey = userPrefs.getTheme();
        // theme_keys and theme_labels are parallel arrays, so the key's index picks the summary
        // label. The stored key also becomes the default value so the list opens on it.
        int index = Objects.indexOf(themeKeys, themeKey, 1);
        themePreference.setDefaultValue(themeKey);
        themePreference.setSummary(themeLabels[index]);
        // Saving a theme stores its key, updates the summary and returns to home, so the new theme
        // is applied when screens are built again.
        themePreference.setOnPreferenceSaveListener(new OnPreferenceSaveListener() {
            @Override
            public boolean onPreferenceSave(Preference preference, Object value) {
                app.getUserPrefs().edit().setTheme(value.toString()).commit();
                String soundKey = value.toString();
                int index = Objects.indexOf(themeKeys, soundKey, 1);
                preference.setSummary(themeLabels[index]);
                popToActivity(ActivityHelper.getHomeIntent(BaseSettingsActivity.this, false));
                return true;
            }
        });

        /** Server Options */
        if (app.isDefaultServer()) {
            if (pcDebug != null) {
                preferenceScreen.removePreference(pcDebug);
            }
        } else {
            Preference pref = findPreference(getString(R.string.settings_force_crash));
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Calling charAt on a null reference throws NullPointerException, so clicking
                    // this debug row crashes the app.
                    String crashString = null;
                    crashString.charAt(10);
                    return true;
                }
            });
        }

        // Asks the server for the current balance on each resume. The cached value shown earlier
        // is replaced when the answer arrives.
        updateVoiceBalance();
    }
    
    /**
     * The callback ignores a null balance and a missing balance row. Otherwise it formats the
     * value with the credits string, the same format onCreate uses with the cached balance.
     */
    private void updateVoiceBalance() {
        app.getTextPlusAPI().getBalance(new DataCallback<Float>() {
            @Override
            public void callback(Float newBalance) {
                if (newBalance != null && balancePreference != null) {
                    balancePreference.setSummary(String.format(getString(R.string.credits_remaining), newBalance));
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If a different member is now logged in, this instance closes and a fresh settings
        // activity is pushed. The fresh instance rebuilds everything and captures the new member
        // id in its onCreate.
        if (!Objects.equals(memberId, app.getUserPrefs().getMemberId())) {
            popActivity();
            pushActivity(app.getSettingsActivityClass());
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful TPTN result sets the normal title, shows the formatted number and opens the
        // success dialog. A cancelled result or a false flag leaves the screen unchanged.
        if (requestCode == TPTN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                boolean success = data.getBooleanExtra(TPTN_RESULT_KEY, false);
                if (success) {
                    Preference tptnPreference = findPreference(getString(R.string.settings_tptn));
                    if (tptnPreference != null) {
                        tptnPreference.setTitle(R.string.settings_tptn_title);
                        tptnPreference.setSummary(PhoneUtils.formatPhoneNumber(phoneNumberUtil,
                                app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode()));
                    }
                    showDialog(DIALOG_GET_NUMBER_SUCCESS);
                }
            }
        } else if (requestCode == EMERGENCY_SUPPORT_REQUEST_CODE) {
        	// Whatever happened on the emergency info page, the disclaimer is shown again when the
        	// user returns.
        	showDialog(EMERGENCY_CALLS_DIALOG);
        } else if (requestCode == COUNTRY_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {
            // The country picker returns the region code in EXTRA_TEXT. It is stored with the flag
            // that marks the country as chosen, and the summary refreshes in the onResume that
            // follows.
            Bundle extras = data.getExtras();
            if(extras != null) {
                app.getUserPrefs().edit()
                        .setAddressBookCountryCode(extras.getString(Intent.EXTRA_TEXT))
                        .setHasAddressBookCountryCode(true)
                        .commit();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Does nothing when the mode is unchanged. A switch to PUSH goes through the push helper,
     * which stores the mode only after the server agrees. A switch to FETCH or NONE is stored
     * immediately; the server then only hears about it when the old mode was PUSH or SMS.
     */
    public void updateSettings(final Notification oldNotificationSetting, final Notification newNotificationSetting) {
    	if (oldNotificationSetting != newNotificationSetting) {
            if (newNotificationSetting == Notification.PUSH) { // new setting is push
            	updatePushSettingVerified(oldNotificationSetting, newNotificationSetting);
            } else if (newNotificationSetting == Notification.FETCH) { // new setting is fetch
            	final UserPrefs userPrefs = app.getUserPrefs();
                userPrefs.edit().setNotification(newNotificationSetting).commit();
                setViewsEnabled(true);
                if (oldNotificationSetting == Notification.PUSH) { // was originally set to push notifications
                	updatePushSettingVerified(oldNotificationSetting, newNotificationSetting);
                } else if (oldNotificationSetting == Notification.SMS) { // was originally set to sms
                	updateSmsSettingVerified(oldNotificationSetting, newNotificationSetting);
                }
            } else { // new setting is none
            	app.getUserPrefs().edit().setNotification(Notification.NONE).commit();
              	if (oldNotificationSetting == Notification.PUSH) { // was originally set to push notifications
              		updatePushSettingVerified(oldNotificationSetting, newNotificationSetting);
              	} else if (oldNotificationSetting == Notification.SMS) { // was originally set to sms
              		updateSmsSettingVerified(oldNotificationSetting, newNotificationSetting);
                }   	
            }
        }
    }
    
    /**
     * Sends the smsNotification flag only when the change enters or leaves SMS. On success it
     * stores the new mode, shows the rates alert for the new state and, if the old mode was PUSH,
     * chains into the push helper to switch push off. For example, PUSH to SMS sends
     * smsNotification=true, stores SMS, then sends push=false.
     */
    private void updateSmsSettingVerified(final Notification oldNotificationSetting, final Notification newNotificationSetting) {
    	final boolean oldSmsSetting = oldNotificationSetting == Notification.SMS;
    	final boolean isNewSms = newNotificationSetting == Notification.SMS;
    	if (oldSmsSetting != isNewSms) {
            setViewsEnabled(false);
            final boolean newSmsSetting = isNewSms;
            app.getTextPlusAPI().setMessagingPreferences("smsNotification", isNewSms, new SimpleCallback() {
                @Override
                public void callback(Boolean success) {
                    setViewsEnabled(true);
                    // A null result counts as failure. The views are re-enabled and an alert
                    // shown, while any mode already stored by updateSettings stays as it is.
                    if (success == null || !success) {
                        showNetworkErrorAlert();
                    } else {
                    	final UserPrefs userPrefs = app.getUserPrefs();
                        userPrefs.edit().setNotification(newNotificationSetting).commit();
                        if (newSmsSetting) {
                            showAlert(R.string.set_s_m_s_on_std_msg_rates_title, R.string.set_s_m_s_on_std_msg_rates);
                        } else {
                            showAlert(R.string.set_s_m_s_off_std_msg_rates_title, R.string.set_s_m_s_off_std_msg_rates);
                        }
                        if (oldNotificationSetting == Notification.PUSH) {
                        	updatePushSettingVerified(oldNotificationSetting, newNotificationSetting);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * The mirror of the SMS helper for the push flag. For example, SMS to PUSH sends push=true; on
     * success it stores PUSH, calls the SMS helper, which sees SMS being left and sends
     * smsNotification=false, and then registers GCM if this device is not registered yet.
     */
    private void updatePushSettingVerified(final Notification oldNotificationSetting, final Notification newNotificationSetting) {
    	final boolean oldPushSetting = oldNotificationSetting == Notification.PUSH;
    	final boolean isNewPush = newNotificationSetting == Notification.PUSH;
    	if (oldPushSetting != isNewPush) {
    		setViewsEnabled(false);
            final boolean newPushSetting = isNewPush;
    		app.getTextPlusAPI().setMessagingPreferences("push", isNewPush, new SimpleCallback() {
                @Override
                public void callback(Boolean success) {
                	// The views come back whether or not the request succeeded.
                	// setViewsEnabled(false) before the call and true here bracket the request.
                	setViewsEnabled(true);
                    if (success == null || !success) {
                        showNetworkErrorAlert();
                    } else {
                    	final UserPrefs userPrefs = app.getUserPrefs();
                        userPrefs.edit().setNotification(newNotificationSetting).commit();
                        if(oldNotificationSetting == Notification.SMS) {
                        	updateSmsSettingVerified(oldNotificationSetting, newNotificationSetting);
                        }
                        if (newPushSetting && !app.isGcmRegistered()) {
                            app.registerGcm();
                        }
                    }
                }
            });	
    	}
    }
    
    /**
     * Ringtone, vibrate and screen-on depend on at least one alert channel. They are enabled when
     * popups or the notification bar is checked and disabled when both are off.
     */
    private void checkNotifications(boolean popupChecked, boolean notificationBarChecked) {
        if (!popupChecked && !notificationBarChecked) {
            ringtonePreference.setEnabled(false);
            vibratePreference.setEnabled(false);
            screenOnPreference.setEnabled(false);
        } else {
            ringtonePreference.setEnabled(true);
            vibratePreference.setEnabled(true);
            screenOnPreference.setEnabled(true);
        }
    }
    
    /**
     * Shown from the integrate info row. OK cancels the dialog, and cancelling by any means, OK or
     * back, clears the first-settings flag through the cancel listener.
     */
    private void showNotificationModal() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.settings_notification_title);
        alert.setMessage(R.string.settings_notification_message);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                app.getUserPrefs().edit().setFirstSettings(false).commit();
            }
        });
        alert.show();
    }
    
    /**
     * Opens the TPTN screen for the current TPTN country with TPTN_REQUEST_CODE, so its result
     * reaches onActivityResult. The third argument is the negation of chooseTptn.
     */
    private void pickTptn(boolean chooseTptn, boolean showIntro) {
        pushActivity(BaseChangeTptnFragment.getIntent(BaseSettingsActivity.this, app.getUserPrefs()
                .getTptnCountryCode(), !chooseTptn, showIntro), TPTN_REQUEST_CODE);
    }
    
    /**
     * Marks the logout as pending, disables the views and shows a cancelable progress dialog while
     * the server call runs. On success it sets notifyFirePhone and returns home. On failure or a
     * null result the views are re-enabled and the failure dialog shown. Either way the pending
     * flag is cleared.
     */
    private void logout() {
        loggingOut = true;
        setViewsEnabled(false);
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.settings_logging_out), true, true);
        app.getTextPlusAPI().logout(new SimpleCallback() {
            public void callback(Boolean success) {
                progressDialog.cancel();
                if(success != null && success) {
                    notifyFirePhone = true;
                    popToActivity(ActivityHelper.getHomeIntent(BaseSettingsActivity.this, false));
                } else {
                    setViewsEnabled(true);
                    showDialog(DIALOG_LOGOUT_FAILED);
                }
                loggingOut = false;
            }
        });

    }
    
	/**
	 * Shortcut that leaves backToHome false. None of the two-argument or three-argument forms
	 * writes the navigateBack extra, so onCreate reads it as false.
	 */
	public static Intent getIntent(Context context, boolean changeTptn) {
        return getIntent(context, changeTptn, false);
    }

    @SuppressWarnings("deprecation")
	public static Intent getIntent(Context context, boolean changeTptn, boolean backToHome) {
        // The target class comes from the application object, so callers always start the app's
        // concrete settings subclass.
        final Intent intent = new Intent(context, BaseApp.getBaseApplication().getSettingsActivityClass());
        intent.putExtra(INTENT_CHANGE_TPTN, changeTptn);
        intent.putExtra(INTENT_BACK_TO_HOME, backToHome);
        return intent;
    }

    @SuppressWarnings("deprecation")
	public static Intent getIntent(Context context, boolean changeTptn, boolean backToHome, boolean navigateBack) {
        // Adds the navigateBack extra on top of the three-argument intent. When true, back behaves
        // normally before any other rule in onBackPressed is checked.
        final Intent intent = getIntent(context, changeTptn, backToHome);
        intent.putExtra(INTENT_NAVIGATE_BACK, navigateBack);
        return intent;
    }

    @Override
    public void onEchoCalibrationStatusChanged(final boolean enableEchoCancellation, final String message) {
        // The voice service may report from a background thread, so the work is posted to the UI
        // thread. The result is shown as a toast, applied to the row, and persisted as both the
        // enable flag and the summary that onResume restores. Nothing happens when the row is
        // absent, so the result is stored only while this screen shows echo cancellation.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (echoCancellationPreference != null) {
                    Toast.makeText(BaseSettingsActivity.this, message, Toast.LENGTH_LONG).show();
                    echoCancellationPreference.setSummary(message);
                    echoCancellationPreference.setChecked(enableEchoCancellation);
                    app.getUserPrefs().edit()
                            .setEnableEchoCancellation(enableEchoCancellation)
                            .setEchoCalibrationSummary(message)
                            .commit();
                }
            }
        });
    }
}
