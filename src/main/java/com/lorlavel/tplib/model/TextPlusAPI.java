package com.lorlavel.tplib.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.billing.MemberFeature;
import com.lorlavel.tplib.model.billing.ServerOrder;
import com.lorlavel.tplib.model.internal.net.RemoteAPI;
import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.provider.BaseTextPlusProvider;
import com.lorlavel.tplib.provider.CallLog;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.provider.RatePlan;
import com.lorlavel.tplib.provider.TextPlusContacts;
import com.lorlavel.tplib.smslib.model.MediaModel;
import com.lorlavel.tplib.smslib.transaction.SmsTransaction;
import com.lorlavel.tplib.smslib.util.MmsUtil;
import com.lorlavel.tplib.smslib.util.SmsUtil;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.Pair;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.billing.BasePreferenceBillingActivity.CatalogEntry;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's one door to its servers and its cache. Server calls go through RemoteAPI and write
 * what the screens read back into the app's provider (conversations, posts, members, cached
 * profiles, call log, rates) or into UserPrefs (the member's own account); cached calls read the
 * provider. Every callback runs once, on the main thread.
 * <p>
 * Answers are read with RemoteResult: a failure is a missing answer or an HTTP status outside
 * 2xx, whose answer may name the reason under the key "error".
 */
public class TextPlusAPI {

    private static final String TAG = "TextPlusAPI";

    private static final long READY_TO_RATE_DELAY = 3L * 24 * 60 * 60 * 1000;

    public interface SimpleCallback {
        void callback(Boolean succeeded);
    }

    public interface DataCallback<T> {
        void callback(T data);
    }

    public interface CollectionCallback<T> {
        void callback(Collection<T> data);
    }

    public enum PostResult {
        SUCCESS, KICKED, FAILURE
    }

    public enum ValidateResult {
        SUCCESS, TOO_MANY_ATTEMPTS, INVALID_CODE, FAILURE
    }

    public enum CreateAliasResult {
        SUCCESS, MALFORMED_EMAIL, MALFORMED_PHONE, ALIAS_BELONGS_TO_OTHER, PHONE_IS_TPTN, DUPLICATE_ALIAS, FAILURE
    }

    public enum DeleteAliasResult {
        SUCCESS, FAILURE
    }

    public enum SendValidationResult {
        SUCCESS, FAILURE
    }

    public enum AcceptInvitationResult {
        SUCCESS, ALREADY_ACCEPTED, FAILURE
    }

    public enum UsernameCheckResult {
        SUCCESS, USERNAME_NOT_AVAILABLE, USERNAME_INVALID, FAILURE
    }

    public enum TransferAliasResult {
        SUCCESS, FAILURE
    }

    public enum ForgotPasswordResult {
        SUCCESS, USER_NOT_FOUND, USER_HAS_NO_EMAIL, FAILURE
    }

    /**
     * The SUCCESS* values, NO_TPTN and NO_VOICE all mean the account was made.
     */
    public enum RegistrationResult {
        SUCCESS, SUCCESS_PHONE_ALREADY_EXISTS, SUCCESS_MALFORMED_PHONE, NO_TPTN, NO_VOICE,
        USERNAME_NOT_AVAILABLE, USERNAME_INVALID, EMAIL_IN_USE, AGE_INVALID, FAILURE
    }

    /**
     * Why a member-to-member message is made: a number upgrade or a new registration.
     */
    public enum MtuType {
        TPTN_UPGRADE, TPTN_NEW_REGISTRATION
    }

    /**
     * A pending invitation: its conversation's member count, members and first message, and the
     * inviting member's nickname and handle.
     */
    public static class InvitationData {
        public final int groupCount;
        public final List<ChatMember> members;
        public final String message;
        public final String nickname;
        public final String handle;

        InvitationData(Group group, List<ChatMember> members) {
            this.groupCount = group.getMemberCount();
            this.members = members;
            this.message = group.getMessage();
            this.nickname = group.getNickname();
            this.handle = group.getHandle();
        }
    }

    public static class TptnRegionsAndAreas {
        public final List<TptnRegion> tptnRegions;
        public final String regionLabel;
        public final String areaLabel;

        TptnRegionsAndAreas(List<TptnRegion> tptnRegions, String regionLabel, String areaLabel) {
            this.tptnRegions = tptnRegions;
            this.regionLabel = regionLabel;
            this.areaLabel = areaLabel;
        }
    }

    /**
     * What the member shows on the profile; also stored in UserPrefs.
     */
    public static class UserPrivacyData {
        public final boolean displayMyCommunities;
        public final boolean displayAboutMe;
        public final boolean displayAge;
        public final boolean displayHomeTown;
        public final boolean displaySearchable;

        UserPrivacyData(RemoteResult result) {
            displayMyCommunities = result.boolValueForKey("displayMyCommunities");
            displayAboutMe = result.boolValueForKey("displayAboutMe");
            displayAge = result.boolValueForKey("displayAge");
            displayHomeTown = result.boolValueForKey("displayHomeTown");
            displaySearchable = result.boolValueForKey("displaySearchable");
        }
    }

    public static class AddMembersResultData {
        public enum AddMembersResult {
            SUCCESS, SUCCESS_WITH_INVALIDS, NO_LONGER_IN_CHAT, FAILURE
        }

        public final AddMembersResult result;
        public final int numSuccessful;
        public final List<String> invalids;

        AddMembersResultData(AddMembersResult result, int numSuccessful, List<String> invalids) {
            this.result = result;
            this.numSuccessful = numSuccessful;
            this.invalids = invalids;
        }
    }

    /**
     * For server calls whose answer nobody reads.
     */
    private static final RemoteAPI.Callback IGNORE_ANSWER = new RemoteAPI.Callback() {
        public void callback(RemoteResult result) {
        }
    };

    private final BaseApp app;
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Boolean> tptnNumbers = new HashMap<String, Boolean>();
    private Set<String> blockedMembers;
    private AdInfo adInfo;

    public TextPlusAPI(BaseApp app) {
        this.app = app;
    }

    /*-------------------------------------------------------------------------------------------
     * Helpers
     *-----------------------------------------------------------------------------------------*/

    private ContentResolver resolver() {
        return app.getContentResolver();
    }

    private UserPrefs prefs() {
        return app.getUserPrefs();
    }

    private void deliver(final SimpleCallback callback, final Boolean value) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    callback.callback(value);
                }
            });
        }
    }

    private <T> void deliver(final DataCallback<T> callback, final T value) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    callback.callback(value);
                }
            });
        }
    }

    private <T> void deliver(final CollectionCallback<T> callback, final Collection<T> value) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    callback.callback(value);
                }
            });
        }
    }

    private static boolean succeeded(RemoteResult result) {
        return result != null && result.wasDataParsed()
                && result.getHttpResponseCode() >= 200 && result.getHttpResponseCode() < 300;
    }

    /**
     * The constant named by a failed answer's "error" key, or the fallback.
     */
    private static <E extends Enum<E>> E failure(RemoteResult result, Class<E> type, E fallback) {
        return named(result, "error", type, fallback);
    }

    /**
     * The constant that the answer's value under the key names, or the fallback.
     */
    private static <E extends Enum<E>> E named(RemoteResult result, String key, Class<E> type, E fallback) {
        String name = result == null ? "" : result.valueForKey(key);
        for (E value : type.getEnumConstants()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return fallback;
    }

    private void simpleCall(RemoteAPI request, SimpleCallback callback) {
        request.call(simpleAnswer(callback));
    }

    private static List<Map<String, Object>> group(RemoteResult result, String key) {
        List<Map<String, Object>> group = result.groupForKey(key);
        return group == null ? new ArrayList<Map<String, Object>>() : group;
    }

    private RemoteAPI billingRequest(String method) {
        RemoteAPI request = new RemoteAPI(app, method);
        request.useOAuthToken = true;
        request.useBillingServer = true;
        return request;
    }

    private RemoteAPI tptnRequest(String method) {
        RemoteAPI request = new RemoteAPI(app, method);
        request.useTPTNHost = true;
        return request;
    }

    private String phoneString(Phonenumber.PhoneNumber phone) {
        return PhoneUtils.getApiPhoneNumberString(phoneUtil, phone, prefs().getServerAddressBookCountryCode());
    }

    private Phonenumber.PhoneNumber parsePhone(String phone) {
        return PhoneUtils.parsePhoneNumber(phoneUtil, phone, prefs().getServerAddressBookCountryCode());
    }

    private void addAlias(LorlavelMember member, String type, String alias) {
        if (TextPlusContacts.Aliases.TYPE_PHONE.equals(type)) {
            member.addPhoneAlias(parsePhone(alias));
        } else if (TextPlusContacts.Aliases.TYPE_EMAIL.equals(type)) {
            member.addEmailAlias(EmailAddress.parse(alias));
        }
    }

    /**
     * Selection arguments; SQLite binds no null, and a missing value matches no row as "".
     */
    private static String[] args(String... args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                args[i] = "";
            }
        }
        return args;
    }

    private int count(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = resolver().query(uri, new String[] { "_id" }, selection, selectionArgs, null);
            return cursor == null ? 0 : cursor.getCount();
        } catch (RuntimeException e) {
            Log.w(TAG, "Couldn't count " + uri, e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The first value of the column in the given order, or null.
     */
    private Long firstLong(Uri uri, String column, String selection, String[] selectionArgs, String order) {
        Cursor cursor = null;
        try {
            cursor = resolver().query(uri, new String[] { column }, selection, selectionArgs, order);
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "Couldn't read " + uri, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /*-------------------------------------------------------------------------------------------
     * Account
     *-----------------------------------------------------------------------------------------*/

    /**
     * Logs a member in with a username, email or phone and a password, through the encrypted
     * connect call, which stores the answer's "token"; the answer is then saved as the member's
     * settings (RemoteAPI.saveSettings reads memberId, username, nickname, memberType, email,
     * phone, city, tptnPhoneNumber, tptnCountryCode, tptnNotAssigned, voiceEnabled,
     * smsNotificationSetting), and its group "aliases" as the member's aliases (see getAllAliases).
     */
    public void login(String login, String password, final SimpleCallback callback) {
        new RemoteAPI(app, "eRegisterDevice")
                .addParam("login", login)
                .addParam("password", password)
                .addParam("devver", app.getVersionName())
                .connectAndCallMethod(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        boolean success = succeeded(result) && !TextUtils.isEmpty(result.valueForKey("memberId"));
                        if (success) {
                            if (!TextUtils.equals(prefs().getMemberId(), result.valueForKey("memberId"))) {
                                clearMemberCache();
                            }
                            RemoteAPI.saveSettings(app, result.getResult());
                            saveAliases(result);
                        }
                        deliver(callback, success);
                    }
                });
    }

    /**
     * Server "logout"; reads "token" (the device's new token) and "memberType". The member's
     * account data and cached conversations, profiles and calls are cleared.
     */
    public void logout(final SimpleCallback callback) {
        new RemoteAPI(app, "logout").call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                boolean success = succeeded(result);
                if (success) {
                    String token = result.valueForKey("token");
                    String memberType = result.valueForKey("memberType");
                    UserPrefs.Editor editor = prefs().edit();
                    if (!TextUtils.isEmpty(token)) {
                        editor.setToken(token);
                    }
                    editor.setMemberType(TextUtils.isEmpty(memberType) ? null : memberType)
                            .setMemberId(null)
                            .setUsername(null)
                            .setNickname(null)
                            .setEmail(null)
                            .setPhone(null)
                            .setTptnPhoneNumber(null)
                            .setAvatarURL(null)
                            .setValidatedPhones(null)
                            .setNonValidatedPhones(null)
                            .setValidatedEmails(null)
                            .setNonValidatedEmails(null)
                            .setVoiceEnabled(false)
                            .setBalance(0)
                            .setLastCallLogSync(0)
                            .setOAuthAccessToken(null)
                            .setOAuthRefreshToken(null)
                            .setOAuthTokenValidTime(0)
                            .setLastRequestOAuthTokenTime(0)
                            .commit();
                    clearMemberCache();
                    app.stopVoiceService();
                }
                deliver(callback, success);
            }
        });
    }

    private void clearMemberCache() {
        ContentResolver resolver = resolver();
        for (ChatLog.ConvoType type : ChatLog.ConvoType.values()) {
            resolver.delete(ChatLog.Groups.buildConvoUri(type), null, null);
            resolver.delete(ChatLog.Posts.buildChatUri(type), null, null);
            resolver.delete(ChatLog.Members.buildMembersUri(type), null, null);
        }
        resolver.delete(TextPlusContacts.Contacts.CONTENT_URI, null, null);
        resolver.delete(TextPlusContacts.Aliases.CONTENT_URI, null, null);
        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        synchronized (this) {
            blockedMembers = null;
        }
    }

    /**
     * Server "register" (POST); reads "token", the settings keys and aliases of login, and
     * "status" for a variant of success (a RegistrationResult name; none means SUCCESS). Failures
     * name a RegistrationResult in "error".
     */
    public void fullRegistration(String alias, String aliasType, String aliasCode, String password,
                                 final TimeInterval birthDate, final String gender, String countryCode, String nickname,
                                 final boolean newFriendNotification, boolean getTptn, boolean enrollVoice,
                                 final DataCallback<RegistrationResult> callback) {
        new RemoteAPI(app, "register")
                .addParam("alias", alias)
                .addParam("aliasType", aliasType)
                .addParam("aliasCode", aliasCode)
                .addParam("password", password)
                .addParam("dob", birthDate.getMillis())
                .addParam("gender", gender)
                .addParam("country", countryCode)
                .addParam("nickname", nickname)
                .addParam("newFriendNotification", newFriendNotification)
                .addParam("getTptn", getTptn)
                .addParam("enrollVoice", enrollVoice)
                .callPost(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        if (succeeded(result)) {
                            String token = result.valueForKey("token");
                            if (!TextUtils.isEmpty(token)) {
                                prefs().edit().setToken(token).commit();
                            }
                            RemoteAPI.saveSettings(app, result.getResult());
                            saveAliases(result);
                            prefs().edit()
                                    .setDOB(birthDate)
                                    .setGender(gender)
                                    .setNewFacebookFriendNotificationSwitch(newFriendNotification)
                                    .commit();
                            deliver(callback, named(result, "status", RegistrationResult.class, RegistrationResult.SUCCESS));
                        } else {
                            deliver(callback, failure(result, RegistrationResult.class, RegistrationResult.FAILURE));
                        }
                    }
                });
    }

    /**
     * Server "forgotPassword"; failures name USER_NOT_FOUND or USER_HAS_NO_EMAIL in "error".
     */
    public void forgotPassword(String login, final DataCallback<ForgotPasswordResult> callback) {
        new RemoteAPI(app, "forgotPassword").addParam("login", login).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                deliver(callback, succeeded(result) ? ForgotPasswordResult.SUCCESS
                        : failure(result, ForgotPasswordResult.class, ForgotPasswordResult.FAILURE));
            }
        });
    }

    /**
     * Server "changePassword" (POST); reads no keys.
     */
    public void changePassword(String password, SimpleCallback callback) {
        RemoteAPI request = new RemoteAPI(app, "changePassword").addParam("password", password);
        request.callPost(simpleAnswer(callback));
    }

    private RemoteAPI.Callback simpleAnswer(final SimpleCallback callback) {
        return new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                deliver(callback, succeeded(result));
            }
        };
    }

    /**
     * Server "checkUsername"; reads "available". A refused name has "error" USERNAME_INVALID.
     */
    public void checkUsernameAvailable(String username, final DataCallback<UsernameCheckResult> callback) {
        new RemoteAPI(app, "checkUsername").addParam("username", username).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    deliver(callback, result.boolValueForKey("available") ? UsernameCheckResult.SUCCESS
                            : UsernameCheckResult.USERNAME_NOT_AVAILABLE);
                } else {
                    deliver(callback, failure(result, UsernameCheckResult.class, UsernameCheckResult.FAILURE));
                }
            }
        });
    }

    /*-------------------------------------------------------------------------------------------
     * Aliases
     *-----------------------------------------------------------------------------------------*/

    private String aliasString(String alias, String type) {
        if ("PHONE".equals(type)) {
            String phone = PhoneUtils.getPhoneNumberString(phoneUtil, alias, prefs().getAddressBookCountryCode());
            return TextUtils.isEmpty(phone) ? alias : phone;
        }
        return alias;
    }

    private void addPendingAlias(String alias, String type) {
        if ("PHONE".equals(type)) {
            prefs().edit().addNonValidatedPhone(aliasString(alias, type)).commit();
        } else if ("EMAIL".equals(type)) {
            prefs().edit().addNonValidatedEmail(alias).commit();
        }
    }

    private void removeAlias(String alias, String type) {
        String value = aliasString(alias, type);
        if ("PHONE".equals(type)) {
            prefs().edit().removeNonValidatedPhone(value).commit();
            prefs().edit().removeValidatedPhone(value).commit();
        } else if ("EMAIL".equals(type)) {
            prefs().edit().removeNonValidatedEmail(value).commit();
            prefs().edit().removeValidatedEmail(value).commit();
        }
    }

    /**
     * Server "createAlias"; failures name a CreateAliasResult in "error". The alias is kept as
     * unverified in UserPrefs.
     */
    public void createAlias(final String alias, final String type, boolean sendVerification,
                            final DataCallback<CreateAliasResult> callback) {
        new RemoteAPI(app, "createAlias")
                .addParam("alias", alias)
                .addParam("type", type)
                .addParam("sendVerification", sendVerification)
                .call(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        if (succeeded(result)) {
                            addPendingAlias(alias, type);
                            deliver(callback, CreateAliasResult.SUCCESS);
                        } else {
                            deliver(callback, failure(result, CreateAliasResult.class, CreateAliasResult.FAILURE));
                        }
                    }
                });
    }

    /**
     * Server "transferAlias": moves an alias that another account holds to this member; reads no
     * keys.
     */
    public void transferAlias(final String alias, final String type, boolean sendVerification,
                              final DataCallback<TransferAliasResult> callback) {
        new RemoteAPI(app, "transferAlias")
                .addParam("alias", alias)
                .addParam("type", type)
                .addParam("sendVerification", sendVerification)
                .call(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        if (succeeded(result)) {
                            addPendingAlias(alias, type);
                        }
                        deliver(callback, succeeded(result) ? TransferAliasResult.SUCCESS : TransferAliasResult.FAILURE);
                    }
                });
    }

    private RemoteAPI.Callback validateAnswer(final String alias, final String type, final boolean store,
                                              final DataCallback<ValidateResult> callback) {
        return new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    if (store) {
                        removeAlias(alias, type);
                        String value = aliasString(alias, type);
                        if ("PHONE".equals(type)) {
                            prefs().edit().addValidatedPhone(value).commit();
                        } else if ("EMAIL".equals(type)) {
                            prefs().edit().addValidatedEmail(value).commit();
                        }
                    }
                    deliver(callback, ValidateResult.SUCCESS);
                } else {
                    deliver(callback, failure(result, ValidateResult.class, ValidateResult.FAILURE));
                }
            }
        };
    }

    /**
     * Server "validateAlias": verifies an alias of the member with its code; failures name
     * TOO_MANY_ATTEMPTS or INVALID_CODE in "error".
     */
    public void validateAlias(String alias, String type, String code, DataCallback<ValidateResult> callback) {
        new RemoteAPI(app, "validateAlias")
                .addParam("alias", alias)
                .addParam("type", type)
                .addParam("code", code)
                .call(validateAnswer(alias, type, true, callback));
    }

    /**
     * Server "checkSMSCode": checks the code sent to a phone before registration; failures as for
     * validateAlias.
     */
    public void checkSMSCode(String phone, String code, DataCallback<ValidateResult> callback) {
        new RemoteAPI(app, "checkSMSCode")
                .addParam("phone", phone)
                .addParam("code", code)
                .call(validateAnswer(phone, "PHONE", false, callback));
    }

    /**
     * Server "sendValidation": sends the alias a new code or email; reads no keys.
     */
    public void sendValidation(String alias, String type, final DataCallback<SendValidationResult> callback) {
        new RemoteAPI(app, "sendValidation")
                .addParam("alias", alias)
                .addParam("type", type)
                .call(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        deliver(callback, succeeded(result) ? SendValidationResult.SUCCESS : SendValidationResult.FAILURE);
                    }
                });
    }

    /**
     * Server "deleteAlias"; reads no keys.
     */
    public void deleteAlias(final String alias, final String type, final DataCallback<DeleteAliasResult> callback) {
        new RemoteAPI(app, "deleteAlias")
                .addParam("alias", alias)
                .addParam("type", type)
                .call(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        if (succeeded(result)) {
                            removeAlias(alias, type);
                            deliver(callback, DeleteAliasResult.SUCCESS);
                        } else {
                            deliver(callback, DeleteAliasResult.FAILURE);
                        }
                    }
                });
    }

    /**
     * Server "deleteAllAliases"; reads no keys.
     */
    public void deleteAllAliases(final SimpleCallback callback) {
        new RemoteAPI(app, "deleteAllAliases").call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    prefs().edit()
                            .setValidatedPhones(null)
                            .setNonValidatedPhones(null)
                            .setValidatedEmails(null)
                            .setNonValidatedEmails(null)
                            .commit();
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /**
     * Server "getAliases"; reads the group "aliases" of elements with "type" (PHONE or EMAIL),
     * "value" and "verified", and stores them in UserPrefs.
     */
    public void getAllAliases(final SimpleCallback callback) {
        new RemoteAPI(app, "getAliases").call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    saveAliases(result);
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /**
     * Stores the answer's group "aliases" (as getAliases gives it) in UserPrefs.
     */
    private void saveAliases(RemoteResult result) {
        List<String> phones = new ArrayList<String>();
        List<String> pendingPhones = new ArrayList<String>();
        List<String> emails = new ArrayList<String>();
        List<String> pendingEmails = new ArrayList<String>();
        for (Map<String, Object> alias : group(result, "aliases")) {
            String type = RemoteResult.valueForKey(alias, "type");
            String value = aliasString(RemoteResult.valueForKey(alias, "value"), type);
            boolean verified = RemoteResult.boolValueForKey(alias, "verified");
            if ("PHONE".equals(type)) {
                (verified ? phones : pendingPhones).add(value);
            } else if ("EMAIL".equals(type)) {
                (verified ? emails : pendingEmails).add(value);
            }
        }
        prefs().edit()
                .setValidatedPhones(phones)
                .setNonValidatedPhones(pendingPhones)
                .setValidatedEmails(emails)
                .setNonValidatedEmails(pendingEmails)
                .commit();
    }

    /*-------------------------------------------------------------------------------------------
     * Own profile and settings
     *-----------------------------------------------------------------------------------------*/

    /**
     * Server "updateProfile" with "firstName" and "lastName"; reads no keys.
     */
    public void updateNickname(final String firstName, final String lastName, final SimpleCallback callback) {
        new RemoteAPI(app, "updateProfile")
                .addParam("firstName", firstName)
                .addParam("lastName", lastName)
                .call(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        if (succeeded(result)) {
                            prefs().edit().setNickname(firstName + " " + lastName).commit();
                        }
                        deliver(callback, succeeded(result));
                    }
                });
    }

    /**
     * Server "updateProfile" with "gender"; reads no keys.
     */
    public void updateGender(final String gender, final SimpleCallback callback) {
        new RemoteAPI(app, "updateProfile").addParam("gender", gender).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    prefs().edit().setGender(gender).commit();
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /**
     * Server "updateProfile" with "dob" (milliseconds); reads no keys.
     */
    public void updateDOB(final TimeInterval birthDate, final SimpleCallback callback) {
        new RemoteAPI(app, "updateProfile").addParam("dob", birthDate.getMillis()).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    prefs().edit().setDOB(birthDate).commit();
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /**
     * Server "updateProfile" with "city", "zip" and "country"; reads no keys.
     */
    public void updateLocation(final String city, final String zip, final String country, final SimpleCallback callback) {
        new RemoteAPI(app, "updateProfile")
                .addParam("city", city)
                .addParam("zip", zip)
                .addParam("country", country)
                .call(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        if (succeeded(result)) {
                            prefs().edit().setCity(city).setPostalCode(zip).setCountryCode(country).commit();
                        }
                        deliver(callback, succeeded(result));
                    }
                });
    }

    /**
     * Media server "uploadAvatar": the picture as a JPEG file upload; reads no keys. The callback
     * gets null when no server answered and false when the upload was refused.
     */
    public void uploadAvatar(Bitmap bitmap, final SimpleCallback callback) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new RemoteAPI(app, "uploadAvatar", true).callMediaUploadMethod(false, "avatar.jpg", jpeg.toByteArray(), "image/jpeg",
                new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        deliver(callback, result == null ? null : succeeded(result));
                    }
                });
    }

    /**
     * Server "getPreferences"; reads "balance", "displayMyCommunities", "displayAboutMe",
     * "displayAge", "displayHomeTown", "displaySearchable", "autoNativeSync",
     * "newFriendNotification" and the ad settings that AdInfo reads.
     */
    public void getPreferences(final DataCallback<UserPrivacyData> callback) {
        new RemoteAPI(app, "getPreferences").call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    UserPrivacyData data = new UserPrivacyData(result);
                    prefs().edit()
                            .setBalance(result.floatValueForKey("balance"))
                            .setDisplayMyCommunities(data.displayMyCommunities)
                            .setDisplayAboutMe(data.displayAboutMe)
                            .setDisplayAge(data.displayAge)
                            .setDisplayHomeTown(data.displayHomeTown)
                            .setDisplaySearchable(data.displaySearchable)
                            .setAutoNativeSync(result.boolValueForKey("autoNativeSync"))
                            .setNewFacebookFriendNotificationSwitch(result.boolValueForKey("newFriendNotification"))
                            .commit();
                    synchronized (TextPlusAPI.this) {
                        adInfo = new AdInfo(app, result.getResult());
                    }
                    deliver(callback, data);
                } else {
                    deliver(callback, (UserPrivacyData) null);
                }
            }
        });
    }

    /**
     * Server "setMessagingPreferences" with the preference's "name" and "value"; reads no keys.
     */
    public void setMessagingPreferences(String name, boolean value, SimpleCallback callback) {
        simpleCall(new RemoteAPI(app, "setMessagingPreferences").addParam("name", name).addParam("value", value), callback);
    }

    /**
     * Server "updateContactSettings" with "autoNativeSync"; reads no keys.
     */
    public void updateAutoNativeContactSync(final boolean autoNativeSync, final SimpleCallback callback) {
        new RemoteAPI(app, "updateContactSettings").addParam("autoNativeSync", autoNativeSync).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    prefs().edit().setAutoNativeSync(autoNativeSync).commit();
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /**
     * Server "updateContactSettings" with "autoNativeSync" and "newFriendNotification"; reads no
     * keys.
     */
    public void updateAutoSyncAndFacebookNotification(final boolean autoNativeSync, final boolean newFriendNotification,
                                                       final SimpleCallback callback) {
        new RemoteAPI(app, "updateContactSettings")
                .addParam("autoNativeSync", autoNativeSync)
                .addParam("newFriendNotification", newFriendNotification)
                .call(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        if (succeeded(result)) {
                            prefs().edit()
                                    .setAutoNativeSync(autoNativeSync)
                                    .setNewFacebookFriendNotificationSwitch(newFriendNotification)
                                    .commit();
                        }
                        deliver(callback, succeeded(result));
                    }
                });
    }

    /**
     * Server "registerPushDevice" with the push "pushId" and "pushType" (gcm or adm); reads no
     * keys.
     */
    public void registerPushDevice(String registrationId, SimpleCallback callback) {
        simpleCall(new RemoteAPI(app, "registerPushDevice")
                .addParam("pushId", registrationId)
                .addParam("pushType", app.supportsGcm() ? "gcm" : "adm"), callback);
    }

    /**
     * Server "unregisterPushDevice" with "pushId"; reads no keys.
     */
    public void unregisterPushDevice(String registrationId, SimpleCallback callback) {
        simpleCall(new RemoteAPI(app, "unregisterPushDevice").addParam("pushId", registrationId), callback);
    }

    public synchronized AdInfo getAdInfo() {
        if (adInfo == null) {
            adInfo = new AdInfo(app);
        }
        return adInfo;
    }

    /**
     * Whether to ask for an app rating: a few days after this was first asked.
     */
    public boolean isReadyToRate() {
        long rateDate = prefs().getRateDate();
        if (rateDate < 0) {
            prefs().edit().setRateDate(System.currentTimeMillis()).commit();
            return false;
        }
        return System.currentTimeMillis() - rateDate >= READY_TO_RATE_DELAY;
    }

    /**
     * Server "reportAnalytics" (POST) with "data"; reads no keys.
     */
    public void reportAnalytics(String data, SimpleCallback callback) {
        new RemoteAPI(app, "reportAnalytics").addParam("data", data).callPost(simpleAnswer(callback));
    }

    /**
     * Server "logLocation" (POST): the device's location for the ad partner; reads no keys.
     */
    public void factualGeopulseLogger(String accountId, String latitude, String longitude, String userId, String gender,
                                      String age, String adId, String timestamp) {
        new RemoteAPI(app, "logLocation")
                .addParam("accountId", accountId)
                .addParam("latitude", latitude)
                .addParam("longitude", longitude)
                .addParam("userId", userId)
                .addParam("gender", gender)
                .addParam("age", age)
                .addParam("adId", adId)
                .addParam("timestamp", timestamp)
                .callPost(IGNORE_ANSWER);
    }

    /*-------------------------------------------------------------------------------------------
     * Member profiles
     *-----------------------------------------------------------------------------------------*/

    private LorlavelMember queryCachedMember(String selection, String[] selectionArgs) {
        LorlavelMember member = null;
        Cursor cursor = resolver().query(TextPlusContacts.Contacts.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    member = LorlavelMember.fromCursor(app, phoneUtil, cursor);
                }
            } finally {
                cursor.close();
            }
        }
        if (member != null && !TextUtils.isEmpty(member.getMemberId())) {
            cursor = resolver().query(TextPlusContacts.Aliases.buildMemberUri(member.getMemberId()), null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String type = cursor.getString(cursor.getColumnIndex(TextPlusContacts.Aliases.ALIAS_TYPE));
                        addAlias(member, type, cursor.getString(cursor.getColumnIndex(TextPlusContacts.Aliases.ALIAS)));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return member;
    }

    /**
     * Writes the member into the profile cache. The address-book link and the new-friend flag are
     * this device's own, so a cached row keeps them.
     */
    private void cacheMember(LorlavelMember member) {
        ContentValues values = member.getContentValues(app);
        LorlavelMember cached = queryCachedMember("memberId=?", args(member.getMemberId()));
        if (cached != null) {
            if (TextUtils.isEmpty(member.getLookupKey()) && !TextUtils.isEmpty(cached.getLookupKey())) {
                values.put("lookup", cached.getLookupKey());
                values.put("contactId", cached.getContactId());
            }
            if (TextUtils.isEmpty(member.getDisplayName()) && !TextUtils.isEmpty(cached.getDisplayName())) {
                values.put("display_name", cached.getDisplayName());
            }
            values.put("new", cached.isNew() || member.isNew() ? 1 : 0);
        }
        resolver().insert(TextPlusContacts.Contacts.CONTENT_URI, values);

        if (member.getPhoneAliases() != null || member.getEmailAliases() != null) {
            resolver().delete(TextPlusContacts.Aliases.buildMemberUri(member.getMemberId()), null, null);
            List<ContentValues> aliases = new ArrayList<ContentValues>();
            if (member.getPhoneAliases() != null) {
                for (Phonenumber.PhoneNumber phone : member.getPhoneAliases()) {
                    aliases.add(aliasValues(member.getMemberId(), TextPlusContacts.Aliases.TYPE_PHONE, phoneString(phone)));
                }
            }
            if (member.getEmailAliases() != null) {
                for (EmailAddress email : member.getEmailAliases()) {
                    aliases.add(aliasValues(member.getMemberId(), TextPlusContacts.Aliases.TYPE_EMAIL, email.toString()));
                }
            }
            resolver().bulkInsert(TextPlusContacts.Aliases.CONTENT_URI, aliases.toArray(new ContentValues[aliases.size()]));
        }

        synchronized (this) {
            if (blockedMembers != null) {
                if (member.isBlocked()) {
                    blockedMembers.add(member.getMemberId());
                } else {
                    blockedMembers.remove(member.getMemberId());
                }
            }
        }
    }

    private static ContentValues aliasValues(String memberId, String type, String alias) {
        ContentValues values = new ContentValues();
        values.put(TextPlusContacts.Aliases.MEMBER_ID, memberId);
        values.put(TextPlusContacts.Aliases.ALIAS_TYPE, type);
        values.put(TextPlusContacts.Aliases.ALIAS, alias);
        return values;
    }

    public LorlavelMember getCachedLorlavelMember(String memberId) {
        return TextUtils.isEmpty(memberId) ? null : queryCachedMember("memberId=?", args(memberId));
    }

    /**
     * Answers at once: the compose screen reads the members it fills in here before it binds its
     * rows.
     */
    public void getCachedLorlavelMember(String memberId, DataCallback<LorlavelMember> callback) {
        callback.callback(getCachedLorlavelMember(memberId));
    }

    public void getCachedLorlavelMember(ChatMember member, DataCallback<LorlavelMember> callback) {
        LorlavelMember cached = getCachedLorlavelMember(member.getMemberId());
        if (cached == null) {
            cached = getCachedLorlavelMember(member.getUsername(), member.getPhone(), null);
        }
        deliver(callback, cached);
    }

    /**
     * The cached member with any of the given username, phone (or number) and email.
     */
    public LorlavelMember getCachedLorlavelMember(Username username, Phonenumber.PhoneNumber phone, EmailAddress email) {
        List<String> clauses = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        if (username != null) {
            clauses.add("username=?");
            values.add(username.getUsername());
        }
        if (phone != null) {
            clauses.add("phone=? OR tptn=?");
            values.add(Objects.toString(phoneString(phone)));
            values.add(Objects.toString(phoneString(phone)));
        }
        if (email != null) {
            clauses.add("email=?");
            values.add(email.toString());
        }
        if (clauses.isEmpty()) {
            return null;
        }
        return queryCachedMember(TextUtils.join(" OR ", clauses), values.toArray(new String[values.size()]));
    }

    public void getCachedLorlavelMember(Username username, Phonenumber.PhoneNumber phone, EmailAddress email,
                                        DataCallback<LorlavelMember> callback) {
        deliver(callback, getCachedLorlavelMember(username, phone, email));
    }

    public LorlavelMember getCachedLorlavelMemberByLookup(String lookupKey) {
        return TextUtils.isEmpty(lookupKey) ? null : queryCachedMember("lookup=?", args(lookupKey));
    }

    public void getCachedLorlavelMemberByLookup(String lookupKey, DataCallback<LorlavelMember> callback) {
        deliver(callback, getCachedLorlavelMemberByLookup(lookupKey));
    }

    private RemoteAPI.Callback memberAnswer(final DataCallback<LorlavelMember> callback) {
        return new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                LorlavelMember member = null;
                Map<String, Object> properties = succeeded(result) ? result.pairsForKey("member") : null;
                if (properties != null) {
                    member = new LorlavelMember(app, phoneUtil, properties);
                    for (Map<String, Object> alias : group(result, "aliases")) {
                        addAlias(member, RemoteResult.valueForKey(alias, "type"), RemoteResult.valueForKey(alias, "value"));
                    }
                    if (TextUtils.isEmpty(member.getMemberId())) {
                        member = null;
                    } else {
                        cacheMember(member);
                        if (member.getMemberId().equals(prefs().getMemberId())) {
                            saveOwnProfile(member, properties);
                        }
                        LorlavelMember cached = getCachedLorlavelMember(member.getMemberId());
                        member = cached != null ? cached : member;
                    }
                }
                deliver(callback, member);
            }
        };
    }

    private void saveOwnProfile(LorlavelMember member, Map<String, Object> properties) {
        UserPrefs.Editor editor = prefs().edit()
                .setNickname(member.getNickname())
                .setAvatarURL(member.getAvatarURL())
                .setGender(member.getGender())
                .setCity(member.getCity())
                .setPostalCode(member.getZip())
                .setCountryCode(member.getCountry())
                .setAboutMe(member.getAboutMe());
        long dob = RemoteResult.longValueForKey(properties, "dob");
        if (dob != 0) {
            editor.setDOB(new TimeInterval(dob));
        }
        editor.commit();
    }

    /**
     * Server "getMember" with any of "memberId", "username", "phone", "email", "tptn" and "alias";
     * reads the element "member" (the keys of LorlavelMember: id, username, nickname, phone,
     * tptnPhoneNumber, avatarUrl, email, age, gender, zip, country, city, aboutMe, TP, VP,
     * isBlocked, addressBookId, and dob for the member's own profile) and the group "aliases" of
     * elements with "type" and "value". The member is cached; a missing member gives null.
     */
    public void getLorlavelMember(String memberId, Username username, Phonenumber.PhoneNumber phone, EmailAddress email,
                                  Phonenumber.PhoneNumber tptn, DataCallback<LorlavelMember> callback) {
        if (TextUtils.isEmpty(memberId) && username == null && phone == null && email == null && tptn == null) {
            deliver(callback, (LorlavelMember) null);
            return;
        }
        new RemoteAPI(app, "getMember")
                .addParam("memberId", TextUtils.isEmpty(memberId) ? null : memberId)
                .addParam("username", username == null ? null : username.getUsername())
                .addParam("phone", phoneString(phone))
                .addParam("email", email == null ? null : email.toString())
                .addParam("tptn", phoneString(tptn))
                .call(memberAnswer(callback));
    }

    public void getLorlavelMember(String memberId, DataCallback<LorlavelMember> callback) {
        getLorlavelMember(memberId, null, null, null, null, callback);
    }

    public void getLorlavelMember(ChatMember member, DataCallback<LorlavelMember> callback) {
        getLorlavelMember(member.getMemberId(), member.getUsername(), member.getPhone(), null, null, callback);
    }

    /**
     * Server "getMember" with "alias" (a phone number, email or username); answer as above.
     */
    public void getLorlavelMemberByAlias(String alias, DataCallback<LorlavelMember> callback) {
        if (TextUtils.isEmpty(alias)) {
            deliver(callback, (LorlavelMember) null);
            return;
        }
        new RemoteAPI(app, "getMember").addParam("alias", alias).call(memberAnswer(callback));
    }

    /**
     * Caches the member as given and tells server "updateFriend" its address-book link
     * ("memberId", "addressBookId", "lookup"); reads no keys.
     */
    public void updateLorlavelMember(LorlavelMember member) {
        if (TextUtils.isEmpty(member.getMemberId())) {
            return;
        }
        cacheMember(member);
        new RemoteAPI(app, "updateFriend")
                .addParam("memberId", member.getMemberId())
                .addParam("addressBookId", member.getContactId())
                .addParam("lookup", member.getLookupKey())
                .call(IGNORE_ANSWER);
    }

    public boolean isMemberBlocked(String memberId) {
        if (TextUtils.isEmpty(memberId)) {
            return false;
        }
        synchronized (this) {
            if (blockedMembers == null) {
                blockedMembers = new HashSet<String>();
                Cursor cursor = resolver().query(TextPlusContacts.Contacts.CONTENT_URI, new String[] { "memberId" },
                        "blocked=1", null, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            blockedMembers.add(cursor.getString(0));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return blockedMembers.contains(memberId);
        }
    }

    /**
     * Server "setBlocked" with "memberId" and "blocked"; reads no keys.
     */
    public void setMemberBlocked(final String memberId, final boolean blocked, final SimpleCallback callback) {
        new RemoteAPI(app, "setBlocked")
                .addParam("memberId", memberId)
                .addParam("blocked", blocked)
                .call(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        if (succeeded(result)) {
                            LorlavelMember member = getCachedLorlavelMember(memberId);
                            if (member == null) {
                                member = new LorlavelMember(memberId, blocked);
                            }
                            member.setBlocked(blocked);
                            isMemberBlocked(memberId);
                            cacheMember(member);
                        }
                        deliver(callback, succeeded(result));
                    }
                });
    }

    /**
     * Server "isBlockedBy" with "memberId"; reads "blocked": whether that member blocked this one.
     */
    public void isSelfBlockedBy(String memberId, final DataCallback<Boolean> callback) {
        new RemoteAPI(app, "isBlockedBy").addParam("memberId", memberId).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                deliver(callback, succeeded(result) ? Boolean.valueOf(result.boolValueForKey("blocked")) : null);
            }
        });
    }

    private static final String FRIEND = "lookup IS NOT NULL AND lookup<>''";

    public void getNewFriendCount(DataCallback<Integer> callback) {
        deliver(callback, count(TextPlusContacts.Contacts.CONTENT_URI, FRIEND + " AND new=1", null));
    }

    public void setFriendsOld() {
        ContentValues values = new ContentValues();
        values.put(TextPlusContacts.Contacts.NEW, 0);
        resolver().update(TextPlusContacts.Contacts.CONTENT_URI, values, "new=1", null);
    }

    private SharedPreferences flaggedPictures() {
        return app.getSharedPreferences("flaggedPictures", Context.MODE_PRIVATE);
    }

    public boolean isPictureUrlFlagged(String url) {
        return !TextUtils.isEmpty(url) && flaggedPictures().getBoolean(url, false);
    }

    private RemoteAPI.Callback flagAnswer(final String url, final SimpleCallback callback) {
        return new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result) && !TextUtils.isEmpty(url)) {
                    flaggedPictures().edit().putBoolean(url, true).apply();
                }
                deliver(callback, succeeded(result));
            }
        };
    }

    /**
     * Server "flagPicture" for a member's avatar: "memberId", "contactId", "url", "flagType",
     * "detail"; reads no keys. The picture is hidden from then on.
     */
    public void flagAvatar(String memberId, long contactId, String url, String flagType, String detail,
                           SimpleCallback callback) {
        new RemoteAPI(app, "flagPicture")
                .addParam("memberId", memberId)
                .addParam("contactId", contactId)
                .addParam("url", url)
                .addParam("flagType", flagType)
                .addParam("detail", detail)
                .call(flagAnswer(url, callback));
    }

    /**
     * Server "flagPicture" for a picture posted in a conversation: "url", "flagType", "detail".
     */
    public void flagConvoPicMsg(String url, String flagType, String detail, SimpleCallback callback) {
        new RemoteAPI(app, "flagPicture")
                .addParam("url", url)
                .addParam("flagType", flagType)
                .addParam("detail", detail)
                .call(flagAnswer(url, callback));
    }

    /*-------------------------------------------------------------------------------------------
     * Conversations
     *-----------------------------------------------------------------------------------------*/

    private List<Group> queryGroups(Uri uri, String selection, String[] selectionArgs, String order) {
        List<Group> groups = new ArrayList<Group>();
        Cursor cursor = resolver().query(uri, null, selection, selectionArgs, order);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    groups.add(Group.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return groups;
    }

    private Group cachedGroup(ChatLog.ConvoType type, String convoId) {
        List<Group> groups = queryGroups(ChatLog.Groups.buildConvoUri(type, convoId), null, null, null);
        return groups.isEmpty() ? null : groups.get(0);
    }

    private void saveGroup(ChatLog.ConvoType type, Group group, boolean cached) {
        if (cached) {
            resolver().update(ChatLog.Groups.buildConvoUri(type, group.getConvoId()), group.getContentValues(), null, null);
        } else {
            resolver().insert(ChatLog.Groups.buildConvoUri(type), group.getContentValues());
        }
    }

    private void deleteConvo(ChatLog.ConvoType type, String convoId) {
        resolver().delete(ChatLog.Groups.buildConvoUri(type, convoId), null, null);
        resolver().delete(ChatLog.Posts.buildChatUri(type, convoId), null, null);
        resolver().delete(ChatLog.Members.buildMembersUri(type, convoId), null, null);
    }

    public List<Group> getCachedConversationsSync(ChatLog.ConvoType type) {
        return queryGroups(ChatLog.Groups.buildConvoUri(type), null, null, null);
    }

    public void getCachedConversations(CollectionCallback<Group> callback) {
        deliver(callback, getCachedConversationsSync(ChatLog.ConvoType.CONVO));
    }

    /**
     * Server "getConversations"; reads the group "groups" of elements with the keys of Group
     * (cid, status, from, handle, message, memberCount, pendingMemberCount, postCount (unread),
     * memberId, invitorMemberId, isOwner, avatarURL, nickname, username, date). They replace the
     * cached conversation list.
     */
    public void getConversations(final SimpleCallback callback) {
        new RemoteAPI(app, "getConversations").call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    List<ContentValues> rows = new ArrayList<ContentValues>();
                    for (Map<String, Object> map : group(result, "groups")) {
                        rows.add(new Group(map).getContentValues());
                    }
                    Uri uri = ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.CONVO);
                    resolver().delete(uri, null, null);
                    resolver().bulkInsert(uri, rows.toArray(new ContentValues[rows.size()]));
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /**
     * Records a pushed post: the conversation row takes the post as its last one (and one more
     * unread post when unread is set), and with addPost the post is cached too. Returns whether
     * the conversation was cached already.
     */
    public boolean updateCachedConversations(String convoId, long timestamp, String message, String memberId,
                                             String username, String nickname, String phone, String avatarURL,
                                             String mediaType, int memberCount, int pendingCount, boolean unread,
                                             ChatLog.PostStatus status, boolean addPost) {
        Group group = cachedGroup(ChatLog.ConvoType.CONVO, convoId);
        boolean cached = group != null;
        if (!cached) {
            group = new Group();
            group.setConvoId(convoId);
            group.setType("c");
        }
        setLastPost(group, timestamp, message, memberId, username, nickname, phone, avatarURL);
        group.setMemberCount(memberCount);
        group.setPendingCount(pendingCount);
        if (unread) {
            group.setPostCount(group.getPostCount() + 1);
        }
        saveGroup(ChatLog.ConvoType.CONVO, group, cached);

        if (addPost) {
            Post post = new Post();
            post.setTimestamp(timestamp);
            post.setMessage(message);
            post.setMemberId(memberId);
            post.setFromUsername(Username.parseFromServer(username));
            post.setFromNickname(nickname);
            post.setFromPhoneNumber(parsePhone(phone));
            post.setAvatarURL(avatarURL);
            post.setMediaType(mediaType);
            post.setStatus(status.ordinal());
            post.setOrdinal(-1);
            resolver().insert(ChatLog.Posts.buildChatUri(ChatLog.ConvoType.CONVO, convoId), post.getContentValues(app));
        }
        return cached;
    }

    private static void setLastPost(Group group, long timestamp, String message, String memberId, String username,
                                    String nickname, String phone, String avatarURL) {
        group.setTimestamp(timestamp);
        group.setMessage(message);
        group.setMemberId(memberId);
        group.setUsername(username);
        group.setNickname(nickname);
        group.setFrom(nickname);
        group.setHandle(phone);
        group.setAvatarURL(avatarURL);
    }

    /**
     * Caches a pushed invitation as a conversation row of type "n".
     */
    public void cacheConversationInvite(String convoId, long timestamp, String message, String memberId, String username,
                                        String nickname, String phone, String avatarURL, int memberCount, int pendingCount) {
        Group group = cachedGroup(ChatLog.ConvoType.CONVO, convoId);
        boolean cached = group != null;
        if (!cached) {
            group = new Group();
            group.setConvoId(convoId);
        }
        group.setType("n");
        setLastPost(group, timestamp, message, memberId, username, nickname, phone, avatarURL);
        group.setMemberCount(memberCount);
        group.setPendingCount(pendingCount);
        saveGroup(ChatLog.ConvoType.CONVO, group, cached);
    }

    public void getNextGroup(ChatLog.ConvoType type, long timestamp, DataCallback<Group> callback) {
        List<Group> groups = queryGroups(ChatLog.Groups.buildConvoUri(type), "date<?", args(String.valueOf(timestamp)), "date DESC");
        deliver(callback, groups.isEmpty() ? null : groups.get(0));
    }

    public void isConvoDeleted(ChatLog.ConvoType type, String convoId, SimpleCallback callback) {
        deliver(callback, cachedGroup(type, convoId) == null);
    }

    public void getLastChatPostTimestamp(ChatLog.ConvoType type, String convoId, DataCallback<Long> callback) {
        deliver(callback, firstLong(ChatLog.Posts.buildChatUri(type, convoId), ChatLog.Posts.DATE, null, null,
                ChatLog.Posts.REVERSE_SORT_ORDER));
    }

    private void replaceMembers(ChatLog.ConvoType type, String convoId, List<ChatMember> members) {
        Uri uri = ChatLog.Members.buildMembersUri(type, convoId);
        ContentValues[] rows = new ContentValues[members.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = members.get(i).getContentValues(app, convoId);
        }
        resolver().delete(uri, null, null);
        resolver().bulkInsert(uri, rows);
    }

    private List<ChatMember> membersOf(RemoteResult result) {
        List<ChatMember> members = new ArrayList<ChatMember>();
        for (Map<String, Object> map : group(result, "members")) {
            members.add(new ChatMember(app, map));
        }
        return members;
    }

    /**
     * Server "getPosts" with "cid", "convoType", "pageSize" and "page" (0 is the newest page);
     * reads "totalPostCount", the group "posts" of elements with the keys of Post (type, message,
     * avatarURL, username, fromHandle, fromPhoneNumber, fromNickName, toHandle, myPost, memberId,
     * mediaType, thumbnailUrl, created) and the group "members" of elements with the keys of
     * ChatMember (memberId, username, nickname, avatarURL, status, name). Both are cached.
     */
    public void getPostsAndMembers(String convoId, ChatLog.ConvoType type, int pageSize, int page,
                                   DataCallback<Integer> totalCallback,
                                   DataCallback<Pair<List<Post>, List<ChatMember>>> callback) {
        getPostAndGroup(type, convoId, pageSize, page, totalCallback, callback, 0, 0L);
    }

    /**
     * As getPostsAndMembers, with the optional "offset" (posts to skip) and "before" (only posts
     * older than this time, in milliseconds) sent when not 0.
     */
    public void getPostAndGroup(final ChatLog.ConvoType type, final String convoId, int pageSize, int page,
                                final DataCallback<Integer> totalCallback,
                                final DataCallback<Pair<List<Post>, List<ChatMember>>> callback, int offset, long before) {
        RemoteAPI request = new RemoteAPI(app, "getPosts")
                .addParam("cid", convoId)
                .addParam("convoType", type.getConvoType())
                .addParam("pageSize", pageSize)
                .addParam("page", page);
        if (offset > 0) {
            request.addParam("offset", offset);
        }
        if (before > 0) {
            request.addParam("before", before);
        }
        request.call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    Uri postsUri = ChatLog.Posts.buildChatUri(type, convoId);
                    List<Post> posts = new ArrayList<Post>();
                    List<ContentValues> rows = new ArrayList<ContentValues>();
                    for (Map<String, Object> map : group(result, "posts")) {
                        Post post = new Post(app, phoneUtil, map);
                        posts.add(post);
                        rows.add(post.getContentValues(app));
                        // a post fetched again, or sent from here, replaces its cached copy
                        resolver().delete(postsUri, "date=? AND memberId=?",
                                args(String.valueOf(post.getTimestamp()), post.getMemberId()));
                    }
                    resolver().bulkInsert(postsUri, rows.toArray(new ContentValues[rows.size()]));

                    List<ChatMember> members = membersOf(result);
                    replaceMembers(type, convoId, members);

                    deliver(totalCallback, result.intValueForKey("totalPostCount"));
                    deliver(callback, new Pair<List<Post>, List<ChatMember>>(posts, members));
                } else {
                    deliver(callback, (Pair<List<Post>, List<ChatMember>>) null);
                }
            }
        });
    }

    /**
     * Caches the member's own post as SENDING and returns its row.
     */
    private Uri insertOwnPost(String convoId, String message, String mediaType, String thumbnailUrl) {
        Post post = new Post();
        post.setTimestamp(System.currentTimeMillis());
        post.setMessage(message);
        post.setMediaType(mediaType);
        post.setThumbnailUrl(thumbnailUrl);
        post.setMemberId(prefs().getMemberId());
        post.setFromUsername(prefs().getUsername());
        post.setFromNickname(prefs().getNickname());
        post.setAvatarURL(prefs().getAvatarURL());
        post.setMyPost(true);
        post.setStatus(ChatLog.PostStatus.SENDING.ordinal());
        post.setOrdinal(-1);
        return resolver().insert(ChatLog.Posts.buildChatUri(ChatLog.ConvoType.CONVO, convoId), post.getContentValues(app));
    }

    /**
     * The answer of a post: the cached post takes the server's "created" time (and "message" and
     * "thumbnailUrl" when given) and SENT, or FAILED; a failure naming KICKED gives KICKED.
     */
    private RemoteAPI.Callback postAnswer(final String convoId, final Uri postUri, final String message,
                                          final DataCallback<PostResult> callback) {
        return new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                ContentValues values = new ContentValues();
                if (succeeded(result)) {
                    long created = result.longValueForKey("created");
                    if (created <= 0) {
                        created = System.currentTimeMillis();
                    }
                    String sentMessage = TextUtils.isEmpty(result.valueForKey("message")) ? message : result.valueForKey("message");
                    values.put(ChatLog.Posts.STATUS, ChatLog.PostStatus.SENT.ordinal());
                    values.put(ChatLog.Posts.DATE, created);
                    values.put(ChatLog.Posts.MESSAGE, sentMessage);
                    if (!TextUtils.isEmpty(result.valueForKey("thumbnailUrl"))) {
                        values.put(ChatLog.Posts.THUMBNAIL_URL, result.valueForKey("thumbnailUrl"));
                    }
                    updateOwnPost(postUri, values);

                    Group group = cachedGroup(ChatLog.ConvoType.CONVO, convoId);
                    if (group != null) {
                        group.setTimestamp(created);
                        group.setMessage(sentMessage);
                        saveGroup(ChatLog.ConvoType.CONVO, group, true);
                    }
                    deliver(callback, PostResult.SUCCESS);
                } else {
                    values.put(ChatLog.Posts.STATUS, ChatLog.PostStatus.FAILED.ordinal());
                    updateOwnPost(postUri, values);
                    deliver(callback, failure(result, PostResult.class, PostResult.FAILURE));
                }
            }
        };
    }

    private void updateOwnPost(Uri postUri, ContentValues values) {
        if (postUri != null) {
            resolver().update(ChatLog.Posts.buildChatUri(ChatLog.ConvoType.CONVO), values, "_id=?",
                    args(postUri.getLastPathSegment()));
        }
    }

    /**
     * Server "postToConvo" (POST) with "cid" and "message"; reads "created" (milliseconds).
     */
    public void postToConvo(String convoId, String message, DataCallback<PostResult> callback) {
        Uri postUri = insertOwnPost(convoId, message, null, null);
        new RemoteAPI(app, "postToConvo")
                .addParam("cid", convoId)
                .addParam("message", message)
                .callPost(postAnswer(convoId, postUri, message, callback));
    }

    private static String mediaType(MediaModel media) {
        return media.isAudio() ? "a" : media.isVideo() ? "v" : "p";
    }

    private String mimeType(MediaModel media) {
        String mimeType = resolver().getType(media.getUri());
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = media.isAudio() ? "audio/amr" : media.isVideo() ? "video/3gpp" : "image/jpeg";
        }
        return mimeType;
    }

    private byte[] readMedia(MediaModel media) {
        InputStream in = null;
        try {
            in = resolver().openInputStream(media.getUri());
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Couldn't read media " + media.getUri(), e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // no op
                }
            }
        }
    }

    private static String fileName(MediaModel media) {
        String name = media.getUri().getLastPathSegment();
        return TextUtils.isEmpty(name) ? "media" : name;
    }

    /**
     * Media server "postMediaMessage": "cid", "message" and "mediaType" (p, a or v) with the file
     * upload; reads "created", "message" (the text with the media link) and "thumbnailUrl".
     */
    public void postMediaMessage(String convoId, String message, MediaModel media, DataCallback<PostResult> callback) {
        Uri postUri = insertOwnPost(convoId, message, mediaType(media), media.getUri().toString());
        byte[] data = readMedia(media);
        if (data == null) {
            postAnswer(convoId, postUri, message, callback).callback(null);
            return;
        }
        new RemoteAPI(app, "postMediaMessage", true)
                .addParam("cid", convoId)
                .addParam("message", message)
                .addParam("mediaType", mediaType(media))
                .callMediaUploadMethod(false, fileName(media), data, mimeType(media),
                        postAnswer(convoId, postUri, message, callback));
    }

    private RemoteAPI.Callback createChatAnswer(final DataCallback<String> callback) {
        return new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                String convoId = succeeded(result) ? result.valueForKey("cid") : null;
                if (!TextUtils.isEmpty(convoId)) {
                    List<ChatMember> members = membersOf(result);
                    if (!members.isEmpty()) {
                        replaceMembers(ChatLog.ConvoType.CONVO, convoId, members);
                    }
                    getConversations(null);
                }
                deliver(callback, convoId);
            }
        };
    }

    /**
     * Server "createChat" (POST) with "message" and one "recipients" per username or phone; reads
     * "cid" and the group "members" (as in getPosts). The callback gets the new cid, or null; the
     * conversation list is fetched again, as for a pushed post of a conversation not cached, so the
     * new chat shows on home.
     */
    public void createChat(String message, List<String> recipients, DataCallback<String> callback) {
        new RemoteAPI(app, "createChat")
                .addParam("message", message)
                .addParamArray("recipients", recipients)
                .callPost(createChatAnswer(callback));
    }

    /**
     * Media server "createMediaMessage": "message", "mediaType" and one "recipients" per
     * username or phone, with the file upload; answer as createChat.
     */
    public void createMediaMessage(String message, List<String> recipients, MediaModel media,
                                   DataCallback<String> callback) {
        byte[] data = readMedia(media);
        if (data == null) {
            deliver(callback, (String) null);
            return;
        }
        new RemoteAPI(app, "createMediaMessage", true)
                .addParam("message", message)
                .addParam("mediaType", mediaType(media))
                .addParamArray("recipients", recipients)
                .callMediaUploadMethod(false, fileName(media), data, mimeType(media), createChatAnswer(callback));
    }

    /**
     * Clears the conversation's unread count here, then tells server "markConvoRead" ("cid");
     * reads no keys.
     */
    public void markConvoRead(String convoId, SimpleCallback callback) {
        ContentValues values = new ContentValues();
        values.put(ChatLog.Groups.POST_COUNT, 0);
        resolver().update(ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.CONVO, convoId), values, null, null);
        simpleCall(new RemoteAPI(app, "markConvoRead").addParam("cid", convoId), callback);
    }

    /**
     * Server "addMembers" (POST) with "cid" and one "members" per username or phone; reads
     * "numSuccessful", the group "invalids" of elements with "value" (the refused entries) and the
     * group "members" (as in getPosts). A failure may name NO_LONGER_IN_CHAT.
     */
    public void addMembers(final String convoId, List<String> recipients, final DataCallback<AddMembersResultData> callback) {
        new RemoteAPI(app, "addMembers")
                .addParam("cid", convoId)
                .addParamArray("members", recipients)
                .callPost(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        if (succeeded(result)) {
                            List<String> invalids = new ArrayList<String>();
                            for (Map<String, Object> invalid : group(result, "invalids")) {
                                invalids.add(RemoteResult.valueForKey(invalid, "value"));
                            }
                            List<ChatMember> members = membersOf(result);
                            if (!members.isEmpty()) {
                                replaceMembers(ChatLog.ConvoType.CONVO, convoId, members);
                            }
                            deliver(callback, new AddMembersResultData(invalids.isEmpty()
                                    ? AddMembersResultData.AddMembersResult.SUCCESS
                                    : AddMembersResultData.AddMembersResult.SUCCESS_WITH_INVALIDS,
                                    result.intValueForKey("numSuccessful"), invalids));
                        } else {
                            deliver(callback, new AddMembersResultData(failure(result,
                                    AddMembersResultData.AddMembersResult.class,
                                    AddMembersResultData.AddMembersResult.FAILURE), 0, new ArrayList<String>()));
                        }
                    }
                });
    }

    /**
     * Server "kickUser" with "cid" and "member" (a username or phone); reads no keys.
     */
    public void kickUser(String convoId, String usernameOrPhone, SimpleCallback callback) {
        simpleCall(new RemoteAPI(app, "kickUser").addParam("cid", convoId).addParam("member", usernameOrPhone), callback);
    }

    /**
     * Server "leaveChat" with "cid"; reads no keys. The conversation leaves the cache.
     */
    public void leaveChat(final String convoId, final SimpleCallback callback) {
        new RemoteAPI(app, "leaveChat").addParam("cid", convoId).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    deleteConvo(ChatLog.ConvoType.CONVO, convoId);
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /**
     * Removes the conversation from the cache at once, then tells server "hideChat" ("cid");
     * reads no keys.
     */
    public void hideChat(String convoId, SimpleCallback callback) {
        deleteConvo(ChatLog.ConvoType.CONVO, convoId);
        simpleCall(new RemoteAPI(app, "hideChat").addParam("cid", convoId), callback);
    }

    /**
     * The invitation cached with its members, or null.
     */
    public InvitationData getCachedInvitation(String convoId) {
        Group group = cachedGroup(ChatLog.ConvoType.CONVO, convoId);
        if (group == null || !"n".equals(group.getType())) {
            return null;
        }
        List<ChatMember> members = getCachedMembers(convoId);
        return members.isEmpty() ? null : new InvitationData(group, members);
    }

    /**
     * Server "getInvitation" with "cid"; reads the element "invitation" (the keys of Group) and
     * the group "members" (as in getPosts). Both are cached.
     */
    public void getInvitation(final String convoId, final DataCallback<InvitationData> callback) {
        new RemoteAPI(app, "getInvitation").addParam("cid", convoId).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                Map<String, Object> invitation = succeeded(result) ? result.pairsForKey("invitation") : null;
                if (invitation != null) {
                    Group group = new Group(invitation);
                    group.setConvoId(convoId);
                    group.setType("n");
                    saveGroup(ChatLog.ConvoType.CONVO, group, cachedGroup(ChatLog.ConvoType.CONVO, convoId) != null);
                    List<ChatMember> members = membersOf(result);
                    replaceMembers(ChatLog.ConvoType.CONVO, convoId, members);
                    deliver(callback, new InvitationData(group, members));
                } else {
                    deliver(callback, (InvitationData) null);
                }
            }
        });
    }

    /**
     * Server "acceptInvitation" with "cid"; reads no keys. A failure may name ALREADY_ACCEPTED.
     */
    public void acceptInvitation(final String convoId, final DataCallback<AcceptInvitationResult> callback) {
        new RemoteAPI(app, "acceptInvitation").addParam("cid", convoId).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    ContentValues values = new ContentValues();
                    values.put(ChatLog.Groups.TYPE, "c");
                    resolver().update(ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.CONVO, convoId), values, null, null);
                    deliver(callback, AcceptInvitationResult.SUCCESS);
                } else {
                    deliver(callback, failure(result, AcceptInvitationResult.class, AcceptInvitationResult.FAILURE));
                }
            }
        });
    }

    /**
     * Server "declineInvitation" with "cid"; reads no keys.
     */
    public void declineInvitation(final String convoId, final SimpleCallback callback) {
        new RemoteAPI(app, "declineInvitation").addParam("cid", convoId).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    deleteConvo(ChatLog.ConvoType.CONVO, convoId);
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /*-------------------------------------------------------------------------------------------
     * Conversation members
     *-----------------------------------------------------------------------------------------*/

    private List<ChatMember> queryChatMembers(ChatLog.ConvoType type, String convoId, String selection, String[] selectionArgs) {
        List<ChatMember> members = new ArrayList<ChatMember>();
        if (convoId == null) {
            return members;
        }
        Cursor cursor = resolver().query(ChatLog.Members.buildMembersUri(type, convoId), null, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    members.add(ChatMember.fromCursor(app, phoneUtil, cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return members;
    }

    /**
     * The selection that finds the member's row: by member id, else username, else phone.
     */
    private String memberSelection(ChatMember member, List<String> selectionArgs) {
        if (!TextUtils.isEmpty(member.getMemberId())) {
            selectionArgs.add(member.getMemberId());
            return "memberId=?";
        } else if (member.getUsername() != null) {
            selectionArgs.add(member.getUsername().getUsername());
            return "username=?";
        } else if (member.getPhone() != null) {
            selectionArgs.add(Objects.toString(phoneString(member.getPhone())));
            return "phone=?";
        }
        return null;
    }

    public List<ChatMember> getCachedMembers(String convoId) {
        return queryChatMembers(ChatLog.ConvoType.CONVO, convoId, null, null);
    }

    public void getCachedChatMembers(ChatLog.ConvoType type, String convoId, CollectionCallback<ChatMember> callback) {
        deliver(callback, queryChatMembers(type, convoId, null, null));
    }

    public List<ChatMember> getPendingCachedChatMembersSync(ChatLog.ConvoType type, String convoId) {
        return queryChatMembers(type, convoId, "status=?", args(ChatLog.ChatMemberStatus.PENDING.toString()));
    }

    /**
     * Server "getMembers" with "cid"; reads the group "members" (as in getPosts), which replaces
     * the cached members. On failure the callback gets the cached ones.
     */
    public void getMembers(final String convoId, final CollectionCallback<ChatMember> callback) {
        new RemoteAPI(app, "getMembers").addParam("cid", convoId).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    List<ChatMember> members = membersOf(result);
                    replaceMembers(ChatLog.ConvoType.CONVO, convoId, members);
                    deliver(callback, members);
                } else {
                    deliver(callback, getCachedMembers(convoId));
                }
            }
        });
    }

    public void insertMember(ChatLog.ConvoType type, String convoId, ChatMember member, DataCallback<Uri> callback) {
        deliver(callback, resolver().insert(ChatLog.Members.buildMembersUri(type, convoId), member.getContentValues(app, convoId)));
    }

    public void removeMember(ChatLog.ConvoType type, String convoId, ChatMember member, SimpleCallback callback) {
        List<String> selectionArgs = new ArrayList<String>();
        String selection = memberSelection(member, selectionArgs);
        int deleted = selection == null ? 0 : resolver().delete(ChatLog.Members.buildMembersUri(type, convoId), selection,
                selectionArgs.toArray(new String[selectionArgs.size()]));
        deliver(callback, deleted > 0);
    }

    public void removeMembers(ChatLog.ConvoType type, String convoId) {
        resolver().delete(ChatLog.Members.buildMembersUri(type, convoId), null, null);
    }

    public void removePendingMembers(ChatLog.ConvoType type, String convoId) {
        if (convoId != null) {
            resolver().delete(ChatLog.Members.buildMembersUri(type, convoId), "status=?",
                    args(ChatLog.ChatMemberStatus.PENDING.toString()));
        }
    }

    /**
     * Rewrites the cached row of a member (found as in removeMember) with another member's data.
     */
    public void updateMember(ChatLog.ConvoType type, String convoId, ChatMember member, ChatMember updated,
                             SimpleCallback callback) {
        List<String> selectionArgs = new ArrayList<String>();
        String selection = memberSelection(member, selectionArgs);
        int count = selection == null ? 0 : resolver().update(ChatLog.Members.buildMembersUri(type, convoId),
                updated.getContentValues(app, convoId), selection, selectionArgs.toArray(new String[selectionArgs.size()]));
        deliver(callback, count > 0);
    }

    /*-------------------------------------------------------------------------------------------
     * SMS threads (the phone's own message store)
     *-----------------------------------------------------------------------------------------*/

    public void getNextSmsThread(long timestamp, DataCallback<Long> callback) {
        deliver(callback, firstLong(BaseTextPlusProvider.SMS_THREADS_URI, "_id", "date<?", args(String.valueOf(timestamp)), "date DESC"));
    }

    public void getSmsThreadUnreadCount(long threadId, DataCallback<Long> callback) {
        deliver(callback, SmsUtil.getTotalSMSUnreadCount(app, threadId) + MmsUtil.getTotalMMSUnreadCount(app, threadId));
    }

    public void getSmsTotalUnreadCount(DataCallback<Long> callback) {
        deliver(callback, SmsUtil.getTotalSMSUnreadCount(app, 0) + MmsUtil.getTotalMMSUnreadCount(app, 0));
    }

    public void isSmsThreadDeleted(long threadId, SimpleCallback callback) {
        String[] thread = args(String.valueOf(threadId));
        deliver(callback, count(SmsTransaction.SMS_CONTENT_URI, "thread_id=?", thread) + count(SmsTransaction.MMS_CONTENT_URI, "thread_id=?", thread) == 0);
    }

    /**
     * The time of the thread's newest message (MMS dates are in seconds).
     */
    public void getLastSmsPostTimestamp(long threadId, DataCallback<Long> callback) {
        String[] thread = args(String.valueOf(threadId));
        Long sms = firstLong(SmsTransaction.SMS_CONTENT_URI, "date", "thread_id=?", thread, "date DESC");
        Long mms = firstLong(SmsTransaction.MMS_CONTENT_URI, "date", "thread_id=?", thread, "date DESC");
        Long last = mms == null ? sms : (sms == null || mms * 1000 > sms ? Long.valueOf(mms * 1000) : sms);
        deliver(callback, last);
    }

    /*-------------------------------------------------------------------------------------------
     * Call log and voice
     *-----------------------------------------------------------------------------------------*/

    /**
     * Server "getCallRecords" with "since" (milliseconds), "count" (optional) and "type"; reads
     * the group "callRecords" of elements with the keys of CallRecord (callType INCOMING, OUTGOING,
     * INMISSED or VM, phoneNumber, connectedTime (milliseconds), duration (seconds), memberId,
     * otherUsername, displayName, otherAvatarUrl, callLogId, vmUrl, isVmPlayed), cached by
     * callLogId.
     */
    public void getVoiceCallRecords(long since, Integer count, String type, final DataCallback<Boolean> callback) {
        RemoteAPI request = new RemoteAPI(app, "getCallRecords").addParam("since", since).addParam("type", type);
        if (count != null) {
            request.addParam("count", count.intValue());
        }
        request.call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    List<ContentValues> rows = new ArrayList<ContentValues>();
                    for (Map<String, Object> map : group(result, "callRecords")) {
                        ContentValues values = new CallRecord(app, map).getContentValues();
                        resolver().delete(CallLog.Calls.CONTENT_URI, "servercallid=?", args(values.getAsString(CallLog.Calls.SERVER_CALL_ID)));
                        rows.add(values);
                    }
                    resolver().bulkInsert(CallLog.Calls.CONTENT_URI, rows.toArray(new ContentValues[rows.size()]));
                    prefs().edit().setLastCallLogSync(System.currentTimeMillis()).commit();
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /**
     * A cursor on the newest call older than the timestamp, or null.
     */
    public void getNextCallLog(long timestamp, DataCallback<Cursor> callback) {
        Cursor cursor = resolver().query(CallLog.Calls.CONTENT_URI, null, "date<?", args(String.valueOf(timestamp)),
                CallLog.Calls.DEFAULT_SORT_ORDER);
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        deliver(callback, cursor);
    }

    private RemoteAPI.Callback deleteCallAnswer(final String serverCallId, final SimpleCallback callback) {
        return new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    resolver().delete(CallLog.Calls.CONTENT_URI, "servercallid=?", args(serverCallId));
                }
                deliver(callback, succeeded(result));
            }
        };
    }

    /**
     * Server "deleteCallRecord" with "callLogId"; reads no keys.
     */
    public void deleteCallLog(String serverCallId, SimpleCallback callback) {
        new RemoteAPI(app, "deleteCallRecord").addParam("callLogId", serverCallId).call(deleteCallAnswer(serverCallId, callback));
    }

    /**
     * Server "deleteVoicemail" with "callLogId"; reads no keys.
     */
    public void deleteVoicemail(String serverCallId, SimpleCallback callback) {
        new RemoteAPI(app, "deleteVoicemail").addParam("callLogId", serverCallId).call(deleteCallAnswer(serverCallId, callback));
    }

    public void markCallsAsRead(String number) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NEW, 0);
        resolver().update(CallLog.Calls.CONTENT_URI, values, "number=? AND new=1", args(number));
    }

    /**
     * Marks the voicemail at the address (host and path of its URL) played, and tells server
     * "setVoicemailPlayed" ("callLogId"); reads no keys.
     */
    public void setVmPlayed(String vmAddress) {
        String[] selectionArgs = args("%" + vmAddress + "%");
        Cursor cursor = resolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.SERVER_CALL_ID },
                "vmUrl LIKE ? AND (isVmPlayed IS NULL OR isVmPlayed=0)", selectionArgs, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                if (!TextUtils.isEmpty(cursor.getString(0))) {
                    new RemoteAPI(app, "setVoicemailPlayed").addParam("callLogId", cursor.getString(0)).call(IGNORE_ANSWER);
                }
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.IS_VM_PLAYED, 1);
        resolver().update(CallLog.Calls.CONTENT_URI, values, "vmUrl LIKE ?", selectionArgs);
    }

    public void isCallLogDeleted(String number, SimpleCallback callback) {
        deliver(callback, count(CallLog.Calls.CONTENT_URI, "number=?", args(number)) == 0);
    }

    public void getLastCallLogTimestamp(String number, DataCallback<Long> callback) {
        deliver(callback, firstLong(CallLog.Calls.CONTENT_URI, CallLog.Calls.DATE, "number=?", args(number),
                CallLog.Calls.DEFAULT_SORT_ORDER));
    }

    /**
     * Server "storeVoiceQualityScore" with "rating", "problem", "incoming", "number", "duration"
     * (seconds) and "wifi"; reads no keys.
     */
    public void storeVoiceQualityScore(int rating, String problem, boolean incoming, String number, int duration, boolean wifi) {
        new RemoteAPI(app, "storeVoiceQualityScore")
                .addParam("rating", rating)
                .addParam("problem", problem)
                .addParam("incoming", incoming)
                .addParam("number", number)
                .addParam("duration", duration)
                .addParam("wifi", wifi)
                .call(IGNORE_ANSWER);
    }

    /**
     * Server "registerVoiceDevice"; reads the SIP account: "sipAccountUri", "sipRegistrationUri",
     * "voiceProxyUrl", "voiceShardedProxyUrl", "sipRealm", "sipAuthUsername", "sipAuthData",
     * "sipProxies", kept in UserPrefs.
     */
    public void registerVoiceDevice(final SimpleCallback callback) {
        new RemoteAPI(app, "registerVoiceDevice").call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    prefs().edit()
                            .setSipAccountUri(result.valueForKey("sipAccountUri"))
                            .setSipRegistrationUri(result.valueForKey("sipRegistrationUri"))
                            .setVoiceProxyUrl(result.valueForKey("voiceProxyUrl"))
                            .setVoiceShardedProxyUrl(result.valueForKey("voiceShardedProxyUrl"))
                            .setSipRealm(result.valueForKey("sipRealm"))
                            .setSipAuthUsername(result.valueForKey("sipAuthUsername"))
                            .setSipAuthData(result.valueForKey("sipAuthData"))
                            .setSipProxies(result.valueForKey("sipProxies"))
                            .commit();
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /**
     * Server "saveSipAccount" with the SIP account in use ("sipAuthUsername",
     * "sipRegistrationUri"); reads no keys.
     */
    public void saveSipAccount() {
        new RemoteAPI(app, "saveSipAccount")
                .addParam("sipAuthUsername", prefs().getSipAuthUsername())
                .addParam("sipRegistrationUri", prefs().getSipRegistrationUri())
                .call(IGNORE_ANSWER);
    }

    /**
     * Server "enrollVoiceCallService"; reads no keys. Voice is enabled for the member.
     */
    public void enrollVoiceCallService(final SimpleCallback callback) {
        new RemoteAPI(app, "enrollVoiceCallService").call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    prefs().edit().setVoiceEnabled(true).commit();
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /**
     * Server "updateVoiceCallServiceSetting" with the settings given (null ones are left as they
     * are): "voicemailEnabled", "calliopeEnabled", "callForwardingEnabled", "callForwardingNumber",
     * "callWaitingEnabled", "callerIdEnabled", "ringTimeout" (seconds), "voicemailGreeting",
     * "incomingCallsDisabled"; reads no keys.
     */
    public void updateVoiceCallServiceSetting(final Boolean voicemailEnabled, final Boolean calliopeEnabled,
                                              Boolean callForwardingEnabled, String callForwardingNumber,
                                              Boolean callWaitingEnabled, Boolean callerIdEnabled, Integer ringTimeout,
                                              String voicemailGreeting, boolean incomingCallsDisabled,
                                              final SimpleCallback callback) {
        RemoteAPI request = new RemoteAPI(app, "updateVoiceCallServiceSetting")
                .addParam("callForwardingNumber", callForwardingNumber)
                .addParam("voicemailGreeting", voicemailGreeting)
                .addParam("incomingCallsDisabled", incomingCallsDisabled);
        if (voicemailEnabled != null) {
            request.addParam("voicemailEnabled", voicemailEnabled.booleanValue());
        }
        if (calliopeEnabled != null) {
            request.addParam("calliopeEnabled", calliopeEnabled.booleanValue());
        }
        if (callForwardingEnabled != null) {
            request.addParam("callForwardingEnabled", callForwardingEnabled.booleanValue());
        }
        if (callWaitingEnabled != null) {
            request.addParam("callWaitingEnabled", callWaitingEnabled.booleanValue());
        }
        if (callerIdEnabled != null) {
            request.addParam("callerIdEnabled", callerIdEnabled.booleanValue());
        }
        if (ringTimeout != null) {
            request.addParam("ringTimeout", ringTimeout.intValue());
        }
        request.call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    UserPrefs.Editor editor = prefs().edit();
                    if (voicemailEnabled != null) {
                        editor.setVoicemailEnabled(voicemailEnabled.booleanValue());
                    }
                    if (calliopeEnabled != null) {
                        editor.setCalliopeEnabled(calliopeEnabled.booleanValue());
                    }
                    editor.commit();
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /*-------------------------------------------------------------------------------------------
     * Balance, rates and purchases (billing server)
     *-----------------------------------------------------------------------------------------*/

    /**
     * Billing server "getBalance"; reads "balance", kept in UserPrefs. The callback gets null on
     * failure.
     */
    public void getBalance(final DataCallback<Float> callback) {
        billingRequest("getBalance").call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    float balance = result.floatValueForKey("balance");
                    prefs().edit().setBalance(balance).commit();
                    deliver(callback, balance);
                } else {
                    deliver(callback, (Float) null);
                }
            }
        });
    }

    /**
     * Billing server "currencyConvert": turns the member's minutes into credit; reads "balance".
     */
    public void currencyConvert(final SimpleCallback callback) {
        billingRequest("currencyConvert").call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    prefs().edit().setCurrencyConverted(true).setBalance(result.floatValueForKey("balance")).commit();
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    /**
     * Billing server "getRatePlan" with "country" (optional: all rates): the rates from and to
     * that country; reads the group "rates" of elements with the keys of RateCard (ori, trm, tmp,
     * cty, tpy, lbl, amt), cached.
     */
    public void ratePlanSync(String country, final SimpleCallback callback) {
        billingRequest("getRatePlan").addParam("country", country).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    List<ContentValues> rows = new ArrayList<ContentValues>();
                    for (Map<String, Object> map : group(result, "rates")) {
                        rows.add(new RateCard(map).getContentValues());
                    }
                    resolver().bulkInsert(RatePlan.Rates.CONTENT_URI, rows.toArray(new ContentValues[rows.size()]));
                    prefs().edit().setRatePlanSyncDate(System.currentTimeMillis()).commit();
                }
                deliver(callback, succeeded(result));
            }
        });
    }

    public void ratePlanSync() {
        ratePlanSync(null, null);
    }

    public void hasRate(String party, String origination, String termination, SimpleCallback callback) {
        deliver(callback, count(RatePlan.Rates.CONTENT_URI, "tpParty=? AND origination=? AND termination=?",
                args(party, origination, termination)) > 0);
    }

    private List<RateCard> queryRates(String party, String consumption, String termination) {
        List<RateCard> rates = new ArrayList<RateCard>();
        Cursor cursor = resolver().query(RatePlan.Rates.CONTENT_URI, null,
                "tpParty=? AND consumptionType=? AND origination=? AND termination=?",
                args(party, consumption, prefs().getTptnCountryCode(), termination), RatePlan.Rates.PREFIX_SORT_ORDER);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    rates.add(RateCard.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return rates;
    }

    /**
     * The number as the digits of its country code and national number, as rate prefixes are.
     */
    private static String rateDigits(Phonenumber.PhoneNumber number) {
        return String.valueOf(number.getCountryCode()) + (number.getNationalNumber() > 0 ? String.valueOf(number.getNationalNumber()) : "");
    }

    /**
     * The cached call rates from the member's country to the termination whose prefix can match
     * the number.
     */
    public void getPossibleCallRates(Phonenumber.PhoneNumber number, String termination, CollectionCallback<RateCard> callback) {
        String digits = rateDigits(number);
        List<RateCard> rates = new ArrayList<RateCard>();
        for (RateCard rate : queryRates(RatePlan.Rates.ORIGINATION_PARTY, RatePlan.Rates.CALL_TYPE, termination)) {
            String prefix = Objects.toString(rate.getTermPrefix());
            if (digits.startsWith(prefix) || prefix.startsWith(digits)) {
                rates.add(rate);
            }
        }
        deliver(callback, rates);
    }

    /**
     * The cached rate with the longest prefix matching the number, or -1 when none is known.
     */
    private float bestRate(Phonenumber.PhoneNumber number, String party, String consumption, String termination) {
        String digits = rateDigits(number);
        RateCard best = null;
        for (RateCard rate : queryRates(party, consumption, termination)) {
            String prefix = Objects.toString(rate.getTermPrefix());
            if (digits.startsWith(prefix) && (best == null || prefix.length() > Objects.toString(best.getTermPrefix()).length())) {
                best = rate;
            }
        }
        return best == null ? -1f : best.getAmount();
    }

    /**
     * The per-minute rate of a call to or from the number (or of a text with isText), from the
     * cached rates; the termination's rates are synced first when none are cached. -1 means no
     * rate is known.
     */
    public void getCallRate(final Phonenumber.PhoneNumber number, boolean incoming, boolean isText,
                            final DataCallback<Float> callback) {
        if (number == null) {
            deliver(callback, -1f);
            return;
        }
        final String termination = phoneUtil.getRegionCodeForNumber(number);
        final String party = incoming ? RatePlan.Rates.TERMINATION_PARTY : RatePlan.Rates.ORIGINATION_PARTY;
        final String consumption = isText ? RatePlan.Rates.TEXT_TYPE : RatePlan.Rates.CALL_TYPE;
        float rate = bestRate(number, party, consumption, termination);
        if (rate >= 0 || termination == null) {
            deliver(callback, rate);
        } else {
            ratePlanSync(termination, new SimpleCallback() {
                public void callback(Boolean succeeded) {
                    callback.callback(bestRate(number, party, consumption, termination));
                }
            });
        }
    }

    /**
     * Billing server "getProductList" with "country"; reads the group "products" of elements with
     * the keys of CatalogEntry (externalProductId, name, displayPrice, quantity, nonConsumable,
     * purchased, description, currency). On failure the list is empty.
     */
    public void getProductList(String country, final CollectionCallback<CatalogEntry> callback) {
        billingRequest("getProductList").addParam("country", country).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                List<CatalogEntry> products = new ArrayList<CatalogEntry>();
                if (succeeded(result)) {
                    for (Map<String, Object> map : group(result, "products")) {
                        products.add(new CatalogEntry(map));
                    }
                }
                deliver(callback, products);
            }
        });
    }

    /**
     * Billing server "registerPurchase" (POST) with "signature" (none for an app-store receipt),
     * "purchaseData" (the order, or the receipt's purchase token), "sku" and "requestId"; reads
     * "minutesPurchased", "balance", the group "orders" of elements with orderId, productId,
     * lorlavelState (SUCCESS, INVALID_SKU or DUPLICATE), purchaseTime, developerPayload,
     * packageName and purchaseToken, and the group "memberFeatures" of elements with featureId,
     * expirationTime and featureType. The callback gets null on failure.
     */
    public void registerPurchase(final String signature, String purchaseData, String sku, String requestId,
                                 final DataCallback<OrderInfo> callback) {
        billingRequest("registerPurchase")
                .addParam("signature", signature)
                .addParam("purchaseData", purchaseData)
                .addParam("sku", sku)
                .addParam("requestId", requestId)
                .callPost(new RemoteAPI.Callback() {
                    public void callback(RemoteResult result) {
                        if (succeeded(result)) {
                            List<Order> orders = new ArrayList<Order>();
                            for (Map<String, Object> map : group(result, "orders")) {
                                orders.add(signature == null ? new AmazonOrder(map) : new ServerOrder(map));
                            }
                            List<MemberFeature> features = new ArrayList<MemberFeature>();
                            for (Map<String, Object> map : group(result, "memberFeatures")) {
                                features.add(new MemberFeature(map));
                            }
                            if (!TextUtils.isEmpty(result.valueForKey("balance"))) {
                                prefs().edit().setBalance(result.floatValueForKey("balance")).commit();
                            }
                            deliver(callback, new OrderInfo(result.floatValueForKey("minutesPurchased"), orders, features));
                        } else {
                            deliver(callback, (OrderInfo) null);
                        }
                    }
                });
    }

    /*-------------------------------------------------------------------------------------------
     * The member's own number (TPTN host)
     *-----------------------------------------------------------------------------------------*/

    /**
     * TPTN host "isTptn" with "phone"; reads "isTptn": whether the number is a member's own
     * number, so that calls to it are free.
     */
    public void isTptn(PhoneNumberUtil util, Phonenumber.PhoneNumber number, final SimpleCallback callback) {
        final String phone = PhoneUtils.getApiPhoneNumberString(util, number, prefs().getServerAddressBookCountryCode());
        if (TextUtils.isEmpty(phone)) {
            deliver(callback, false);
            return;
        }
        synchronized (tptnNumbers) {
            if (tptnNumbers.containsKey(phone)) {
                deliver(callback, tptnNumbers.get(phone));
                return;
            }
        }
        tptnRequest("isTptn").addParam("phone", phone).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                boolean tptn = succeeded(result) && result.boolValueForKey("isTptn");
                if (succeeded(result)) {
                    synchronized (tptnNumbers) {
                        tptnNumbers.put(phone, tptn);
                    }
                }
                deliver(callback, tptn);
            }
        });
    }

    /**
     * TPTN host "getTptnRegions" with "country"; reads "regionLabel", "areaLabel" and the group
     * "regions" of elements with code, name and npas (area codes, "code" or "code:name", comma
     * separated). The callback gets null on failure.
     */
    public void getTptnRegionsAndAreas(String country, final DataCallback<TptnRegionsAndAreas> callback) {
        tptnRequest("getTptnRegions").addParam("country", country).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                if (succeeded(result)) {
                    List<TptnRegion> regions = new ArrayList<TptnRegion>();
                    for (Map<String, Object> map : group(result, "regions")) {
                        regions.add(new TptnRegion(map));
                    }
                    deliver(callback, new TptnRegionsAndAreas(regions, result.valueForKey("regionLabel"), result.valueForKey("areaLabel")));
                } else {
                    deliver(callback, (TptnRegionsAndAreas) null);
                }
            }
        });
    }

    private RemoteAPI.Callback tptnAnswer(final String country, final boolean premium, final SimpleCallback callback) {
        return new RemoteAPI.Callback() {
            public void callback(RemoteResult result) {
                boolean success = succeeded(result) && !TextUtils.isEmpty(result.valueForKey("tptnPhoneNumber"));
                if (success) {
                    String countryCode = TextUtils.isEmpty(result.valueForKey("tptnCountryCode")) ? country
                            : result.valueForKey("tptnCountryCode");
                    // the number is stored against the committed country code
                    prefs().edit().setTptnCountryCode(countryCode).commit();
                    prefs().edit()
                            .setTptnPhoneNumber(PhoneUtils.parsePhoneNumber(phoneUtil, result.valueForKey("tptnPhoneNumber"), countryCode))
                            .setTptnNotAssigned(false)
                            .setIsPremiumTPTN(premium)
                            .commit();
                }
                deliver(callback, success);
            }
        };
    }

    /**
     * TPTN host "ownTptn" with "country" and "areaCode": gives the member a number in that area;
     * reads "tptnPhoneNumber" and "tptnCountryCode".
     */
    public void ownTPTNByAreaCode(String country, String areaCode, SimpleCallback callback) {
        tptnRequest("ownTptn")
                .addParam("country", country)
                .addParam("areaCode", areaCode)
                .call(tptnAnswer(country, false, callback));
    }

    /**
     * TPTN host "confirmTptn" with "country", "phone" (optional: any free number) and "premium";
     * reads "tptnPhoneNumber" and "tptnCountryCode".
     */
    public void confirmTPTNPhoneNumber(String country, String phone, boolean premium, SimpleCallback callback) {
        tptnRequest("confirmTptn")
                .addParam("country", country)
                .addParam("phone", phone)
                .addParam("premium", premium)
                .call(tptnAnswer(country, premium, callback));
    }

    /**
     * Server "createMtu" with "type" (an MtuType name) and where to deliver the message about the
     * member's number: "sms", "convo", "push"; reads no keys.
     */
    public void createMtu(MtuType type, boolean sms, boolean convo, boolean push, SimpleCallback callback) {
        simpleCall(new RemoteAPI(app, "createMtu")
                .addParam("type", type.name())
                .addParam("sms", sms)
                .addParam("convo", convo)
                .addParam("push", push), callback);
    }

    /**
     * Server "shareTptn" (POST) with "tptn" and one "numbers" per friend to text it to (the
     * server splits long texts); reads no keys.
     */
    public void shareTPTNWithFriendsAutosplit(String tptn, List<String> numbers, SimpleCallback callback) {
        new RemoteAPI(app, "shareTptn")
                .addParam("tptn", tptn)
                .addParamArray("numbers", numbers)
                .callPost(simpleAnswer(callback));
    }
}
