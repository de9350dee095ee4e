package com.lorlavel.tplib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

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
import com.lorlavel.tplib.view.settings.BaseC2DMErrorActivity;
import com.lorlavel.tplib.view.voice.BaseVoiceErrorActivity;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;

/**
 * Receives push messages for the logged-in member, unpacks their compact JSON keys and routes them
 * to chat caching, notifications or voice handling.
 */
public abstract class BaseGCMIntentService extends GCMBaseIntentService
{
	private static final String JSON_RID = "rid";
    private static final String JSON_TYPE = "t";
    private static final String JSON_TIMESTAMP = "ts";
    private static final String JSON_CID = "cid";
    private static final String JSON_UNREAD = "badge";
    private static final String JSON_MESSAGE = "body";
    private static final String JSON_MEMBER_ID = "mid";
    private static final String JSON_USERNAME = "un";
    private static final String JSON_FRIEND_ID = "fbid";
    private static final String JSON_NICKNAME = "rname";
    private static final String JSON_PHONE_NUMBER = "ph";
    private static final String JSON_AVATAR_URL = "aurl";
    private static final String JSON_COMMUNITY_NAME = "gword";
    private static final String JSON_ACTIVE_COUNT = "ac";
    private static final String JSON_PENDING_COUNT = "pc";

    private static final String JSON_NICKNAME_F = "nn";

    // Voice specific
    private static final String JSON_CALL_TYPE = "ct";
    private static final int INCOMING_CALL_TYPE = 0;
    private static final int MISSED_CALL_TYPE = 1;
    private static final int CALL_FORWARDING_TYPE = 2;
    private static final int VOICE_MAIL_TYPE = 3;
    private static final int NEED_MINUTES_TYPE = 4;
    private static final int NO_MINUTES_TYPE = 5;
    private static final int EARNED_MINUTES_TYPE = 6;

    private static final String JSON_MINUTES = "m";
    private static final String JSON_VM_URL = "vmUrl";

    public static final String C2DM_SENDER = "YOUR_GCM_SENDER_ID";
    public static final String CHAT_POST = "c";
    public static final String FRIEND_UPDATE = "f";
    public static final String CHAT_INVITE = "i";
    public static final String VOICE_TYPE = "v";

    private static final String INTENT_MESSAGE = "message";
    private static final String TAG = "LORLAVEL-GCM";

    private BaseApp app;

    /**
     * Cached on first use because the Application object is not available when the service is
     * constructed.
     */
    private BaseApp getApp()
    {
        if (app == null)
        {
            app = (BaseApp) getApplication();
        }

        return app;
    }

    public BaseGCMIntentService()
    {
        super(C2DM_SENDER);
    }

    @Override
    public void onError(Context context, String errorId)
    {
        if (errorId != null)
        {
            startActivity(BaseC2DMErrorActivity.getIntent(this, errorId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();

        // Only the RECEIVE action carries a payload. Any other action is ignored even if it has
        // extras.
        if (intent.getAction().equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE"))
        {
            // Stays empty when the "message" extra is absent, so the parser then fails on the
            // first token and the exception is only printed.
            String message = "";

            if (extras != null && extras.containsKey(INTENT_MESSAGE))
            {
                message = extras.getString(INTENT_MESSAGE);
            }

            // Pushes that arrive while logged out are dropped entirely, with no caching and no
            // notification.
            if (getApp().getUserPrefs().isLoggedIn())
            {
                try
                {
                    parseJSON(getApp().getApplicationContext(), message);
                }
                catch (JsonParseException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void parseJSON(Context context, String message) throws JsonParseException, IOException
    {
        JsonFactory jsonFactory = new JsonFactory();
        String localName;
        long timestamp = 0L;
        String type = "", cid = "", rname = "", aurl = "";
        // Defaults to 1 so a post with no "badge" still counts one unread message.
        int badge = 1;
        String body = "";
        Username username = null;
        String mid = "", ph = "";
        int ct = -1;
        String vmUrl = "";
        int minutes = -1;
        // Active and pending counts default to 2 and 0 when the payload omits them.
        int ac = 2;
        int pc = 0;
        JsonParser jp = jsonFactory.createJsonParser(message);

        if (jp.nextToken() != JsonToken.START_OBJECT)
        {
            throw new IOException("Expected data to start with an Object");
        }

        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            // Each pass reads a field name and then advances to its value. A nested object or
            // array value is not skipped, so its inner tokens are read as if they were top-level
            // fields.
            localName = jp.getCurrentName();
            JsonToken tok = jp.nextToken();

            // Make sure this is the intended recipient.
            if (JSON_RID.equals(localName) && !Objects.equals(getApp().getUserPrefs().getMemberId(), jp.getText()))
            {
                return;
            }

            if (JSON_TYPE.equals(localName))
            {
                type = jp.getText();

                continue;
            }

            // Non-numeric timestamps are ignored rather than failing, so timestamp keeps its 0
            // default.
            if (JSON_TIMESTAMP.equals(localName) && tok.isNumeric())
            {
                timestamp = jp.getLongValue();

                continue;
            }

            if (JSON_CID.equals(localName))
            {
                cid = jp.getText();

                continue;
            }

            if (JSON_UNREAD.equals(localName) && tok.isNumeric())
            {
                badge = jp.getIntValue();

                continue;
            }

            if (JSON_MESSAGE.equals(localName))
            {
                // Trimmed so leading or trailing whitespace does not reach the cached post or the
                // notification text.
                body = jp.getText().trim();

                continue;
            }

            if (JSON_MEMBER_ID.equals(localName))
            {
                mid = jp.getText();

                continue;
            }

            if (JSON_USERNAME.equals(localName))
            {
                username = Username.parseFromServer(jp.getText());

                continue;
            }

            if (JSON_NICKNAME.equals(localName))
            {
                rname = jp.getText();

                continue;
            }

            if (JSON_PHONE_NUMBER.equals(localName))
            {
                // Separators are stripped so a number such as "(555) 123-4567" is stored as
                // "5551234567" and matches other stored numbers.
                ph = PhoneNumberUtils.stripSeparators(jp.getText());

                continue;
            }

            if (JSON_AVATAR_URL.equals(localName))
            {
                aurl = jp.getText();

                continue;
            }

            if (JSON_COMMUNITY_NAME.equals(localName))
            {
                // Reads the value and discards it, so this key is consumed without being stored.
                jp.getText();
                continue;
            }

            if (JSON_ACTIVE_COUNT.equals(localName) && tok.isNumeric())
            {
                ac = jp.getValueAsInt();

                continue;
            }

            if (JSON_PENDING_COUNT.equals(localName) && tok.isNumeric())
            {
                pc = jp.getValueAsInt();

                continue;
            }

            // Both "rname" and "nn" write rname, so whichever comes later in the payload wins.
            if (JSON_NICKNAME_F.equals(localName))
            {
                rname = jp.getText();

                continue;
            }

            // Voice specific
            if (JSON_CALL_TYPE.equals(localName))
            {
                // Read without a numeric check. A non-numeric value converts through getValueAsInt
                // rather than being skipped.
                ct = jp.getValueAsInt();

                continue;
            }

            if (JSON_MINUTES.equals(localName))
            {
                minutes = jp.getValueAsInt();

                continue;
            }

            if (JSON_VM_URL.equals(localName))
            {
                vmUrl = jp.getText();

                continue;
            }

            if (JSON_FRIEND_ID.equals(localName))
            {
                jp.getText();

                continue;
            }
        }

        // When no display name was sent, a guest or anonymous sender with a phone number is named
        // from contacts by that number. Otherwise the username is used.
        if (Objects.isNullOrEmpty(rname))
        {
            if (Objects.isNullOrEmpty(rname) && (username == null || username.isGuest()) && !Objects.isNullOrEmpty(ph))
            {
                rname = getApp().getContacts().formatListOfHandles(ph, null);
            }
            else if (username != null)
            {
                rname = Objects.toString(username);
            }
        }

        if (CHAT_POST.equals(type) || FRIEND_UPDATE.equals(type))
        {
            /* Update cached conversations and save if necessary */
            boolean update = getApp().getTextPlusAPI().updateCachedConversations(cid, timestamp, body, mid,
                    Objects.toString(username), rname, ph, aurl, null, ac, pc, true, ChatLog.PostStatus.PUSHED, true);

            Notifier.notify(context, badge, cid, type, mid, Objects.toString(username), rname, ph, aurl, timestamp, true, body, ac, pc, update);
        }
        else if (CHAT_INVITE.equals(type))
        {
            getApp().getTextPlusAPI().cacheConversationInvite(cid, timestamp, body, mid, Objects.toString(username), rname, ph, aurl, ac, pc);
            // Invites are cached separately and notified under type "n" with the update flag
            // always false, unlike posts.
            Notifier.notify(context, badge, cid, "n", mid, Objects.toString(username), rname, ph, aurl, timestamp, true, body, ac, pc, false);
        }
        else if (VOICE_TYPE.equals(type))
        {
            // Call types with no case, and the -1 default when "ct" is missing, fall to default
            // and do nothing.
            switch (ct)
            {
                case NEED_MINUTES_TYPE:
                    {
                        BaseVoiceErrorActivity.newError(this, 0, minutes, body);
                        break;
                    }
                case CALL_FORWARDING_TYPE:
                    {
                        break;
                    }
                case INCOMING_CALL_TYPE:
                    {
                        // The flag is cleared before the voice service starts, so the service sees
                        // it as already false.
                        if (getApp().getUserPrefs().getRegisterSipAfterCall())
                        {
                            getApp().getUserPrefs().edit().setRegisterSipAfterCall(false).commit();
                        }

                        getApp().startVoiceService(true, true);

                        break;
                    }
                case MISSED_CALL_TYPE:
                    {
                        TpNotificationManager notifications = new TpNotificationManager(getApp());

                        ContentValues missedCall = new ContentValues();
                        // The missed-call row is inserted before the notification is shown, and
                        // both use the same values.
                        missedCall.put("type", 3);
                        missedCall.put("number", ph);
                        missedCall.put("date", timestamp);
                        missedCall.put("duration", 0);
                        missedCall.put("new", 1);
                        missedCall.put("memberid", mid);
                        missedCall.put("username", Objects.toString(username));
                        missedCall.put("name", rname);
                        missedCall.put("avatarUrl", aurl);

                        getContentResolver().insert(CallLog.Calls.CONTENT_URI, missedCall);

                        notifications.showNotificationForMissedCall(missedCall);

                        break;
                    }
                case VOICE_MAIL_TYPE:
                    {
                        TpNotificationManager notifications = new TpNotificationManager(getApp());

                        ContentValues voicemail = new ContentValues();
                        // Voicemail rows use type 7 and also carry vmUrl. Otherwise they match
                        // missed-call rows.
                        voicemail.put("type", 7);
                        voicemail.put("number", ph);
                        voicemail.put("date", timestamp);
                        voicemail.put("duration", 0);
                        voicemail.put("new", 1);
                        voicemail.put("memberid", mid);
                        voicemail.put("username", Objects.toString(username));
                        voicemail.put("name", rname);
                        voicemail.put("avatarUrl", aurl);
                        voicemail.put("vmUrl", vmUrl);

                        getContentResolver().insert(CallLog.Calls.CONTENT_URI, voicemail);

                        notifications.showNotificationForVoicemail(voicemail);
                        break;
                    }
                case EARNED_MINUTES_TYPE:
                    {
                        BaseVoiceErrorActivity.newError(this, 3, minutes, body);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public void onRegistered(Context context, String registrationId)
    {
        register(registrationId);
    }

    @Override
    public void onUnregistered(Context context, String regId)
    {
        getApp().setGcmState(BaseApp.GcmState.UNREGISTERED);
        unregister(regId);
    }

    private void register(String registrationId)
    {
        getApp().getTextPlusAPI().registerPushDevice(registrationId, new TextPlusAPI.SimpleCallback()
        {
            @Override
            public void callback(Boolean result)
            {
                // On failure GCM is unregistered and notifications fall back to FETCH, so the app
                // stops depending on push until registration succeeds.
                if (result)
                {
                    getApp().setGcmState(BaseApp.GcmState.REGISTERED);
                    // Uses the app field directly. getApp() on the line above has already filled
                    // it.
                    app.logEvent("Push/RegistrationSuccess");
                }
                else
                {
                    getApp().unregisterGcm();
                    getApp().getUserPrefs().edit().setNotification(UserPrefs.Notification.FETCH).commit();
                    startActivity(BaseC2DMErrorActivity.getIntent(BaseGCMIntentService.this,
                                    "API_SERVER_ERROR").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
    }

    private void unregister(String regId)
    {
        getApp().getTextPlusAPI().unregisterPushDevice(regId, new TextPlusAPI.SimpleCallback()
        {
            @Override
            public void callback(Boolean result)
            {

            }
        });
    }
}
