/*
 * Shows the call history for one phone number: a header with name, avatar and call, message and
 * add-contact actions, above a list of call-log rows from a CursorLoader filtered by that number.
 * onCreate reads the number, an optional member and a voicemail URL from the arguments;
 * onCreateView builds the header from them, and onActivityCreated attaches the adapter and starts
 * the loader. Voicemail rows play through AudioPlayer widgets kept in a shared list. The audio
 * callbacks stop the other players and lock the screen orientation and a full wake lock during
 * playback, then restore both when playback pauses, stops, completes or fails. A long-press delete
 * removes local-only rows through the content resolver and sends rows that have a server id to the
 * remote API.
 */
package com.lorlavel.tplib.view.voice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.Contacts;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.service.BaseVoiceService;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.TpNotificationManager;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.compose.BaseComposeFragment;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.lorlavel.tplib.view.sms.BaseSMSComposeFragment;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;
import com.lorlavel.tplib.widget.AudioPlayer;
import com.lorlavel.tplib.widget.CallLogAdapter;
import com.lorlavel.tplib.widget.TextNetworkDialogFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseCallLogDetailsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AudioPlayer.AudioPlayerListener {
    /**
     * getIntent writes these keys as extras and onCreate reads them back from the arguments, so
     * both sides must use the same strings.
     */
    private static final String EXTRA_NUMBER = "number";
    private static final String EXTRA_MEMBER = "member";
    private static final String EXTRA_VOICEMAIL_URL = "vmUrl";
    public static final String EXTRA_FROM_VM_NOTIFICATION = "fromVMNotification";
    /**
     * Passed to showDialog(int) by onAudioError and matched in onCreateDialog(int).
     */
    private static final int VOICEMAIL_ERROR_DIALOG = 123;

    /**
     * Loader ids: onCreateLoader maps ids 1 to 3 to buildFilterCallUri with the same value, and
     * sends any other id to the unfiltered per-number URI.
     */
    private static final int CALL_LOG_ALL = 0;
    private static final int CALL_LOG_INCOMING = 1;
    private static final int CALL_LOG_OUTGOING = 2;
    private static final int CALL_LOG_MISSED = 3;
    private static final String TEXT_NETWORK_DIALOG = "textNetworkDialog";

    private LorlavelMember member;
    private String number;
    private SMSContacts.SMSContact contact;
    /**
     * Id of the loader whose results should be shown. onLoadFinished swaps the cursor in only when
     * the finishing loader has this id, so results from a loader started earlier cannot overwrite
     * the list.
     */
    private int nextLoader;
    private CallLogAdapter mAdapter;
    /**
     * The same list instance is handed to the CallLogAdapter; onPause and onAudioStart walk it to
     * stop playback.
     */
    private ArrayList<AudioPlayer> voicemails;
    private ListView mListView;
    /**
     * Reference-counted by default, so every acquire and release is guarded by isHeld, which keeps
     * the hold count at zero or one.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Latest call time, fetched on tablets while the log has rows and handed to
     * BaseHomeActivity.onEmptyList once the log turns out to be deleted.
     */
    private long lastTimestamp;
    /**
     * The activity's requested orientation, captured in onCreate before any playback and restored
     * whenever playback ends.
     */
    private int requestedOrientation;
    /**
     * Voicemail URL from the arguments, given to the adapter; cleared once a URI containing it
     * pauses or completes.
     */
    private String voicemailToPlay;
    private PhoneNumberUtil phoneNumberUtil;

    public BaseCallLogDetailsFragment() {
    }

    /**
     * Dispatches header taps by view id. Only some ids get this listener in onCreateView: message,
     * number and add_contact only when the number is valid.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.avatar) {
            if (member != null) {
                pushActivity(BaseUserDetailsFragment.getIntent(getActivity(), member, true));
            } else if (contact != null) {
                // With no member, builds a temporary one from the contact's address, parsed with
                // the address-book country code, and the contact's name, so the same user-details
                // screen can open.
                LorlavelMember member = new LorlavelMember();
                member.setPhone(PhoneUtils.parsePhoneNumber(phoneNumberUtil, contact.getAddress(),
                        app.getUserPrefs().getAddressBookCountryCode()));
                member.setNickname(contact.getName());
                pushActivity(BaseUserDetailsFragment.getIntent(getActivity(), member, true));
            }
        } else if (id == R.id.message) {
            // The user's default network applies only when SMS integration is on. Otherwise
            // TEXTPLUS is forced, and null or NONE makes the user choose through the dialog built
            // in onCreateDialog(String).
            UserPrefs.TextNetwork dtn;
            if (app.getUserPrefs().getIntegrateSms()) {
                dtn = app.getUserPrefs().getDefaultTextNetwork();
            } else {
                dtn = UserPrefs.TextNetwork.TEXTPLUS;
            }
            if (dtn == null || dtn == UserPrefs.TextNetwork.NONE) {
                showDialog(TEXT_NETWORK_DIALOG);
            } else if (dtn == UserPrefs.TextNetwork.TEXTPLUS) {
                pushActivity(BaseComposeFragment.getAddMemberIntent(getActivity(),
                        contact.getLabel(getActivity()),
                        contact.getAddress(), null, null, contact.getName(), true));
            } else {
                pushActivity(BaseSMSComposeFragment.getIntent(getActivity(), contact.getAddress()));
            }
        } else if (id == R.id.number) {
            makeCall();
        } else if (id == R.id.add_contact) {
            // Opens the platform contacts show-or-create screen for a tel: URI of the contact's
            // address.
            pushActivity(new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
                    Uri.fromParts("tel", contact.getAddress(), null)));
        }
    }

    /**
     * Builds the network chooser with both compose intents ready, so the dialog only has to launch
     * one. Any other tag goes to the base class.
     */
    @Override
    protected DialogFragment onCreateDialog(String tag) {
        DialogFragment frag = null;
        if (TEXT_NETWORK_DIALOG.equals(tag)) {
            Intent tpIntent = BaseComposeFragment.getAddMemberIntent(getActivity(),
                    contact.getLabel(getActivity()),
                    contact.getAddress(), null, null, contact.getName(), true);
            Intent smsIntent = BaseSMSComposeFragment.getIntent(getActivity(), contact.getAddress());
            frag = TextNetworkDialogFragment.newInstance(tpIntent, smsIntent);
        } else {
            frag = super.onCreateDialog(tag);
        }
        return frag;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == VOICEMAIL_ERROR_DIALOG) {
            // show() is called inside the builder chain, so the dialog is already on screen when
            // it is returned. It cannot be cancelled and only has OK.
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.loading_error))
                    .setMessage(getResources().getString(R.string.loading_error_message))
                    .setPositiveButton(getResources().getString(android.R.string.ok), null)
                    .setCancelable(false)
                    .show();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Item id 17 is the id that onContextItemSelected checks for delete.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 17, 0, R.string.call_log_delete);
    }

    /**
     * Resolves the long-pressed row from the adapter position. It returns true only when the row
     * has a servercallid column; otherwise, and for other item ids, it falls through to the base
     * class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor cursor = (Cursor) mAdapter.getItem(info.position);
        if (cursor != null && !cursor.isAfterLast()) {
            switch (item.getItemId()) {
                case 17:
                    int scIndex = cursor.getColumnIndex("servercallid");
                    if (scIndex >= 0) {
                        String scUid = cursor.getString(scIndex);
                        // Rows with no server id are deleted from the local provider by _id. Rows
                        // with one are deleted through the API, and the local row is not touched
                        // here.
                        if (TextUtils.isEmpty(scUid)) {
                            long callId = cursor.getLong(cursor.getColumnIndex("_id"));
                            getActivity().getContentResolver().delete(com.lorlavel.tplib.provider.CallLog.Calls.CONTENT_URI,
                                    "_id=?",
                                    new String[]{String.valueOf(callId)});
                        } else {
                            // Rows whose type column is 7 take the voicemail path with an
                            // analytics event; all others use deleteCallLog. Both callbacks ignore
                            // the result.
                            if (cursor.getInt(cursor.getColumnIndex("type")) == 7) {
                                // IsNew is "Yes" when isVmPlayed holds anything but 1, e.g. 0
                                // gives "Yes" and 1 gives "No".
                                final boolean isPlayed = cursor.getInt(cursor.getColumnIndex("isVmPlayed")) == 1 ? true : false;
                                Map<String, String> eventParams = new HashMap<String, String>();
                                eventParams.put("FromWhere", "DetailScreen");
                                eventParams.put("IsNew", isPlayed ? "No" : "Yes");
                                app.logEvent("HoldDeleteVm", eventParams);

                                app.getTextPlusAPI().deleteVoicemail(scUid, new TextPlusAPI.SimpleCallback() {
                                    public void callback(Boolean result) {

                                    }
                                });
                            } else {
                                app.getTextPlusAPI().deleteCallLog(scUid, new TextPlusAPI.SimpleCallback() {
                                    public void callback(Boolean result) {
                                    }
                                });
                            }
                        }
                        return true;
                    }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Requires non-null arguments, because getArguments is used without a check. The contact is
     * looked up from the number before the member is read, and onCreateView relies on both.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        nextLoader = CALL_LOG_ALL;
        voicemails = new ArrayList<AudioPlayer>();
        Bundle args = getArguments();
        if (args.getBoolean(EXTRA_FROM_VM_NOTIFICATION, false)) {
            app.logEvent("VoicemailFromNotification");
        }
        // When the launching flag is set, clears message and missed-call notifications.
        if (args.getBoolean("com.lorlavel.voice.CLEAR_NOTIFICATIONS", false)) {
            TpNotificationManager nm = new TpNotificationManager(app);
            nm.cancelMessages();
            nm.cancelMissedCalls();
        }
        number = args.getString(EXTRA_NUMBER);
        contact = app.getSMSContacts().getSMSContactForPhoneOrEmail(number, null);
        member = args.getParcelable(EXTRA_MEMBER);
        voicemailToPlay = args.getString(EXTRA_VOICEMAIL_URL);
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A FULL_WAKE_LOCK keeps the screen on, but it is only acquired in onAudioStart, not here.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AudioPlayerWakeLock");
        requestedOrientation = getActivity().getRequestedOrientation();
        app.logEvent("HistoryDetailView");
    }

    /**
     * Header source order: a known member's contact record, then the SMS contact, then the
     * unknown-caller string.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.call_log_details, container, false);
        mListView = (ListView) view.findViewById(R.id.call_log);
        registerForContextMenu(mListView);
        final TextView name = (TextView) view.findViewById(R.id.name);
        final NetworkImageView avatar = (NetworkImageView) view.findViewById(R.id.avatar);
        avatar.setDefaultImageResId(R.drawable.placeholder_small);
        avatar.setErrorImageResId(R.drawable.placeholder_small);
        avatar.setOnClickListener(this);
        if (member != null) {
            // The synchronous result is applied below, and this callback applies the same fields
            // when it fires, so the header fills whichever way the contact arrives.
            Contacts.Contact c = app.getContacts().getContact(member, new TextPlusAPI.DataCallback<Contacts.Contact>() {
                public void callback(Contacts.Contact c) {
                    if (c != null && !Contacts.NULL_CONTACT.equals(c)) {
                        name.setText(c.name);
                        avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, c.memberId, c.id, c.avatarUrl, false)), app.getImageLoader());
                    }
                }
            });
            if (c != null && !Contacts.NULL_CONTACT.equals(c)) {
                name.setText(c.name);
                avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, c.memberId, c.id, c.avatarUrl, false)), app.getImageLoader());
            } else {
                name.setText(member.getListDisplayHandle(app, false));
                // A null URL makes NetworkImageView fall back to the placeholder set as the
                // default image above.
                avatar.setImageUrl(null, app.getImageLoader());
            }
        } else if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            name.setText(contact.getName());
            avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, null, contact.getId(), contact.getAvatarURL(), false)), app.getImageLoader());
        } else {
            name.setText(R.string.call_log_unknown_caller);
            avatar.setImageUrl(null, app.getImageLoader());
        }
        //Show Number
        Phonenumber.PhoneNumber pn = PhoneUtils.parsePhoneNumber(phoneNumberUtil, number, app.getUserPrefs().getTptnCountryCode());
        if (pn != null && phoneNumberUtil.isValidNumber(pn)) {
            TextView phone = (TextView) view.findViewById(R.id.number);

            phone.setText(getString(R.string.call_blank,
                    PhoneUtils.formatPhoneNumber(phoneNumberUtil, contact.getAddress(), app.getUserPrefs().getAddressBookCountryCode())));
            view.findViewById(R.id.message).setOnClickListener(this);
            view.findViewById(R.id.number).setOnClickListener(this);

            // A lookup key means the number already has a platform contact, so the add button is
            // hidden instead of wired.
            if (TextUtils.isEmpty(contact.getLookupKey())) {
                view.findViewById(R.id.add_contact).setOnClickListener(this);
            } else {
                view.findViewById(R.id.add_contact).setVisibility(View.GONE);
            }
            phone.setText(getString(R.string.call_blank,
                    PhoneUtils.formatPhoneNumber(phoneNumberUtil, contact.getAddress(), app.getUserPrefs().getAddressBookCountryCode())));
        }
        //hide number, message and add contact if not valid.
        else {
            view.findViewById(R.id.message).setVisibility(View.GONE);
            view.findViewById(R.id.add_contact).setVisibility(View.GONE);
            view.findViewById(R.id.number).setVisibility(View.GONE);
            view.findViewById(R.id.number_divider).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The adapter is created only once and reused when the view is recreated. nextLoader restarts
     * the last chosen filter, and initLoader reuses an existing loader with that id.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mAdapter == null) {
            mAdapter = new CallLogAdapter(getActivity(), app, voicemails, voicemailToPlay, this);
        }
        mListView.setAdapter(mAdapter);
        showCallLog(nextLoader, null);
    }

    /**
     * Stops every player, skipping null entries, and drops the wake lock so nothing keeps playing
     * or holds the screen on while the fragment is paused.
     */
    public void onPause() {
        super.onPause();
        for (AudioPlayer ap : voicemails) {
            if (ap != null) {
                ap.stopPlayback();
            }
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Marks the voicemail played with authority plus path, e.g. authority "host" and path "/vm/1"
     * give "host/vm/1". It then stops every other player so only one plays at a time.
     */
    public void onAudioStart(Uri audio) {
        app.getTextPlusAPI().setVmPlayed(String.format("%1$s%2$s", audio.getAuthority(), audio.getPath()));

        for (AudioPlayer ap : voicemails) {
            if (!Objects.equals(audio, ap.getAudioUri())) {
                ap.stopPlayback();
            }
        }
        // Lock the current orientation while audio plays
        int orientation = getResources().getConfiguration().orientation;
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        } else {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    public void onAudioPause(Uri audio) {
        // Substring match on the full URI string, so a stored URL that appears anywhere in the
        // audio URI clears it.
        if (voicemailToPlay != null && audio.toString().contains(voicemailToPlay)) {
            voicemailToPlay = null;
        }
        getActivity().setRequestedOrientation(requestedOrientation);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Unlike pause and complete, a stop leaves voicemailToPlay set.
     */
    public void onAudioStop(Uri audio) {
        getActivity().setRequestedOrientation(requestedOrientation);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public void onAudioComplete(Uri audio) {
        if (voicemailToPlay != null && audio.toString().contains(voicemailToPlay)) {
            voicemailToPlay = null;
        }
        getActivity().setRequestedOrientation(requestedOrientation);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Restores orientation and the wake lock before the error dialog appears.
     */
    public void onAudioError(Uri audio) {
        getActivity().setRequestedOrientation(requestedOrientation);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        showDialog(VOICEMAIL_ERROR_DIALOG);
    }

    /**
     * Records the id before initLoader, because initLoader can deliver an already-loaded cursor
     * straight to onLoadFinished, which compares against nextLoader. With an existing id,
     * initLoader reuses that loader and the new args are ignored.
     */
    public void showCallLog(int id, Bundle args) {
        nextLoader = id;
        getLoaderManager().initLoader(id, args, this);
    }

    /**
     * Every variant sorts by date DESC. The default appends the number as a path segment of
     * CONTENT_FILTER_URI.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case CALL_LOG_INCOMING:
                loader = new CursorLoader(getActivity(), com.lorlavel.tplib.provider.CallLog.Calls.buildFilterCallUri(1, number), null, null, null, "date DESC");
                break;
            case CALL_LOG_OUTGOING:
                loader = new CursorLoader(getActivity(), com.lorlavel.tplib.provider.CallLog.Calls.buildFilterCallUri(2, number), null, null, null, "date DESC");
                break;
            case CALL_LOG_MISSED:
                loader = new CursorLoader(getActivity(), com.lorlavel.tplib.provider.CallLog.Calls.buildFilterCallUri(3, number), null, null, null, "date DESC");
                break;
            default:
                loader = new CursorLoader(getActivity(),
                        com.lorlavel.tplib.provider.CallLog.Calls.CONTENT_FILTER_URI.buildUpon()
                                .appendPath(number)
                                .build(),
                        null, null, null, "date DESC");
                break;
        }
        return loader;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (nextLoader == loader.getId()) {
            mAdapter.swapCursor(data);
        }

        //Mark calls as read
        app.getTextPlusAPI().markCallsAsRead(number);

        if (UIUtils.isTablet(app)) {
            // On tablets, an empty or null result checks whether the server deleted this log
            // before telling the home activity; otherwise it refreshes lastTimestamp for that
            // later call.
            if (data == null || data.getCount() == 0) {
                app.getTextPlusAPI().isCallLogDeleted(number, new TextPlusAPI.SimpleCallback() {
                    @Override
                    public void callback(Boolean result) {
                        // instanceof is false for a null activity, so a detached fragment skips
                        // the call.
                        if (getActivity() instanceof BaseHomeActivity && result) {
                            ((BaseHomeActivity) getActivity()).onEmptyList(BaseCallLogDetailsFragment.this, lastTimestamp);
                        }
                    }
                });
            } else {
                app.getTextPlusAPI().getLastCallLogTimestamp(number, new TextPlusAPI.DataCallback<Long>() {
                    @Override
                    public void callback(Long result) {
                        if (result != null) {
                            lastTimestamp = result.longValue();
                        }
                    }
                });
            }
        }
    }

    /**
     * Drops the adapter's reference to a cursor the loader is about to close.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Binds the voice service only to place one call, then unbinds inside the connection callback.
     * Unbinding uses the same activity context, and is skipped when the fragment has detached.
     */
    private void makeCall() {
        ServiceConnection mConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                BaseVoiceService mVoiceService = ((BaseVoiceService.SipBinder) service).getService();
                // Separators are stripped so the service receives digits only, e.g. "(555)
                // 123-4567" becomes "5551234567".
                mVoiceService.makeCall(PhoneNumberUtils.stripSeparators(contact.getAddress()), 0);
                if (getActivity() != null)
                    getActivity().unbindService(this);
            }

            public void onServiceDisconnected(ComponentName name) {

            }
        };

        getActivity().bindService(new Intent(app, app.getVoiceServiceClass()), mConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Same as the four-argument form with no voicemail URL.
     */
    public static Intent getIntent(Context context, String number, LorlavelMember member) {
        return getIntent(context, number, member, null);
    }

    /**
     * The target activity class comes from the base application, so the same extras can open
     * whichever call-log details activity the app defines.
     */
    public static Intent getIntent(Context context, String number, LorlavelMember member, String vmUrl) {
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getCallLogDetailsActivityClass());
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_MEMBER, member);
        intent.putExtra(EXTRA_VOICEMAIL_URL, vmUrl);

        return intent;
    }
}
