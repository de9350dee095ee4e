/*
 * Converts one server call-log entry into a local record. The constructor maps the call type
 * string to an integer code, normalises the phone number, converts the duration and marks the
 * record as server-synced. getContentValues then flattens the record into call-log column values.
 */
package com.lorlavel.tplib.model;

import android.content.ContentValues;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.provider.CallLog;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Map;

public class CallRecord {
	private String phoneNumber;
	private TimeInterval date;
	private TimeInterval duration;
	private String memberId;
	private Username username;
	private String displayName;
	private String avatarUrl;
	private String serverCallId;
	private CallLog.Calls.SyncStatus syncStatus;
    private boolean isVmPlayed;
    private String vmUrl;
	private int callType;

	/**
	 * With a null map, every field keeps its Java default.
	 */
	public CallRecord(BaseApp app, Map<String, Object> result) {
		if (result != null) {
			// Matching ignores case: INCOMING maps to 1, OUTGOING to 2, INMISSED to 3 and VM to 7.
			// Any other or missing type leaves callType at 0.
			String type = RemoteResult.valueForKey(result, "callType");

			if ("INCOMING".equalsIgnoreCase(type)) {
				this.callType = 1;
			}
			else if ("OUTGOING".equalsIgnoreCase(type)) {
				this.callType = 2;
			}
			else if ("INMISSED".equalsIgnoreCase(type)) {
				this.callType = 3;
			}
            else if ("VM".equalsIgnoreCase(type)) {
                this.callType = 7;
            }

			// The raw number is parsed with the address-book country code. If parsing succeeds, it
			// is replaced by the formatted string; if parsing yields null, the raw text is kept.
			this.phoneNumber = Objects.toString(RemoteResult.rawValueForKey(result, "phoneNumber"));

            Phonenumber.PhoneNumber phoneNumber  = PhoneUtils.parsePhoneNumber(this.phoneNumber,
                    app.getUserPrefs().getAddressBookCountryCode());
            if(phoneNumber != null) {
                this.phoneNumber = PhoneUtils.getPhoneNumberString(phoneNumber, app.getUserPrefs().getAddressBookCountryCode());
            }

			this.date = RemoteResult.timeValueForKey(result, "connectedTime");
			// For example, a duration of 95 seconds becomes 95000 milliseconds.
			this.duration = new TimeInterval(RemoteResult.longValueForKey(result, "duration") * 1000); // seconds to millis
			this.memberId = RemoteResult.valueForKey(result, "memberId");
			this.username = Username.parseFromServer(RemoteResult.valueForKey(result, "otherUsername"));
			this.displayName = RemoteResult.valueForKey(result, "displayName");
			this.avatarUrl = RemoteResult.valueForKey(result, "otherAvatarUrl");
			this.serverCallId = RemoteResult.valueForKey(result, "callLogId");
			// Every record built from a server map is tagged SERVER, and getContentValues writes
			// that tag to the syncstatus column.
			this.syncStatus = CallLog.Calls.SyncStatus.SERVER;
            this.vmUrl = RemoteResult.valueForKey(result, "vmUrl");
            this.isVmPlayed = RemoteResult.boolValueForKey(result, "isVmPlayed");
		}
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		values.put("type", callType);
		values.put("number", phoneNumber);
		values.put("date", date.getMillis());
		values.put("duration", duration.getMillis());
		// The "new" flag is 1 only for missed calls (type 3), so incoming, outgoing and voicemail
		// rows are stored as not new.
		values.put("new", callType == 3 ? 1 : 0);
		values.put("name", displayName);
		values.put("memberid", memberId);
		values.put("username", Objects.toString(username));
		values.put("avatarUrl", avatarUrl);
		values.put("servercallid", serverCallId);
		values.put("syncstatus", syncStatus.getSyncStatus());
        values.put("vmUrl", vmUrl);
        // The boolean is stored as 1 or 0.
        values.put("isVmPlayed", isVmPlayed ? 1 : 0);

		return values;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public TimeInterval getDate() {
		return date;
	}

	public TimeInterval getDuration() {
		return duration;
	}

	public String getMemberId() {
		return memberId;
	}

	public Username getUsername() {
		return username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}
   // getter for checking if VM is played
    public boolean isVmPlayed(){
        return isVmPlayed;
    }

	/**
	 * The value is stored as given, without the parsing and formatting the constructor applies.
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setDate(TimeInterval date) {
		this.date = date;
	}

	public void setDuration(TimeInterval duration) {
		this.duration = duration;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public void setUsername(Username username) {
		this.username = username;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

}
