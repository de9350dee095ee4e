/*
 * Collects UI events in memory, stores them in an analytics database in batches, and later uploads
 * them to the server on one background thread. record buffers each event with its time and
 * optional substitution, and every ten events become one text row through formatEventLogEntry.
 * reportAnalyticsBySession waits 15 seconds on the analytics thread, then turns all stored rows
 * into a readable report with buildAnalyticString and passes it to sendAnalytics. Once the server
 * reports success, sendAnalytics deletes the sent rows and then starts reportRtcpStats, which
 * uploads call-stat rows the same way. The logEvents list is the lock shared by recording and by
 * the delete-and-recount step, and numOfROWs caps stored rows at about 500.
 */
package com.lorlavel.tplib.analytics;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.RtcpStatCollector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Analytics {

	/**
	 * Each constant carries the text that appears in reports, but rows store only ordinal(), so
	 * adding, removing or reordering constants changes how rows already in the database are
	 * decoded. Constants whose text holds "%1$s" take the event's substitution. Several constants
	 * share the same text, for example NATIVE_INBOX_SEND_MESSAGE_BUTTON_PRESSED and
	 * CONVO_SEND_MESSAGE_BUTTON_PRESSED, so the report cannot tell them apart.
	 */
	public enum AnalyticsEvent{
		LANDING_PAGE_SIGNUP("Branch Page Signup Pressed"),
		SIGNUP_FORM("Continue Button Clicked"),
		REGISTRATION_SUCCESSED("Registration succeeded"),
		NOTIFY_ME_WHEN_FRIENDS_JOIN_TP_BOX_CHECKED("SignUp/NotifyMeFriendsJoinChecked"),
		NOTIFY_ME_WHEN_FRIENDS_JOIN_TP_BOX_UNCHECKED("SignUp/NotifyMeFriendsJoinUnchecked"),
		LANDING_PAGE_LOGIN("Branch Login Pressed"),
		NAIVE_INBOX_TAB("NativeInboxTab"),
		NATIVE_INBOX_MESSAGE_FIELD_SELECTED("Inbox/ComposeMessage"),
		NATIVE_INBOX_SEND_MESSAGE_BUTTON_PRESSED("Inbox/SendMessage"),
		NATIVE_INBOX_ATTACHMENT_VOICE_NOTE("Inbox/SendMessageWithVoiceNote"),
		NATIVE_INBOX_ATTACHMENT_VIDEO_NOTE("Inbox/SendMessageWithVideoNote"),
		NATIVE_INBOX_USER_CREATE_VOICE_NOTE1("Inbox/VoiceNoteRecorded"),
		NATIVE_INBOX_USER_CREATE_VOICE_NOTE2("Inbox/VoiceNoteLengthX:%1$s"),
		NATIVE_INBOX_SOMEONE_LISTENS_TO_A_VOICE_NOTE_IN_CONVO("Inbox/VoiceNotePlayed"),
		NATIVE_INBOX_MAGNIFYING_GLASS_ICON1("Inbox/MagnifyingGlass/SearchTapped"),
		NATIVE_INBOX_MAGNIFYING_GLASS_ICON2("Inbox/DeviceMenu/MagnifyingGlass/SearchTapped"),
		NATIVE_INBOX_WRITING_PAD_ICON1("Inbox/WritingPad/NewConvo"),
		NATIVE_INBOX_WRITING_PAD_ICON2("Inbox/DeviceMenu/WritingPad/NewConvo"),
		NATIVE_SHARE_TEXTPLUS_ICON("Inbox/DeviceMenu/SharetextPlus"),
		PHONE_TAB("PhoneTab"),
		PHONE_TAB_ALL("PhoneTab/All"),
		PHONE_TAB_MISSED("PhoneTab/Missed"),
		PHONE_KEYPAD_VIEW("KeyPad"),
		PHONE_KEYPAD_VIEW_E911DISCLAIMER_DECLINE("E911DisclaimerDecline"),
		PHONE_KEYPAD_VIEW_E911DISCLAIMER_ACCEPT("E911DisclaimerAccept"),
		PHONE_KEYPAD_VIEW_KEYPAD_MINUTES_REMAININGX("KeypadMinutesRemainingX"),
		PHONE_KEYPAD_VIEW_CALL("KeypadCallNumber"),
		PHONE_KEYPAD_VIEW_MUTE("ActiveCallMute"),
		PHONE_KEYPAD_VIEW_SPEAKER("ActiveCallSpeaker"),
		PHONE_KEYPAD_VIEW_END("ActiveCallEnd"),
		PHONE_KEYPAD_VIEW_KEYPAD("ActiveCallKeypad"),
		PHONE_KEYPAD_VIEW_KEYPAD_END("ActiveCallKeypadEnd"),
		PHONE_KEYPAD_VIEW_KEYPAD_HIDE("ActiveCallKeypadHide"),
		PHONE_KEYPAD_VIEW_RATING("ActiveCallRatingX:%1$s"),
		PHONE_KEYPAD_VIEW_CONTACT_ADD("KeypadContactAdd"),
		PHONE_SHARE("PhoneTab/DeviceMenu/SharetextPlus"),
		HERE_IS_YOUR_NUMBER_CONTINUE("TPTN/ChooseOne/InitialFree"),
		SHARE_WITH_CONTACTS_SELECT_ALL("ShareView/ShareWithContacts/SelectAll"),
		SHARE_WITH_CONTACTS_UNSELECT_ALL("ShareView/ShareWithContacts/UnselectAll"),
		SHARE_WITH_CONTACTS_CANCEL("ShareView/ShareWithContacts/Cancel"),
		SHARE_WITH_CONTACTS_CONTACT_CELL_SELECTED("ShareView/ShareWithContacts/ContactsCellSelected"),
		SHARE_WITH_CONTACTS_SKIP("ShareView/Skip"),
		SHARE_WITH_CONTACTS_SHARE("ShareView/ShareWithContacts"),
		SHARE_PHONE_NUMBER_FACEBOOK("ShareView/ShareWithFacebookContacts"),
		SHARE_PHONE_NUMBER_TWITTER("ShareView/ShareWithTwitterContacts"),
		SHARE_PHONE_NUMBER_BACK("ShareView/Back"),
		SHARE_WITH_CONTACT_SHARE_SENT("ShareView/ShareWithContacts/ShareSent"),
		SHARE_WITH_CONTACT_SHARE_SENT_TO_X("ShareView/ShareWithContacts/ShareSentToX"),
		CONVO_TAB("InboxTab"),
		CONVO_HEADER_WRITING_PAD_ICON("Inbox/WritingPad/NewConvo"),
		CONVO_MENU_WRITING_PAD_ICON("Inbox/DeviceMenu/WritingPad/NewConvo"),
		CONVO_MESSAGE_TEXTFIELD_SELECTED("Inbox/ComposeMessage"),
		CONVO_SEND_MESSAGE_BUTTON_PRESSED( "Inbox/SendMessage"),
		CONVO_SEND_MESSAGE_BUTTON_PRESSED_WITH_AUDIO( "Inbox/SendMessageWithVoiceNote"),
		CONVO_USER_CREATES_VOICE_NOTE_1("Inbox/VoiceNoteRecorded"),
		CONVO_USER_CREATES_VOICE_NOTE_2("Inbox/VoiceNoteLengthX:%1$s"),
		CONVO_USER_POSTS_PLAY_VOICE_NOTE("Inbox/VoiceNotePlayed"),
		CONVO_MAGNIFYING_CLASS_ICON1("Inbox/MagnifyingGlass/SearchTapped"),
		CONVO_MAGNIFYING_CLASS_ICON2("Inbox/DeviceMenu/MagnifyingGlass/SearchTapped"),
		CONVO_SHARE_TEXTPLUS_ICON("Inbox/DeviceMenu/SharetextPlus"),
		INBOX_KEYPAD("Inbox/Keypad"),

		COMMUNITIES_TAB("CommunitiesTab"),
		COMMUNITIES_HEADER_KEYPAD("Communities/Keypad"),
		COMMUNITIES_FEATURED_COMMUNITIES("Communities/Spotlight/Featured"),
		COMMUNITIES_HEADER_CREATE_COMMUNITY("Communities/CreateCommunity"),
		COMMUNITIES_MENU_CREATE_COMMUNITY("Communities/DeviceMenu/CreateCommunity"),
		COMMUNITIES_CREATE_SUCCESS_POPUP_OK("Communities/CreateCommunityPopUpOkPressed"),
		COMMUNITIES_MESSAGE_TEXTFIELD_SELECTED("Community/ComposeMessage"),
		COMMUNITIES_SEND_MESSAGE_BUTTON_PRESSED( "Community/SendMessage"),
		COMMUNITIES_SEND_MESSAGE_BUTTON_PRESSED_WITH_AUDIO( "Community/SendMessageWithVoiceNote"),
		COMMUNITIES_USER_CREATES_VOICE_NOTE_1("Community/VoiceNoteRecorded"),
		COMMUNITIES_USER_CREATES_VOICE_NOTE_2("Community/VoiceNoteLengthX:%1$s"),
		COMMUNITIES_USER_POSTS_PLAY_VOICE_NOTE("Community/VoiceNotePlayed"),
		COMMUNITIES_MAGNIFYING_GLASS_ICON1("Communities/MagnifyingGlass/SearchTapped"),
		COMMUNITIES_MAGNIFYING_GLASS_ICON2("Communities/DeviceMenu/MagnifyingGlass/SearchTapped"),
		COMMUNITIES_SHARE_TEXTPLUS_ICON("Communities/DeviceMenu/SharetextPlus"),
		COMMUNITIES_BECOME_MEMBER("Community/BecomeAMember"),

		PEOPLE_TAB("PeopleTab"),
		PEOPLE_HEADER_KEYPAD("People/Keypad"),
		PEOPLE_CONTACT_TAPPED("ContactView"),
		PEOPLE_CONTACT_INFO("ContactView/Info"),
		PEOPLE_CONTACT_MESSAGE_CONTACT("ContactView/MessageContact"),
		PEOPLE_CONTACT_CALL_CONTACT("ContactView/CallContact"),
		PEOPLE_CONTACT_COMMUNITIES("ContactView/Communities"),
		PEOPLE_CONTACT_SAHRE("ContactView/DeviceMenu/SharetextPlus"),
		PEOPLE_POP_UP_NOTIFY_ME_WHEN_FRDS_JOIN_1("PopUp/NotifyMeFriendsJoinYes"),
		PEOPLE_POP_UP_NOTIFY_ME_WHEN_FRDS_JOIN_2("PopUp/NotifyMeFriendsJoinNo"),
		PEOPLE_GO_TO_CONTACTS_1("UserHasXContacts:%1$s"),
		PEOPLE_GO_TO_CONTACTS_2("UserHasXContactsOnTP:%1$s"),
		PEOPLE_NO_CONTACTS_FOUND_MESSAGE_ANY_MOBILE("MessageAnyMobileTapped"),
		PEOPLE_FIND_FACEBOOK_FRIENDS_ON_TP("FindFacebookFriendsTapped"),
		PEOPLE_FACEBOOK_AUTH_SUCCESS("FacebookAuthSuccess"),
		PEOPLE_FACEBOOK_AUTH_FAILURE("FacebookAuthFailure"),
		PEOPLE_FIND_FACEBOOK_FRIENDS_X_FRIENDS_FOUND("FindFacebookFriendsXFriendsFound:%1$s"),
		PEOPLE_FIND_FACEBOOK_FRIENDS_X_FRIENDS_ON_TP("FindFacebookFriendsXFriendsOnTP:%1$s"),
		PEOPLE_NEW_FRIEND_ON_TP("NewFriendTapped"),

		PEOPLE_MAGNIFYING_GLASS_ICON1("People/MagnifyingGlass/SearchTapped"),
		PEOPLE_MAGNIFYING_GLASS_ICON2("People/DeviceMenu/MagnifyingGlass/SearchTapped"),
		PEOPLE_SHARE_TEXTPLUS_ICON("People/DeviceMenu/SharetextPlus"),
		SETTINGS_SYNCFACEBOOK("Settings/SyncFacebook"),
		SETTINGS_UNLINK_FACEBOOK("Settings/UnLinkFacebook"),

		PEOPLE_INSTANT_SEARCH("People/ComposeSearch"),
		PEOPLE_INSTANT_SEARCH_PERFORMED("People/SearchPerformed"),
		PEOPLE_INSTANT_SEARCH_PERFORMED_RESULTTAPPED("People/SearchPerformed/ResultTapped"),

		SEARCH_VIEW_PEOPLE_SEARCH("SearchView/PeopleSearchTab"),
		SEARCH_VIEW_PEOPLE_SEARCH_TEXTFIELD_SELECTED("SearchView/PeopleSearch/ComposeSearch"),
		SEARCH_VIEW_PEOPLE_SEARCH_PERFORMED("SearchView/PeopleSearch/SearchPerformed"),
		SEARCH_VIEW_PEOPLE_SELECT_SEARCH_RESULT("SearchView/PeopleSearch/SearchPerformed/ResultTapped"),
		SEARCH_VIEW_PEOPLE_MESSAGE_SEARCH_RESULT("SearchView/PeopleSearch/SearchPerformed/ResultMessaged"),
		SEARCH_VIEW_COMMUNITY_SEARCH("SearchView/CommunitiesSearchTab"),
		SEARCH_VIEW_COMMUNITY_SEARCH_TEXTFIELD_SELECTED("SearchView/CommunitiesSearch/ComposeSearch"),
		SEARCH_VIEW_COMMUNITY_SEARCH_PERFORMED("SearchView/CommunitiesSearch/SearchPerformed"),
		SEARCH_VIEW_COMMUNITY_SELECT_SEARCH_RESULT("SearchView/CommunitiesSearch/SearchPerformed/ResultTapped"),

		SEARCH_VIEW_SHARE_TEXTPLUS("SearchView/DeviceMenu/SharetextPlus"),

		C2DM_POPUP_DISMISS_ALL_POPUPS("C2DMPopup/DismissAll"),
		C2DM_POPUP_INVITE_TO_CONVO_OK("C2DMPopup/Convo/InviteOK"),
		C2DM_POPUP_INVITE_TO_CONVO_ACCEPT("C2DMPopup/Convo/InviteAccept"),
		C2DM_POPUP_INVITE_TO_CONVO_DECLINE("C2DMPopup/Convo/InviteDecline"),

		C2DM_POPUP_INVITE_TO_COMMUNITY_OK("C2DMPopup/Community/InviteOK"),
		C2DM_POPUP_INVITE_TO_COMMUNITY_ACCEPT("C2DMPopup/Community/InviteAccept"),
		C2DM_POPUP_INVITE_TO_COMMUNITY_REJECT("C2DMPopup/Community/InviteDecline"),

		C2DM_POPUP_CONVO_OK("C2DMPopup/Convo/Dismiss"),
		C2DM_POPUP_CONVO_VIEW("C2DMPopup/Convo/View"),
		C2DM_POPUP_CONVO_REPLY("C2DMPopup/Convo/Reply"),
		C2DM_POPUP_CONVO_COMPOSE("C2DMPopup/Convo/Compose"),
		C2DM_POPUP_CONVO_SEND("C2DMPopup/Convo/Send"),

		C2DM_POPUP_COMMUNITY_OK("C2DMPopup/Community/Dismiss"),
		C2DM_POPUP_COMMUNITY_VIEW("C2DMPopup/Community/View"),
		C2DM_POPUP_COMMUNITY_REPLY("C2DMPopup/Community/Reply"),
		C2DM_POPUP_COMMUNITY_COMPOSE("C2DMPopup/Community/Compose"),
		C2DM_POPUP_COMMUNITY_SEND("C2DMPopup/Community/Send"),

		CREATE_COMMUNITY_POST_TO_FACEBOOK("Popup/CreateCommunity/PostToFacebook"),
		CREATE_COMMUNITY_POST_TO_TWITTER("Popup/CreateCommunity/PostToTwitter"),
		CREATE_COMMUNITY_EMAIL_INVITE_SENT("Popup/CreateCommunity/Email/InviteSent"),
		CREATE_COMMUNITY_SKIP("Popup/CreateCommunity/Skip"),

		JOIN_COMMUNITY_POST_TO_FACEBOOK("Popup/JoinCommunity/PostToFacebook"),
		JOIN_COMMUNITY_POST_TO_TWITTER("Popup/JoinCommunity/PostToTwitter"),
		JOIN_COMMUNITY_EMAIL_INVITE_SENT("Popup/JoinCommunity/Email/InviteSent"),
		JOIN_COMMUNITY_SKIP("Popup/JoinCommunity/Skip"),

		AUDIO_SOURCE("AudioSourceEndOfCallX:%1$s"),

		ENABLE_INCOMING_CALL_CHECKED("EnableIncomingCallChecked"),
		ENABLE_INCOMING_CALL_UNCHECKED("EnableIncomingCallUnchecked"),
		;
		
		private String event;
		private AnalyticsEvent(String event){
			this.event = event;
		}
		
		/**
		 * Returns the report text rather than the constant name; buildAnalyticString relies on
		 * this when it formats each event.
		 */
		@Override
		public String toString(){
			return event;
		}
	}


	/**
	 * Events held in memory before one row is written, so up to nine recent events live only in
	 * the lists below; nothing in this class writes a partial batch.
	 */
	private final static int LOGS_PER_ENTRY = 10;

	private static Analytics analytics;
	/**
	 * Cached values() array, indexed by the ordinal stored in each row; values() builds a new copy
	 * on every call.
	 */
	private static AnalyticsEvent[] events_values = AnalyticsEvent.values();;

	/**
	 * These three lists are parallel: index i in each belongs to the same event, and record
	 * changes all three together while holding the lock on logEvents.
	 */
	private final ArrayList<AnalyticsEvent> logEvents = new ArrayList<>();
	private ArrayList<Long> timestamps = new ArrayList<>();
	private ArrayList<String> subsitutions = new ArrayList<>();

	private AnalyticsDB analyticsDB;
	/**
	 * -1 means not yet counted; any value below DB_MAX_ROW lets record accept events, so the first
	 * batch is written without querying the database.
	 */
	private int numOfROWs = -1;
	private BaseApp baseApp;
	private Handler mHandler;
	private HandlerThread mHandlerThread;

	private final static int DB_MAX_ROW = 500;
	/**
	 * Milliseconds (15 s) that each upload job waits on the analytics thread before it runs.
	 */
	private final static int ANALYTICS_DELAY = 15 * 1000;
	private final static int SESSION_LIMIT = 5000;

	/**
	 * The Handler and its thread are created on first use; delayed reports and post-success
	 * deletions all run in posting order on this one looper.
	 */
	private Handler getHandler() {
		if (mHandler == null) {
			mHandler = new Handler(getLooper());
		}
		return mHandler;
	}

	/**
	 * HandlerThread.getLooper waits until the started thread has prepared its looper, so the
	 * Handler built from it can post at once.
	 */
	private Looper getLooper() {
		if (mHandlerThread == null) {
			mHandlerThread = new HandlerThread("AnalyticsThread");
			mHandlerThread.start();
		}
		return mHandlerThread.getLooper();
	}


	private Analytics(BaseApp baseApp) {
		this.baseApp = baseApp;
		this.analyticsDB = new AnalyticsDB(baseApp, this);
	}
	
	/**
	 * The first BaseApp passed is kept; arguments on later calls are ignored once the instance
	 * exists.
	 */
	public static Analytics getInstance(BaseApp baseApp) {
		if(analytics == null) {
			analytics = new Analytics(baseApp);
		}
		return analytics;
	}
	
	public void record(AnalyticsEvent event, String subsitution) {
		synchronized (logEvents) {
			// Recording stops once the stored row count reaches DB_MAX_ROW; numOfROWs starts at -1
			// and is refreshed after a batch is written (and after an upload deletes the sent rows),
			// so up to one batch can overshoot the limit, and events are silently dropped while the
			// log is full until it is uploaded.
			if(numOfROWs < DB_MAX_ROW){
				logEvents.add(event);
				long currTime = System.currentTimeMillis(); 
				timestamps.add(currTime);
				subsitutions.add(subsitution);
				// The tenth buffered event turns the whole buffer into one database row.
				if(logEvents.size() >= LOGS_PER_ENTRY) {
					String batchLog = formatEventLogEntry();
					// If the database is missing or closed, for example after close(), a new
					// AnalyticsDB replaces the field, so recording continues after close.
					if(analyticsDB != null && analyticsDB.isOpen()){
						analyticsDB.insertLog(batchLog);
					}else{
						analyticsDB = new AnalyticsDB(baseApp, this);
						analyticsDB.insertLog(batchLog);
					}

					logEvents.clear();
					timestamps.clear();
					subsitutions.clear();
					// The count is refreshed after each insert so the next record call checks the
					// DB_MAX_ROW limit against the real size.
					numOfROWs = analyticsDB.getSizeOfLog();
				}
			}
		}
	}

	/**
	 * Writes one call-stat string at once, with no batching and no row cap; if the database is
	 * closed it is dropped, since unlike record this does not reopen it.
	 */
	public void recordRtcpStats(RtcpStatCollector stat) {
		final String rtcpStat = stat.getStat();
		if(analyticsDB != null && analyticsDB.isOpen()){
			analyticsDB.insertRtcpLog(rtcpStat);
		}
	}

	// Each event is written as "timestamp,ordinal,substitution", events separated by ';'
	private String formatEventLogEntry(){
		// Example: events with ordinals 0 and 12 at times 1000 and 2000, substitutions null and
		// "7", give "1000,0,;2000,12,7". Substitutions must not contain ',' or ';', because
		// buildAnalyticString splits on them.
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < logEvents.size(); i++) {
			sb.append(timestamps.get(i)).append(",");
			sb.append(logEvents.get(i).ordinal()).append(",");
			if (subsitutions.get(i) != null)  sb.append(subsitutions.get(i));
			if(i < logEvents.size() - 1) sb.append(";");
		}
		return sb.toString();
	}

	/**
	 * After this, record reopens the database on its next batch, but recordRtcpStats and the
	 * report jobs skip their work while it stays closed.
	 */
	public void close(){
		if(analyticsDB != null && analyticsDB.isOpen()){
			analyticsDB.close();
		}
	}

	/**
	 * After the delay, reads every row of the call-stat table and joins them with no separator
	 * into one upload. Runs after a successful event-log upload, or when there are no event rows
	 * to send.
	 */
	private void reportRtcpStats(){
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (analyticsDB != null && analyticsDB.isOpen()) {
					Cursor cursor = analyticsDB.getRtcpStatStatement();
					if (cursor != null) {
						try {
							if (cursor.getCount() > 0) {
								StringBuilder log = new StringBuilder();
								List<String> sentRows = new ArrayList<>();
								int index = cursor.getColumnIndex("callstat");

								while (cursor.moveToNext()) {
									String row = cursor.getString(index);
									log.append(row);
									sentRows.add(row);

								}
								// sentRows keeps the exact texts that were sent, so deletion after
								// success removes only those rows and not ones inserted meanwhile.
								sendAnalytics(log.toString(), true, sentRows);
							}
						} finally {
							cursor.close();
						}
					}
				}
			}

		}, ANALYTICS_DELAY);

	}

	/**
	 * The session start is taken when this is called, not when the delayed job runs. It is stored
	 * as soon as the request is issued, before the upload result is known.
	 */
	public void reportAnalyticsBySession(){
		final long sessionBeginTime = System.currentTimeMillis();
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int sizeOfLog = analyticsDB.getSizeOfLog();
				if(sizeOfLog > 0){
					// Every row in this report is stamped with the previous stored session start
					// as its startDate, whichever session recorded it.
					long previousSessionBeginTime = baseApp.getUserPrefs().getSessionStartTime();
					List<String> sentRows = new ArrayList<>();
					// flushDB is true, so all rows are read and the limit argument is not used.
					String analyticsString = buildAnalyticString(true, previousSessionBeginTime, DB_MAX_ROW, sentRows);
					// Empty or null means no row could be read, so the job moves straight on to
					// call stats.
					if(!TextUtils.isEmpty(analyticsString)){
						sendAnalytics(analyticsString, false, sentRows);
						baseApp.getUserPrefs().edit().setSessionStartTime(sessionBeginTime).commit();
					}else{
						reportRtcpStats();
					}

				}else if(analyticsDB != null && analyticsDB.isOpen()) {
					reportRtcpStats();
				}
			}

		}, ANALYTICS_DELAY);
	}

	private void sendAnalytics(String analyticString, final boolean isRtcpLog, final List<String> sentRows){
		if(!TextUtils.isEmpty(analyticString)){
			baseApp.getTextPlusAPI().reportAnalytics(analyticString, new TextPlusAPI.SimpleCallback() {
				@Override
				public void callback(Boolean success) {
					// The rows that were sent are deleted only after the server confirms success;
					// on failure they stay and are sent again next session, and rows added while
					// the report was under way stay for the next one. Deleting is posted back to
					// the analytics thread so database access stays on that thread.
					if(success) {
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								if(analyticsDB != null && analyticsDB.isOpen()){
									if (isRtcpLog) {
										for (String row : sentRows) {
											analyticsDB.deleteRtcpLog(row);
										}
									} else {
										// deleted and counted again in one step, so no event
										// recorded in between is dropped
										synchronized (logEvents) {
											for (String row : sentRows) {
												analyticsDB.deleteLog(row);
											}
											numOfROWs = analyticsDB.getSizeOfLog();
										}
										// The call-stat upload is chained after event rows are
										// deleted, so the two uploads run one after the other,
										// each after its own 15 s delay.
										reportRtcpStats();
									}
								}
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Example: the row "1000,0,;2000,12,7" becomes "[startDate:<start>{timestamp: <t1>,Branch Page
	 * Signup Pressed}{timestamp: <t2>,Inbox/VoiceNoteLengthX:7}]". Rows are appended back to back
	 * with no separator between them.
	 */
	private String buildAnalyticString(boolean flushDB, long sessionBeginTime, int limit, List<String> sentRows){
		String output = null;
		Cursor analyticsCursor = null;

		// flushDB chooses between every stored row and at most limit rows.
		if(flushDB) {
			analyticsCursor = analyticsDB.getAllLogs();
		}else{
			analyticsCursor = analyticsDB.getLogStatement(limit);
		}
		
		if(analyticsCursor != null){
			try {
				int eventIndex;
				String[] events;
				StringBuilder sb = new StringBuilder();
				int colLog = analyticsCursor.getColumnIndex("log");

				while(analyticsCursor.moveToNext()){
					sb.append("[");
					// Dates are formatted with the device's default time zone and locale, and a
					// new formatter is made for each row.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sb.append("startDate:").append(formatter.format(new Date(sessionBeginTime)));
					String logrow = analyticsCursor.getString(colLog);
					// The raw row text is kept before parsing so the deletion after success can
					// match it exactly.
					sentRows.add(logrow);
					events = logrow.split(";");

					for(int i = 0; i < events.length; i++){
						String[] parts = events[i].split(",");
						sb.append("{timestamp: ").append(formatter.format(new Date(Long.parseLong(parts[0])))).append(",");
						eventIndex = Integer.parseInt(parts[1]);

						// A null or empty substitution leaves "ts,ord," and split drops the
						// trailing empty piece, so there are two parts; the text is then used
						// unformatted and any "%1$s" stays in it literally.
						if(parts.length == 2){
							sb.append(events_values[eventIndex].toString());
						}else{
							// String.format ignores the extra argument when the text has no
							// placeholder, so a substitution on a plain event is simply dropped.
							sb.append(String.format(events_values[eventIndex].toString(), parts[2]));
						}

	    				sb.append("}");
					}
	    			sb.append("]");
				}
				// An open cursor with no rows yields an empty string, which the caller treats as
				// nothing to send.
				output = sb.toString();	
			}finally {
				analyticsCursor.close();
			}
			
		}	
		return output;
	}
}
