/*
 * Wraps the app's own SharedPreferences file in typed getters for account, messaging, voice,
 * notification and device settings, plus a chained Editor for writing them. Getters read the
 * stored file directly and apply their own default when a key is absent. Editor setters only stage
 * changes on one SharedPreferences.Editor until Editor.commit() is called, which uses apply() on
 * API 9 and later and commit() before that. Several Editor methods call the outer getters, so they
 * see what is stored, not what is staged earlier in the same Editor. Lists are stored as one
 * '|'-joined string, and enum settings as ints or booleans that the getters map back.
 */
package com.lorlavel.tplib.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.util.AndroidUtil;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * One instance backs every Editor it creates, and all of them share the same preferences file, so
 * values written through any Editor are seen by every getter once committed.
 */
public class UserPrefs {
	/**
	 * Public so code outside this class can use the same key that isDefaultMessagingAppPrompted
	 * and setIsDefaultMessagingAppPrompted use.
	 */
	public static final String PREF_USE_AS_DEFAULT_MESSAGING_APP = "com.lorlavel.tplib.model.PREF_USE_AS_DEFAULT_MESSAGING_APP";


	/**
	 * Defaults returned by getSMSLimit, getMMSLimit and getMMSSizeLimit when nothing has been
	 * saved under their keys.
	 */
	public static final long SMS_LIMIT = 200L;
	public static final long MMS_LIMIT = 20L;
	public static final long MMS_SIZE_LIMIT = 500L;

	private final SharedPreferences prefs;
	private final BaseApp app;

	public UserPrefs(BaseApp app) {
		this.app = app;
		// Mode 0 is Context.MODE_PRIVATE, and the file is named after the package, so every
		// UserPrefs in the app reads and writes the same store.
		this.prefs = app.getSharedPreferences(app.getPackageName(), 0);
	}

	/**
	 * Each call starts a separate batch, and nothing it stages is visible to the getters until
	 * that Editor's commit() runs.
	 */
	public Editor edit() {
		return new Editor(prefs.edit());
	}

	/**
	 * "Active" holds either the literal "true" or a millisecond timestamp string written by
	 * Editor.setAppActive(false), so both a timestamp and a missing key read as inactive.
	 */
	public boolean isAppActive() {
		return "true".equals(prefs.getString("Active", null));
	}

	@SuppressLint("NewApi")
	public TimeInterval getTimeSinceAppActive() {
		String active = prefs.getString("Active", null);
		final TimeInterval interval;
		if ("true".equals(active)) {
			interval = new TimeInterval(0L);
		}
		else {
			final long currTime = System.currentTimeMillis();

			// First check: remember now as the reference time
			if (active == null) {
				// Storing the current time here makes the first call return zero and makes later
				// calls measure from this moment.
				active = Long.toString(currTime);

				final SharedPreferences.Editor edit = prefs.edit().putString(
					"Active", active
				);

				// apply() exists from API 9 and writes asynchronously; older devices fall back to
				// the blocking commit().
				if (Build.VERSION.SDK_INT >= 9) {
					edit.apply();
				}
				else {
					edit.commit();
				}
			}

			// Example: a stored "1000" with a current time of 61000 gives an interval of 60000 ms.
			final long lastActiveTime = Objects.parseLong(active);
			// Clamped so a stored time later than the current clock yields zero rather than a
			// negative interval.
			final long timeSinceActive = Math.max(0, currTime - lastActiveTime);

			interval = new TimeInterval(timeSinceActive);
		}

		return interval;
	}

	public BaseApp.TextPlusServer getTextPlusServer() {
		// Falls back to the string form of the LIVE constant when no server has been saved.
		String server = prefs.getString("textPlusServer", BaseApp.TextPlusServer.LIVE.toString());

		return BaseApp.TextPlusServer.findByParamValue(server);

	}

	public boolean getSplashLinkClicked() {
		return prefs.getBoolean("splashLinkClicked", false);
	}

	/**
	 * An empty string, not null, is returned when no token is stored.
	 */
	public String getToken() {
		return prefs.getString("token", "");
	}

	public String getNickname() {
		return prefs.getString("nickname", null);
	}

	public Username getUsername() {
		return Username.parseFromServer(prefs.getString("username", null));
	}

	public String getMemberId() {
		return prefs.getString("memberId", null);
	}

	public String getMemberType() {
		return prefs.getString("memberType", null);
	}

	public boolean getVoiceEnabled(){
		return prefs.getBoolean("voiceEnabled", false);
	}

	public boolean getCurrencyConverted() {
		return prefs.getBoolean("currencyConverted", false);
	}

	public long getRatePlanSyncDate() {
		return prefs.getLong("ratePlanSyncDate", 0);
	}

	/**
	 * Returns false whenever app.supportsGcm() is false, whatever was stored; otherwise it returns
	 * the stored flag, which defaults to true.
	 */
	public boolean getRegisterSipAfterCall() {
		return (app.supportsGcm() && prefs.getBoolean("registerSipAfterCall", true));
	}

	public boolean isVoicemailEnabled() {
		return prefs.getBoolean("voicemailEnabled", true);
	}

	public boolean getIncomingCallsEnabled() {
		return prefs.getBoolean("incomingCallsEnabled", true);
	}

	public boolean getBackgroundSipRegistration() {
		return true;
	}

	public boolean getEnableEchoCancellation() {
		// The default comes from a boolean resource, so it can vary with the resource
		// configuration.
		return prefs.getBoolean(
			"enableEchoCancellation",
			app.getResources().getBoolean(R.bool.settings_echo_cancellation_default)
		);
	}

	public String getEchoCalibrationSummary() {
		// Until a summary is saved, the default is the resource string used before calibration has
		// run.
		return prefs.getString(
			"echoCancellerCalibrationSummary",
			app.getResources().getString(R.string.settings_echo_calibration_summary_need_calibration)
		);
	}

	public float getBalance() {
		return prefs.getFloat("balance", 0f);
	}

	/**
	 * The stored number is parsed against the stored TPTN country code, and both are read again on
	 * every call.
	 */
	public Phonenumber.PhoneNumber getTptnPhoneNumber() {
		return PhoneUtils.parsePhoneNumber(
			prefs.getString("tptnPhoneNumber", null),
			getTptnCountryCode()
		);
	}

	public String getTptnCountryCode() {
		return prefs.getString("tptnCountryCode", null);
	}

	public boolean getIsPremiumTPTN() {
		return prefs.getBoolean("isPremiumTPTN", false);
	}

	public boolean getTptnNotAssigned() {
		return prefs.getBoolean("tptnNotAssigned", false);
	}


	/**
	 * Parsed relative to getAddressBookCountryCode(), whereas Editor.setPhone formats the number
	 * relative to getServerAddressBookCountryCode().
	 */
	public Phonenumber.PhoneNumber getPhone() {
		return PhoneUtils.parsePhoneNumber(
			prefs.getString("phone", null),
			getAddressBookCountryCode()
		);
	}

	public boolean hasShownValidationMessage() {
		return prefs.getBoolean("shown_validation_message", false);
	}

	/**
	 * Pattern.quote is needed because TextUtils.split takes a regex in which a bare '|' means
	 * alternation. An empty or missing value splits to an empty list, and "a|b" gives [a, b].
	 * Wrapping the result in an ArrayList makes the fixed-size Arrays.asList list mutable, so the
	 * Editor's add and remove methods can change it.
	 */
	public ArrayList<String> getValidatedPhones() {
		String numbers = prefs.getString("validatedPhones", "");
		return new ArrayList<String>(Arrays.asList(TextUtils.split(numbers, Pattern.quote("|"))));
	}

	public ArrayList<String> getNonValidatedPhones() {
		// Uses the same '|' format and splitting as getValidatedPhones, under its own key.
		String numbers = prefs.getString("nonValidatedPhones", "");
		return new ArrayList<String>(Arrays.asList(TextUtils.split(numbers, Pattern.quote("|"))));
	}

	public EmailAddress getEmailAddress() {
		return EmailAddress.parse(prefs.getString("email", null));
	}

	public ArrayList<String> getValidatedEmails() {
		// The email lists use the same stored format as the phone lists.
		String emails = prefs.getString("validatedEmails", "");
		return new ArrayList<String>(Arrays.asList(TextUtils.split(emails, Pattern.quote("|"))));
	}

	public ArrayList<String> getNonValidatedEmails() {
		String emails = prefs.getString("nonValidatedEmails", "");
		return new ArrayList<String>(Arrays.asList(TextUtils.split(emails, Pattern.quote("|"))));
	}

	public String getEmailValidationToken() {
		return prefs.getString("emailValidationToken", null);
	}

	public String getAvatarURL() {
		return prefs.getString("avatarURL", null);
	}

	public String getAboutMe() { return prefs.getString("aboutMeString", ""); }

	/**
	 * The push flag wins, with a default of app.supportsGcm(). Otherwise SMS is chosen only if its
	 * flag is set and getPhone() finds a number, and failing that the fetch flag, default true,
	 * picks FETCH or NONE. Example: push false, SMS true, no stored phone and fetch unset give
	 * FETCH.
	 */
	public Notification getNotification() {
		return prefs.getBoolean("pushNotificationSetting", app.supportsGcm()) ?
			Notification.PUSH :
			(!prefs.getBoolean("smsNotificationSetting", false)) || getPhone() == null ?
				prefs.getBoolean("fetchNotificationSetting", true) ?
					Notification.FETCH :
					Notification.NONE :
				Notification.SMS;
	}

	public boolean getNotificationBarAlerts() {
		return prefs.getBoolean("notificationBarAlerts", true);
	}

	public boolean getTPPopup() {
		return prefs.getBoolean("TPPopup", false);
	}

	public String getNotificationSoundKey() {
		return prefs.getString("sound", "lorlavel");
	}

	public boolean getScreenOn() {
		return prefs.getBoolean("ScreenOn", false);
	}

	public boolean getVibrate() {
		return prefs.getBoolean("Vibrate", false);
	}

	public TimeInterval getDOB() {
		// A stored 0 means no birth date, so it maps to null; Editor.setDOB(null) writes 0 so that
		// it reads back the same way.
		long dob = prefs.getLong("aslBirthDate", 0L);
		return (dob == 0L) ?  null : new TimeInterval(dob);
	}

	public String getGender() {
		return prefs.getString("aslGender", null);
	}

	public String getCountryCode() {
		return prefs.getString("aslCountryCode", null);
	}

	public String getServerAddressBookCountryCode() {
		// Always "US", whatever the device locale or the stored settings.
		return Locale.US.getCountry();
	}

	public String getAddressBookCountryCode() {
		// Falls back to the app's own country code until the user saves one.
		return prefs.getString("addressBookCountryCode",app.getCountryCode());
	}

	public boolean hasSetAddressBookCountryCode() {
		// When the flag was never written, a ready SIM whose country matches the app's country
		// counts as already set.
		return prefs.getBoolean("hasSetAddressBookCountryCode", hasTelephoneCountryCode());
	}

	/**
	 * If device has SimCard, get CountryCode and check
	 * equality with app countryCode, return boolean to determine if
	 * there is a valid CountryCode for the device.
	 */
	private boolean hasTelephoneCountryCode() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		boolean hasCode = false;

		//Is the SIM card ready
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String code = tm.getSimCountryIso();

			if (!TextUtils.isEmpty(code)) {
				// Uppercasing with a fixed English locale keeps the comparison independent of the
				// device locale; with no ready SIM or an empty ISO code the result stays false.
				hasCode = code.toUpperCase(Locale.ENGLISH).equals(app.getCountryCode());
			}
		}

		return hasCode;
	}


	public String getPostalCode() {
		return prefs.getString("aslPostalCode", null);
	}

	public String getCity() {
		return prefs.getString("aslCity", null);
	}

	/**
	 * Counts whole years since the stored birth date and takes off one if this year's birthday
	 * hasn't come yet; returns 0 when no birth date is stored.
	 */
	public int getAge() {
		long dob = prefs.getLong("aslBirthDate", 0L);
		if (dob == 0L) {
			return 0;
		}

		// This calendar captures today in the default time zone, and a second one holds the birth
		// instant, so the two sets of fields can be compared.
		Calendar cal = new GregorianCalendar();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		cal = new GregorianCalendar();
		cal.setTimeInMillis(dob);
		int dobYear = cal.get(Calendar.YEAR);
		int dobMonth = cal.get(Calendar.MONTH);
		int dobDay = cal.get(Calendar.DAY_OF_MONTH);

		int age = year - dobYear;
		// A birth year equal to or later than the current year returns 0 rather than a negative
		// age.
		if (age <= 0) {
			return 0;
		}
		else if (month < dobMonth) {
			age--;
		}
		else if (month == dobMonth && day < dobDay) {
			age--;
		}

		return age;
	}

	public String getTheme() {
		return prefs.getString("theme", app.getString(R.string.theme_dark));
	}

	public boolean getFirstRun() {
		return prefs.getBoolean("firstRun", true);
	}

	public boolean getFirstSettings() {
		return prefs.getBoolean("firstSettings", true);
	}

	public int getLaunchCount() {
		// The default of -1 tells a count that was never written apart from a real count of zero.
		return prefs.getInt("launchCount", -1);
	}

	public boolean getFirstMessage() {
		return prefs.getBoolean("firstMessage", true);
	}

	public boolean getSMSDeleteOldMessage() {
		return prefs.getBoolean("SMSDeleteOld", false);
	}

	public long getSMSLimit() {
		return prefs.getLong("SMSLimit", SMS_LIMIT);
	}

	public long getMMSLimit() {
		return prefs.getLong("MMSLimit", MMS_LIMIT);
	}

	public long getMMSSizeLimit() {
		return prefs.getLong("MMSSizeLimit", MMS_SIZE_LIMIT);
	}

	public boolean getSMSDeliveryReport() {
		return prefs.getBoolean("SMSDeliverReport", false);
	}

	public boolean displaySMSAds() {
		return prefs.getBoolean("SMSDisplayAds", true);
	}

	public boolean getSuggestUpdate() {
		return prefs.getBoolean("suggestUpdate", false);
	}

	public boolean getForceUpdate() {
		return prefs.getBoolean("forceUpdate", false);
	}

	public String getUpgradeUri() {
		return prefs.getString("UpgradeUri", "");
	}

	public String getUpgradeMessage() {
		return prefs.getString("updateMessage", "");
	}

	public boolean getIntegrateSms() {
		return prefs.getBoolean("integrateSms", app.getIntegrateDefault());
	}

	public boolean isDefaultMessagingAppPrompted() {
		return prefs.getBoolean(PREF_USE_AS_DEFAULT_MESSAGING_APP, false);
	}


	public int getConvoTab() {
		return prefs.getInt("convoTab", 1);
	}

	public UserPrefs.TextNetwork getDefaultTextNetwork() {
		// The default 0 maps to NONE, and a stored int with no matching constant makes findByValue
		// return null.
		return TextNetwork.findByValue(prefs.getInt("defaultTextNetwork", 0));
	}

	public boolean getCheckedSortIndex() {
		return prefs.getBoolean("checkedSortIndex", false);
	}

	public boolean hasSortIndex() {
		return prefs.getBoolean("hasSortIndex", false);
	}

	public String getSignature() {
		return prefs.getString("textplus_signature", "");
	}

	public boolean getShowSignature() {
		return true;
	}

	public UserPrefs.Gender getSearchGender() {
		// The default 0 maps to ALL; any stored int other than 0, 1 or 2 yields null.
		return Gender.findByValue(prefs.getInt("searchGender", 0));
	}

	public int getSearchMinAge() {
		// The default depends on age: 13 when getAge() is under 18, including the 0 it returns
		// with no stored birth date, otherwise 18.
		return prefs.getInt("searchMinAge", getAge() < 18 ? 13 : 18);
	}

	public int getSearchMaxAge() {
		return prefs.getInt("searchMaxAge", 99);
	}

	public boolean getSearchAvatars() {
		return prefs.getBoolean("searchAvatars", false);
	}

	public boolean getAutoNativeContactSync() {
		return prefs.getBoolean("autoNativeSync", false);
	}

	public boolean getNewFacebookFriendNotificationSwitch() {
		return prefs.getBoolean("newFacebookFriendNotification", false);
	}

	public boolean getHasLoginFacebook() {
		return prefs.getBoolean("hasLoginFacebook", false);
	}

	public boolean getNeedToShowDialogOnPeopleTabFirstTime() {
		return prefs.getBoolean("isFirstTimeOnPeopleTab", true);
	}

	public long getSessionStartTime() {
		return prefs.getLong("SessionStartTime", 0);
	}

	public long getLastCallLogSync() {
		return prefs.getLong("lastCallLogSync", 0);
	}

	public String getSipAccountUri(){
		return prefs.getString("sipAccountUri", null);
	}

	public String getSipRegistrationUri(){
		return prefs.getString("sipRegistrationUri", null);
	}

	public String getVoiceProxyUrl() {
		return prefs.getString("voiceProxyUrl", null);
	}

	public String getVoiceShardedProxyUrl() {
		return prefs.getString("voiceShardedProxyUrl", null);
	}

	public String getSipRealm(){
		return prefs.getString("sipRealm",null);
	}

	public String getSipAuthUsername(){
		return prefs.getString("sipAuthUsername",null);
	}

	public String getSipAuthData(){
		return prefs.getString("sipAuthData",null);
	}

	public String getSipProxies(){
		return prefs.getString("sipProxies",null);
	}

	public boolean isSavedAudioState() {
		return prefs.getBoolean("isSavedAudioState", false);
	}

	public int getSavedWifiSleepPolicy() {
		return prefs.getInt(
			"savedWifiSleepPolicy", AndroidUtil.Constants.WIFI_SLEEP_POLICY_DEFAULT.getInt()
		);
	}

	public int getSavedInCallStreamVolume(int inCallStreamVolumeDefault) {
		// The caller supplies the fallback returned when no volume has been saved.
		return prefs.getInt("savedInCallStreamVolume", inCallStreamVolumeDefault);
	}

	public int getSavedRoutingMode() {
		return prefs.getInt("savedRoutingMode", 2);
	}

	public boolean getSavedSpeakerphoneOn() {
		return prefs.getBoolean("savedSpeakerphoneOn", false);
	}

	public String getsInviteNumbersJsonString() {return prefs.getString("inviteNumberJsonString", ""); }

	public boolean getInviteBannerSwitch() { return prefs.getBoolean("inviteBanner", true);	}

	public int getSavedAudioMode() {
		return prefs.getInt("savedAudioMode", 0);
	}

	public boolean hasAcceptedEmergencyWarning() {
		return prefs.getBoolean("hasAcceptedEmergencyWarning", false);
	}

	public boolean hasShownRateDialog() {
		return prefs.getBoolean("shownRateDialog", false);
	}

	public long getRateDate() {
		// The default of -1 marks that no rate date was saved.
		return prefs.getLong("rateDate", -1L);
	}

	public String getOAuthAccessToken(){
		return prefs.getString("OAuthAccessToken", null);
	}

	public String getOAuthRefreshToken(){
		return prefs.getString("OAuthRefreshToken", null);
	}

	public long getOAuthTokenValidTime(){
		return prefs.getLong("OAuthTokenValidTime", 0);
	}

	public long getLastRequestOAuthTokenTime(){
		return prefs.getLong("lastRequestOAuthTokenTime", 0);
	}

	public int getCallQualityFrequency(){
		return prefs.getInt("callQualityFrequency", 0);
	}

	public int getCallCount() {
		return prefs.getInt("callCount", 0);
	}

	public boolean isInitialLoadConvos(){
		return prefs.getBoolean("isInitialLoadConvos", true);
	}

	public boolean isInitialLoadCallLog(){
		return prefs.getBoolean("isInitialLoadCallLog", true);
	}

	public boolean getUseTabletMode() {
		return prefs.getBoolean("useTabletMode", false);
	}

	public String getSavedMemberFeatures() {
		return prefs.getString("memberFeatures", "");
	}

	@SuppressLint("NewApi")
	public String getDeviceId() {
		// On first use this creates and stores a random UUID, so later calls return the same id
		// until the key is cleared; a stored empty string is treated like a missing one.
		String deviceId = prefs.getString("device_id_400", null);

		if (Objects.isNullOrEmpty(deviceId)) {
			deviceId = createNewDeviceId();

			SharedPreferences.Editor editor = prefs.edit().putString("device_id_400", deviceId);

			// apply() is used on API 9 and later and commit() before that, as in
			// getTimeSinceAppActive.
			if (Build.VERSION.SDK_INT >= 9) {
				editor.apply();
			}
			else {
				editor.commit();
			}
		}

		return deviceId;
	}

	/**
	 * Prefers the id under "device_id_220" and falls back to "device_id", returning null when
	 * neither holds a non-empty value. Read it before calling clearOldDeviceIds, which removes
	 * both keys.
	 */
	public String getOldDeviceId() {
		String deviceId = prefs.getString("device_id_220", null);

		if (Objects.isNullOrEmpty(deviceId)) {
			deviceId = prefs.getString("device_id", null);
		}

		return deviceId;
	}

	@SuppressLint("NewApi")
	public void clearOldDeviceIds() {
		// The removal is written right away rather than staged in an Editor batch.
		SharedPreferences.Editor editor = prefs
			.edit()
			.remove("device_id")
			.remove("device_id_220");

		if (Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		}
		else {
			editor.commit();
		}
	}

	@SuppressLint("NewApi")
	private String createNewDeviceId() {
		// UUID.randomUUID gives a version 4 random UUID, and toString renders it as 36 hyphenated
		// hex characters.
		return UUID.randomUUID().toString();
	}

	public String getDeviceName(){
		// The name falls back from Build.DEVICE to Build.MODEL to "Unknown", so it is never empty
		// before the prefix is added.
		String deviceName = Build.DEVICE;
		if (Objects.isNullOrEmpty(deviceName)) {
			deviceName = android.os.Build.MODEL;
		}
		if (Objects.isNullOrEmpty(deviceName)) {
			deviceName = "Unknown";
		}

		// The alternate prefix is used only when both the market check and BaseApp.isKindleFire()
		// hold; every other device gets "android.".
		if ((app.getMarket() == BaseApp.AndroidMarket.AMAZON) && BaseApp.isKindleFire()) {
			deviceName = "amazon." + deviceName;
		}
		else {
			deviceName = "android." + deviceName;
		}
		// The name is capped at 20 characters, prefix included. For example, "android." plus
		// "generic_x86_64" is 22 characters and becomes "android.generic_x86_".
		if (deviceName.length() > 20)
			deviceName = deviceName.substring(0, 20);
		return deviceName;
	}

	public boolean isLoggedIn() {
		final String memberType = getMemberType();

		// A missing member type, or the "FOLLOWER" type, rules out login before the username is
		// looked at.
		boolean loggedIn = (memberType != null) && !"FOLLOWER".equals(memberType);

		if (loggedIn) {
			//A Guest username doesn't qualify the
			//membership type above, but we still shouldn't
			//send it to the server as valid.
			final Username username = getUsername();

			// A null username still passes; only a parsed username that reports isGuest() fails.
			loggedIn = (username == null) || !username.isGuest();
		}

		return loggedIn;
	}

	/**
	 * As a non-static inner class, Editor can call the outer getters to rebuild list values and
	 * read stored country codes. Every setter returns this for chaining and only stages its
	 * change, so call commit() once at the end to persist the whole batch.
	 */
	public class Editor {
		private final SharedPreferences.Editor editor;

		private Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		@SuppressLint("NewApi")
		public void commit() {
			// On API 9 and later this calls apply(), which updates the in-memory values at once,
			// returns before the disk write, and reports no success; commit() is used only on
			// older devices.
			if (Build.VERSION.SDK_INT >= 9) {
				editor.apply();
			}
			else {
				editor.commit();
			}
		}

		/**
		 * Active is stored as the string "true". Going inactive stores the current time instead,
		 * so getTimeSinceAppActive can measure from it.
		 */
		public Editor setAppActive(boolean active) {
			if (active) {
				editor.putString("Active", "true");
			}
			else {
				editor.putString("Active", Long.toString(System.currentTimeMillis()));
			}

			return this;
		}

		public Editor setTextPlusServer(BaseApp.TextPlusServer textPlusServer) {
			editor.putString("textPlusServer", textPlusServer.toString());

			return this;
		}

		public Editor setSplashLinkClicked(boolean splashLinkClicked) {
			editor.putBoolean("splashLinkClicked", splashLinkClicked);
			return this;
		}

		public Editor setInterstitialDailyTimestamp(long interstitialDailyTimestamp) {
			editor.putLong("interstitialDailyTimestamp", interstitialDailyTimestamp);
			return this;
		}

		public Editor setInterstitialDailyCount(int interstitialDailyCount) {
			editor.putInt("interstitialDailyCount", interstitialDailyCount);
			return this;
		}

		public Editor setInterstitialSessionCount(int interstitialSessionCount) {
			editor.putInt("interstitialSessionCount", interstitialSessionCount);
			return this;
		}

		public Editor setToken(String token) {
			editor.putString("token", token);
			return this;
		}

		public Editor setNickname(String nickname) {
			editor.putString("nickname", nickname);
			return this;
		}

		public Editor setUsername(Username username) {
			// A null Username writes null, which SharedPreferences treats as removing the key, so
			// getUsername then parses null.
			editor.putString("username", (username == null) ? null : username.getUsername());
			return this;
		}

        public Editor setMemberId(String memberId) {
            editor.putString("memberId", memberId);
            return this;
        }

		public Editor setDisplayMyCommunities(boolean switchButton) {
			editor.putBoolean("myCommunities", switchButton);
			return this;
		}

		public Editor setDisplayAboutMe(boolean switchButton) {
			editor.putBoolean("showAboutMe", switchButton);
			return this;
		}

		public Editor setDisplayAge(boolean switchButton) {
			editor.putBoolean("age", switchButton);
			return this;
		}


		public Editor setDisplayHomeTown(boolean switchButton) {
			editor.putBoolean("hometown", switchButton);
			return this;
		}

		public Editor setDisplaySearchable(boolean switchButton) {
			editor.putBoolean("searchable", switchButton);
			return this;
		}


		//Member Stuff
		public Editor setMemberType(String memberType) {
			editor.putString("memberType", memberType);
			return this;
		}

		public Editor setForceTptn(boolean forceTptn) {
			editor.putBoolean("forceTptn",forceTptn);
			return this;
		}

		public Editor setVoiceEnabled(boolean voiceEnabled){
			editor.putBoolean("voiceEnabled", voiceEnabled);
			return this;
		}

		public Editor setCurrencyConverted(boolean currencyConverted) {
			editor.putBoolean("currencyConverted", currencyConverted);
			return this;
		}

		public Editor setRatePlanSyncDate(long ratePlanSyncDate) {
			editor.putLong("ratePlanSyncDate", ratePlanSyncDate);
			return this;
		}

		public Editor setRegisterSipAfterCall(boolean registerSipAfterCall) {
			editor.putBoolean("registerSipAfterCall", registerSipAfterCall);
			return this;
		}

		public Editor setVoicemailEnabled(boolean voicemailEnabled){
			editor.putBoolean("voicemailEnabled", voicemailEnabled);
			return this;
		}

		public Editor setCalliopeEnabled(boolean calliopeEnabled){
			editor.putBoolean("calliopeEnabled", calliopeEnabled);
			return this;
		}

		public Editor setIncomingCallsEnabled(boolean incomingCallsEnabled){
			editor.putBoolean("incomingCallsEnabled", incomingCallsEnabled);
			return this;
		}

		public Editor setBackgroundSipRegistration(boolean backgroundSipRegistration) {
			editor.putBoolean("backgroundSipRegistration", backgroundSipRegistration);
			return this;
		}

		public Editor setEnableEchoCancellation(boolean enableEchoCancellation){
			editor.putBoolean("enableEchoCancellation", enableEchoCancellation);
			return this;
		}

		public Editor setEchoCalibrationSummary(String echoCalibrationSummary){
			editor.putString("echoCancellerCalibrationSummary", echoCalibrationSummary);
			return this;
		}

		public Editor setBalance(float balance) {
			editor.putFloat("balance", balance);
			return this;
		}

		public Editor setTptnPhoneNumber(Phonenumber.PhoneNumber tptnPhoneNumber) {
			// Formatting uses the stored TPTN country code, not one staged in this Editor, so
			// commit setTptnCountryCode first when both values change.
			final String phoneString = PhoneUtils.getPhoneNumberString(
				tptnPhoneNumber, app.getUserPrefs().getTptnCountryCode()
			);

			editor.putString("tptnPhoneNumber", phoneString);
			return this;
		}

		public Editor setTptnCountryCode(String tptnCountryCode) {
			editor.putString("tptnCountryCode", tptnCountryCode);
			return this;
		}


		public Editor setIsPremiumTPTN(boolean isPremiumTPTN) {
			editor.putBoolean("isPremiumTPTN", isPremiumTPTN);
			return this;
		}

		public Editor setTptnNotAssigned(boolean tptnNotAssigned) {
			editor.putBoolean("tptnNotAssigned", tptnNotAssigned);
			return this;
		}

		public Editor setPhone(Phonenumber.PhoneNumber phone) {
			// Formatted relative to the fixed code "US" from getServerAddressBookCountryCode(),
			// not the user's address book country.
			final String phoneString = PhoneUtils.getPhoneNumberString(
                phone, app.getUserPrefs().getServerAddressBookCountryCode()
			);

			editor.putString("phone", phoneString);
			return this;
		}

		public Editor setShownValidationMessage(boolean hasShown) {
			editor.putBoolean("shown_validation_message", hasShown);
			return this;
		}

		public Editor setPhoneValidation(boolean validated) {
			editor.putBoolean("phone_validated", validated);
			return this;
		}

		/**
		 * Reads the stored list, appends the number, and rewrites the whole string, keeping
		 * duplicates. Because it starts from stored data rather than staged data, commit between
		 * successive adds on the same Editor to keep each one.
		 */
		public Editor addValidatedPhone(String phoneNumber) {
			if (!TextUtils.isEmpty(phoneNumber)) {
				List<String> phones = getValidatedPhones();
				phones.add(phoneNumber);
				return setValidatedPhones(phones);
			}

			return this;
		}

		public Editor removeValidatedPhone(String phoneNumber){
			if (!TextUtils.isEmpty(phoneNumber)) {
				List<String> phones = getValidatedPhones();
				if(phones != null && phones.contains(phoneNumber)) {
					// List.remove(Object) drops only the first matching entry; if the number
					// occurs twice, one copy remains.
					phones.remove(phoneNumber);
				}
				return setValidatedPhones(phones);
			}
			return this;
		}

		/**
		 * A null list and an empty list both store "", which reads back as an empty list. [a, b]
		 * is stored as "a|b", with no separator before the first entry. An entry containing '|'
		 * would come back split in two.
		 */
		public Editor setValidatedPhones(List<String> phones) {
			if (phones == null) {
				editor.putString("validatedPhones", "");
			}
			else {
				StringBuilder numbers = new StringBuilder();
				for (String phone : phones) {
					if (numbers.length() > 0) { numbers.append('|'); }
					numbers.append(phone);
				}
				editor.putString("validatedPhones", numbers.toString());
			}
			return this;
		}

		public Editor setLastAliasTimestamp(long lastAliasTimestamp) {
			// Stored as a String rather than a long, so it has to be read back with getString.
			editor.putString("lastAliasTimestamp", Objects.toString(lastAliasTimestamp, null));
			return this;
		}

		/**
		 * Works like addValidatedPhone, but setNonValidatedPhones removes duplicates, so adding a
		 * number already in the list leaves the list unchanged.
		 */
		public Editor addNonValidatedPhone(String phoneNumber) {
			if (!TextUtils.isEmpty(phoneNumber)) {
				ArrayList<String> phones = getNonValidatedPhones();
				if (phones == null) {
					phones = new ArrayList<String>();
				}
				phones.add(phoneNumber);
				return setNonValidatedPhones(phones);
			}

			return this;
		}

		public Editor removeNonValidatedPhone (String phoneNumber){
			if (!TextUtils.isEmpty(phoneNumber)) {
				ArrayList<String> phones = getNonValidatedPhones();
				if(phones != null && phones.contains(phoneNumber)) {
					phones.remove(phoneNumber);
				}
				return setNonValidatedPhones(phones);
			}
			return this;
		}

		/**
		 * Deduplicates through a LinkedHashSet, keeping the order of first occurrences, then
		 * rewrites the caller's list in place before joining it with '|'. Example: [a, b, a]
		 * becomes [a, b] and is stored as "a|b". The list passed in must therefore support clear()
		 * and addAll().
		 */
		public Editor setNonValidatedPhones(List<String> phones) {
			if (phones == null) {
				editor.putString("nonValidatedPhones", "");
			}
			else {
				LinkedHashSet<String> hs = new LinkedHashSet<String>();
				hs.addAll(phones);
				phones.clear();
				phones.addAll(hs);
				StringBuilder numbers = new StringBuilder();
				for (String phone : phones) {
					if (numbers.length() > 0) { numbers.append('|'); }
					numbers.append(phone);
				}
				editor.putString("nonValidatedPhones", numbers.toString());
			}
			return this;
		}

		public Editor setEmail(EmailAddress email) {
			editor.putString("email", Objects.toString(email, null));
			return this;
		}

		/**
		 * Joins the list the same way as setValidatedPhones and keeps duplicates.
		 */
		public Editor setValidatedEmails(List<String> emails) {
			if (emails == null) {
				editor.putString("validatedEmails", "");
			}
			else {
				StringBuilder e = new StringBuilder();
				for (String email : emails) {
					if (e.length() > 0) { e.append('|'); }
					e.append(email);
				}
				editor.putString("validatedEmails", e.toString());
			}
			return this;
		}

		public Editor addValidatedEmail(String email) {
			if (!TextUtils.isEmpty(email)) {
				// Reads the stored list, appends the email and rewrites the whole string, so
				// successive adds need a commit in between, as with the phone lists.
				ArrayList<String> emails = getValidatedEmails();
				if (emails == null) {
					emails = new ArrayList<String>();
				}
				emails.add(email);
				return setValidatedEmails(emails);
			}

			return this;
		}

		public Editor removeValidatedEmail(String email){
			if (!TextUtils.isEmpty(email)) {
				ArrayList<String> emails = getValidatedEmails();
				if(emails != null && emails.contains(email)) {
					emails.remove(email);
				}
				return setValidatedEmails(emails);
			}
			return this;
		}

		/**
		 * Deduplicates in place, the same way as setNonValidatedPhones, before joining with '|'.
		 */
		public Editor setNonValidatedEmails(List<String> emails) {
			if (emails == null) {
				editor.putString("nonValidatedEmails", "");
			}
			else {
				LinkedHashSet<String> hs = new LinkedHashSet<String>();
				hs.addAll(emails);
				emails.clear();
				emails.addAll(hs);
				StringBuilder e = new StringBuilder();
				for (String email : emails) {
					if (e.length() > 0) { e.append('|'); }
					e.append(email);
				}
				editor.putString("nonValidatedEmails", e.toString());
			}
			return this;
		}

		public Editor addNonValidatedEmail (String email){
			if (!TextUtils.isEmpty(email)) {
				ArrayList<String> emails = getNonValidatedEmails();
				if (emails == null) {
					emails = new ArrayList<String>();
				}
				emails.add(email);
				return setNonValidatedEmails(emails);
			}
			return this;
		}

		public Editor removeNonValidatedEmail(String email){
			if (!TextUtils.isEmpty(email)) {
				ArrayList<String> emails = getNonValidatedEmails();
				if(emails != null && emails.contains(email)) {
					emails.remove(email);
				}
				return setNonValidatedEmails(emails);
			}
			return this;
		}

		public Editor setEmailValidationToken(String emailValidationToken) {
			editor.putString("emailValidationToken", emailValidationToken);
			return this;
		}

		public Editor setAvatarURL(String avatarURL) {
			editor.putString("avatarURL", avatarURL);
			return this;
		}

		public Editor setAboutMe(String aboutMeString) {
			editor.putString("aboutMeString", aboutMeString);
			return this;
		}

		public Editor setNotification(Notification notification) {
			// Writes at most one of the three flags as true, so getNotification reads back PUSH,
			// FETCH and NONE unchanged. SMS reads back as SMS only while a phone number is stored,
			// and as NONE otherwise. A null argument throws NullPointerException at the switch.
			switch (notification) {
				case PUSH:
					editor.putBoolean("pushNotificationSetting", true);
					editor.putBoolean("smsNotificationSetting", false);
					editor.putBoolean("fetchNotificationSetting", false);
					break;
				case SMS:
					editor.putBoolean("pushNotificationSetting", false);
					editor.putBoolean("smsNotificationSetting", true);
					editor.putBoolean("fetchNotificationSetting", false);
					break;
				case FETCH:
					editor.putBoolean("pushNotificationSetting", false);
					editor.putBoolean("smsNotificationSetting", false);
					editor.putBoolean("fetchNotificationSetting", true);
					break;
				// Reached only for NONE, which clears all three flags.
				default:
					editor.putBoolean("pushNotificationSetting", false);
					editor.putBoolean("smsNotificationSetting", false);
					editor.putBoolean("fetchNotificationSetting", false);
					break;
			}
			return this;
		}

		public Editor setNotificationBarAlerts(boolean alerts){
			editor.putBoolean("notificationBarAlerts", alerts);
			return this;
		}

		public Editor setTPPopup(boolean tpPopup){
			editor.putBoolean("TPPopup", tpPopup);
			return this;
		}

		public Editor setNotificationSoundKey(String key) {
			editor.putString("sound", key);
			return this;
		}
///////////////////Screen on and vibrate, from Settings


		public Editor setScreenOn(boolean screenOn) {
			editor.putBoolean("ScreenOn", screenOn);
			return this;
		}

		public Editor setVibrate(boolean vibrate) {
			editor.putBoolean("Vibrate", vibrate);
			return this;
		}

		public Editor setDOB(TimeInterval dob) {
			// Adults get their search age range raised to at least 18
			if (dob != null && dob.getMillis() <= new TimeInterval().dateYearsAgo(18).getMillis()) {
				// These checks read the stored search ages, not values staged earlier in this
				// Editor. A birth at or before the instant that dateYearsAgo(18) returns counts as
				// the adult case.
				if (getSearchMinAge() < 18) {
					setSearchMinAge(18);
				}
				if (getSearchMaxAge() < 18) {
					setSearchMaxAge(18);
				}
			}

			// null stores 0, which getDOB and getAge both treat as no birth date.
			editor.putLong("aslBirthDate", (dob == null) ? 0L : dob.getMillis());
			return this;
		}

		public Editor setGender(String gender) {
			editor.putString("aslGender", gender);
			return this;
		}

		public Editor setCountryCode(String countryCode) {
			editor.putString("aslCountryCode", countryCode);
			return this;
		}

		public Editor setAddressBookCountryCode(String countryCode) {
			editor.putString("addressBookCountryCode", countryCode);
			return this;
		}

		public Editor setHasAddressBookCountryCode(boolean hasSetCountryCode) {
			editor.putBoolean("hasSetAddressBookCountryCode", hasSetCountryCode);
			return this;
		}

		public Editor setPostalCode(String postalCode) {
			editor.putString("aslPostalCode", postalCode);
			return this;
		}

		public Editor setCity(String city) {
			editor.putString("aslCity", city);
			return this;
		}

		public Editor setHideAge(boolean hideAge) {
			editor.putBoolean("hideAge", hideAge);
			return this;
		}

		public Editor setTheme(String theme) {
			editor.putString("theme", theme);
			return this;
		}

		public Editor setFirstRun(boolean firstRun) {
			editor.putBoolean("firstRun", firstRun);
			return this;
		}

		public Editor setFirstSettings(boolean firstSettings) {
			editor.putBoolean("firstSettings", firstSettings);
			return this;
		}

		public Editor setLaunchCount(int launchCount) {
			editor.putInt("launchCount", launchCount);
			return this;
		}

		public Editor setNagDefault(boolean nagDefault) {
			editor.putBoolean("nagDefault", nagDefault);
			return this;
		}

		public Editor setFirstGroup(boolean firstGroup) {
			editor.putBoolean("firstGroup", firstGroup);
			return this;
		}

		public Editor setFirstCommunity(boolean firstCommunity) {
			editor.putBoolean("firstCommunity", firstCommunity);
			return this;
		}

		public Editor setFirstMessage(boolean firstMessage) {
			editor.putBoolean("firstMessage", firstMessage);
			return this;
		}

		public Editor setFirstEmptyCommunities(boolean firstEmptyCommunities) {
			editor.putBoolean("firstEmptyCommunities", firstEmptyCommunities);
			return this;
		}


		public Editor setSMSDeleteOldMessage(boolean deleteOld) {
			editor.putBoolean("SMSDeleteOld", deleteOld);
			return this;
		}

		public Editor setSMSLimit(long limit) {
			editor.putLong("SMSLimit", limit);
			return this;
		}

		public Editor setMMSLimit(long limit) {
			editor.putLong("MMSLimit", limit);
			return this;
		}

		public Editor setMMSSizeLimit(long sizeLimit) {
			editor.putLong("MMSSizeLimit", sizeLimit);
			return this;
		}

		public Editor setSMSDeliveryReport(boolean deliverReport) {
			editor.putBoolean("SMSDeliverReport", deliverReport);
			return this;
		}

		public Editor setMMSDeliveryReport(boolean deliverReport) {
			editor.putBoolean("MMSDeliverReport", deliverReport);
			return this;
		}

		public Editor setSMSDisplayAds(boolean displayAds) {
			editor.putBoolean("SMSDisplayAds", displayAds);
			return this;
		}

		public Editor setSuggestUpdate(boolean suggestUpdate) {
			editor.putBoolean("suggestUpdate", suggestUpdate);
			return this;
		}

		public Editor setForceUpdate(boolean forceUpdate) {
			editor.putBoolean("forceUpdate", forceUpdate);
			return this;
		}

		public Editor setUpgradeUri(String uri) {
			editor.putString("UpgradeUri", uri);
			return this;
		}

		public Editor setUpdateMessage(String message) {
			editor.putString("updateMessage", message);
			return this;
		}

		public Editor setIntegrateSms(boolean integrateSms) {
			editor.putBoolean("integrateSms", integrateSms);
			return this;
		}

		public Editor setIsDefaultMessagingAppPrompted(boolean isDefaultMEssagingApp) {
			editor.putBoolean(PREF_USE_AS_DEFAULT_MESSAGING_APP, isDefaultMEssagingApp);
			return this;
		}


		public Editor setConvoTab(int convoTab) {
			editor.putInt("convoTab", convoTab);
			return this;
		}

		public Editor setDefaultTextNetwork(UserPrefs.TextNetwork defaultTextNetwork) {
			// Stores the enum's int code, which getDefaultTextNetwork maps back through
			// findByValue; a null argument throws here.
			editor.putInt("defaultTextNetwork", defaultTextNetwork.getTextNetwork());
			return this;

		}

		public Editor setCheckedSortIndex(boolean checkedSortIndex) {
			editor.putBoolean("checkedSortIndex", checkedSortIndex);
			return this;
		}
		public Editor setHasSortIndex(boolean hasSortIndex) {
			editor.putBoolean("hasSortIndex", hasSortIndex);
			return this;
		}

		public Editor setSignature(String signature) {
			editor.putString("textplus_signature", signature);
			return this;
		}

		public Editor setShowSignature(boolean signatureSwitch) {
			editor.putBoolean("show_signature", signatureSwitch);
			return this;
		}

		public Editor setSearchGender(Gender searchGender) {
			// Stores Gender's int code, which getSearchGender maps back through findByValue.
			editor.putInt("searchGender", searchGender.getGender());
			return this;
		}

		public Editor setSearchMinAge(int minAge) {
			editor.putInt("searchMinAge", minAge);
			return this;
		}

		public Editor setSearchMaxAge(int maxAge) {
			editor.putInt("searchMaxAge", maxAge);
			return this;
		}

		public Editor setSearchAvatars(boolean searchAvatars) {
			editor.putBoolean("searchAvatars", searchAvatars);
			return this;
		}

		public UserPrefs.Editor setSearchUsernames(boolean searchUsernames) {
			editor.putBoolean("searchUsernames", searchUsernames);
			return this;
		}

		public UserPrefs.Editor setSearchEmails(boolean searchEmails) {
			editor.putBoolean("searchEmails", searchEmails);
			return this;
		}

		public UserPrefs.Editor setSearchRealNames(boolean searchRealNames) {
			editor.putBoolean("searchRealNames", searchRealNames);
			return this;
		}

		public UserPrefs.Editor setSearchAboutMe(boolean searchAboutMe) {
			editor.putBoolean("searchAboutMe", searchAboutMe);
			return this;
		}

		public Editor setAutoNativeSync(boolean autoNativeSync) {
			editor.putBoolean("autoNativeSync", autoNativeSync);
			return this;
		}

		public Editor setNewFacebookFriendNotificationSwitch(boolean newNotificationSwitch) {
			editor.putBoolean("newFacebookFriendNotification", newNotificationSwitch);
			return this;

		}

		public Editor setHasLoginFacebook(boolean hasLoginFacebook) {
			editor.putBoolean("hasLoginFacebook", hasLoginFacebook);
			return this;

		}

		public Editor setLastSyncTime(long lastSyncTime) {
			editor.putLong("lastSyncTime", lastSyncTime);
			return this;
		}

		public Editor setNeedToShowDialogOnPeopleTabFirstTime(boolean needToShowDialogOnPeopleTabFirstTime) {
			editor.putBoolean("isFirstTimeOnPeopleTab", needToShowDialogOnPeopleTabFirstTime);
			return this;
		}

		public Editor setSessionStartTime(long sessionStartTime) {
			editor.putLong("SessionStartTime", sessionStartTime);
			return this;
		}

        public Editor setLastCallLogSync(long lastCallLogSync) {
            editor.putLong("lastCallLogSync", lastCallLogSync);
            return this;
        }

		public Editor setSipAccountUri(String sipAccountUri){
			editor.putString("sipAccountUri", sipAccountUri);
			return this;
		}

		public Editor setSipRegistrationUri(String sipRegistrationUri){
			editor.putString("sipRegistrationUri", sipRegistrationUri);
			return this;
		}

		public Editor setVoiceProxyUrl(String textPlusProxyUrl) {
			editor.putString("voiceProxyUrl", textPlusProxyUrl);
			return this;
		}

		public Editor setVoiceShardedProxyUrl(String textPlusShardedProxyUrl) {
			editor.putString("voiceShardedProxyUrl", textPlusShardedProxyUrl);
			return this;
		}

		public Editor setSipRealm(String sipRealm){
			editor.putString("sipRealm", sipRealm);
			return this;
		}

		public Editor setSipAuthUsername(String sipAuthUsername){
			editor.putString("sipAuthUsername", sipAuthUsername);
			return this;
		}

		public Editor setSipAuthData(String sipAuthData){
			editor.putString("sipAuthData", sipAuthData);
			return this;
		}

		public Editor setSipProxies(String sipProxies){
			editor.putString("sipProxies", sipProxies);
			return this;
		}

		/**
		 * The flag is read back by isSavedAudioState(); the saved audio values are written by the
		 * setters that follow.
		 */
		public Editor setSavedAudioState(boolean isSavedAudioState) {
			editor.putBoolean("isSavedAudioState", isSavedAudioState);
			return this;
		}

		public Editor setSavedVibrateRingerSetting(int vibrateRingerSetting) {
			editor.putInt("savedVibrateRingerSetting", vibrateRingerSetting);
			return this;
		}

		public Editor setSavedVibrateNotificationSetting(int vibrateNotificationSetting) {
			editor.putInt("savedVibrateNotificationSetting", vibrateNotificationSetting);
			return this;
		}

		public Editor setSavedRingerMode(int ringerMode) {
			editor.putInt("savedRingerMode", ringerMode);
			return this;
		}

		public Editor setSavedWifiSleepPolicy(int wifiSleepPolicy) {
			editor.putInt("savedWifiSleepPolicy", wifiSleepPolicy);
			return this;
		}

		public Editor setSavedInCallStreamVolume(int inCallStreamVolume) {
			editor.putInt("savedInCallStreamVolume", inCallStreamVolume);
			return this;
		}

		public Editor setSavedRoutingMode(int routingMode) {
			editor.putInt("savedRoutingMode", routingMode);
			return this;
		}

		public Editor setSavedSpeakerphoneOn(boolean isSpeakerphoneOn) {
			editor.putBoolean("savedSpeakerphoneOn", isSpeakerphoneOn);
			return this;
		}

		public Editor setSavedAudioMode(int audioMode) {
			editor.putInt("savedAudioMode", audioMode);
			return this;
		}

		public Editor setHasAcceptedEmergencyWarning(boolean hasAccepted) {
			editor.putBoolean("hasAcceptedEmergencyWarning", hasAccepted);
			return this;
		}

		public Editor setShownDialerOverlay(boolean shownDialerOverlay) {
			editor.putBoolean("shownDialerOverlay", shownDialerOverlay);
			return this;
		}

		public Editor setShownRateDialog(boolean shownRateDialog) {
			editor.putBoolean("shownRateDialog", shownRateDialog);
			return this;
		}

		public Editor setRateDate(long rateDate) {
			editor.putLong("rateDate", rateDate);
			return this;
		}

		public Editor setOAuthAccessToken(String oAuthAccessToken){
			editor.putString("OAuthAccessToken", oAuthAccessToken);
			return this;
		}

		public Editor setOAuthRefreshToken(String oAuthRefreshToken){
			editor.putString("OAuthRefreshToken", oAuthRefreshToken);
			return this;
		}

		public Editor setOAuthTokenValidTime(long oAuthTokenValidTime){
			editor.putLong("OAuthTokenValidTime", oAuthTokenValidTime);
			return this;
		}

		public Editor setLastRequestOAuthTokenTime(long lastRequestOAuthTokenTime){
			editor.putLong("lastRequestOAuthTokenTime", lastRequestOAuthTokenTime);
			return this;
		}

		public Editor setCallQualityFrequency(int callQualityFrequency){
			editor.putInt("callQualityFrequency", callQualityFrequency);
			return this;
		}

		public Editor setCallCount(int count) {
			editor.putInt("callCount", count);
			return this;
		}

		public Editor setShowFreeCallDialog(boolean showShowFreeCallDialog) {
			editor.putBoolean("showShowFreeCallDialog", showShowFreeCallDialog);
			return this;
		}

		public Editor setInitialLoadConvos(boolean isInitialLoadConvos){
			editor.putBoolean("isInitialLoadConvos", isInitialLoadConvos);
			return this;
		}

		public Editor setInitialLoadCallLog(boolean isInitialLoadCallLog){
			editor.putBoolean("isInitialLoadCallLog", isInitialLoadCallLog);
			return this;
		}

		public UserPrefs.Editor setInitialLoadCommunities(boolean isInitialLoadCommunities) {
			editor.putBoolean("isInitialLoadCommunities", isInitialLoadCommunities);
			return this;
		}

		public Editor setUseTabletMode(boolean useTabletMode) {
			editor.putBoolean("useTabletMode", useTabletMode);
			return this;
		}

		public Editor setSavedMemberFeatures(String jsonArrayMemberFeatures){
			editor.putString("memberFeatures", jsonArrayMemberFeatures);
			// Stamps the save time in the same batch, so the features string and its timestamp
			// persist on the same commit.
			setSavedMemberFeaturesTimeStamp(System.currentTimeMillis());
			return this;
		}

		/**
		 * Returns void, so it ends a setter chain; setSavedMemberFeatures already calls it.
		 */
		public void setSavedMemberFeaturesTimeStamp(long value){
			editor.putLong("memberFeaturesTimeStamp", value);
		}

		public Editor setInviteNumbersJsonString(String String) {
			editor.putString("inviteNumberJsonString", String);
			return this;
		}

		public Editor setInviteBannerSwitch(boolean inviteBanner) {
			editor.putBoolean("inviteBanner", inviteBanner);
			return this;
		}

	}

	/**
	 * Persisted as three separate booleans rather than one value; setNotification and
	 * getNotification hold the mapping between the two.
	 */
	public enum Notification {
		NONE,
		PUSH,
		FETCH,
		SMS
	}

	public enum Gender {
		/**
		 * The int codes are what searchGender stores, and 0 is the default used by
		 * getSearchGender.
		 */
		ALL(0), MALE(1), FEMALE(2);

		private final int gender;

		Gender(int gender) {
			this.gender = gender;
		}

		public int getGender() {
			return gender;
		}

        /**
         * Scans values() in order and returns null when no constant has the given code.
         */
        public static Gender findByValue(int value) {
			for (Gender gender : values()) {
				if (gender.getGender() == value) {
					return gender;
				}
			}

			return null;
		}
	}

	/** The network used to send texts. */
	public enum TextNetwork
	{
		/**
		 * These codes are what defaultTextNetwork stores; 0 is the getter's default and maps to
		 * NONE.
		 */
		NONE(0),
		TEXTPLUS(1),
		SMS(2);

		private final int textNetwork;

		TextNetwork(int textNetwork) {
			this.textNetwork = textNetwork;
		}

		public int getTextNetwork() {
			return textNetwork;
		}

		/**
		 * Scans the constants in order and returns null when no code matches, so callers of
		 * getDefaultTextNetwork must allow for a null result.
		 */
		public static TextNetwork findByValue(int value) {
			for (TextNetwork textNetwork: values()) {
				if (textNetwork.getTextNetwork() == value) {
					return textNetwork;
				}
			}
			return null;
		}
	}

}
