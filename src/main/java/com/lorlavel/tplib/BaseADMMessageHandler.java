/*
 * Receives Amazon Device Messaging callbacks and turns push payloads into cached conversations,
 * notifications and call-log entries. Registration results are reported to the server through
 * TextPlusAPI, and the reply picks PUSH or FETCH notification mode. For each delivered message,
 * onMessage checks the action and the login state, convertBundleToJSON flattens the extras into a
 * JSON string, and parseJSON streams it with Jackson, gathering every field before it dispatches
 * on the type key. Chat, friend and invite pushes also store their nickname, conversation ID,
 * type, message and avatar in the firePhone fields, which stay on the instance. The nested
 * Receiver routes ADM broadcasts to this class.
 */
package com.lorlavel.tplib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.provider.CallLog;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.service.Notifier;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.TpNotificationManager;
import com.lorlavel.tplib.view.voice.BaseVoiceErrorActivity;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseADMMessageHandler extends ADMMessageHandlerBase {

    private static final String TAG = "LORLAVEL-GCM";

    /**
     * Payload keys as sent by the server; parseJSON compares each incoming field name against them
     * and ignores any other key.
     */
    private static final String JSON_TYPE = "t";
    private static final String JSON_TIMESTAMP = "ts";
    private static final String JSON_UNREAD = "badge";
    private static final String JSON_CID = "cid";
    private static final String JSON_MESSAGE = "body";
    private static final String JSON_MEMBER_ID = "mid";
    private static final String JSON_PHONE_NUMBER = "ph";
    private static final String JSON_USERNAME = "un";
    private static final String JSON_NICKNAME = "rname";
    private static final String JSON_AVATAR_URL = "aurl";
    private static final String JSON_RID = "rid";
    private static final String JSON_COMMUNITY_NAME = "gword";
    private static final String JSON_ACTIVE_COUNT = "ac";
    private static final String JSON_PENDING_COUNT = "pc";
    private static final String JSON_FRIEND_ID = "fbid";
    private static final String JSON_NICKNAME_F = "nn";
    private static final String JSON_CALL_TYPE = "ct";
    private static final String JSON_MINUTES = "m";
    private static final String JSON_VM_URL = "vmUrl";

    private static final String INTENT_MESSAGE = "message";

    // Notification types
    public static final String CHAT_POST = "c";
    /**
     * FRIEND_UPDATE takes the same path as CHAT_POST. CHAT_INVITE is cached as an invite and
     * notified under the type "n", and VOICE_TYPE is dispatched further on the call type.
     */
    public static final String FRIEND_UPDATE = "f";
    public static final String CHAT_INVITE = "i";
    public static final String VOICE_TYPE = "v";

    // Call types
    // 0 - incoming call
    // 1 - missed call, notify user
    // 2 - call forwarding (not used)
    // 3 - voice mail
    // 4 - error: need minutes
    // 5 - error: no minutes
    // 6 - earned minutes
    private static final int INCOMING_CALL_TYPE = 0;
    /**
     * Matched against the "ct" value in parseJSON. CALL_FORWARDING_TYPE has no case in the switch
     * and the NO_MINUTES_TYPE case is empty, so those two pushes change nothing.
     */
    private static final int MISSED_CALL_TYPE = 1;
    private static final int CALL_FORWARDING_TYPE = 2;
    private static final int VOICE_MAIL_TYPE = 3;
    private static final int NEED_MINUTES_TYPE = 4;
    private static final int NO_MINUTES_TYPE = 5;
    private static final int EARNED_MINUTES_TYPE = 6;

    //FirePhone push parameters
    protected boolean notifyFirePhone;
    /**
     * Written only by setPushParametersForAmazonFirePhonePush on chat, friend and invite pushes;
     * voice pushes leave the previous values in place.
     */
    protected String firePhoneMessage;
    protected String firePhoneAvatarURL;
    protected String firePhoneMessageType;
    protected String firePhoneConversationId;
    protected String firePhoneNickName;

    /**
     * Both constructors hand the same service name to ADMMessageHandlerBase, whatever name is
     * passed in.
     */
    public BaseADMMessageHandler(String name) {
        super("ADMMessageHandler");
    }

    public BaseADMMessageHandler() {
        super("ADMMessageHandler");
    }

    /**
     * Cached on first use. The cast requires the application object to be a BaseApp or a subclass
     * of it, otherwise getApp throws ClassCastException.
     */
    private BaseApp app;
    private BaseApp getApp() {
        if(app == null) {
            app = (BaseApp) getApplication();
        }
        return app;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onRegistrationError(String msg) {
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onRegistered(String regId) {
        // The server answers asynchronously. Only a non-null true marks ADM as REGISTERED and
        // switches notifications to PUSH; null or false unregisters ADM and falls back to FETCH.
        // commit persists the choice.
        getApp().getTextPlusAPI().registerPushDevice(regId, new TextPlusAPI.SimpleCallback() {
            @Override
            public void callback(Boolean result) {
                if (result != null && result) {
                    getApp().setADMState(BaseApp.ADMState.REGISTERED);
                    getApp().getUserPrefs().edit().setNotification(UserPrefs.Notification.PUSH).commit();
                } else {
                    getApp().unregisterADM();
                    getApp().getUserPrefs().edit().setNotification(UserPrefs.Notification.FETCH).commit();
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onUnregistered(String regId) {
        // The local state changes to UNREGISTERED before the server is told, and the server's
        // reply is not acted on.
        getApp().setADMState(BaseApp.ADMState.UNREGISTERED);
        getApp().getTextPlusAPI().unregisterPushDevice(regId, new TextPlusAPI.SimpleCallback() {
            @Override
            public void callback(Boolean result) {
            }
        });
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onMessage(Intent intent) {

        // Extracts the data from the Intent
        final Bundle extras = intent.getExtras();

        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
            // Only intents carrying the ADM receive action are parsed; any other action is
            // ignored.
            if (intent != null && intent.getAction().equalsIgnoreCase("com.amazon.device.messaging.intent.RECEIVE")) {

                if (extras.containsKey(JSON_MESSAGE)) {
                    extras.getString(JSON_MESSAGE);
                }

                // Payloads are dropped while no user is logged in. Parse and I/O errors are
                // printed and swallowed, so a bad payload stops only its own handling.
                if (getApp().getUserPrefs().isLoggedIn()) {
                    try {
                        parseJSON(getApp().getApplicationContext(), convertBundleToJSON(extras));
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies every extra into a JSONObject keyed the same way. If put throws JSONException the
     * method returns "", and parseJSON then fails its START_OBJECT check with an IOException that
     * onMessage catches.
     */
    private String convertBundleToJSON(final Bundle extras){
        String returnString = "";
        try {
            JSONObject obj = new JSONObject();
            Set<String> set = extras.keySet();
            for(String key : set){
                obj.put(key, extras.get(key));
            }
            returnString = obj.toString();
        } catch (JSONException ex){}

        return returnString;
    }

    /**
     * Reads the payload and acts on it by type "t". Keys not listed here are skipped, and a field
     * that is missing keeps its default: unread 1, activeCount 2, callType -1. The messaging
     * service hands every value over as a string, so ts and the counts are read from a number or
     * a string holding one (other text keeps the default).
     */
    protected void parseJSON(Context context, String jsonString) throws JsonParseException, IOException {
        // Further defaults: timestamp 0, minutes -1, username null and empty strings elsewhere.
        // They are the values used when the payload omits a key.
        String type = "";
        long timestamp = 0;
        String cid = "";
        int unread = 1;
        String message = "";
        String memberId = "";
        Username username = null;
        String nickname = "";
        String phoneNumber = "";
        String avatarURL = "";
        String rid;
        int callType = -1;
        int minutes = -1;
        String vmUrl = "";

        int activeCount = 2;
        int pendingCount = 0;

        JsonFactory jsonF = new JsonFactory();
        JsonParser jp = jsonF.createJsonParser(jsonString);

        // The payload has to be one top-level JSON object; anything else raises an IOException.
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            throw new IOException("Expected data to start with an Object");
        }

        // Each iteration reads a field name, steps to its value, and stores it by key. A later
        // duplicate key overwrites an earlier one.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            // Let's move to value
            jp.nextToken();
            // A payload addressed to a different member ID is dropped at this point, before
            // anything is cached or notified; a payload with no "rid" key is never filtered here.
            if (JSON_RID.equals(fieldName)) {
                rid = jp.getText();
                if (!Objects.equals(getApp().getUserPrefs().getMemberId(), rid)) {
                    return;
                }
            } else if (JSON_TYPE.equals(fieldName)) {
                type = jp.getText();
            } else if (JSON_TIMESTAMP.equals(fieldName)) {
                // Accepts a number or a numeric string, e.g. "1500" gives 1500; other text leaves
                // the previous value.
                timestamp = jp.getValueAsLong(timestamp);
            } else if (JSON_CID.equals(fieldName)) {
                cid = jp.getText();
            } else if (JSON_UNREAD.equals(fieldName)) {
                unread = jp.getValueAsInt(unread);
            } else if (JSON_MESSAGE.equals(fieldName)) {
                // The message body is stored trimmed, so leading and trailing whitespace never
                // reaches the cache or the notification.
                message = jp.getText().trim();
            } else if (JSON_MEMBER_ID.equals(fieldName)) {
                memberId = jp.getText();
            } else if (JSON_USERNAME.equals(fieldName)) {
                username = Username.parseFromServer(jp.getText());
            } else if (JSON_NICKNAME.equals(fieldName)) {
                nickname = jp.getText();
            } else if (JSON_PHONE_NUMBER.equals(fieldName)) {
                // strip separators from the phone number
                phoneNumber = PhoneNumberUtils.stripSeparators(jp.getText());
            } else if (JSON_AVATAR_URL.equals(fieldName)) {
                avatarURL = jp.getText();
            } else if (JSON_COMMUNITY_NAME.equals(fieldName)) {
                jp.getText();
            } else if (JSON_ACTIVE_COUNT.equals(fieldName)) {
                activeCount = jp.getValueAsInt(activeCount);
            } else if (JSON_PENDING_COUNT.equals(fieldName)) {
                pendingCount = jp.getValueAsInt(pendingCount);
            } else if (JSON_FRIEND_ID.equals(fieldName)) {
                jp.getText();
            } else if (JSON_NICKNAME_F.equals(fieldName)) {
                // "rname" and "nn" both write nickname, so whichever of the two comes later in the
                // payload wins.
                nickname = jp.getText();
            } else if (JSON_CALL_TYPE.equals(fieldName)) {
                // The no-argument getValueAsInt falls back to 0 for text that is not a number, so
                // a non-numeric "ct" is treated as INCOMING_CALL_TYPE. A missing "ct" stays -1 and
                // matches no case.
                callType = jp.getValueAsInt();
            } else if (JSON_MINUTES.equals(fieldName)) {
                // As with "ct", non-numeric text gives 0 here rather than the -1 default.
                minutes = jp.getValueAsInt();
            } else if (JSON_VM_URL.equals(fieldName)) {
                vmUrl = jp.getText();
            }
        }

        // prefer to use nicknames coming from the server
        if (Objects.isNullOrEmpty(nickname)) {
            // With no server nickname, a guest or missing username plus a phone number makes the
            // name from the formatted phone number. Otherwise a present username is used as text,
            // and with neither the nickname stays "".
            if (Objects.isNullOrEmpty(nickname) && (username == null || username.isGuest()) && !Objects.isNullOrEmpty(phoneNumber)) {
                nickname = getApp().getContacts().formatListOfHandles(phoneNumber, null);
            } else if (username != null) {
                nickname = Objects.toString(username);
            }
        }
        // The cache update runs first because its result, whether the conversation was already
        // cached, is passed to Notifier.notify.
        if (CHAT_POST.equals(type) || FRIEND_UPDATE.equals(type)) {
            boolean isCached;
            isCached = getApp().getTextPlusAPI().updateCachedConversations(cid, timestamp, message, memberId, Objects.toString(username), nickname, phoneNumber, avatarURL, null, activeCount, pendingCount, true, ChatLog.PostStatus.PUSHED, true);
            Notifier.notify(context, unread, cid, type, memberId, Objects.toString(username), nickname, phoneNumber, avatarURL, timestamp, true, message, activeCount, pendingCount, isCached);

            //For FirePhone
            notifyFirePhone = true;
            // Stores this push's details on the instance in the firePhone fields.
            setPushParametersForAmazonFirePhonePush(nickname, cid, type, message, avatarURL);
        } else if (CHAT_INVITE.equals(type)) {
            // Invites go to a separate cache call and are notified under the type "n" with
            // isCached always false.
            getApp().getTextPlusAPI().cacheConversationInvite(cid, timestamp, message, memberId, Objects.toString(username), nickname, phoneNumber, avatarURL, activeCount, pendingCount);
            Notifier.notify(context, unread, cid, "n", memberId, Objects.toString(username), nickname, phoneNumber, avatarURL, timestamp, true, message, activeCount, pendingCount, false);

            //For FirePhone
            notifyFirePhone = true;
            setPushParametersForAmazonFirePhonePush(nickname, cid, type, message, avatarURL);

        } else if (VOICE_TYPE.equals(type)) {
            ContentValues values;
            TpNotificationManager notificationManager;
            switch (callType) {
                // Clears the register-SIP-after-call flag when it is set, then starts the voice
                // service with both flags true.
                case INCOMING_CALL_TYPE:
                    if (getApp().getUserPrefs().getRegisterSipAfterCall()) {
                        getApp().getUserPrefs().edit().setRegisterSipAfterCall(false).commit();
                    }

                    getApp().startVoiceService(true, true);
                    break;
                // Writes a call-log row with type 3, zero duration and new = 1, and then shows the
                // missed-call notification from those same values.
                case MISSED_CALL_TYPE:
                    notificationManager = new TpNotificationManager(getApp());
                    values = new ContentValues();
                    values.put("type", 3);
                    values.put("number", phoneNumber);
                    values.put("date", timestamp);
                    values.put("duration", 0);
                    values.put("new", 1);
                    values.put("memberid", memberId);
                    values.put("username", Objects.toString(username));
                    values.put("name", nickname);
                    values.put("avatarUrl", avatarURL);
                    getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
                    notificationManager.showNotificationForMissedCall(values);
                    break;
                // Same as a missed call but with type 7 and the voicemail URL added, followed by
                // the voicemail notification.
                case VOICE_MAIL_TYPE:
                    notificationManager = new TpNotificationManager(getApp());
                    values = new ContentValues();
                    values.put("type", 7);
                    values.put("number", phoneNumber);
                    values.put("date", timestamp);
                    values.put("duration", 0);
                    values.put("new", 1);
                    values.put("memberid", memberId);
                    values.put("username", Objects.toString(username));
                    values.put("name", nickname);
                    values.put("avatarUrl", avatarURL);
                    values.put("vmUrl", vmUrl);
                    getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
                    notificationManager.showNotificationForVoicemail(values);
                    break;
                case NEED_MINUTES_TYPE:
                    // The service itself is the Context for the error screen; code 0 is used here
                    // and code 3 for earned minutes, each with the pushed minutes and message.
                    BaseVoiceErrorActivity.newError(this, 0, minutes, message);
                    break;
                case NO_MINUTES_TYPE:
                    break;
                case EARNED_MINUTES_TYPE:
                    BaseVoiceErrorActivity.newError(this, 3, minutes, message);
                    break;
            }
        }
    }

    /**
     * Lets ADM deliver its broadcasts to BaseADMMessageHandler; the class is named directly, so a
     * subclass is not reached through this receiver.
     */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(BaseADMMessageHandler.class);
        }
    }

    /**
     * Overwrites all five firePhone fields at once, so they always describe the same latest chat,
     * friend or invite push.
     */
    private void setPushParametersForAmazonFirePhonePush(String nickName, String cid, String type, String message, String avatarURL) {
        this.firePhoneNickName = nickName;
        this.firePhoneConversationId = cid;
        this.firePhoneMessageType = type;
        this.firePhoneMessage = message;
        this.firePhoneAvatarURL = avatarURL;
    }
}
