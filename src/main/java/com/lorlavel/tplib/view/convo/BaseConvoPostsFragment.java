/*
 * Shows the posts of one conversation on top of the shared posts fragment, and adds the
 * conversation's title, options menu and call action. The getIntent overloads write the launch
 * extras and init reads them back; a convoId is required. loadMembersFromCache builds the title
 * from approved members. For a two-member conversation it also works out a number to call,
 * sometimes through asynchronous member lookups that end in invalidateOptionsMenu, so that
 * onPrepareOptionsMenu picks up showCallAction and addContactToggle. onOptionsItemSelected sends
 * each menu choice to the dialer, the member list, a leave or delete confirmation, an invite
 * compose screen or the system contacts screen.
 */
package com.lorlavel.tplib.view.convo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.model.ChatMember;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BasePostsFragment;
import com.lorlavel.tplib.view.compose.BaseComposeFragment;
import com.lorlavel.tplib.view.voice.BaseDialerFragment;
import com.lorlavel.tplib.view.voice.BaseVoiceErrorActivity;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;

/**
 * The conversation type (CONVO), the page size of 25 and the CONVO_* analytics events are fixed
 * here, and the concrete activity that hosts this fragment comes from the application through
 * getConvoPostsActivityClass.
 */
abstract public class BaseConvoPostsFragment extends BasePostsFragment {

	private static final int PAGE_SIZE = 25;
	/**
	 * Resolved once, when the class loads, from the application's resources, so the BaseApp
	 * application must already exist the first time this class is touched.
	 */
	public static final String BLOCKED_STRING = BaseApp.getBaseApplication()
			.getString(R.string.user_message_blocked);

	/**
	 * These keys are written by the last getIntent overload and read back in init; if the two
	 * sides disagree, init silently gets the Bundle defaults (null, false or 0).
	 */
	private static final String EXTRA_CONVOID = "convoId";
	private static final String EXTRA_SPEAK = "speak";
	private static final String EXTRA_GROUP = "isGroup";
	private static final String EXTRA_INVITED = "invited";
	private static final String EXTRA_JUST_CREATED = "justCreated";
	private static final String EXTRA_NUM_RECIPIENTS = "numRecipients";
	private static final String EXTRA_POPUP_USER_INPUT = "popup_user_input";

	private int numRecipients;
	private boolean isGroup;
	private boolean justCreated;
	private String popupUserInput;
	/**
	 * Comma-joined display handles of the approved members other than the user; this is the string
	 * set as the title.
	 */
	private String memberHandles;
	/**
	 * True when the first titled member has no username or a guest username, and cleared once a
	 * second name joins the title; it makes onPrepareOptionsMenu show invite instead of share in
	 * one-to-one chats.
	 */
	private boolean tptnMessage;
	/**
	 * Set by loadMembersFromCache, possibly from an async callback, and read in
	 * onPrepareOptionsMenu after invalidateOptionsMenu.
	 */
	private boolean showCallAction;
	/**
	 * The number used by the call, invite and add-contact actions, formatted with the address-book
	 * country code; it is null when no callable number was found.
	 */
	private Phonenumber.PhoneNumber phoneNumber;
	/**
	 * When this member has a contact lookup key, the dialer is opened for the member instead of
	 * for a bare number.
	 */
	private LorlavelMember memberToCall;
	private boolean addContactToggle;

	@Override
	protected boolean init(Bundle args) {
		// The result of super.init is overwritten in both branches below, so the return value
		// depends only on whether a convoId was supplied.
		boolean result = super.init(args);
		String newConvoId = args.getString(EXTRA_CONVOID);
		final boolean isGroup = args.getBoolean(EXTRA_GROUP);
		justCreated = args.getBoolean(EXTRA_JUST_CREATED);
		numRecipients = args.getInt(EXTRA_NUM_RECIPIENTS);
		popupUserInput = args.getString(EXTRA_POPUP_USER_INPUT);

		if(newConvoId == null) {
			Log.e("BaseConvoPostsFragment", "DetailPostsActivity started without convoId");
			result = false;
		} else {
			convoId = newConvoId;
			memberHandles = "";
			this.isGroup = isGroup;
			tptnMessage = false;
			showCallAction = false;
			addContactToggle = false;
			// Loads members at once so the title and call state exist before the first draw; this
			// recomputes isGroup from the member count and overrides the extra just stored.
			loadMembersFromCache();
			result = true;
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the cache each time the fragment comes back to the front, so the title and call
		// state follow membership changes made elsewhere.
		loadMembersFromCache();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.convo_posts_menu_items, menu);
		// On Honeycomb tablets the call item is forced into the action bar; elsewhere it keeps the
		// placement given in the menu XML.
		if(UIUtils.isHoneycombTablet(app)) {
			menu.findItem(R.id.menu_call).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem shareUserItem = menu.findItem(R.id.menu_share);
		MenuItem inviteUserItem = menu.findItem(R.id.menu_invite);
		MenuItem deleteConvoMenuItem = menu.findItem(R.id.menu_delete_convo);

		// A group is left rather than deleted, which matches the leaveConversation(!isGroup) call
		// in onOptionsItemSelected.
		if(deleteConvoMenuItem != null) {
			if(isGroup){
				deleteConvoMenuItem.setTitle(R.string.detail_leave);
			} else {
				deleteConvoMenuItem.setTitle(R.string.detail_delete);
			}
		}

		// Only a one-to-one chat with an unregistered or guest counterpart swaps share for invite;
		// otherwise both items keep their XML visibility.
		if(tptnMessage && !isGroup){
			if(inviteUserItem != null) inviteUserItem.setVisible(true);
			if(shareUserItem != null) shareUserItem.setVisible(false);
		}

		// There is no null check here, so the inflated menu must contain menu_add_contact; the
		// call item is toggled through setMenuItemVisible.
		menu.findItem(R.id.menu_add_contact).setVisible(addContactToggle);
		setMenuItemVisible(menu, R.id.menu_call, showCallAction);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_call) {
			// Hides the soft keyboard before handing over to the dialer screen.
			if(isKeyboardVisible) UIUtils.hideKeyboard(getApp().getApplicationContext(), editTextView.getWindowToken());

			// Needs a memberToCall that has a lookup key; otherwise the dialer gets the number
			// string. A guest counterpart only sets phoneNumber, so with no earlier memberToCall
			// it takes the number branch.
			if(memberToCall != null && (memberToCall == null || memberToCall.getLookupKey() != null)) {
				pushActivity(BaseDialerFragment.getIntent(getActivity(), memberToCall));
			} else {
				pushActivity(BaseDialerFragment.getIntentForNumber(getActivity(), PhoneUtils.getPhoneNumberString(phoneNumber, app.getUserPrefs().getAddressBookCountryCode())));
			}

		} else if(item.getItemId() == R.id.menu_view_members) {
			viewMembers();
		} else if(item.getItemId() == R.id.menu_delete_convo) {
			leaveConversation(!isGroup);
		} else if(item.getItemId() == R.id.menu_add_member) {
			viewMembers();
		} else if(item.getItemId() == R.id.menu_refresh) {
			refreshManager.forceRefresh();
		} else if(item.getItemId() == R.id.menu_invite) {
			// The invite SMS body is formatted with the user's nickname and the app's market link,
			// and the compose screen is opened addressed to the counterpart's number.
			String smsText = getString(R.string.invite_sms_body,app.getUserPrefs().getNickname(), app.getFreeMarketLink());
			pushActivity( BaseComposeFragment.getAddMemberIntent(getActivity(), "textPlus", PhoneUtils.getPhoneNumberString(phoneNumber, app.getUserPrefs().getAddressBookCountryCode()), null, null, null, null, false, smsText, true));
			// After the compose screen is pushed, the item is still passed to the superclass, and
			// its answer becomes the return value.
			result = super.onOptionsItemSelected(item);

		} else if(item.getItemId() == R.id.menu_add_contact) {
			pushActivity(new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.fromParts("tel", PhoneUtils.getPhoneNumberString(phoneNumber, app.getUserPrefs().getAddressBookCountryCode()), null)));
			result = super.onOptionsItemSelected(item);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected boolean isCommunity() {
		return false;
	}

	/**
	 * Check if contact exists on phone given a phone number
	 * @param context
	 * @param number Number to check if exists within contacts
	 * @return true if contact does exist on phone
	 */
	@SuppressWarnings("resource")
	public boolean isContactExists(Context context, String number) {
		// Queries the PhoneLookup filter URI with the encoded number and reports true when at
		// least one row matches. A NullPointerException while building the URI or reading a null
		// cursor yields false, and the cursor is closed in finally whenever it is non-null.
		boolean exists = false;
		Uri lookupUri;
		try {
			Uri contactUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
			lookupUri = Uri.withAppendedPath(contactUri, Uri.encode(number));
		} catch (NullPointerException e) {
			return exists;
		}

		String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
				try {
					if(cur.moveToFirst()) {
						exists = true;
					}
				} catch(NullPointerException e){
				} finally {
					if (cur != null) cur.close();
				}
				return exists;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// determine if we need to show a dialog saying that a
		// TPTN has been set up for the user
		if(app.showTptnAssignedModal()) {
			// The flag is cleared before anything is shown, so this check runs its body only once;
			// the error screen opens only when a TPTN number is stored in the user prefs.
			app.setShowTptnAssignedModal(false);
			app.logEvent("NoTPTNComposeSuccess");
			if(app.getUserPrefs().getTptnPhoneNumber() != null) {
				BaseVoiceErrorActivity.newError(getActivity(), 15);
			}
		}

		if(isGroup && justCreated && (numRecipients > 1)) {
			// nothing is shown for a newly created group yet

		}

		// Prefills the input only on first creation; after recreation savedInstanceState is
		// non-null, so the restored view state is not overwritten.
		if(savedInstanceState == null && !TextUtils.isEmpty(popupUserInput)) {
			editTextView.setText(popupUserInput);
		}

	}

	@Override
	protected ChatLog.ConvoType getConvoType() {
		return ChatLog.ConvoType.CONVO;
	}

	@Override
	protected int getPageSize() {
		return PAGE_SIZE;
	}

	@Override
	protected void updateTitle() {
		// Reuses the member list the base class already holds; when that list is null,
		// loadMembersFromCache falls back to the cache.
		loadMembersFromCache(mChatMembers);
	}

	@Override
	protected Analytics.AnalyticsEvent getTextfieldSelectedAnalyticsEvent() {
		return Analytics.AnalyticsEvent.CONVO_MESSAGE_TEXTFIELD_SELECTED;
	}

	@Override
	protected Analytics.AnalyticsEvent getUserCreatesVoiceNote1() {
		return Analytics.AnalyticsEvent.CONVO_USER_CREATES_VOICE_NOTE_1;
	}

	@Override
	protected Analytics.AnalyticsEvent getUserCreatesVoiceNote2() {
		return Analytics.AnalyticsEvent.CONVO_USER_CREATES_VOICE_NOTE_2;
	}

	@Override
	protected Analytics.AnalyticsEvent getSendMessageButtonPressedAnalyticsEvent() {
		return Analytics.AnalyticsEvent.CONVO_SEND_MESSAGE_BUTTON_PRESSED;
	}

	@Override
	protected Analytics.AnalyticsEvent getSendMessageButtonPressedWithAudioAnalyticsEvent() {
		return Analytics.AnalyticsEvent.CONVO_SEND_MESSAGE_BUTTON_PRESSED_WITH_AUDIO;
	}

	private void viewMembers() {
		boolean hasError = false;
		// Fails only when the device is offline and the cache has no members for this
		// conversation; offline with cached members, the member screen still opens.
		if(!app.isNetworkConnected() && app.getTextPlusAPI().getCachedMembers(convoId).size() == 0) {
			hasError = true;
		}

		if(hasError) {
			showAlert(R.string.network_write_operation_error_title, R.string.network_write_operation_error_text);
		} else {
			pushActivity(BaseComposeFragment.getViewMembersIntent(getActivity(), convoId, true, isGroup, false));
		}
	}

	/**
	 * Shows a confirmation dialog whose wording depends on isDelete; cancel just closes it, and OK
	 * calls leaveConfirmed with the same flag.
	 */
	private void leaveConversation(final boolean isDelete) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		if(isDelete) {
			alert.setTitle(R.string.detail_delete_title);
			alert.setMessage(R.string.detail_delete_text);
		} else {
			alert.setTitle(R.string.detail_leave_title);
			alert.setMessage(R.string.detail_leave_text);
		}
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				leaveConfirmed(isDelete);
			}
		});
		alert.show();
	}

	private void leaveConfirmed(final boolean isDelete) {
		// The input field and send button are disabled so nothing can be sent while the request is
		// in flight; they are re-enabled only if it fails.
		final EditText editTextView = (EditText)getView().findViewById(R.id.input_bar_text);
		final View sendButton = getView().findViewById(R.id.input_bar_send);
		editTextView.setEnabled(false);
		sendButton.setEnabled(false);

		if(isDelete) {
			// Delete hides the chat and leave leaves it; in either callback a null result counts
			// as failure.
			app.getTextPlusAPI().hideChat(convoId, new TextPlusAPI.SimpleCallback() {
				@Override
				public void callback(Boolean result) {
					if(result != null && result) {
						// On phones a success returns to the conversation list; on tablets no
						// navigation happens here.
						if(!UIUtils.isTablet(app)) {
							popToActivity(BaseConvoListFragment.getIntent(getActivity(), false));
						}
					} else {
						showNetworkErrorAlert();
						editTextView.setEnabled(true);
						sendButton.setEnabled(true);
					}
				}
			});
		} else {
			app.getTextPlusAPI().leaveChat(convoId, new TextPlusAPI.SimpleCallback() {
				@Override
				public void callback(Boolean result) {
					if(result != null && result) {
						if(!UIUtils.isTablet(app)) {
							popToActivity(BaseConvoListFragment.getIntent(getActivity(), false));
						}
					} else {
						showNetworkErrorAlert();
						editTextView.setEnabled(true);
						sendButton.setEnabled(true);
					}
				}
			});
		}
	}

	private void loadMembersFromCache() {
		loadMembersFromCache(null);
	}

	/**
	 * With a null argument the members are read from the cache for convoId; otherwise the list
	 * passed in is used as it is.
	 */
	private void loadMembersFromCache(List<ChatMember> members) {

		// if members was passed in, use them
		// otherwise, go to cache and grab all of them
		if(members == null) {
			members = app.getTextPlusAPI().getCachedMembers(convoId);
		}

		final List<ChatMember> chatMembers = members;
		boolean first = true;
		int rMemberCount = 0;
		int rPendingCount = 0;
		String memberString = "";
		app.getContacts();
		// Three or more members, the user included, count as a group. For example, two members
		// give isGroup false, so the menu offers delete rather than leave.
		isGroup = chatMembers.size() >= 3;

		// Approved members other than the user that have a nickname add their display handle in
		// list order. For example, approved Ann, Bob and the user give "Ann, Bob" as the title,
		// and tptnMessage ends false because a second name was added.
		for (ChatMember model : chatMembers) {
			if (model.getStatus() == ChatLog.ChatMemberStatus.APPROVED) {
				rMemberCount++;
				if (model.getNickname() != null && !model.isSelf(app.getUserPrefs())) {

					if(first){
						first = false;
						memberString = model.getDisplayHandle(app, false);
						if(model.getUsername() == null || (model.getUsername() != null && (model.getUsername().isGuest())))
							tptnMessage = true;
					} else {
						memberString = memberString + ", " + model.getDisplayHandle(app, false);
						if(tptnMessage)
							tptnMessage = false;
					}
				}
			} else if (model.getStatus() == ChatLog.ChatMemberStatus.PENDING || model.getStatus() == ChatLog.ChatMemberStatus.INVITED) {
				rPendingCount++;
			}
		}

		memberHandles = memberString;

		// The title changes only when at least one handle was found; otherwise the previous title
		// stays.
		if (memberHandles != null && memberHandles.length() > 0) {
			StringBuffer buffer = new StringBuffer(memberHandles);
			setTitle(buffer.toString());
		}

		// The call logic runs only for exactly two members that are not a group; the other member
		// is found by skipping the user.
		if(!isGroup && chatMembers != null && chatMembers.size() == 2) {

			ChatMember member = chatMembers.get(0);
			if(member.isSelf(app.getUserPrefs())) member = chatMembers.get(1);

			// this is a 1-1 convo: registered users are looked up for their TPTN,
			// everyone else is called on their own phone number

			phoneNumber = null;

			// For a registered non-guest member the cached profile is tried first. If it is
			// missing or not FULL, the member is fetched, and the callback keeps the TPTN only
			// when the member has voice.
			if (member.getUsername() != null && !member.getUsername().isGuest()){
				final ChatMember chatMember = member;
				app.getTextPlusAPI().getCachedLorlavelMember(member.getMemberId(), new TextPlusAPI.DataCallback<LorlavelMember>() {
					@Override
					public void callback(LorlavelMember cachedMember) {
						if (cachedMember == null || cachedMember.getCompleteness() != LorlavelMember.Completeness.FULL) {
							app.getTextPlusAPI().getLorlavelMember(chatMember, new TextPlusAPI.DataCallback<LorlavelMember>() {

								@Override
								public void callback(LorlavelMember data) {
									if(data != null && data.getTptn() != null){
										if(data.hasVoice())
											phoneNumber = data.getTptn();
									}

									// The call action needs a number, app voice support and the
									// user's voice setting; if any is missing, showCallAction and
									// addContactToggle keep their previous values.
									if(phoneNumber != null && app.supportsVoice() && app.getUserPrefs().getVoiceEnabled()) {

										// Copies the lookup key from the previous memberToCall
										// onto the new profile so the dialer keeps its link to the
										// phone contact.
										if(memberToCall != null && memberToCall.getLookupKey() != null && data.getLookupKey() == null){
											data.setLookupKey(memberToCall.getLookupKey());
										}

										// Add-contact is offered only when the formatted number is
										// not already in the phone's contacts.
										if(!isContactExists(app, PhoneUtils.getPhoneNumberString(phoneNumber, app.getUserPrefs().getAddressBookCountryCode()))){
											addContactToggle = true;
										} else {
											addContactToggle = false;
										}
										memberToCall = data;
										showCallAction = true;
										invalidateOptionsMenu();
									}
								}
							});
						} else {

							// A full cached profile with voice prefers its first phone alias over
							// the TPTN; with no aliases the TPTN is used.
							if(cachedMember.getTptn() != null){
								if(cachedMember.hasVoice())
									phoneNumber = cachedMember.getPhoneAliases() != null && !cachedMember.getPhoneAliases().isEmpty() ? cachedMember.getPhoneAliases().get(0) : cachedMember.getTptn();
							}
							if(phoneNumber != null && app.supportsVoice() && app.getUserPrefs().getVoiceEnabled()) {

								if(memberToCall != null && memberToCall.getLookupKey() != null && cachedMember.getLookupKey() == null){
									cachedMember.setLookupKey(memberToCall.getLookupKey());
								}

								if(!isContactExists(app, PhoneUtils.getPhoneNumberString(phoneNumber, app.getUserPrefs().getAddressBookCountryCode()))){
									addContactToggle = true;
								} else {
									addContactToggle = false;
								}
								memberToCall = cachedMember;
								showCallAction = true;
								invalidateOptionsMenu();
							}
						}
					}
				});
			} else {
				// Guests and members without a username are called on their own phone number, and
				// memberToCall is left unchanged.
				phoneNumber = member.getPhone();
				if(phoneNumber != null && app.supportsVoice() && app.getUserPrefs().getVoiceEnabled()) {
					if(!isContactExists(app, PhoneUtils.getPhoneNumberString(phoneNumber, app.getUserPrefs().getAddressBookCountryCode()))){
						addContactToggle = true;
					} else {
						addContactToggle = false;
					}
					showCallAction = true;
					invalidateOptionsMenu();
				}
			}

		} else {
			// Groups and chats without exactly two members lose both the call and add-contact
			// actions.
			showCallAction = false;
			addContactToggle = false;
			invalidateOptionsMenu();
		}
	}

	/**
	 * Each overload below ends in the last one; where not given, isGroup is false, speak is false
	 * and numRecipients is 1.
	 */
	public static Intent getIntent(Context context, String convoId, boolean justCreated) {
		return getIntent(context, convoId, 0, false, justCreated, false);
	}

	public static Intent getIntent(Context context, String convoId, int invited, boolean isGroup) {
		return getIntent(context, convoId, invited, isGroup, false, false);
	}

	public static Intent getIntent(Context context, String convoId, int invited, boolean isGroup, boolean speak) {
		return getIntent(context, convoId, invited, isGroup, false, speak);
	}

	public static Intent getIntent(Context context, String convoId, int invited, boolean isGroup, boolean justCreated, boolean speak) {
		return getIntent(context, convoId, invited, isGroup, justCreated, speak, null, null);
	}

	public static Intent getIntent(Context context, String convoId, int invited, boolean isGroup, boolean justCreated, boolean speak, int numRecipients) {
		return getIntent(context, convoId, invited, isGroup, justCreated, speak, null, numRecipients, null);
	}

	public static Intent getIntent(Context context, String convoId, int invited, boolean isGroup, boolean justCreated, boolean speak, String audioUri, String popupUserInput) {
		return getIntent(context, convoId, invited, isGroup, justCreated, speak, audioUri, 1, popupUserInput);
	}

	public static Intent getIntent(Context context, String convoId, int invited, boolean isGroup, boolean justCreated, boolean speak, String audioUri, int numRecipients, String popupUserInput) {

		// The hosting activity class comes from the application; a null context falls back to the
		// application context.
		Class<?> cpaClass = BaseApp.getBaseApplication().getConvoPostsActivityClass();
		context = context != null ? context : BaseApp.getBaseApplication().getApplicationContext();
		Intent intent = new Intent(context, cpaClass);

		intent.putExtra(EXTRA_CONVOID, convoId);
		intent.putExtra(EXTRA_INVITED, 0);
		intent.putExtra(EXTRA_GROUP, isGroup);
		intent.putExtra(EXTRA_JUST_CREATED, justCreated);
		intent.putExtra(EXTRA_SPEAK, speak);
		intent.putExtra("audioUri", audioUri);
		intent.putExtra(EXTRA_NUM_RECIPIENTS, numRecipients);
		intent.putExtra(EXTRA_POPUP_USER_INPUT, popupUserInput);

		return intent;
	}
}
