package com.lorlavel.tplib.util.voice;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.model.voice.SipCallInfo;
import com.lorlavel.tplib.model.voice.SipContact;
import com.lorlavel.tplib.model.voice.SipUri;
import com.lorlavel.tplib.provider.CallLog;

/**
 * Utils class for call log handling.
 */
public class CallLogUtils {

        /**
         * Only callContentValues is written; the second ContentValues argument is not used.
         */
        public static void insertNativeCallLog(final Context context, final ContentValues callContentValues, final ContentValues addtiCallContentValues) {
            context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, callContentValues);
        }

    /**
     * Creates call log {@link ContentValues} for a {@link SipCallInfo}.
     *
     * @param context {@link Context}
     * @param call to be logged
     * @param callStart time
     * @return {@link ContentValues} for call log
     */
    public static ContentValues getCallContentValues(
            Context context, SipCallInfo call, long callStart) {



        ContentValues contentValues = new ContentValues();

        String remoteContact = call.getRemoteInfo();
        contentValues.put("number", remoteContact);

        // This value is always replaced by the later put of "new" below.
        contentValues.put("new", callStart > 0 ? 1 : 0);
        contentValues.put("date", callStart > 0 ? callStart : System.currentTimeMillis());

        // 2 = outgoing, 1 = incoming, 3 = missed
        int type = 2;
        int newEntry = 0;
        // An incoming call starts as missed and unread, and is downgraded to incoming and read if
        // it was answered or declined.
        if (call.isIncoming()) {
            type = 3;
            newEntry = 1;

            if (callStart > 0)  {
                type = 1;
                newEntry = 0;
            } else if (call.getLastStatusCode() == 603) {  // Declined call
                type = 1;
                newEntry = 0;
            }
        } 
        contentValues.put("type", type);

        // The "new" column is for declaring unread call log items (missed calls for example)
        contentValues.put("new", newEntry);
       
        // Duration is in milliseconds, as the server's call records and formatCallDuration have it,
        // counted from callStart to now; 0 when the call never started.
        contentValues.put("duration", (callStart > 0 ? System.currentTimeMillis() - callStart : 0));
        // if local sms contact exists, use it for contact details

        SMSContacts.SMSContact smsContact = null;
        SipContact sipContact = SipContact.parse(remoteContact);
        // The username is tried first, then the display name, as the phone number to match a local
        // SMS contact.
        if (SipUri.isPhoneNumber(sipContact.username)) {
            smsContact = BaseApp.getBaseApplication().getSMSContacts().getSMSContactForPhoneOrEmail(sipContact.username, null);
        } else if (SipUri.isPhoneNumber(sipContact.displayName)) {
            smsContact = BaseApp.getBaseApplication().getSMSContacts().getSMSContactForPhoneOrEmail(sipContact.displayName, null);
        }
        if (smsContact != null) {
            // A match replaces the raw remote info with the contact's number, stripped of
            // separators.
            contentValues.put("number", PhoneNumberUtils.stripSeparators(smsContact.getAddress()));
            contentValues.put("name", smsContact.getName());
            contentValues.put("numbertype", smsContact.getType());
            contentValues.put("numberlabel", smsContact.getLabel());
        }
        
        return contentValues;
    }

    /**
     * Format call log events duration to display as human-readable text,
     * e.g. "1 hour, 5 mins". Minutes are rounded up; durations under
     * 5 seconds give an empty string.
     *
     * @param milliseconds duration in milliseconds
     * @return the formatted duration
     */
    public static String formatCallDuration(long milliseconds) {
        // Calculate hours, mins and secs from milliseconds
        int secs = (int) (milliseconds / 1000);
        // Splits the time into parts, e.g. 3,725,000 ms gives 3725 s, then 1 h, 2 min and 5 s.
        int mins = secs / 60;
        int hours = mins / 60;
        secs -= (mins * 60);
        mins -= (hours * 60);

        // Round up or down depending on seconds
        if (hours == 0 && mins == 0){
            // With no hours or minutes, under 5 s stays at 0 min and the result is empty; 5 to 59
            // s shows as "1 min".
            if (secs >= 5){
                mins++;
            }
        } else {
            // Otherwise any leftover second rounds up, so 1 h 2 min 5 s shows "1 hour, 3 mins".
            // Rounding 59 min up gives "60 mins" and does not carry into hours.
            if (secs > 0){
                mins++;
            }
        }

        // Prepare the output string
        StringBuilder duration = new StringBuilder();
        if (hours > 0) {
            duration.append(hours);
            if (hours > 1) {
                duration.append(" hours");
            } else if (hours == 1) {
                duration.append(" hour");
            }
            if (mins > 0) {
                duration.append(", ");
            }
        }
        if (mins > 0) {
            duration.append(mins);
            if (mins > 1){
                duration.append(" mins");
            } else {
                duration.append(" min");
            }
        }

        return duration.toString();
    }
}
