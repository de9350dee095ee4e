package com.lorlavel.tplib.view.compose;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.BaseApp.AndroidMarket;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics.AnalyticsEvent;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.ChatMember;
import com.lorlavel.tplib.model.Contacts;
import com.lorlavel.tplib.model.Contacts.Contact;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.TextPlusAPI.AddMembersResultData;
import com.lorlavel.tplib.model.TextPlusAPI.CollectionCallback;
import com.lorlavel.tplib.model.TextPlusAPI.DataCallback;
import com.lorlavel.tplib.model.TextPlusAPI.SimpleCallback;
import com.lorlavel.tplib.model.sms.SMSContacts.SMSContact;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.provider.ChatLog.ChatMemberStatus;
import com.lorlavel.tplib.provider.ChatLog.ConvoType;
import com.lorlavel.tplib.smslib.model.AudioModel;
import com.lorlavel.tplib.smslib.model.ImageModel;
import com.lorlavel.tplib.smslib.model.MediaModel;
import com.lorlavel.tplib.smslib.util.MmsUtil;
import com.lorlavel.tplib.smslib.util.MmsUtil.AttachmentType;
import com.lorlavel.tplib.social.EmailUtils;
import com.lorlavel.tplib.util.BitmapUtil;
import com.lorlavel.tplib.util.IconListAdapter;
import com.lorlavel.tplib.util.IconListAdapter.IconListItem;
import com.lorlavel.tplib.util.MediaUtils;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.TpNotificationManager;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.convo.BaseConvoListFragment;
import com.lorlavel.tplib.view.convo.BaseConvoPostsFragment;
import com.lorlavel.tplib.view.settings.BaseChangeTptnFragment;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;
import com.lorlavel.tplib.view.voice.BaseWalkieTalkieFragment;
import com.lorlavel.tplib.widget.TabDropdownPopup;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for the compose screen; it is its own loader callback for the members cursor and its
 * own click listener for the done, attachment, send, remove and number-picker views, so onClick
 * dispatches on the view id.
 */
public abstract class BaseComposeFragment extends BaseWalkieTalkieFragment implements LoaderCallbacks<Cursor>, OnClickListener {
    /**
     * Prefix that marks a conversation that does not exist on the server yet. onCreate appends the
     * millisecond clock to it when no convoId is passed, and every startsWith check on it
     * separates "new compose" behaviour from "add to existing conversation" behaviour.
     */
    public static final String DUMMY_CONVO_ID = "tempConvoId";
    private static final String INTENT_CONVOID = "convoId";
    private static final String INTENT_TYPE = "type";
    /**
     * The phone and username keys are suffixed with a recipient index (phone0, phone1, ...) by
     * getAddMembersIntent, and onActivityCreated reads the indexes 0 to 19 back.
     */
    private static final String INTENT_PHONE = "phone";
    private static final String INTENT_USERNAME = "username";
    private static final String INTENT_AVATAR_URL = "avatarURL";
    private static final String INTENT_NAME = "name";
    private static final String INTENT_LOOKUP_KEY = "lookupKey";
    private static final String INTENT_CAN_ADD = "canAddMembers";
    private static final String INTENT_CAN_KICK = "canKick";
    private static final String INTENT_FOCUS_COMPOSE = "focusComposeField";
    private static final String INTENT_POP_ACTIVITY = "popActivity";
    private static final String INTENT_SHOW_BONUS_MESSAGE = "showBonusMessage";
    private static final String INTENT_SHOW_NUMBER_PICKER = "showNumberPicker";

    /**
     * Request codes passed to pushActivity; onActivityResult switches on them to decide how the
     * returned Uri or result flag is handled.
     */
    private static final int CAPTURE_PHOTO_REQUEST_CODE = 996;
    private static final int CAPTURE_VIDEO_REQUEST_CODE = 995;
    private static final int PICK_PHOTO_REQUEST_CODE = 999;
    private static final int PICK_VIDEO_REQUEST_CODE = 998;
    private static final int PICK_AUDIO_REQUEST_CODE = 997;
    private static final int TPTN_REQUEST_CODE = 1234;

    /**
     * Dialog ids handled by onCreateDialog; any other id falls through to the superclass.
     */
    private static final int DIALOG_PICTURE = 1902;
    private static final int DIALOG_GET_NUMBER_SUCCESS = 1903;

    private Button doneButton;
    /**
     * Enabled state of the done button, saved in onStop and reapplied in onCreateView, because the
     * retained fragment outlives its views and the new button would otherwise start disabled.
     */
    private boolean doneButtonstate = false;
    private View sendButton;
    private ImageButton attachmentButton;
    private boolean isLastPictureFromGallery = false;
    /**
     * Media picked or captured for the message; while it is set the send button may be enabled
     * with empty text, and it is cleared after a successful send.
     */
    private MediaModel attachmentMedia;
    /**
     * Media Uri shared into the screen through Intent.EXTRA_STREAM; onCreateView processes it as a
     * picked photo.
     */
    private Uri attachmentUri;
    private SharedPreferences prefs;
    /**
     * Number of recipients successfully inserted in this session, less the non-approved ones
     * removed again; canInviteMore stops further invites once it reaches 20.
     */
    private int invitesThisSession;
    /**
     * Set once a message or member invite has gone out; onDestroy uses it to decide whether the
     * pending rows of an existing conversation must be removed.
     */
    private boolean inviteSent;
    /**
     * Character limit for the message box: 250 minus the signature length and its two separator
     * characters when a signature is shown.
     */
    private int currentMaxCount;
    /**
     * Theme drawable for the attachment button, used as the attachment dialog icon and to reset
     * the button after sending.
     */
    private int btnAttachment;

    private AutoCompleteTextView superboxView;
    private TextView counterView;
    private EditText editTextView;

    String convoId;
    private boolean canAddMembers;
    private boolean canKick;
    private boolean focusComposeField;
    private boolean popActivity;
    private boolean showBonusMessage;
    private boolean showNumberPicker;
    private String body; // store body of incoming texts
    /**
     * Set in onCreateView on phones and tablets of the larger form factors; the next
     * duplicate-member check consumes it and skips its alert once, so a re-added recipient after
     * view recreation does not raise a spurious "already in chat" message.
     */
    private boolean orientationChanged = false;

    private ListView mListView;
    /**
     * Created once in onActivityCreated and kept across view recreation, because the fragment is
     * retained and the adapter holds the selected addresses and cached numbers.
     */
    ChatMemberAdapter mAdapter;
    /**
     * Adapter callback that refreshes the number picker once a row's numbers have been gathered;
     * cleared in onDestroyView so no refresh reaches a destroyed view.
     */
    private ChatMemberNumbersLoadedListener numberLoadedListener;
    private PhoneNumberUtil phoneNumberUtil;

    /**
     * Popup that lets the user choose which number or username a pending member is reached at;
     * dismissed when the soft keyboard opens, when the view is destroyed and when a number is
     * rejected.
     */
    TabDropdownPopup contactMethodDropdown;
    /**
     * Reused for every picker shown; its items, member and slot fields are refreshed through
     * setters before each show.
     */
    private TabDropDownOnItemClickListener itemClickListener;
    /**
     * Member id, or username when there is no id, of the member whose picker the user opened;
     * refresh requests for other members are ignored.
     */
    private String displayedNumberPickerMemberId;
    /**
     * Count of approved members shown above the pending header, recomputed in onLoadFinished and
     * decremented when an approved member is removed.
     */
    private int currentMemberCount;
    /**
     * Count of recipients inserted as pending during this screen; send and done need it to be
     * above zero.
     */
    private int pendingMemberCount;
    /**
     * Counts of resolved recipients with and without a number from the service; only reported in
     * the analytics event fired when sending.
     */
    private int pstnCount;
    private int tptnCount;
    /**
     * Number from the service of the last member whose contact aliases were merged; static, so it
     * is shared by every adapter row and instance, and attachChatMemberToTag uses it to hide the
     * picker of a member whose only number is that one.
     */
    private static Phonenumber.PhoneNumber gMemberTptn;

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.done) {
            doneAdding();
        }
        else
        if (i == R.id.input_bar_attachment) {
            showDialog(DIALOG_PICTURE);
        }
        else if (i == R.id.input_bar_send) {
            app.logEvent("ComposeMessage/SendTapped");
            // Text still in the autocomplete box is turned into a recipient first, so typing an
            // address and tapping send works without committing it; the send itself only proceeds
            // when at least one current or pending member exists.
            addRecipient(superboxView);
            if (currentMemberCount + pendingMemberCount > 0) {
                textReturned(editTextView.getText());
            }
        }
        else if (i == R.id.recipient_remove) {
            final ChatMember member = (ChatMember) v.getTag();
            // Pending members, or any member when kicking is not allowed, are removed from the
            // list; approved members in a kick-capable conversation go through the kick path
            // instead.
            if (!canKick || member.getStatus() == ChatMemberStatus.PENDING) {
                // In a new conversation the row is dropped at once; the adapter's selection and
                // every cached number list keyed by its id, username or numbers are cleared first,
                // because isNumberInChat scans that cache and would otherwise report the member as
                // still present when re-added.
                if (convoId == null || convoId.startsWith(DUMMY_CONVO_ID)) {
                    mAdapter.removeSelectedAddressForChatMember(member);
                    mAdapter.memberCachedNumbers.remove(member.getMemberId());
                    if (member.getUsername() != null)
                        mAdapter.memberCachedNumbers.remove(member.getUsername().getUsername());
                    List<PhoneNumber> cachedNumbers = member.getNumbers();
                    for (Iterator<PhoneNumber> iterator = cachedNumbers.iterator(); iterator.hasNext(); ) {
                        PhoneNumber number = iterator.next();
                        mAdapter.memberCachedNumbers.remove(PhoneUtils.getPhoneNumberString(number, app.getUserPrefs().getAddressBookCountryCode()));
                    }
                    removeRecipient(member);
                }
                else {
                    // In an existing conversation removal is confirmed through a dialog first.
                    showRecipientDialog(member);
                }
            }
            else {
                // Kicking from a temporary conversation needs no confirmation; an existing
                // conversation asks twice through showKickDialog and verifyKickRecipient.
                if (convoId == null || convoId.startsWith(DUMMY_CONVO_ID)) {
                    kickRecipient(member);
                }
                else {
                    showKickDialog(member);
                }
            }
        }
        else if (i == R.id.recipient_spinner) {
            final ChatMember member = (ChatMember) v.getTag();
            // Remembers whose picker is open so adapter-driven refreshes only redraw this member's
            // picker.
            displayedNumberPickerMemberId = member.getMemberId() != null ? member.getMemberId() : member.getUsername().getUsername();
            showNumberPicker(member, v, false);
        }
    }


    /**
     * Builds the list of choices for one pending member (each formatted number except the member's
     * number from the service, plus a final username entry when the member has a username), works
     * out which entry is checked, and shows it in a TabDropdownPopup anchored at the row. Called
     * with isRefreshOnly false when the user taps the row's picker and with true from the
     * adapter's numbers-loaded callback.
     */
    private void showNumberPicker(final ChatMember member, final View anchor, boolean isRefreshOnly) {
        // Nothing is shown without rows or an attached activity, and a refresh is dropped when a
        // different member's picker is the one the user opened, matched by member id or username.
        if (mAdapter.getCount() == 0 ||
                getActivity() == null ||
                !isAdded() ||
                (isRefreshOnly
                        && displayedNumberPickerMemberId != null
                        && !(displayedNumberPickerMemberId.equals(member.getMemberId())
                                || (member.getUsername() != null && displayedNumberPickerMemberId.equals(member.getUsername().getUsername())))))
            return;

        String usernameNumber = null;
        int selectedAddressAdapterIndex = -1;
        final List<String> items = new ArrayList<String>();
        String countryCode = app.getUserPrefs().getAddressBookCountryCode();
        boolean shouldAutoCheckPstnNumber = false;
        // The member's number from the service, recorded in tptnNumbers by onLoadFinished or when
        // a recipient was resolved, formatted so it can be compared with the other entries.
        String tptn = PhoneUtils.formatPhoneNumber(mAdapter.tptnNumbers.get(member.getMemberId()), countryCode);

        // Deduplicates the member's numbers by their formatted form; the service number is kept
        // out of the list but is still compared against the selections, and selecting it forces
        // the last entry to be checked.
        for (final PhoneNumber number : member.getNumbers()) {
            String formatedNumber = PhoneUtils.formatPhoneNumber(phoneNumberUtil, number, countryCode);
            if ((formatedNumber != null) && (!items.contains(formatedNumber))) {
                if (!formatedNumber.equals(tptn)) {
                    items.add(formatedNumber);
                }
                HashMap<Integer, String> selectedAddresses = mAdapter.selectedAddresses;
                // Walks selection slots 0 to size-1, which relies on the keys being contiguous as
                // reindexSelectedAddresses leaves them; a matching slot records the raw selected
                // address and the slot index the picker will write back to.
                for (int i=0; i<selectedAddresses.size(); i++) {
                    String selectedAddress = selectedAddresses.get(i);
                    String formatedAddress = PhoneUtils.formatPhoneNumber(phoneNumberUtil, selectedAddress, countryCode);
                    if (formatedAddress != null && formatedNumber.equals(formatedAddress)) {
                        if (formatedAddress.equals(tptn)) {
                            shouldAutoCheckPstnNumber = true;
                        } else {
                            usernameNumber = selectedAddress;
                        }
                        selectedAddressAdapterIndex = i;
                    }
                }
            }
        }

        // When no number matched, the slot whose selection is the member id or username is used,
        // which is the state after the username entry was chosen.
        if (selectedAddressAdapterIndex == -1) {
            HashMap<Integer, String> selectedAddresses = mAdapter.selectedAddresses;
            for (int i=0; i<selectedAddresses.size(); i++) {
                if (selectedAddresses.get(i) != null) {
                    if (member.getMemberId() != null && selectedAddresses.get(i).equals(member.getMemberId())) {
                        selectedAddressAdapterIndex = i;
                        break;
                    } else if (member.getUsername() != null && selectedAddresses.get(i).equals(member.getUsername().getUsername())) {
                        selectedAddressAdapterIndex = i;
                        break;
                    }
                }
            }
        }

        if (member.getUsername() != null)
            items.add(getString(R.string.textplus));

        // A picker with a single choice is never shown.
        if (items.size() >= 2) {
            // Looks up the raw selected address among the formatted entries; -1 when it is not
            // there.
            int indexOfDefault = items.indexOf(usernameNumber); 

            TabDropdownPopup.CheckDropdownAdapter adapter = new TabDropdownPopup.CheckDropdownAdapter(getActivity(), items);

            // Without a match, a member with no phone defaults to the last entry and any other
            // member to the first. For items ["+44 20 ...", label] with a phone set and no match,
            // the default is 0.
            if ((member.getPhone() == null) && (indexOfDefault == -1))
                indexOfDefault = adapter.getCount() - 1;
            else if (indexOfDefault == -1)
                indexOfDefault = 0;
            
            // A default entry that parses to a number with a country calling code other than 1, or
            // a selection equal to the service number, moves the check to the last entry; in the
            // example above +44 gives code 44, so index 1 is checked.
            Phonenumber.PhoneNumber selectedPhoneNumber = PhoneUtils.parsePhoneNumber(items.get(indexOfDefault), countryCode);
            
            if (((selectedPhoneNumber != null) && (selectedPhoneNumber.getCountryCode() != 1)) || shouldAutoCheckPstnNumber)
                indexOfDefault = adapter.getCount() - 1;

            adapter.setChecked(indexOfDefault);

            // The anonymous subclass's items, member and selectedAddressAdapterIndex resolve to
            // the fields inherited from TabDropDownOnItemClickListener, not to the locals of this
            // method, which is why one instance can be reused once the setters below refresh those
            // fields.
            if (itemClickListener == null) {
                itemClickListener = new TabDropDownOnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // An entry that parses as a number stores its normalized string in the
                        // member's selection slot; the username entry does not parse and stores
                        // the member id, which later code reads as "reach by username".
                        PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(items.get(position), app.getUserPrefs().getAddressBookCountryCode());

                        if (phoneNumber != null) {
                            String phoneNumberString = PhoneUtils.getPhoneNumberString(phoneNumber, app.getUserPrefs().getAddressBookCountryCode());
                            mAdapter.selectedAddresses.put(selectedAddressAdapterIndex, phoneNumberString);
                        }
                        else {
                            mAdapter.selectedAddresses.put(selectedAddressAdapterIndex, member.getMemberId());
                        }

                        // A choice ends the member's loading state and may enable sending.
                        checkSendButtonEnabled();
                        mAdapter.removeLoadingMember(member);
                    }
                };
            }

            itemClickListener.setItems(items);
            itemClickListener.setMember(member);
            itemClickListener.setSelectedAddressAdapterIndex(selectedAddressAdapterIndex);

            // An open picker is replaced by a new popup on the current anchor when refreshing or
            // when the launch arguments asked for the picker.
            if (contactMethodDropdown != null && contactMethodDropdown.isShowing() && (showNumberPicker || isRefreshOnly)) {
                contactMethodDropdown.dismiss();
                contactMethodDropdown = new TabDropdownPopup(getActivity(), anchor, itemClickListener) {
                    @Override
                    public void show() {
                        showNumberPicker = false;
                        super.show();
                    }
                };
                contactMethodDropdown.setAdapter(adapter);
                contactMethodDropdown.show();
            } else if (!isRefreshOnly) {
                contactMethodDropdown = new TabDropdownPopup(getActivity(), anchor, itemClickListener) {
                    @Override
                    public void show() {
                        showNumberPicker = false;
                        super.show();
                    }
                };
                contactMethodDropdown.setAdapter(adapter);
                contactMethodDropdown.show();
            } else if (contactMethodDropdown == null && showNumberPicker) {
                contactMethodDropdown = new TabDropdownPopup(getActivity(), anchor, itemClickListener) {
                    @Override
                    public void show() {
                        showNumberPicker = false;
                        super.show();
                    }
                };
                contactMethodDropdown.setAdapter(adapter);
                contactMethodDropdown.show();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_PICTURE: {
                    final boolean isCameraAvailable = app.isCameraAvailable();
                    final boolean isRecordingSupported = app.isRecordingSupported();
                    final List<IconListItem> items = new ArrayList<IconListItem>();
                    // The rows are gallery, then camera when available, then the recorder when
                    // supported. With a camera videoIndex is 2 and audioIndex 1, so taps map 0
                    // gallery, 1 camera, 2 recorder; without one audioIndex is 0 and taps map 0
                    // gallery, 1 recorder.
                    int videoIndex = 1;

                    // Pre-Honeycomb always uses the light icons; later versions choose by the
                    // user's theme preference.
                    if (!UIUtils.isHoneycomb()) {
                        // pre-3.x
                        items.add(new IconListItem(getString(R.string.media_pick_picture), R.drawable.ic_dialog_gallery_light));
                        if (isCameraAvailable) {
                            items.add(new IconListItem(getString(R.string.media_capture_picture), R.drawable.ic_dialog_camera_light));
                        }
                        if (isRecordingSupported) {
                            items.add(new IconListItem(getString(R.string.walkie_talkie), R.drawable.ic_dialog_mic_light));
                        }
                    }
                    //Honeycomb and greater
                    else {
                        if (app.getUserPrefs().getTheme().equalsIgnoreCase("light"))
                            items.add(new IconListItem(getString(R.string.media_pick_picture), R.drawable.ic_dialog_gallery_light));
                        else
                            items.add(new IconListItem(getString(R.string.media_pick_picture), R.drawable.ic_dialog_gallery));
                        if (isCameraAvailable) {
                            if (app.getUserPrefs().getTheme().equalsIgnoreCase("light"))
                                items.add(new IconListItem(getString(R.string.media_capture_picture), R.drawable.ic_dialog_camera_light));
                            else
                                items.add(new IconListItem(getString(R.string.media_capture_picture), R.drawable.ic_dialog_camera));
                        }
                        if (isRecordingSupported) {
                            if (app.getUserPrefs().getTheme().equalsIgnoreCase("light"))
                                items.add(new IconListItem(getString(R.string.walkie_talkie), R.drawable.ic_dialog_mic_light));
                            else
                                items.add(new IconListItem(getString(R.string.walkie_talkie), R.drawable.ic_dialog_mic));
                        }
                    }

                    if (isCameraAvailable) {
                        videoIndex = 2;
                    }

                    final int audioIndex = videoIndex - 1;
                    ListAdapter adapter = new IconListAdapter(getActivity(), items);

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.media_select);
                    alert.setIcon(btnAttachment);
                    alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int option) {
                            Intent intent = null;
                            int reqCode = -1;

                            if (option == 0) {
                                intent = MediaUtils.getMediaIntent(AttachmentType.IMAGE);
                                reqCode = PICK_PHOTO_REQUEST_CODE;
                            }
                            else if (option == 1 && isCameraAvailable) {
                                intent = MediaUtils.captureMediaIntent(getActivity(), AttachmentType.IMAGE);
                                reqCode = CAPTURE_PHOTO_REQUEST_CODE;
                            }
                            else if (option == audioIndex) {
                                intent = MediaUtils.getMediaIntent(AttachmentType.AUDIO);
                                reqCode = PICK_AUDIO_REQUEST_CODE;
                            }
                            else if (option == audioIndex + 1) {
                                // The recorder is shown as a dialog by tag, so no activity is
                                // started and no request code is needed.
                                showDialog("VOICE_RECORDER_DIALOG");
                                return;
                            }
                            if (intent != null) {
                                pushActivity(intent, reqCode);
                            }
                        }
                    });
                    dialog = alert.create();
                }
                break;

            // Shown after a number was obtained when the number's country code equals the Canada
            // code string; both OK and cancel resume the pending send exactly as the send button
            // does.
            case DIALOG_GET_NUMBER_SUCCESS: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.success);
                if (app.getUserPrefs().getTptnCountryCode().equals(getString(R.string.country_code_canada))) {
                    builder.setMessage(getString(R.string.get_number_text_success_message_ca, PhoneUtils.formatPhoneNumber(phoneNumberUtil, app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode())));
                } else {
                    builder.setMessage(getString(R.string.get_number_text_success_message));
                }
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addRecipient(superboxView);
                        if (currentMemberCount + pendingMemberCount > 0) {
                            textReturned(editTextView.getText());
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        addRecipient(superboxView);
                        if (currentMemberCount + pendingMemberCount > 0) {
                            textReturned(editTextView.getText());
                        }
                    }
                });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so the adapter, counters and convoId are
        // kept and onCreate is not run again for the new views.
        setRetainInstance(true);

        phoneNumberUtil = PhoneNumberUtil.getInstance();

        int[] attrs = new int[] {R.attr.btnAttachment};
        final TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);
        // Falls back to the bundled attachment drawable when the theme lacks the attribute.
        btnAttachment = typedArray.getResourceId(0, R.drawable.btn_attachment);
        typedArray.recycle();

        popActivity = true;
        invitesThisSession = 0;
        inviteSent = false;

        currentMaxCount = 250;

        // With a non-empty signature of length 10 the limit becomes 250 - (10 + 2) = 238; an empty
        // signature leaves 250.
        boolean showSignature = app.getUserPrefs().getShowSignature();
        if (showSignature) {
           String signature = app.getUserPrefs().getSignature();
           int signatureLength = signature.length();
           if (signatureLength > 0) {
              signatureLength += 2;
           }
           currentMaxCount -= signatureLength;
        }
        
        currentMemberCount = 0;
        pendingMemberCount = 0;
        Bundle args = getArguments();

        if (args == null) {
            args = new Bundle();
        }

        if (args.getBoolean("com.lorlavel.voice.CLEAR_NOTIFICATIONS", false)) {
            TpNotificationManager notifications = new TpNotificationManager(app);

            notifications.cancelMessages();
            notifications.cancelMissedCalls();
        }

        convoId = args.getString(INTENT_CONVOID);
        canAddMembers = args.getBoolean(INTENT_CAN_ADD, true);
        canKick = args.getBoolean(INTENT_CAN_KICK, true);
        focusComposeField = args.getBoolean(INTENT_FOCUS_COMPOSE, false);
        popActivity = args.getBoolean(INTENT_POP_ACTIVITY, true);
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // The bonus message is shown at most once per installation, tracked by a flag in the app's
        // private preferences.
        showBonusMessage = args.getBoolean(INTENT_SHOW_BONUS_MESSAGE, false) && !prefs.getBoolean("previouslyShownBonusAlert", false);
        attachmentUri = args.getParcelable(Intent.EXTRA_STREAM);
        showNumberPicker = args.getBoolean(INTENT_SHOW_NUMBER_PICKER);

        // The compose field is not focused when the picker must open, because the keyboard
        // appearing would dismiss the picker through the layout listener in onCreateView.
        if (showNumberPicker)
            focusComposeField = false;
        
        // Without a conversation id a new temporary one is generated, "tempConvoId" followed by
        // the millisecond clock, so pending members inserted by this screen have their own table.
        if (TextUtils.isEmpty(convoId)) {
            convoId = String.format("%1$s%2$d", DUMMY_CONVO_ID, System.currentTimeMillis());
        } else {
            // all these tasks might do is fill the cache.
            app.getTextPlusAPI().getMembers(convoId, new TextPlusAPI.CollectionCallback<ChatMember>() {
                @Override
                public void callback(Collection<ChatMember> data) {
                    // no-op
                }
            });
        }
        
        body = args.getString(Intent.EXTRA_TEXT);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Snapshot of the done button state so the recreated view can restore it.
        doneButtonstate = doneButton.isEnabled();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (convoId != null && convoId.startsWith(DUMMY_CONVO_ID)) {
            if (!UIUtils.isTablet(app)) {
                app.getTextPlusAPI().removeMembers(ConvoType.CONVO, convoId);
            }
        }
        else if (!inviteSent) { // if they didn't send an invite, remove all pending members
            app.getTextPlusAPI().removePendingMembers(ChatLog.ConvoType.CONVO, convoId);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener calls showNumberPicker with views of this fragment, so it is detached
        // before those views go away; the retained adapter gets it back in onActivityCreated.
        if (mAdapter != null)
            mAdapter.setChatMemberNumbersLoadedListener(null);
        
        if (contactMethodDropdown != null && contactMethodDropdown.isShowing())
            contactMethodDropdown.dismiss();
        
        // Prevents the recreated view from reopening the picker automatically.
        showNumberPicker = false;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.compose, container, false);

        // dismiss the number picker popup when the soft keyboard appears,
        // detected by the root view shrinking by more than a third
        root.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = root.getRootView().getHeight() - root.getHeight();
                // For a 1200-pixel window with the fragment reduced to 700 pixels the difference
                // is 500, above 1200 / 3 = 400, so the picker is dismissed.
                if (heightDiff > root.getRootView().getHeight() / 3) {
                    if (contactMethodDropdown != null && contactMethodDropdown.isShowing())
                        contactMethodDropdown.dismiss();
                }
            }
         });
        
        // Marks the view as recreated on larger devices so the next duplicate-member alert is
        // swallowed once.
        if ((UIUtils.isPhablet(app) || UIUtils.isTablet(app))
                && (UIUtils.isPortrait(getApp().getApplicationContext())
                        || UIUtils.isLandscape(getApp().getApplicationContext()))) {
            orientationChanged = true;
        }

        if (app.getMarket() == AndroidMarket.METRO_PCS)
            setTitle(R.string.choose_metro);

        mListView = (ListView) root.findViewById(R.id.contacts_list_view);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // getItem maps the list position past the header rows and moves the cursor to the
                // member row before it is read.
                Cursor cursor = (Cursor) mAdapter.getItem(position);
                if (cursor != null) {
                    app.logEvent("ComposeMessage/ContactTapped");
                    ChatMember chatMember = ChatMember.fromCursor(app, phoneNumberUtil, cursor);
                    LorlavelMember lorlavelMember = new LorlavelMember(chatMember);
                    if (lorlavelMember != null) {
                        pushActivity(BaseUserDetailsFragment.getIntent(getActivity(), lorlavelMember));
                    }
                }
            }
        }); 

        counterView = (TextView) root.findViewById(R.id.input_bar_counter);
        // Starts at "0/limit"; the counter stays hidden until 100 characters are typed.
        counterView.setText(String.format("%1$d/%2$d", 0, currentMaxCount));

        editTextView = (EditText) root.findViewById(R.id.input_bar_text);
        editTextView.setHint(R.string.choose_cmd_create);
        attachmentButton = (ImageButton) root.findViewById(R.id.input_bar_attachment);
        sendButton = root.findViewById(R.id.input_bar_send);
        doneButton = (Button) root.findViewById(R.id.done);
        superboxView = (AutoCompleteTextView) root.findViewById(R.id.choose_superbox);

        // when adding members to an existing convo, hide the compose view
        if (convoId != null && !convoId.startsWith(DUMMY_CONVO_ID)) {
            setTitle(R.string.choose_add_to_existing_title);
            root.findViewById(R.id.added_header).setVisibility(View.GONE);
            editTextView.setVisibility(View.GONE);
            attachmentButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            // Restores the state saved in onStop rather than recomputing it, since no recipients
            // have loaded yet.
            doneButton.setEnabled(doneButtonstate);
            doneButton.setOnClickListener(this);
        }
        else {
            doneButton.setVisibility(View.GONE);
            attachmentButton.setOnClickListener(this);
            // The length filter uses the limit computed in onCreate, including the signature
            // deduction.
            editTextView.getEditableText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(currentMaxCount) });
            editTextView.setOnEditorActionListener(new OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean eventHandled = false;

                    // The keyboard's send action both commits any address left in the autocomplete
                    // box and sends.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        addRecipient(superboxView);
                        textReturned(editTextView.getText());
                        eventHandled = true;
                    }

                    return eventHandled;
                }
            });
            
            if (TextUtils.isEmpty(editTextView.getText()) && attachmentMedia == null)
                sendButton.setEnabled(false);
            else
                sendButton.setEnabled(true);
            
            editTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // no-op
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // no-op
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = s.toString();

                    if (TextUtils.isEmpty(text) && attachmentMedia == null)
                        sendButton.setEnabled(false);
                    else
                        sendButton.setEnabled(true);

                    // A trailing newline, such as from a hardware Enter key, sends the message
                    // when sending is enabled.
                    if (sendButton.isEnabled() && text.endsWith("\n")) {
                        addRecipient(superboxView);
                        textReturned(editTextView.getText());
                    }
                    else {
                        int length = text.trim().length();
                        if (length > currentMaxCount) {
                            currentMaxCount += 250;

                            if (currentMaxCount > 250) {
                                currentMaxCount = 250;
                            }
                        }

                        // Length is counted on trimmed text, so leading and trailing spaces do not
                        // count towards the shown total.
                        counterView.setVisibility(length >= 100? View.VISIBLE : View.GONE);
                        counterView.setText(String.format("%1$d/%2$d", length, currentMaxCount));
                    }
                }
            });
            // Send starts disabled whatever the text; checkSendButtonEnabled, the text watcher or
            // an attachment enable it later.
            sendButton.setEnabled(false);
        }

        sendButton.setOnClickListener(this);

        if (!canAddMembers) {
            superboxView.setVisibility(View.GONE);
            root.findViewById(R.id.choose_bonus_message).setVisibility(View.GONE);
        }
        else {
            // The autocomplete cursor is read by column index: 1 label, 2 address or username, 3
            // type, 4 avatar URL when present, and 5 the contacts lookup key when a lookup key
            // column exists.
            ContactsAutoCompleteCursorAdapter adapter = new ContactsAutoCompleteCursorAdapter(getActivity(), app);
            superboxView.setAdapter(adapter);
            superboxView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    app.logEvent("ComposeMessage/tpuserResultTapped");
                    Cursor cur = (Cursor) parent.getItemAtPosition(position);
                    if ((cur != null) && !cur.isBeforeFirst() && !cur.isAfterLast()) {
                        String label = cur.getString(1);
                        String display = cur.getString(2);
                        String avatarURL = (cur.getColumnCount() <= 4? "" : cur.getString(4));
                        String type = cur.getString(3);
                        EmailAddress emailAddress = EmailAddress.parse(display);
                        String lookupKey = null;
                        if (cur.getColumnIndex(Phone.LOOKUP_KEY) != -1) {
                            lookupKey = cur.getString(5);
                        }
                        // An email entry with a lookup key stores the lookup key as its selection;
                        // others store the displayed address. The position is the current row
                        // count, which is the slot the new row will occupy.
                        if (emailAddress != null && lookupKey != null) { 
                            mAdapter.addSelectedNumber(lookupKey, mAdapter.getCursor().getCount());
                        } else {
                            mAdapter.addSelectedNumber((display != null ? display : lookupKey), mAdapter.getCursor().getCount());
                        }
                        // Entries of the service type are added straight away as username members;
                        // anything else goes through parsing and lookup.
                        if ("textPlus".equals(type)) {
                            ChatMember member = new ChatMember();
                            member.setUsername(Username.parse(display, true));
                            member.setNickname(label);
                            member.setAvatarURL(avatarURL);
                            addRecipient(member);
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("RecipientType", "Username");
                            app.logEvent("ComposeType", params);
                        }
                        else {
                            addRecipient(display, lookupKey);
                        }
                        superboxView.getText().clear();
                    }
                }
            });
            superboxView.setOnEditorActionListener(new OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean eventHandled = false;

                    // Next or send in the autocomplete box commits the address and hides the
                    // keyboard without sending the message.
                    if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT) {
                        addRecipient(superboxView);
                        setSoftKeyboardVisible(editTextView, false);
                        superboxView.getText().clear();
                        eventHandled = true;
                    }

                    return eventHandled;
                }
            });
            
            superboxView.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Removes a newline left in the box after onTextChanged has already handled
                    // it.
                    if (s.toString().endsWith("\n")) {
                        superboxView.getText().clear();
                    }
                    
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // no-op
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    String text = s.toString();
                    
                    if (text.endsWith("\n")) {
                        // A newline while suggestions are showing and the text is a phone number
                        // takes the first suggestion: a non-guest username member is added by
                        // username, otherwise its phone is added as a normalized string, and the
                        // matching selection is recorded.
                        if (superboxView.isPopupShowing() && PhoneNumberUtils.isGlobalPhoneNumber(text.trim())) {
                            ContactsAutoCompleteCursorAdapter adapter = (ContactsAutoCompleteCursorAdapter) superboxView.getAdapter();
                            ChatMember member = adapter.getFirstMember();
                            
                            if (member != null) {
                                if (member.getUsername() != null && !member.getUsername().isGuest()) {
                                    addRecipient(member);
                                    mAdapter.addSelectedNumber(member.getUsername().toString(), mAdapter.getCursor().getCount());
                                }
                                else if (member.getPhone() != null) {
                                    addRecipient(PhoneUtils.getPhoneNumberString(phoneNumberUtil, member.getPhone(), app.getUserPrefs().getAddressBookCountryCode()));
                                    mAdapter.addSelectedNumber(member.getPhone().toString(), mAdapter.getCursor().getCount());
                                }
                            }
                        } else {
                            addRecipient(superboxView);
                        }
                    }
                    else if (mAdapter.isEmpty()) {
                        sendButton.setEnabled(false);
                    }
                    
                }
                
            });

            if (body != null) {
                // Shared text is cut to 250 characters, the largest limit the length filter
                // allows.
                if (body.length() > 250) {
                    body = body.substring(0, 250);
                }
                editTextView.getText().clear();
                editTextView.getText().append(body);
            }
            root.findViewById(R.id.choose_bonus_message).setVisibility(showBonusMessage ? View.VISIBLE : View.GONE);
            if (showBonusMessage) {
               // apply() saves asynchronously on Gingerbread and later; earlier versions only have
               // commit().
               SharedPreferences.Editor editor = prefs.edit().putBoolean("previouslyShownBonusAlert", true);
               if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                 editor.apply();
               } else {
                 editor.commit();
               }
               showAlert(R.string.choose_first_intent_title, R.string.choose_first_intent);
            }
        }

        if (attachmentUri != null) {
            // A shared attachment is handled as a picked photo; the root is passed because
            // getView() does not return it until this method has finished.
            processMediaActivity(root, PICK_PHOTO_REQUEST_CODE, attachmentUri, AttachmentType.IMAGE);
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (focusComposeField) {
            editTextView.requestFocus();
            // Forces the keyboard open with the focused compose field.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            setSoftKeyboardVisible(editTextView, true);
        }
        
        if (numberLoadedListener == null) {
            numberLoadedListener = new ChatMemberNumbersLoadedListener() {
                
                @Override
                public void onChatMemberNumbersLoaded(ChatMember chatMember, View anchorView) {
                    showNumberPicker(chatMember, anchorView, true);
                }
            };
        }
        
        // The adapter exists already when the view is recreated, so only its listener, cleared in
        // onDestroyView, is restored.
        if (mAdapter == null)
            mAdapter = new ChatMemberAdapter(getActivity(), app, phoneNumberUtil, convoId, canKick, this, numberLoadedListener);
        else
            mAdapter.setChatMemberNumbersLoadedListener(numberLoadedListener);
        
        mListView.setAdapter(mAdapter);

        // Loader 0 uses this fragment's onCreateLoader and its results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);

        Bundle args = getArguments();
        // For each slot a phone argument wins over a username; both register a selection at that
        // slot and are then added through the parsing path, all with the single lookup key
        // argument.
        for (int i = 0; i < 20; ++i) {
            PhoneNumber phone = PhoneUtils.parsePhoneNumber(phoneNumberUtil, args.getString(INTENT_PHONE + i), app.getUserPrefs().getAddressBookCountryCode());
            Username username = Username.parseFromServer(args.getString(INTENT_USERNAME + i));

            if (phone != null) {
                String phoneNumberString = PhoneUtils.getPhoneNumberString(phoneNumberUtil, phone, app.getUserPrefs().getAddressBookCountryCode());
                mAdapter.addSelectedNumber(phoneNumberString, i);
                addRecipient(phoneNumberString, args.getString(INTENT_LOOKUP_KEY));
            }
            else if (username != null) {
                mAdapter.addSelectedNumber(username.getUsername(), i);
                addRecipient(Objects.toString(username), args.getString(INTENT_LOOKUP_KEY));
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), ChatLog.Members.buildMembersUri(ConvoType.CONVO, convoId), null, "status<>?", new String[] { ChatMemberStatus.LEFT.toString() }, "status asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int count = mListView.getCount();

        // remember if user is at bottom of list, if they are, refresh the post to the
        // bottom of list (set before mAdapter.swapCursor) otherwise just reset it back to where it was
        boolean scrollToBottom = (mListView.getLastVisiblePosition() == count - 1);

        //find out what aliases are already checked in list view
        data.moveToFirst();
        String countryCode = app.getUserPrefs().getAddressBookCountryCode();
        // Member ids that do not parse as a long, such as phone or email placeholders, are
        // skipped; for the others the cached member is fetched asynchronously and the callback
        // writes to the slot captured in iFinal.
        for (int i = 0; i < data.getCount(); ++i) {
            final String selectedAddress = data.getString(data.getColumnIndex("phone"));
            final String memberId = data.getString(data.getColumnIndex("memberId"));
            final int iFinal = i;

            try {
                Long.parseLong(data.getString(data.getColumnIndex("memberId")));
                app.getTextPlusAPI().getCachedLorlavelMember(data.getString(data.getColumnIndex("memberId")), new DataCallback<LorlavelMember>() {
                    @Override
                    public void callback(LorlavelMember lorlavelMember) {
                        if (lorlavelMember != null && lorlavelMember.getTptn() != null) {
                            // Records the member's number from the service so the picker and the
                            // address line can tell it apart from contact numbers.
                            mAdapter.tptnNumbers.put(lorlavelMember.getMemberId(), PhoneUtils.getPhoneNumberString(lorlavelMember.getTptn(), countryCode));
                        }
                        
                        // An existing selection is never overwritten. Otherwise the member id is
                        // selected when there is no member, no phone, or the phone equals the
                        // service number; else the normalized phone is selected.
                        if (mAdapter.selectedAddresses.get(iFinal) == null) {
                            if ((lorlavelMember == null) || (selectedAddress == null) || selectedAddress.equals(PhoneUtils.getPhoneNumberString(lorlavelMember.getTptn(), countryCode))) {
                                mAdapter.addSelectedNumber(memberId, iFinal);
                            } else {
                                mAdapter.addSelectedNumber(PhoneUtils.getPhoneNumberString(selectedAddress, countryCode), iFinal);
                            }
                        }
                    }
                });
            } catch (NumberFormatException e) {
                // do nothing if can't parse userId
            }
            data.moveToNext();
        }
        // Rewinds so the adapter starts from the first row.
        data.moveToFirst();
        
        mAdapter.swapCursor(data);
        
        if (scrollToBottom) {
            int listCount = mListView.getCount();
            // With fewer than ten new rows on API 8 or later the list scrolls smoothly; otherwise
            // it jumps to the last row.
            if ((count > 0) && ((listCount - count) < 10) && (Build.VERSION.SDK_INT >= 8)) {
                mListView.smoothScrollBy(1, 1);
                mListView.smoothScrollToPosition(mListView.getCount() - 1);
            }
            else {
                mListView.setSelection(mListView.getCount() - 1);
            }
        }

        int inviteIndex = mAdapter.getInviteIndex();
        // For rows [approved, approved, pending] inviteIndex is 3 and two current members are
        // counted; when every row is approved inviteIndex is -1 and the cursor count is used; when
        // every row is pending inviteIndex is 1 and the count is 0.
        currentMemberCount = inviteIndex > 0 ? (inviteIndex - 1) : data.getCount();
        
        // Hides the address box once the session invite limit or the member limit is hit.
        if (!canInviteMore()) {
            setAllowMoreRecipients(getView(), false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter holds no reference to a closed one.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;

        Uri uri = (data != null)? data.getData() : null;

        switch (reqCode) {
            case CAPTURE_PHOTO_REQUEST_CODE:
                // Camera apps may return no data, so the photo is read from BitmapUtil's temporary
                // photo file instead.
                if (uri == null) {
                    uri = Uri.fromFile(BitmapUtil.getTempPhotoFile());
                }
                //fall through
            case PICK_PHOTO_REQUEST_CODE:
                processMediaActivity(reqCode, uri, AttachmentType.IMAGE);
                break;

            case CAPTURE_VIDEO_REQUEST_CODE:
            case PICK_VIDEO_REQUEST_CODE:
                processMediaActivity(reqCode, uri, AttachmentType.VIDEO);
                break;

            // Handled like a picked audio file, except that processMediaActivity also presses send
            // for this code.
            case 994:
            case PICK_AUDIO_REQUEST_CODE:
                processMediaActivity(reqCode, uri, AttachmentType.AUDIO);
                break;

            // Result of the number acquisition screen pushed by textReturned. On success the send
            // resumes, either through the success dialog when the number's country code equals the
            // Canada code string or directly otherwise.
            case TPTN_REQUEST_CODE:
                boolean success = data.getBooleanExtra("resultKey", false);
                if (success) {
                    if (app.getUserPrefs().getTptnCountryCode().equals(getString(R.string.country_code_canada))) {
                        showDialog(DIALOG_GET_NUMBER_SUCCESS);
                    } else {
                       addRecipient(superboxView);
                       if (currentMemberCount + pendingMemberCount > 0) {
                           textReturned(editTextView.getText());
                       }
                    }
                }
                break;

        }
    }

    @Override
    public void processMediaActivity(int reqCode, Uri uri, AttachmentType type) {
        processMediaActivity(getView(), reqCode, uri, type);
    }

    /**
     * Turns a media Uri into a MediaModel, stores it as the attachment and shows a preview on the
     * attachment button; a null Uri or unprocessable media leaves the current attachment
     * unchanged.
     */
    public void processMediaActivity(View root, int reqCode, Uri uri, AttachmentType type) {
        if (uri == null) return;

        MediaModel media = MediaUtils.processMediaActivity(getActivity(), uri, type);

        if (media == null) return;

        if (media instanceof AudioModel) {
            // Voice note analytics are recorded in two events, the second carrying the duration.
            app.getAnalytics().record(AnalyticsEvent.CONVO_USER_CREATES_VOICE_NOTE_1, null);
            int duration = media.getDuration();
            app.getAnalytics().record(AnalyticsEvent.CONVO_USER_CREATES_VOICE_NOTE_2, String.valueOf(duration));
        }

        attachmentMedia = media;

        switch (type) {
            case IMAGE:
                attachmentButton.setImageBitmap(BitmapUtil.cropAndScale(((ImageModel) media).getBitmap(), getResources().getDimensionPixelSize(R.dimen.attachment_preview_size)));
                sendButton.setEnabled(true);
                break;

            case VIDEO:
                // Video previews come from a thumbnail; when none can be made, send is not enabled
                // by this step.
                Bitmap screenshot = MmsUtil.createVideoThumbnail(getActivity(), uri);
                if (screenshot != null) {
                    attachmentButton.setImageBitmap(BitmapUtil.cropAndScale(screenshot, getResources().getDimensionPixelSize(R.dimen.attachment_preview_size)));
                    sendButton.setEnabled(true);
                }
                break;

            case AUDIO:
                attachmentButton.setImageResource(R.drawable.btn_audio_attached);
                sendButton.setEnabled(true);
                // Audio from this request code is sent immediately by simulating a tap on send.
                if (reqCode == 994) {
                    sendButton.performClick();
                }
                break;
        }
    }

    /**
     * Allows invites while fewer than 20 were made in this session and the current member count is
     * at most 50; the 20th invite makes this false and hides the address box.
     */
    private boolean canInviteMore() {
        int maxUsersTotal = 50;
        return (invitesThisSession < 20) && (currentMemberCount <= maxUsersTotal);
    }

    /**
     * Returns by back navigation when the screen was opened to be popped or runs on a tablet;
     * otherwise replaces the stack with the conversation list.
     */
    public void pop() {
        if (popActivity || UIUtils.isTablet(app)) {
            getActivity().onBackPressed();
        } else {
            popToActivity(BaseConvoListFragment.getIntent(getActivity(), false));
        }
    }

    private void setAllowMoreRecipients(View root, boolean allow) {
        // The root is only a liveness check; the field views are used directly.
        if (root != null) {
            superboxView.setEnabled(allow);
            superboxView.setVisibility(allow? View.VISIBLE : View.GONE);
            if (!allow) {
                setSoftKeyboardVisible(superboxView, false);
            }
        }
    }

    /**
     * Done requires at least one pending recipient and no row still resolving; send further
     * requires text or an attachment. Does nothing once the view is gone.
     */
    final void checkSendButtonEnabled() {
        View root = getView();

        if (root != null) {
            boolean allowSend =  numNewRecipients() > 0;
            allowSend = allowSend && !mAdapter.hasLoadingMember();
            doneButton.setEnabled(allowSend);
            sendButton.setEnabled(allowSend && (!TextUtils.isEmpty(editTextView.getText()) || attachmentMedia != null));
        }
    }

    /**
     * Only recipients added in this screen count, not members already in the conversation.
     */
    private int numNewRecipients() {
        return pendingMemberCount;
    }
    
    private void addRecipient(EditText editTextView) {
        addRecipient(editTextView.getText().toString());
    }

    private void addRecipient(String lookup) {
        addRecipient(lookup, null);
    }

    /**
     * Classifies free text. The phone is kept only when libphonenumber calls it valid, while email
     * and username are parsed independently, so one input may match several; the five-argument
     * overload prefers phone, then email, then username. With a lookup key, a member cached under
     * that key is used directly with no placeholder row.
     */
    private void addRecipient(final String lookup, final String lookupKey) {
        if ((lookup != null) && (lookup.length() > 0)) {
            PhoneNumber validNumber = null;

            //Check if a valid number was entered
            PhoneNumber phNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, lookup, app.getUserPrefs().getAddressBookCountryCode());
            if(phNumber != null) {
                if(phoneNumberUtil.isValidNumber(phNumber)) {
                    validNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, lookup, app.getUserPrefs().getAddressBookCountryCode());
                }
            }

            final PhoneNumber phoneNumber = validNumber;
            final EmailAddress emailAddress = EmailAddress.parse(lookup);
            final Username username = Username.parse(lookup, true);

            if (lookupKey != null) {
                app.getTextPlusAPI().getCachedLorlavelMemberByLookup(lookupKey, new DataCallback<LorlavelMember>() {
                    @Override
                    public void callback(LorlavelMember lorlavelMember) {
                        if (lorlavelMember != null) {
                            addRecipient(phoneNumber, null, lorlavelMember);
                        } else {
                            addRecipient(lookup, lookupKey, phoneNumber, emailAddress, username);
                        }
                    }
                });
            }
            else {
                addRecipient(lookup, lookupKey, phoneNumber, emailAddress, username);
            }
        }
    }

    /**
     * Final gate before a member row is inserted: rejects the user themselves, input with no id,
     * username or valid phone, and blocked members, then checks the cached members of the
     * conversation for a duplicate before inserting the row as pending.
     */
    private void addRecipient(final ChatMember member) {
        if ((member != null) && canInviteMore()) {
            if (member.isSelf(app.getUserPrefs())) {
                showAlert(R.string.error_invite_self_convo, 0);
            }
            else if ((member.getMemberId() == null) && (member.getUsername() == null) && ((member.getPhone() == null) || !phoneNumberUtil.isValidNumber(member.getPhone()))) {
                showAlert(R.string.superbox_invalid_input_title, R.string.superbox_invalid_input);
            }
            else if (!TextUtils.isEmpty(member.getMemberId()) && app.getTextPlusAPI().isMemberBlocked(member.getMemberId())) {
                showAlert(R.string.user_blocked_cannot_message_title, R.string.user_blocked_cannot_message);
            }
            else {
                app.getTextPlusAPI().getCachedChatMembers(ConvoType.CONVO, convoId, new CollectionCallback<ChatMember>() {
                    @Override
                    public void callback(final Collection<ChatMember> members) {
                        if (isMemberPresentInChat(member, members)) {
                          if (orientationChanged) {
                              orientationChanged = false;
                          } else {
                            showAlert(R.string.invite_error, R.string.invite_failure_member, getExistingChatMemberDisplayString(member, members));
                          }
                        }
                        else {
                            // Pending status marks the row as newly added; removeRecipient and the
                            // adapter treat non-approved rows as part of pendingMemberCount.
                            member.setStatus(ChatMemberStatus.PENDING);
                            app.getTextPlusAPI().insertMember(ConvoType.CONVO, convoId, member,
                                    new DataCallback<Uri>() {
                                        @Override
                                        public void callback(Uri data) {
                                            // Counters only move when the insert returned a Uri,
                                            // so a failed insert leaves the send gating unchanged.
                                            if (data != null) {
                                                ++pendingMemberCount;
                                                ++invitesThisSession;

                                                if (!canInviteMore()) {
                                                  setAllowMoreRecipients(getView(), false);
                                                }

                                                // Members that can be looked up by username or phone
                                                // are checked for having blocked the user; that
                                                // check re-evaluates send itself when done.
                                                if ((member.getUsername() != null) || (member.getPhone() != null)) {
                                                    checkIfThisUserBlockedMe(member);
                                                }
                                                else {
                                                    checkSendButtonEnabled();
                                                }

                                                // Moves focus to the message box after the very
                                                // first recipient of a new conversation.
                                                if (((convoId != null) && convoId.startsWith(DUMMY_CONVO_ID)) && (pendingMemberCount == 1) && (invitesThisSession == 1)) {
                                                    editTextView.requestFocus();
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Starts from "present" when the adapter's number cache already holds this member's phone and
     * the member has a status; otherwise scans the conversation for the same member id, the same
     * username, or a phone that libphonenumber calls an exact match.
     */
    private boolean isMemberPresentInChat(final ChatMember member, final Collection<ChatMember> members) {
        boolean isMemberPresentInChat = true;
        String number = isNumberInChat(member);
        if (number == null || member.getStatus() == null) {
            isMemberPresentInChat = false;
            for (ChatMember chatMember : members) {
                if (!Objects.equals(member.getMemberId(), chatMember.getMemberId()) &&
                        ((member.getUsername() == null) || (chatMember.getUsername() == null) || !Objects.equals(member.getUsername(), chatMember.getUsername())) &&
                        ((member.getPhone() == null) || (chatMember.getPhone() == null) || ((phoneNumberUtil.isNumberMatch(member.getPhone(), chatMember.getPhone())) != PhoneNumberUtil.MatchType.EXACT_MATCH))) {
                    continue;
                } else {
                isMemberPresentInChat = true;
                break;
              }
            }
        } 
        return isMemberPresentInChat;
    }


    /**
     * Returns the cache key, a member id or username, whose number list contains this member's
     * phone under libphonenumber's exactlySameAs, or null when no list does.
     */
    private String isNumberInChat(ChatMember chatmember) {
        if (mAdapter != null && mAdapter.memberCachedNumbers != null) {
            HashMap<String, List<PhoneNumber>> cachedNumbers = mAdapter.memberCachedNumbers;
            Set<String> keys = cachedNumbers.keySet();
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                List<PhoneNumber> numbers = cachedNumbers.get(key);
                for (PhoneNumber num : numbers) {
                    if (num.exactlySameAs(chatmember.getPhone())) {
                        return key;
                
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (contactMethodDropdown != null && contactMethodDropdown.isShowing()) {
            // redraw the rows while the number picker is showing
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the service whether the member blocked the user; a blocked member is removed with an
     * alert. Send is re-evaluated either way, and this is where a just-inserted recipient first
     * enables send.
     */
    private void checkIfThisUserBlockedMe(final ChatMember member) {
        app.getTextPlusAPI().isSelfBlockedBy(member.getMemberId(), new DataCallback<Boolean>() {
            @Override
            public void callback(Boolean isSelfBlocked) {
                if ((isSelfBlocked != null) && isSelfBlocked) {
                    removeRecipient(member);
                    showAlert(0, R.string.user_blocked_me, member.getMemberId());
                }
                checkSendButtonEnabled();
            }
        }); 
    }

    /**
     * Deletes the member row on the service side, then requeries the cursor and rolls the counters
     * back: a non-approved row gives back one invite and one pending recipient, an approved row
     * one current member.
     */
    private void removeRecipient(final ChatMember member) {
        if (member != null) {
            app.getTextPlusAPI().removeMember(ConvoType.CONVO, convoId, member, new SimpleCallback() {
                @Override
                public void callback(Boolean data) {
                    // always requery
                    if (mAdapter.getCursor() != null) {
                        mAdapter.getCursor().requery();
                    }
                    View root = getView();

                    if (root != null) {
                        try {
                            if (member.getStatus() != ChatMemberStatus.APPROVED) {
                                --invitesThisSession;
                                --pendingMemberCount;
                            }
                            else {
                                --currentMemberCount;
                            }
                            // Frees a slot, so the address box may reappear.
                            if (canInviteMore()) {
                                setAllowMoreRecipients(root, true);
                            }
                            // Without pending recipients neither send nor done can stay enabled.
                            if (numNewRecipients() == 0) {
                                sendButton.setEnabled(false);
                                doneButton.setEnabled(false);
                            }

                            if (mAdapter.hasPhoneMember(member)) {
                                mAdapter.removePhoneMember(member);
                                mAdapter.notifyDataSetChanged();
                            }
   
                            if (mAdapter.memberCachedNumbers.containsKey(member.getMemberId()))
                                mAdapter.memberCachedNumbers.remove(member.getMemberId());
                        }
                        catch (java.lang.NullPointerException exception) {
                            // the views may already be gone; nothing to update
                        }
                    }
                }
            });
            // Cleared immediately rather than in the callback, so the send gating does not wait
            // for the removal to finish.
            mAdapter.removeLoadingMember(member);
        }
    }

    /**
     * Offers Remove and Cancel; only the first item acts.
     */
    private void showRecipientDialog(final ChatMember member) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(member.getDisplayHandle(app, false));
        alert.setItems(new CharSequence[] { getString(R.string.remove), getString(android.R.string.cancel) }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    removeRecipient(member);
                }
            }
        });
        alert.show();
    }

    /**
     * First step of a two-step confirmation; the kick only happens after verifyKickRecipient's
     * positive button.
     */
    private void showKickDialog(final ChatMember member) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(member.getDisplayHandle(app, false));
        alert.setItems(new CharSequence[] { getString(R.string.kick), getString(android.R.string.cancel) }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    verifyKickRecipient(member);
                }
            }
        });
        alert.show();
    }

    private void verifyKickRecipient(final ChatMember member) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.kick_confirm, member.getDisplayHandle(app, false)));
        alert.setMessage(R.string.convo_kick_verify);
        alert.setPositiveButton(R.string.kick, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                kickRecipient(member);
            }
        });
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.show();
    }

    /**
     * Asks the service to kick the member, identified by username when present and otherwise by
     * normalized phone, and removes the row only when the service confirms; any other result shows
     * a network error.
     */
    private void kickRecipient(final ChatMember member) {
        final SimpleCallback callback = new SimpleCallback() {
            @Override
            public void callback(Boolean data) {
                if ((data != null) && data) {
                    removeRecipient(member);
                }
                else {
                    showNetworkErrorAlert();
                }
            }
        };
        String usernameOrPhone = Objects.firstNonNull(member.getUsername(), PhoneUtils.getPhoneNumberString(phoneNumberUtil, member.getPhone(), app.getUserPrefs().getAddressBookCountryCode()), "null").toString();
        app.getTextPlusAPI().kickUser(convoId, usernameOrPhone, callback);
    }

    /**
     * Sends the invites for an existing conversation. Recipients are built from the cached pending
     * members: a non-guest username member is invited by phone when the adapter marks its phone as
     * chosen and by username otherwise, a phone-only member by phone, and members with neither are
     * left out.
     */
    private void doneAdding() {
        if ((numNewRecipients() == 0) || (convoId == null)) {
            pop();
        }
        // Views stay disabled while the request runs and are re-enabled in its callback.
        setViewsEnabled(false);
        final ArrayList<String> recipientNumbers = new ArrayList<String>();
        List<ChatMember> pendingMembers = app.getTextPlusAPI().getPendingCachedChatMembersSync(ConvoType.CONVO, convoId);
        recipientNumbers.ensureCapacity(pendingMembers.size());
        for (ChatMember member : pendingMembers) {
            if (((member.getUsername() != null) && !member.getUsername().isGuest())) {
                if (((member.getPhone() != null) && mAdapter.hasPhoneMember(member))) {
                    recipientNumbers.add(PhoneUtils.getPhoneNumberString(phoneNumberUtil, member.getPhone(), app.getUserPrefs().getAddressBookCountryCode()));
                }
                else {
                    recipientNumbers.add(Objects.toString(member.getUsername()));
                }
            }
            else if (member.getPhone() != null) {
                recipientNumbers.add(PhoneUtils.getPhoneNumberString(phoneNumberUtil, member.getPhone(), app.getUserPrefs().getAddressBookCountryCode()));
            }
        }

        final DataCallback<AddMembersResultData> callback = new DataCallback<AddMembersResultData>() {
            @Override
            public void callback(AddMembersResultData data) {
                setViewsEnabled(true);
                checkSendButtonEnabled();
                // Marks the invite as sent so onDestroy keeps the pending rows.
                inviteSent = true;

                switch (data.result) {
                    case SUCCESS:
                        displayResults(data.numSuccessful, null, convoId);
                        break;
                        
                    case SUCCESS_WITH_INVALIDS:
                        displayResults(data.numSuccessful, data.invalids, convoId);
                        break;
                        
                    // The user is no longer in the conversation, so the only option closes the
                    // screen.
                    case NO_LONGER_IN_CHAT:
                        if (getActivity() != null) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setCancelable(false);
                            alert.setTitle(R.string.invite_failure_no_longer_in_chat_title);
                            alert.setMessage(R.string.invite_failure_no_longer_in_chat);
                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pop();
                                }
                            });
                            alert.show();
                        }
                        break;
                        
                    default:
                        // Failures are reported as offline when there is no network, otherwise as
                        // a generic failure.
                        if (!app.isNetworkConnected()) {
                            showAlert(0, R.string.offline_chat);
                        }
                        else {
                            showAlert(R.string.submit_invite_fail_title, R.string.submit_invite_fail);
                        }
                        break;
                }
            }
        };
        app.getTextPlusAPI().addMembers(convoId, recipientNumbers, callback);
    }

    /**
     * Joins invalid recipients into a newline-terminated list, replacing each one that parses as a
     * phone with its address book name when one exists; for two entries the result looks like
     * "name\nraw\n". Null or empty input gives an empty string.
     */
    private String buildInvalidList(List<String> invalids) {
        String list = "";
        if ((invalids != null) && (invalids.size() != 0)) {
            Contacts contacts = app.getContacts();
            for (String invalid : invalids) {
                PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, invalid, app.getUserPrefs().getAddressBookCountryCode());

                if (phoneNumber != null) {
                    String nameFromContacts = contacts.getContactNameForPhone(phoneNumber, null);
                    if (nameFromContacts != null) {
                        invalid = nameFromContacts;
                    }
                }
                list += invalid + "\n";
            }
        }
        return list;
    }

    private void displayResults(int numSuccessful, List<String> invalids, String chatId) {
        if (getActivity() != null) {
            // With nothing added, the singular message is used for at most one invalid entry and
            // the plural one otherwise.
            if (numSuccessful <= 0) {
                if ((invalids == null) || (invalids.size() <= 1)) {
                    showAlert(R.string.invite_failure_member_title, R.string.invite_failure_member, buildInvalidList(invalids));
                }
                else {
                    showAlert(R.string.invite_failure_member_title_plural, R.string.invite_failure_member_plural, buildInvalidList(invalids));
                }
            }
            else if ((invalids != null) && (invalids.size() > 0)) {
                String titleString;
                String messageString;

                if (numSuccessful > 1) {
                    titleString = getString(R.string.invite_partial_member_title_plural, numSuccessful);
                }
                else {
                    titleString = getString(R.string.invite_partial_member_title, numSuccessful);
                }

                if (invalids.size() > 1) {
                    messageString = getString(R.string.invite_partial_member_plural, buildInvalidList(invalids));
                }
                else {
                    messageString = getString(R.string.invite_partial_member, buildInvalidList(invalids));
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setCancelable(false);
                alert.setTitle(titleString);
                alert.setMessage(messageString);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pop();
                    }
                });
                alert.show();
            }
            else {
                // Full success reports against the total member count, current plus pending.
                displaySuccessGroupResults(this, numSuccessful, currentMemberCount + pendingMemberCount);
            }
        }
    }

    /**
     * Shows the invite success dialog: singular texts for exactly one invite; otherwise a plural
     * title, with the member count in the message below ten members and a generic message from ten
     * upward. For 3 invites into 12 members the title carries 3 and the message is the generic
     * one. OK closes the compose screen when the caller is one, or just the dialog otherwise.
     */
    public static void displaySuccessGroupResults(final BaseFragment fragment, int numSuccessful, int numMembers) {
        final Context context = fragment.getActivity();
        final String titleString;
        final String messageString;

        if (numSuccessful == 1) {
            titleString = context.getString(R.string.invite_success_title);
            messageString = context.getString(R.string.invite_success_group, numMembers);
        }
        else {
            titleString = context.getString(R.string.invite_success_title_plural, numSuccessful);

            if (numMembers < 10) {
                messageString = context.getString(R.string.invite_success_group, numMembers);
            }
            else {
                messageString = context.getString(R.string.invite_success_plural_more);
            }
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(false);
        alert.setTitle(titleString);
        alert.setMessage(messageString);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (fragment instanceof BaseComposeFragment) {
                    ((BaseComposeFragment) fragment).pop();
                }
                else {
                    dialog.cancel();
                }
            }
        });
        alert.show();
    }

    /**
     * Sends the first message of a new conversation to the pending recipients. When the user has
     * no number of their own yet but a recipient is reached by phone and the feature is enabled,
     * the number acquisition screen is opened instead and onActivityResult resumes the send.
     */
    private void textReturned(CharSequence text) {
      app.logEvent("Convo/SendMessage");
      if (((text != null && text.length() > 0) || attachmentMedia != null) && (numNewRecipients() > 0)) {
            if (!app.isNetworkConnected()) {
                showAlert(0, R.string.offline_chat);
            }
            else {
                boolean noTptn = (app.getUserPrefs().getTptnPhoneNumber() == null);
                boolean isRecipientTN = false;
                final ArrayList<String> recipientNumbers;

                List<ChatMember> pendingMembers = app.getTextPlusAPI().getPendingCachedChatMembersSync(ConvoType.CONVO, convoId);
                recipientNumbers = new ArrayList<String>(pendingMembers.size());
                // Unlike doneAdding, a non-guest username member with a phone is always reached by
                // phone here; each phone recipient marks isRecipientTN.
                for (ChatMember member : pendingMembers) {
                    if (((member.getUsername() != null) && !member.getUsername().isGuest())) {
                        if (member.getPhone() != null) {
                            recipientNumbers.add(PhoneUtils.getPhoneNumberString(phoneNumberUtil, member.getPhone(), app.getUserPrefs().getAddressBookCountryCode()));
                            isRecipientTN = true;
                        }
                        else {
                            recipientNumbers.add(Objects.toString(member.getUsername()));
                        }
                    }
                    else if (member.getPhone() != null) {
                        recipientNumbers.add(PhoneUtils.getPhoneNumberString(phoneNumberUtil, member.getPhone(), app.getUserPrefs().getAddressBookCountryCode()));
                        isRecipientTN = true;
                    }
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("TPTNCount", Integer.toString(tptnCount));
                params.put("PSTNCount", Integer.toString(pstnCount));
                app.logEvent("Compose/AliasMessageType", params);
                if ((app.isTptnEnabled()) && noTptn && isRecipientTN) {
                    String tptnCountryCode = getApp().getUserPrefs().getTptnCountryCode();
                    // The number is assigned automatically only when the user's number country
                    // code equals the United States code string.
                    boolean autoAssign = getString(R.string.country_code_united_states).equals(tptnCountryCode);
                    app.setShowTptnAssignedModal(autoAssign);
                    pushActivity(BaseChangeTptnFragment.getIntent(getActivity(),tptnCountryCode, autoAssign, !autoAssign), TPTN_REQUEST_CODE);
                }
                else {
                    setViewsEnabled(false);
                    setSoftKeyboardVisible(editTextView, false);
                    Toast.makeText(getActivity(), R.string.sending, Toast.LENGTH_LONG).show();
                    String message = text.toString();
                    DataCallback<String> callback = new DataCallback<String>() {
                        @Override
                        public void callback(String convoId) {
                            if (!TextUtils.isEmpty(convoId)) {
                                inviteSent = true;
                                if (attachmentMedia != null) {
                                    attachmentMedia = null;
                                    attachmentButton.setImageResource(btnAttachment);
                                }
                                if (app.getUserPrefs().getFirstMessage()) {
                                  app.trackFirstMessage();
                                  app.getUserPrefs().edit().setFirstMessage(false).commit();
                                }
                                if (getActivity() != null) {
                                  // Replaces the compose screen with the new conversation, passing
                                  // counts derived from the recipient list: for three recipients,
                                  // 2, true and 3.
                                  setActivity(BaseConvoPostsFragment.getIntent(getActivity(), convoId,recipientNumbers.size() > 2 ? recipientNumbers.size() - 1 : 0, recipientNumbers.size() >= 2, true, false, recipientNumbers.size()));
                                }
                            }
                            else {
                                showAlert(R.string.error_sending_message_title, R.string.error_sending_message);
                                setViewsEnabled(true);
                                checkSendButtonEnabled();
                            }
                        }
                    };

                    if (attachmentMedia == null) {
                        app.getAnalytics().record(AnalyticsEvent.CONVO_SEND_MESSAGE_BUTTON_PRESSED, null);
                        app.getTextPlusAPI().createChat(message, recipientNumbers, callback);
                    }
                    else {
                        if (!isLastPictureFromGallery) {
                        }
                        if (attachmentMedia.isAudio()) {
                            app.getAnalytics().record(AnalyticsEvent.CONVO_SEND_MESSAGE_BUTTON_PRESSED_WITH_AUDIO, null);
                        }

                        app.getTextPlusAPI().createMediaMessage(message, recipientNumbers, attachmentMedia, callback);
                    }
                }
            }
        }
    }

    /**
     * Merges a member found on the service into the recipient list. member is the placeholder row
     * already inserted for the typed input, or null when the member came from the lookup-key
     * cache. The resolved member's phone is chosen from the typed number and the server data, then
     * it replaces the placeholder or is added as new after a duplicate check.
     */
    private void addRecipient(final PhoneNumber phoneNumber, final ChatMember member, final LorlavelMember data) {
        if (app.getTextPlusAPI().isMemberBlocked(data.getMemberId())) {
            if (member != null) {
                mAdapter.removeLoadingMember(member);
            }
            checkSendButtonEnabled();
            showAlert(R.string.user_blocked_cannot_message_title, R.string.user_blocked_cannot_message);
        }
        else {
            // Counts for the send analytics; the service number is also recorded for the picker
            // and the address line.
            if (data.getTptn() != null) {
                tptnCount++;
                mAdapter.tptnNumbers.put(data.getMemberId(), PhoneUtils.getPhoneNumberString(data.getTptn(), app.getUserPrefs().getAddressBookCountryCode()));
            } else {
                pstnCount++;
            }
            // When the typed number is the member's number from the service, the server phone is
            // cleared, so the checks below give the new row no phone at all.
            if (((data.getTptn() != null) && (phoneNumber != null) && (phoneNumberUtil.isNumberMatch(data.getTptn(), phoneNumber) == PhoneNumberUtil.MatchType.EXACT_MATCH))) {
                data.setPhone(null);
            }
            else if ((phoneNumber != null) && (phoneNumber.getCountryCode() != 1) && (data.getUsername() == null)) {
                boolean numberIsAlias = false;

                if (!numberIsAlias) {
                    showAlert(R.string.superbox_invalid_input_title, R.string.superbox_invalid_input);

                    if (contactMethodDropdown != null && contactMethodDropdown.isShowing()) {
                        contactMethodDropdown.dismiss();
                    }

                    if (member != null) {
                        removeRecipient(member);
                    }
                    return;
                }
            }

            final ChatMember chatMember = new ChatMember();
            chatMember.setMemberId(data.getMemberId());
            chatMember.setUsername(data.getUsername());
            chatMember.setNickname(data.getNickname());
            chatMember.setAvatarURL(data.getAvatarURL());

            // Otherwise the typed country code 1 number is used, unless it is the member's number
            // from the service.
            if (((data.getPhone() != null) && (phoneNumber != null) && (phoneNumberUtil.isNumberMatch(phoneNumber, data.getPhone()) == PhoneNumberUtil.MatchType.EXACT_MATCH) && (data.getPhone().getCountryCode() == 1))) {
                // if what comes back from server is the same as what's entered, and its a US number, we trust the server.
                chatMember.setPhone(data.getPhone());
            }
            else if ((phoneNumber != null) && (phoneNumber.getCountryCode() == 1) && !phoneNumber.equals(data.getTptn())) {
                chatMember.setPhone(phoneNumber);
            }

            // Only in the lookup-key path: the selection slot that belongs to this member, found
            // by phone, member id, username, any of its numbers or its lookup key, is overwritten
            // with the member id; without one a new slot is appended at the current size.
            if (phoneNumber == null) {
                int selectedAdressIndex = -1;
                String[] selectedAddressValues = new String[mAdapter.selectedAddresses.size()];
                mAdapter.selectedAddresses.values().toArray(selectedAddressValues);
                String countryCode = app.getUserPrefs().getAddressBookCountryCode();
                for (int i=0; i<selectedAddressValues.length; i++) {
                    String selectedValue = selectedAddressValues[i];
                    if ((chatMember.getPhone() != null) && 
                       (PhoneUtils.getPhoneNumberString(chatMember.getPhone(), countryCode).equals(PhoneUtils.getPhoneNumberString(selectedValue, countryCode)))) {
                        selectedAdressIndex = i;
                        break;
                    } else if ((chatMember.getMemberId() != null) && (chatMember.getMemberId().equals(selectedValue))) {
                        selectedAdressIndex = i;
                        break;
                    } else if ((chatMember.getUsername() != null) && (chatMember.getUsername().getUsername().equals(selectedValue))) {
                        selectedAdressIndex = i;
                        break;
                    } else {
                        for (PhoneNumber number : chatMember.getNumbers()) {
                            if (PhoneUtils.getPhoneNumberString(number, countryCode).equals(PhoneUtils.getPhoneNumberString(selectedValue, countryCode))) {
                                selectedAdressIndex = i;
                                break;
                            }
                        }
                        if (selectedValue.equals(data.getLookupKey())) {
                            selectedAdressIndex = i;
                            break;
                        }  else if (selectedAdressIndex == -1) {
                            continue;
                        } else {
                            break;
                        }
                    }                    
                }
                
                if (selectedAdressIndex != -1) 
                    mAdapter.selectedAddresses.put(selectedAdressIndex, chatMember.getMemberId());
                else
                    mAdapter.selectedAddresses.put(mAdapter.selectedAddresses.size(), chatMember.getMemberId());
            } 
            
            app.getTextPlusAPI().getCachedChatMembers(ConvoType.CONVO, convoId, new CollectionCallback<ChatMember>() {
                @Override
                public void callback(Collection<ChatMember> members) {
                    if ((members != null) && !members.isEmpty()) {
                        for (ChatMember cachedChatMember : members) {
                            // Skips cached members unrelated to the resolved one, that is with a
                            // different id, an id other than the typed number, a different
                            // username and a phone that is not an exact match.
                            if (!Objects.equals(data.getMemberId(), cachedChatMember.getMemberId()) &&
                                    !Objects.equals(cachedChatMember.getMemberId(), PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode())) &&
                                    ((data.getUsername() == null) || (cachedChatMember.getUsername() == null) || !Objects.equals(data.getUsername(), cachedChatMember.getUsername())) &&
                                    ((data.getPhone() == null) || (cachedChatMember.getPhone() == null) || (phoneNumberUtil.isNumberMatch(data.getPhone(), cachedChatMember.getPhone()) != PhoneNumberUtil.MatchType.EXACT_MATCH))) {
                                continue;
                            }
                            // A related row that is not the placeholder for the typed number is an
                            // existing member, so the placeholder is removed and the duplicate
                            // reported, with the alert skipped once after view recreation.
                            if (!Objects.equals(cachedChatMember.getMemberId(), PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode())) &&
                                    ((cachedChatMember.getPhone() == null) || (phoneNumberUtil.isNumberMatch(cachedChatMember.getPhone(), phoneNumber) != PhoneNumberUtil.MatchType.EXACT_MATCH))) {
                                removeRecipient(member);
                                if (orientationChanged) {
                                    orientationChanged = false;
                                    return;
                                }
                                showAlert(R.string.invite_error, R.string.invite_failure_member, getExistingChatMemberDisplayString(chatMember, members));
                                return;
                            }
                            else {
                                // The related row is the placeholder itself, so the typed country
                                // code 1 number is kept unless it equals the service number.
                                if ((phoneNumber.getCountryCode() == 1) && ((data.getTptn() == null) || (data.getTptn() != null) && (phoneNumber != null) && (phoneNumberUtil.isNumberMatch(data.getTptn(), phoneNumber) != PhoneNumberUtil.MatchType.EXACT_MATCH))) {
                                    chatMember.setPhone(phoneNumber);
                                }
                            }
                            break;
                        }
                    }

                    // The placeholder row is replaced in place by the resolved member; without a
                    // placeholder the member is inserted as a new recipient.
                    if (member != null) {
                        app.getTextPlusAPI().updateMember(ConvoType.CONVO, convoId, member, chatMember, new SimpleCallback() {
                            @Override
                            public void callback(Boolean data) {
                                mAdapter.removeLoadingMember(member);
                                checkSendButtonEnabled();
                            }
                        });
                    }
                    else {
                        addRecipient(chatMember);
                    }
                }
            });
        }
    }

    /**
     * Handles input that is a valid phone, an email, a username or has a lookup key; anything else
     * gets the alert for unusable input. Phone and email inputs are inserted at once as loading
     * placeholder rows and resolved asynchronously; username inputs are confirmed with the user
     * before anything is inserted.
     */
    private void addRecipient(final String lookup, final String lookupKey, final PhoneNumber phoneNumber, final EmailAddress emailAddress, final Username username) {
        if (((phoneNumber != null) && phoneNumberUtil.isValidNumber(phoneNumber)) || (emailAddress != null) || (username != null) || (lookupKey != null)) {
            if ((phoneNumber != null) && phoneNumberUtil.isValidNumber(phoneNumber)) {
                PhoneNumber phoneNumberInPrefs = app.getUserPrefs().getPhone();
                PhoneNumber tptnInPrefs = app.getUserPrefs().getTptnPhoneNumber();
                ArrayList<String> validatedNumbersInPrefs = app.getUserPrefs().getValidatedPhones();
                String phoneNumberString = PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode());
                // Rejects the user's own phone, their number from the service and any of their
                // validated numbers.
                if ((((phoneNumberInPrefs != null) && (phoneNumberUtil.isNumberMatch(phoneNumber, phoneNumberInPrefs) == PhoneNumberUtil.MatchType.EXACT_MATCH)) ||
                     ((tptnInPrefs != null) && (phoneNumberUtil.isNumberMatch(phoneNumber, tptnInPrefs) == PhoneNumberUtil.MatchType.EXACT_MATCH)) ||
                     ((validatedNumbersInPrefs != null) && validatedNumbersInPrefs.contains(phoneNumberString)))) {
                    showAlert(R.string.error_invite_self_convo, 0);
                    return;
                }
                final SMSContact contact = app.getSMSContacts().getSMSContactForPhoneOrEmail(lookup, null);
                final ChatMember member = new ChatMember();
                // The placeholder's member id is the normalized number, which the duplicate checks
                // compare against when the member resolves.
                member.setMemberId(PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode()));
                if (phoneNumber.getCountryCode() == 1)
                  member.setPhone(phoneNumber);
                member.setNickname(contact.getName());
                Map<String, String> params = new HashMap<String, String>();
                // Reported as "Number" when the SMS contact's name is just its address, i.e. no
                // address book name was found.
                params.put("RecipientType", (contact.getAddress().equals(contact.getName()) ? "Number" : "FromContact"));
                app.logEvent("ComposeType", params);
                // Loading keeps send disabled and hides the remove button until the lookup below
                // finishes.
                mAdapter.addLoadingMember(member);
                addRecipient(member);
                app.getTextPlusAPI().getLorlavelMemberByAlias(PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode()), new DataCallback<LorlavelMember>() {
                    @Override
                    public void callback(LorlavelMember data) {
                        if (data != null) {
                            addRecipient(phoneNumber, member, data);
                        }
                        else if (phoneNumber.getCountryCode() != 1) {
                            showAlert(R.string.superbox_invalid_input_title, R.string.superbox_invalid_input);
                            if (contactMethodDropdown != null && contactMethodDropdown.isShowing()) {
                                contactMethodDropdown.dismiss();
                            }
                            mAdapter.removeLoadingMember(member);
                            removeRecipient(member);
                            checkSendButtonEnabled();
                        } else {
                            pstnCount++;
                            mAdapter.removeLoadingMember(member);
                            checkSendButtonEnabled();
                        }
                    }
                });
            }
            else if (emailAddress != null) {
                // Rejects the user's own validated email addresses.
                List<String> validatedEmails = app.getUserPrefs().getValidatedEmails();
                if ((validatedEmails != null) && !validatedEmails.isEmpty()) {
                    for (String emailAddr : validatedEmails) {
                        EmailAddress email = EmailAddress.parse(emailAddr);
                        if (email != null) {
                            if (Objects.equals(emailAddress, email)) {
                                showAlert(R.string.error_invite_self_convo, 0);
                                return;
                            }
                        }
                    }
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("RecipientType", "Email");
                app.logEvent("ComposeType", params);
                final SMSContact contact = app.getSMSContacts().getSMSContactForPhoneOrEmail(lookup, null);
                final ChatMember member = new ChatMember();
                member.setMemberId(contact.getAddress());
                member.setNickname(contact.getName());

                mAdapter.addLoadingMember(member);
                addRecipient(member);

                app.getTextPlusAPI().getLorlavelMemberByAlias(lookup, new DataCallback<LorlavelMember>() {
                    @Override
                    public void callback(LorlavelMember lorlavelMember) {
                        if (lorlavelMember != null) {
                            if (app.getTextPlusAPI().isMemberBlocked(lorlavelMember.getMemberId())) {
                                mAdapter.removeLoadingMember(member);
                                checkSendButtonEnabled();
                                showAlert(R.string.user_blocked_cannot_message_title, R.string.user_blocked_cannot_message);
                            }
                            else {
                                final ChatMember chatMember = new ChatMember();
                                chatMember.setMemberId(lorlavelMember.getMemberId());
                                chatMember.setUsername(lorlavelMember.getUsername());
                                chatMember.setNickname(lorlavelMember.getNickname());
                                chatMember.setAvatarURL(lorlavelMember.getAvatarURL());

                                app.getTextPlusAPI().getCachedChatMembers(ConvoType.CONVO, convoId, new CollectionCallback<ChatMember>() {
                                    @Override
                                    public void callback(final Collection<ChatMember> members) {
                                        // A member with the same id or username is already in the
                                        // conversation, so the placeholder is removed and the
                                        // duplicate reported.
                                        for (ChatMember chatMember : members) {
                                            if (Objects.equals(lorlavelMember.getMemberId(), chatMember.getMemberId()) ||
                                                    ((lorlavelMember.getUsername() != null) && (chatMember.getUsername() != null) && Objects.equals(lorlavelMember.getUsername(), chatMember.getUsername()))) {
                                                removeRecipient(member);
                                                if (orientationChanged) {
                                                    orientationChanged = false;
                                                    return;
                                                }
                                                showAlert(R.string.invite_error, R.string.invite_failure_member, getExistingChatMemberDisplayString(member, members));
                                                return;
                                            }
                                        }

                                        app.getTextPlusAPI().updateMember(ConvoType.CONVO, convoId, member, chatMember, new SimpleCallback() {
                                            @Override
                                            public void callback(Boolean data) {
                                                mAdapter.removeLoadingMember(member);
                                                checkSendButtonEnabled();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                        else {
                            // An unknown email is removed from the recipients and the user is
                            // offered to invite the address by email, with their own formatted
                            // number in the message.
                            removeRecipient(member);
                            checkSendButtonEnabled();

                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle(R.string.invite_to_text_and_call_for_free);
                            alert.setMessage(getString(R.string.invite_to_text_and_call_for_free_message, Objects.toString(emailAddress)));
                            alert.setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    EmailUtils.openEmailClient(getActivity(),
                                            Objects.toString(emailAddress),
                                            getString(R.string.user_details_email_title),
                                            getString(R.string.user_details_email_message, PhoneUtils.formatPhoneNumber(phoneNumberUtil, app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode())));
                                }
                            });
                            alert.setNegativeButton(R.string.no_thanks, null);
                            alert.show();
                        }
                    }
                });
            }
            else {
                final ChatMember member = new ChatMember();
                member.setMemberId(lookup);
                member.setUsername(username);
                Map<String, String> params = new HashMap<String, String>();
                params.put("RecipientType", "Username");
                app.logEvent("ComposeType", params);

                app.getTextPlusAPI().getCachedChatMembers(ConvoType.CONVO, convoId, new CollectionCallback<ChatMember>() {
                    @Override
                    public void callback(final Collection<ChatMember> members) {
                        // A username already in the conversation is reported without querying the
                        // service.
                        for (ChatMember chatMember : members) {
                            if ((member.getUsername() != null) && (chatMember.getUsername() != null) && Objects.equals(member.getUsername(), chatMember.getUsername())) {
                              if (orientationChanged) {
                                    orientationChanged = false;
                              } else {
                                showAlert(R.string.invite_error, R.string.invite_failure_member, getExistingChatMemberDisplayString(member, members));
                              }
                                return;
                            }
                        }

                        // Cancelable progress dialog; the lookup result is only used while it is
                        // still showing, so a user who cancelled sees nothing further.
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.compose_searching), true, true);

                        app.getTextPlusAPI().getLorlavelMember(null, username, null, null, null, new DataCallback<LorlavelMember>() {
                            @Override
                            public void callback(final LorlavelMember lorlavelMember) {
                                if ((progressDialog != null) && progressDialog.isShowing()) {
                                    progressDialog.cancel();
                                            
                                    // Support accounts are handled like unknown usernames.
                                    if ((lorlavelMember != null) && !lorlavelMember.isTextPlusSupportAccount()) {
                                        if (app.getTextPlusAPI().isMemberBlocked(lorlavelMember.getMemberId())) {
                                            checkSendButtonEnabled();
                                            showAlert(R.string.user_blocked_cannot_message_title, R.string.user_blocked_cannot_message);
                                        }
                                        else {
                                            ViewGroup customView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.compose_correct_user, null, false);

                                            final NetworkImageView avatarView = (NetworkImageView) customView.findViewById(R.id.recipient_avatar);
                                            avatarView.setDefaultImageResId(R.drawable.placeholder_small);
                                            avatarView.setErrorImageResId(R.drawable.placeholder_small);

                                            final TextView nameView = (TextView) customView.findViewById(R.id.recipient_name);
                                            final TextView usernameView = (TextView) customView.findViewById(R.id.recipient_address);

                                            // Pre-Honeycomb dialogs are dark, so the text colours
                                            // are set explicitly.
                                            if (!UIUtils.isHoneycomb()) {
                                                // for the dark theme
                                                nameView.setTextColor(Color.LTGRAY);
                                                usernameView.setTextColor(Color.WHITE);
                                            }

                                            // The contact may come back synchronously and then
                                            // again through the callback; both paths set the same
                                            // name and avatar.
                                            Contact contact = app.getContacts().getContact(lorlavelMember, new DataCallback<Contact>() {
                                                public void callback(Contact contact) {
                                                    if ((contact != null) && !Contacts.NULL_CONTACT.equals(contact)) {
                                                        nameView.setText(contact.name);
                                                        avatarView.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, contact.memberId, contact.id, contact.avatarUrl, false)), app.getImageLoader());
                                                    }
                                                }
                                            });

                                            if ((contact != null) && !Contacts.NULL_CONTACT.equals(contact)) {
                                                nameView.setText(contact.name);
                                                avatarView.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, contact.memberId, contact.id, contact.avatarUrl, false)), app.getImageLoader());
                                            }
                                            else {
                                                nameView.setText(lorlavelMember.getListDisplayHandle(app, false));
                                                avatarView.setImageUrl(null, app.getImageLoader());
                                            }

                                            usernameView.setText(Objects.toString(lorlavelMember.getUsername()));

                                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                            alert.setTitle(R.string.correct_user);
                                            alert.setView(customView);
                                            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    ChatMember chatMember = new ChatMember();
                                                    chatMember.setMemberId(lorlavelMember.getMemberId());
                                                    chatMember.setUsername(lorlavelMember.getUsername());
                                                    chatMember.setNickname(lorlavelMember.getNickname());
                                                    chatMember.setAvatarURL(lorlavelMember.getAvatarURL());
                                                    // The member is only added after the user confirms
                                                    // the looked-up identity.
                                                    addRecipient(chatMember);
                                                }
                                            });
                                            alert.setNegativeButton(R.string.no, null);
                                            alert.show();
                                        }
                                    }
                                    else {
                                        checkSendButtonEnabled();
                                        showAlert(R.string.choose_no_such_username_title, R.string.choose_no_such_username, Objects.toString(username));
                                    }
                                }
                            }
                        });
                    }
                });
            }

            // Runs synchronously after the branches above start their work, so it reflects the
            // placeholders' loading state rather than the lookup results.
            checkSendButtonEnabled();
        }
        else {
            showAlert(R.string.superbox_emergency_number_title, R.string.superbox_emergency_number_input);
        }
    }

    /**
     * Finds the name to show in the "already in chat" alert. When the member only has the generic
     * new member handle, the existing member is located through the adapter's number cache key, by
     * id, username or parsed phone, then by the same matching rules as isMemberPresentInChat;
     * otherwise the member's own handle is kept.
     */
    private String getExistingChatMemberDisplayString(final ChatMember member, final Collection<ChatMember> members) {
        String displayString = member.getDisplayHandle(app, false);
        if (displayString.equals(getResources().getString(R.string.new_member))) {
            String  memberId = isNumberInChat(member);
            if (memberId != null) {
                for (ChatMember chatMember : members) {
                    if (memberId.equals(chatMember.getMemberId()) || ((chatMember.getUsername() != null) && memberId.equals(chatMember.getUsername().getUsername()))) {
                        displayString = chatMember.getDisplayHandle(app, false);
                        return displayString;
                    }
                    PhoneNumber number = PhoneUtils.parsePhoneNumber(memberId, app.getUserPrefs().getAddressBookCountryCode());
                    if ((number != null) && number.equals(member.getPhone())) {
                        displayString = chatMember.getDisplayHandle(app, false);
                        return displayString;
                    }
                }
            }
            for (ChatMember chatMember : members) {
                if (!Objects.equals(member.getMemberId(), chatMember.getMemberId()) &&
                        ((member.getUsername() == null) || (chatMember.getUsername() == null) || !Objects.equals(member.getUsername(), chatMember.getUsername())) &&
                        ((member.getPhone() == null) || (chatMember.getPhone() == null) || (phoneNumberUtil.isNumberMatch(member.getPhone(), chatMember.getPhone()) != PhoneNumberUtil.MatchType.EXACT_MATCH))) {
                    continue;
                }
   
                displayString = chatMember.getDisplayHandle(app, false);
                break;
            }
        }
          
        return displayString;
    }
    
    /**
     * Holds the state a picker click needs as fields, so one listener instance can serve every
     * member's picker; the anonymous subclass in showNumberPicker overrides onItemClick and reads
     * these fields.
     */
    private static class TabDropDownOnItemClickListener implements OnItemClickListener {
        
        protected List<String> items;

        protected int selectedAddressAdapterIndex;

        protected ChatMember member;

        TabDropDownOnItemClickListener() {
            
        }
        
        public void setItems(List<String> items) {
            this.items = items;
        }
        
        public void setMember(ChatMember member) {
            this.member = member;
        }
        
        public void setSelectedAddressAdapterIndex(int selectedAddressAdapterIndex) {
            this.selectedAddressAdapterIndex = selectedAddressAdapterIndex;
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
        
    }

    /**
     * Called by the adapter once a row's numbers are gathered, with the row's picker view as the
     * popup anchor.
     */
    private interface ChatMemberNumbersLoadedListener {
        public void onChatMemberNumbersLoaded(ChatMember chatMember, View anchorView);
    }

    /**
     * Cursor adapter over the conversation's members that adds header rows: one above the current
     * members and one above the pending members. Besides rows it holds per-row state the fragment
     * reads and writes: which address each row is reached at, which rows are still resolving, and
     * the numbers gathered for each member.
     */
    private static class ChatMemberAdapter extends CursorAdapter {
        private BaseApp app;
        private PhoneNumberUtil phoneNumberUtil;
        private LayoutInflater mLayoutInflater;
        private String convoId;
        private boolean canKick;
        private OnClickListener mOnClickListener;
        /**
         * Placeholder rows still being resolved, keyed by member id; any entry keeps send and done
         * disabled and hides that row's remove button.
         */
        private HashMap<String, ChatMember> loadingMembers;
        /**
         * Member ids whose phone, rather than username, was chosen; doneAdding invites those
         * members by phone.
         */
        private HashSet<String> phoneMembers;
        /**
         * Adapter position of the pending header, the first non-approved row's cursor position
         * plus one, or -1 when there is none; values 0 and 1 mean no headers are shown.
         */
        private int inviteIndex;
        /**
         * Chosen address per cursor position: a normalized phone, a member id or username meaning
         * "reach by username", or a lookup key.
         */
        private HashMap<Integer, String> selectedAddresses;
        /**
         * Numbers gathered per member, keyed by member id or username; the fragment's duplicate
         * detection scans these lists.
         */
        private HashMap<String, List<PhoneNumber>> memberCachedNumbers;
        private ChatMemberNumbersLoadedListener listener;
        /**
         * Each member's number from the service, keyed by member id and stored as a normalized
         * string.
         */
        private HashMap<String, String> tptnNumbers = new HashMap<String, String>();

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_EXISTING = 1;
        private static final int TYPE_MAX_COUNT = TYPE_EXISTING + 1;

        public ChatMemberAdapter(Context context, BaseApp app, PhoneNumberUtil phoneNumberUtil, String convoId, boolean canKick, OnClickListener onClickListener, ChatMemberNumbersLoadedListener listener) {
            // No cursor and no flags: the cursor arrives through swapCursor from the loader.
            super(context, null, 0);
            
            this.app = app;
            this.phoneNumberUtil = phoneNumberUtil;
            mLayoutInflater = LayoutInflater.from(context);
            this.convoId = convoId;
            this.canKick = canKick;
            mOnClickListener = onClickListener;
            loadingMembers = new HashMap<String, ChatMember>();
            phoneMembers = new HashSet<String>();
            selectedAddresses = new HashMap<Integer, String>();
            memberCachedNumbers = new HashMap<String, List<PhoneNumber>>();
            this.listener = listener;
        }
        
        public void setChatMemberNumbersLoadedListener(ChatMemberNumbersLoadedListener listener) {
            this.listener = listener;
        }

        public void addLoadingMember(ChatMember member) {
            loadingMembers.put(member.getMemberId(), member);
        }
        
        /**
         * A null address is ignored; otherwise the position's previous selection is replaced.
         */
        public void addSelectedNumber(String number, int position) {
            if (number != null)
                selectedAddresses.put(position, number);
        }

        public boolean hasLoadingMember() {
            return ((loadingMembers != null) && !loadingMembers.isEmpty());
        }

        public void removeLoadingMember(ChatMember member) {
            loadingMembers.remove(member.getMemberId());
            // Redraws so the row's remove button can appear.
            notifyDataSetChanged();
        }

        public boolean hasPhoneMember(ChatMember member) {
            return phoneMembers.contains(member.getMemberId());
        }

        public void removePhoneMember(ChatMember member) {
            phoneMembers.remove(member.getMemberId());
        }

        @Override
        public void notifyDataSetChanged() {
            // Recomputes the header position before redrawing, since a requery may have changed
            // which rows are approved.
            setupIndexer(getCursor());
            super.notifyDataSetChanged();
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            setupIndexer(newCursor);
            return super.swapCursor(newCursor);
        }

        /**
         * Scans from the last row upward until an approved row is found, noting the position after
         * each pending row. For rows [approved, pending, pending] the scan leaves inviteIndex at
         * 2; with no pending rows it stays -1.
         */
        private void setupIndexer(Cursor cursor) {
            inviteIndex = -1;
            if ((cursor != null) && cursor.moveToLast()) {
                int statusIndex = cursor.getColumnIndex("status");
                do {
                    if (ChatMemberStatus.findByParamValue(cursor.getString(statusIndex)) == ChatMemberStatus.APPROVED) {
                        break;
                    }
                    inviteIndex = cursor.getPosition() + 1;
                }
                while (cursor.moveToPrevious());
            }
        }

        public int getInviteIndex() {
            return inviteIndex;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers are never clickable, and member rows are only clickable, opening user
            // details, in an existing conversation.
            return((getItemViewType(position) != TYPE_HEADER) && (convoId != null && !convoId.startsWith(DUMMY_CONVO_ID)));
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public Cursor getItem(int position) {
            final Cursor cursor = getCursor();

            // Without headers positions map directly; otherwise one is subtracted for the current
            // header and two past the pending header. With inviteIndex 3, position 1 maps to row 0
            // and position 4 to row 2.
            if ((inviteIndex >= 0) && (inviteIndex <= 1)) {
                cursor.moveToPosition(position);
            }
            else {
                cursor.moveToPosition(position - ((inviteIndex > 1) && (position > inviteIndex) ? 2 : 1));
            }

            return cursor;
        }

        @Override
        public int getCount() {
            // An empty cursor shows no headers. With rows [approved, approved, pending]
            // inviteIndex is 3 and the count is 3 + 2 = 5; with only approved rows it is rows + 1.
            int count = 0;
            if (super.getCount() > 0) {
                if ((inviteIndex >= 0) && (inviteIndex <= 1)) {
                    count = super.getCount();
                }
                else {
                    count = super.getCount() + ((inviteIndex > 1) ? 2 : 1);
                }
            }
            return count;
        }

        private int getCurrentMemberCount() {
            return getCursor() == null? 0 : getCursor().getCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Headers sit at position 0 and at inviteIndex whenever headers are shown.
            if (!((inviteIndex >= 0) && (inviteIndex <= 1)) && ((position == 0) || (position == inviteIndex))) {
                return TYPE_HEADER;
            }
            else {
                return TYPE_EXISTING;
            }
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        /**
         * Creates views by type and delegates all content to bindView, which tells the types apart
         * through the holder stored as the view's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_HEADER: {
                    TitleViewHolder holder;

                    if (convertView == null) {
                        convertView = mLayoutInflater.inflate(R.layout.compose_title, parent, false);

                        holder = new TitleViewHolder();
                        holder.titleView = (TextView) convertView.findViewById(R.id.compose_title);
                        convertView.setTag(holder);
                    }
                    else {
                        holder = (TitleViewHolder) convertView.getTag();
                    }

                    // The position decides the header text in fillTitleView.
                    holder.position = position;
                    break;
                }
  
                case TYPE_EXISTING: {
                    if (convertView == null) {
                        // Member rows get their holder only when first inflated; recycled views of
                        // the same type already carry one.
                        convertView = newView(mContext, getItem(position), parent);

                        final ExistingViewHolder holder = new ExistingViewHolder();
                        holder.avatarView = (NetworkImageView) convertView.findViewById(R.id.recipient_avatar);
                        holder.avatarView.setDefaultImageResId(R.drawable.placeholder_small);
                        holder.avatarView.setErrorImageResId(R.drawable.placeholder_small);
                        holder.iconView = (ImageView) convertView.findViewById(R.id.recipient_icon);
                        holder.nameView = (TextView) convertView.findViewById(R.id.recipient_name);
                        holder.addressView = (TextView) convertView.findViewById(R.id.recipient_address);
                        holder.removeView = (ImageView) convertView.findViewById(R.id.recipient_remove);     
                        holder.spinnerView = convertView.findViewById(R.id.recipient_spinner);           
                        convertView.setTag(holder);
                    }
                    break;
                }
            }

            bindView(convertView, mContext, getItem(position));
            return convertView;
        }

        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            return mLayoutInflater.inflate(R.layout.compose_recipient_existing, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final Object tag = view.getTag();

            if (tag instanceof ExistingViewHolder) {
                bindExistingRecipientView((ExistingViewHolder) tag, cursor);
            }
            else if (tag instanceof TitleViewHolder) {
                fillTitleView((TitleViewHolder) tag);
            }
        }

        /**
         * Binds one member row: name and avatar from the address book when known, the chosen
         * address, and whether the remove and picker controls are active. When the row has a
         * selection it also starts gathering the member's numbers, which ends in
         * attachChatMemberToTag.
         */
        public void bindExistingRecipientView(final ExistingViewHolder holder, final Cursor cursor) {
            final ChatMember chatMember = ChatMember.fromCursor(app, phoneNumberUtil, cursor);

            // Tags the holder with the member being bound, so a late contact callback can tell
            // that the view was recycled for another member and skip its update.
            holder.tag = chatMember;

            final LorlavelMember member = new LorlavelMember(chatMember);
            Contact contact = app.getContacts().getContact(member, new DataCallback<Contact>() {
                @Override
                public void callback(Contact contact) {
                    if (Objects.equals(holder.tag, chatMember) && (contact != null) && !Contacts.NULL_CONTACT.equals(contact)) {
                        holder.nameView.setText(contact.name);
                        holder.avatarView.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, contact.memberId, contact.id, contact.avatarUrl, false)), app.getImageLoader());
                    }
                }
            });
            
            // Selections are keyed by cursor position, so this lookup relies on selectedAddresses
            // being indexed the same way the cursor is ordered. Only the picker's numbers wait for
            // a selection; the row itself is bound either way.
            if (selectedAddresses.get(cursor.getPosition()) != null) {
                String phoneNumberOrUserName = PhoneUtils.formatPhoneNumber(selectedAddresses.get(cursor.getPosition()), app.getUserPrefs().getAddressBookCountryCode());
                if (phoneNumberOrUserName != null) {
                    // A selection that formats as a phone seeds the number search with that
                    // number.
                    loadNumbersFromSMSContacts(chatMember, phoneNumberOrUserName, holder);
                    addPhoneAliasesToChatMember(chatMember, holder);
                } else {
                    // Otherwise the member's own phone seeds the search, and failing that a
                    // numeric member id is resolved through the cached member, either by that
                    // member's number or through the address book entry for its lookup key.
                    if (chatMember.getPhone() != null) {
                        loadNumbersFromSMSContacts(chatMember, PhoneUtils.getPhoneNumberString(chatMember.getPhone(), app.getUserPrefs().getAddressBookCountryCode()), holder);
                        addPhoneAliasesToChatMember(chatMember, holder);                        
                    } else if ((contact != null) && (contact.memberId != null)) {
                        try {
                            Long.parseLong(contact.memberId);
                            app.getTextPlusAPI().getCachedLorlavelMember(chatMember, new DataCallback<LorlavelMember>() {
                                @Override
                                public void callback(final LorlavelMember cachedMember) {
                                    if ((cachedMember != null) && (cachedMember.getPhone() != null) && (cachedMember.getTptn() != null)) {
                                        loadNumbersFromSMSContacts(chatMember, PhoneUtils.getPhoneNumberString(cachedMember.getPhone() == null ? cachedMember.getPhone() : cachedMember.getTptn(), app.getUserPrefs().getAddressBookCountryCode()), holder);
                                        addPhoneAliasesToChatMember(chatMember, cachedMember, holder);
                                    } else {
                                        app.getTextPlusAPI().getCachedLorlavelMember(chatMember.getUsername(), chatMember.getPhone(), null, new DataCallback<LorlavelMember>() {
                                            @Override
                                            public void callback(LorlavelMember cachedMember) {
                                                if ((cachedMember != null) && (cachedMember.getLookupKey() != null)) {
                                                    List<SMSContact> smsContacts = app.getSMSContacts().getSMSContactsForLookupKey(cachedMember.getLookupKey());
                                                    if (smsContacts != null) {
                                                        ArrayList<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
                                                        for (SMSContact smsContact : smsContacts) {
                                                            PhoneNumber number = PhoneUtils.parsePhoneNumber(smsContact.getAddress(), app.getUserPrefs().getAddressBookCountryCode());
                                                            if (number != null) {
                                                                // Mobile numbers go first in the list, so they are
                                                                // the first picker entries.
                                                                if (smsContact.getType() == CommonDataKinds.Phone.TYPE_MOBILE)
                                                                  numbers.add(0, number);
                                                                else
                                                                  numbers.add(number);
                                                            }
                                                        }
                                                        if (!numbers.isEmpty()) {
                                                            chatMember.setNumbers(numbers);
                                                        }
                                                        addPhoneAliasesToChatMember(chatMember, cachedMember, holder);
                                                    }
                                                } else if (cachedMember != null) {
                                                    loadNumbersFromSMSContacts(chatMember, PhoneUtils.getPhoneNumberString(cachedMember.getPhone() != null ? cachedMember.getPhone() : cachedMember.getTptn(), app.getUserPrefs().getAddressBookCountryCode()), holder);
                                                    addPhoneAliasesToChatMember(chatMember, cachedMember, holder);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (NumberFormatException e) {
                            // do nothing if can't parse userId as a Long   
                        }
                    }
                }
            }

            if ((contact != null) && !Contacts.NULL_CONTACT.equals(contact)) {
                holder.nameView.setText(contact.name);
                holder.avatarView.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, contact.memberId, contact.id, contact.avatarUrl, false)), app.getImageLoader());
            }
            else {
                holder.nameView.setText(member.getListDisplayHandle(app, false));
                holder.avatarView.setImageUrl(null, app.getImageLoader());
            }


            setAddressViewText(holder, chatMember, member, selectedAddresses.get(cursor.getPosition()));
            
            // The remove button shows for anyone but the user, when kicking is allowed or the row
            // is pending, in a new conversation or once there are at least three rows, and never
            // while the row is still resolving. An existing conversation with two rows therefore
            // offers no remove.
            if (!member.isSelf(app.getUserPrefs()) && ((canKick || (chatMember.getStatus() == ChatMemberStatus.PENDING)) && 
                    ((convoId == null) || (convoId.startsWith(DUMMY_CONVO_ID)) || (getCurrentMemberCount() >= 3)) && 
                    !loadingMembers.containsKey(chatMember.getMemberId()))) {
                holder.removeView.setVisibility(View.VISIBLE);
                holder.removeView.setTag(chatMember);
                holder.removeView.setOnClickListener(mOnClickListener);
            }
            else {
                holder.removeView.setVisibility(View.GONE);
                holder.removeView.setTag(null);
                holder.removeView.setOnClickListener(null);
                holder.removeView.setClickable(false);
            }
            
            // The picker is only active for pending, non-guest username members other than the
            // user who have a valid country code 1 phone or some gathered numbers; otherwise it is
            // detached.
            if ((chatMember.getStatus() == ChatMemberStatus.PENDING &&  member.getUsername() != null) &&
                    !member.isSelf(app.getUserPrefs()) && !member.getUsername().isGuest() &&
                    (((member.getPhone() != null) && phoneNumberUtil.isValidNumber(member.getPhone()) && member.getPhone().getCountryCode() == 1) || !chatMember.getNumbers().isEmpty())) {
                if ((convoId == null) || (convoId.startsWith(DUMMY_CONVO_ID)) || chatMember.getStatus() == ChatMemberStatus.PENDING) {
                    holder.spinnerView.setTag(chatMember);
                    holder.spinnerView.setBackgroundResource(R.drawable.spinner_background_holo_dark);
                    holder.spinnerView.setOnClickListener(mOnClickListener);
                } else {
                    holder.spinnerView.setTag(null);
                    holder.spinnerView.setBackgroundResource(0);
                    holder.spinnerView.setOnClickListener(null);
                    holder.spinnerView.setClickable(false);
                }
                
            } else {
                holder.spinnerView.setTag(null);
                holder.spinnerView.setBackgroundResource(0);
                holder.spinnerView.setOnClickListener(null);
                holder.spinnerView.setClickable(false);
            }
        }

        /**
         * Shows the username label with its icon for members reached by username, for the user
         * themselves, and when the row's phone is the member's number from the service; otherwise
         * shows the formatted phone, or nothing without one.
         */
        private void setAddressViewText(final ExistingViewHolder holder, final ChatMember chatMember, final LorlavelMember member, String selectedAddress) {
            if (((member.getUsername() != null) && !member.getUsername().isGuest() && !phoneMembers.contains(member.getMemberId()) && (chatMember.getPhone() == null)) || chatMember.isSelf(app.getUserPrefs()) ||
                    ((tptnNumbers.get(chatMember.getMemberId()) != null && tptnNumbers.get(chatMember.getMemberId()).equals(PhoneUtils.getPhoneNumberString(chatMember.getPhone(), app.getUserPrefs().getAddressBookCountryCode()))))) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.addressView.setText(R.string.textplus);
            }
            else {
                holder.iconView.setVisibility(View.GONE);

                PhoneNumber phoneNumber = member.getPhone();
                if (phoneNumber == null) {
                    holder.addressView.setText("");
                }
                else {
                    holder.addressView.setText(PhoneUtils.formatPhoneNumber(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode()));
                }
            }
        }

        /**
         * Position 0 is the current members header; the only other header position is the pending
         * one.
         */
        public void fillTitleView(TitleViewHolder holder) {
            if (holder.position == 0) {
                holder.titleView.setText(R.string.choose_current_members);
            }
            else {
                holder.titleView.setText(R.string.choose_pending_members);
            }
        }

        /**
         * Looks up the SMS contacts for the number and merges their numbers into the member,
         * mobile numbers first and without duplicates, then hands the member to
         * attachChatMemberToTag.
         */
        private void loadNumbersFromSMSContacts(final ChatMember chatMember, String number, final ExistingViewHolder holder) {
            app.getSMSContacts().getSMSContactsForPhone(PhoneUtils.getPhoneNumberString(number, app.getUserPrefs().getAddressBookCountryCode()), new CollectionCallback<SMSContact>() {

                @Override
                public void callback(Collection<SMSContact> smsContacts) {
                    List<PhoneNumber> numbers = chatMember.getNumbers();

                    for (SMSContact smsContact : smsContacts) {
                        PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(smsContact.getAddress(), app.getUserPrefs().getAddressBookCountryCode());
                        if ((phoneNumber != null) && !numbers.contains(phoneNumber)) {
                            if (smsContact.getType() == CommonDataKinds.Phone.TYPE_MOBILE)
                                numbers.add(0, phoneNumber);
                            else
                                numbers.add(phoneNumber);
                        }
                    }
                    
                    chatMember.setNumbers(numbers);
                    attachChatMemberToTag(chatMember, null, holder);
                    
                }                
            });
            
        }

        /**
         * Same merge as loadNumbersFromSMSContacts but driven by the address book lookup key of
         * the service member; without a lookup key the member is attached with the numbers it
         * already has.
         */
        private void addPhoneAliasesToChatMember(final ChatMember chatMember, final LorlavelMember lorlavelMember, final ExistingViewHolder holder) {
            if (!TextUtils.isEmpty(lorlavelMember.getLookupKey())) {
                app.getSMSContacts().getSMSContactsForLookupKey(lorlavelMember.getLookupKey(), new CollectionCallback<SMSContact>() {
                    
                    @Override
                    public void callback(Collection<SMSContact> smsContacts) {
                        List<PhoneNumber> numbers = chatMember.getNumbers();
                        
                        if (smsContacts != null) {
                            for (SMSContact smsContact : smsContacts) {
                                PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(smsContact.getAddress(), app.getUserPrefs().getAddressBookCountryCode());
                                // Overwrites the shared static with this member's number from the
                                // service on each contact.
                                gMemberTptn = lorlavelMember.getTptn();
                                if ((phoneNumber != null) && !numbers.contains(phoneNumber)) {
                                    if (smsContact.getType() == CommonDataKinds.Phone.TYPE_MOBILE)
                                        numbers.add(0, phoneNumber);
                                    else
                                        numbers.add(phoneNumber);
                                }
                            }
                        }
         
                        attachChatMemberToTag(chatMember, lorlavelMember, holder);    
                    }
                });
            } else {
                attachChatMemberToTag(chatMember, lorlavelMember, holder); 
                
            }
        }

        /**
         * Only numeric member ids are looked up in the member cache; other ids end the number
         * gathering here.
         */
        private void addPhoneAliasesToChatMember(final ChatMember chatMember, final ExistingViewHolder holder) {
            try {
                Long.parseLong(chatMember.getMemberId());
                app.getTextPlusAPI().getCachedLorlavelMember(chatMember, new DataCallback<LorlavelMember>() {
                    @Override
                    public void callback(final LorlavelMember lorlavelMember) {
                        if (lorlavelMember != null) {
                            addPhoneAliasesToChatMember(chatMember, lorlavelMember, holder);
                        }
                    }
                });
            } catch (NumberFormatException e) {
                // do nothing if can't parse userId as Long
            }
            
        }

        /**
         * Removes the selections that belong to the member, matched by phone, member id, username
         * or any of its numbers, then compacts the keys.
         */
        public void removeSelectedAddressForChatMember(final ChatMember chatMember) {
            int selectedAdressIndex = -1;

            String[] selectedAddressValues = new String[selectedAddresses.size()];
            selectedAddresses.values().toArray(selectedAddressValues);
            String countryCode = app.getUserPrefs().getAddressBookCountryCode();
            for (int i=0; i<selectedAddressValues.length; i++) {
                String selectedValue = selectedAddressValues[i];
                if ((chatMember.getPhone() != null) && 
                        (PhoneUtils.getPhoneNumberString(chatMember.getPhone(), countryCode).equals(PhoneUtils.getPhoneNumberString(selectedValue, countryCode)))) {
                    selectedAdressIndex = i;
                }

                if ((chatMember.getMemberId() != null) && chatMember.getMemberId().equals(selectedValue)) {
                    selectedAdressIndex = i;
                }

                if ((chatMember.getUsername() != null) && (chatMember.getUsername().getUsername().equals(selectedValue))) {
                    selectedAdressIndex = i;
                }

                for (PhoneNumber number : chatMember.getNumbers()) {
                    String phoneNumberString = PhoneUtils.getPhoneNumberString(number, countryCode);
                    if ((phoneNumberString != null) && phoneNumberString.equals(PhoneUtils.getPhoneNumberString(selectedValue, countryCode))) {
                        selectedAdressIndex = i;
                    } 
                }
                if (selectedAdressIndex != -1) {
                    selectedAddresses.remove(selectedAdressIndex);
                }
            }
            
            reindexSelectedAddresses();
        }

        /**
         * Rebuilds the map with keys 0 to n-1 in key set order and drops null entries, so slot
         * loops that run from 0 to size-1 see every selection; keys {0, 2, 3} become {0, 1, 2}.
         */
        private void reindexSelectedAddresses() {
           if (selectedAddresses.size() != 0) {
               int selectedAddressesSize = selectedAddresses.size();
               HashMap<Integer, String> reindexedSelectedAddresses = new HashMap<Integer, String>();
               Integer[] keys = new Integer[selectedAddressesSize];
               selectedAddresses.keySet().toArray(keys);
                   
               for (int i=0; i<keys.length; i++) {
                   if (selectedAddresses.get(keys[i]) != null) {
                       reindexedSelectedAddresses.put(i, selectedAddresses.get(keys[i]));
                   }
               }
                   
               selectedAddresses = reindexedSelectedAddresses;
           }
        }

        /**
         * Publishes a member's gathered numbers to the row. The work is posted to a Handler bound
         * to the calling thread's Looper, so it runs on a later pass of that loop rather than
         * inside the callback.
         */
        private void attachChatMemberToTag(final ChatMember chatMember, final LorlavelMember lorlavelMember, final ExistingViewHolder holder) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The numbers cached under the member id, or else under the username, are
                    // merged with the new ones, and the member's phone is added when missing.
                    List<PhoneNumber> cachedNumbers = memberCachedNumbers.get(chatMember.getMemberId());
                    if (cachedNumbers == null) {
                        if (chatMember.getUsername() != null) {
                            cachedNumbers = memberCachedNumbers.get(chatMember.getUsername().getUsername());
                        }
                        if (cachedNumbers == null) {
                            cachedNumbers = new ArrayList<PhoneNumber>();
                            cachedNumbers.addAll(chatMember.getNumbers());
                        }
                    }
                    else {
                        for (PhoneNumber number : chatMember.getNumbers()) {
                            if (!cachedNumbers.contains(number)) {
                                cachedNumbers.add(number);
                            }
                        }
                    }
                    if ((chatMember.getPhone() != null) && (!cachedNumbers.contains(chatMember.getPhone()))) {
                        cachedNumbers.add(chatMember.getPhone());
                    }
                    chatMember.setNumbers(cachedNumbers);
                    boolean hasValue = false;
                    // Confirms that the row's selection still belongs to this member, either
                    // directly by id or username or as one of its numbers.
                    for (String address : selectedAddresses.values()) {
                        // if address is memberId or username then we are good
                        if (address.equals(chatMember.getMemberId()) ||
                                ((chatMember.getUsername() != null) && address.equals(chatMember.getUsername().getUsername()))) {
                            hasValue = true;
                            break;
                        } else {
                            // Otherwise check if the address belongs to any of the contact numbers.
                            PhoneNumber selectedNumber = PhoneUtils.parsePhoneNumber(address, 
                                    app.getUserPrefs().getAddressBookCountryCode());
                            for (PhoneNumber cachedNumber : chatMember.getNumbers()) {
                                if (selectedNumber != null  && selectedNumber.equals(cachedNumber)) {
                                    hasValue = true;
                                    break;
                                }
                            }
                        }
                    }
                    
                    String key;
                    if (chatMember.getMemberId() != null) {
                        key = chatMember.getMemberId();
                    } else {
                        key = chatMember.getUsername().getUsername();
                    }
                    
                    // A member whose selection no longer matches has its selections and cached
                    // numbers dropped, and the row's controls are left unchanged.
                    if (!hasValue) {
                        removeSelectedAddressForChatMember(chatMember);
                        memberCachedNumbers.remove(key);
                        return;
                    }
                    memberCachedNumbers.put(key, cachedNumbers);
                    holder.spinnerView.setTag(chatMember);
                    holder.removeView.setTag(chatMember);

                    // The picker is active when there is a choice to make: a username plus at
                    // least one number, or at least two numbers. It is detached when the only
                    // number is the shared number from the service.
                    if (!chatMember.isSelf(app.getUserPrefs()) && 
                            (((chatMember.getNumbers().size() > 0) && (chatMember.getUsername() != null)) || (chatMember.getNumbers().size() > 1))) {
                        if ((convoId == null) || (convoId.startsWith(DUMMY_CONVO_ID)) || chatMember.getStatus() == ChatMemberStatus.PENDING) {
                            if (gMemberTptn != null && chatMember.getNumbers().size() == 1 && chatMember.getNumbers().get(0).equals(gMemberTptn)) {
                                holder.spinnerView.setBackgroundResource(0);
                                holder.spinnerView.setOnClickListener(null);
                            } else {
                                holder.spinnerView.setBackgroundResource(R.drawable.spinner_background_holo_dark);
                                holder.spinnerView.setOnClickListener(mOnClickListener);
                            }
                        } else {
                            holder.spinnerView.setBackgroundResource(0);
                            holder.spinnerView.setOnClickListener(null);
                        }
                    }
                    
                    // Lets the fragment refresh an open picker with the newly gathered numbers.
                    if (listener != null)
                        listener.onChatMemberNumbersLoaded(chatMember, holder.spinnerView);
                }
            });
        }
        
        /**
         * position tells the header types apart in fillTitleView.
         */
        static class TitleViewHolder {
            TextView titleView;
            int position;
        }

        static class ExistingViewHolder {
            NetworkImageView avatarView;
            View spinnerView;
            ImageView iconView;
            TextView nameView;
            TextView addressView;
            ImageView removeView;
            /**
             * Member bound to the row, compared by the async contact callback in
             * bindExistingRecipientView.
             */
            Object tag;
            
        }
    }

    /**
     * Opens the compose screen with no arguments, i.e. a new conversation with no prefilled
     * recipients.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, BaseApp.getBaseApplication().getComposeActivityClass());
    }

    /**
     * Opens the member list of an existing conversation, optionally allowing additions and kicks.
     */
    public static Intent getViewMembersIntent(Context context, String convoId, boolean canAddMembers, boolean canKick, boolean focusCompose) {
        Intent intent =  new Intent(context, BaseApp.getBaseApplication().getComposeActivityClass());
        intent.putExtra(INTENT_CONVOID, convoId);
        intent.putExtra(INTENT_CAN_ADD, canAddMembers);
        intent.putExtra(INTENT_CAN_KICK, canKick);
        intent.putExtra(INTENT_FOCUS_COMPOSE, focusCompose);
        return intent;
    }

    public static Intent getAddMemberIntent(Context context, String type, String phone, String username, String avatarURL, String name, String lookupKey, boolean focusComposeField, boolean showNumberPicker) {
        // Single-recipient wrapper over getAddMembersIntent, always with popActivity true and no
        // bonus message.
        return getAddMembersIntent(context, 1, new String [] { type }, new String [] { phone }, new String [] { username }, new String [] { avatarURL }, new String [] { name }, new String [] { lookupKey }, focusComposeField, null, true, false, showNumberPicker);
    }

    public static Intent getAddMemberIntent(Context context, String type, String phone, String username, String avatarURL, String name, boolean focusComposeField) {
        return getAddMembersIntent(context, 1, new String [] { type }, new String [] { phone }, new String [] { username }, new String [] { avatarURL }, new String [] { name }, null, focusComposeField, null, true, false, false);
    }

    public static Intent getAddMemberIntent(Context context, String type, String phone, String username, String avatarURL, String name, String lookupKey, boolean focusComposeField, String body, boolean showNumberPicker) {
        return getAddMembersIntent(context, 1, new String [] { type }, new String [] { phone }, new String [] { username }, new String [] { avatarURL }, new String [] { name }, new String [] { lookupKey }, focusComposeField, body, true, false, showNumberPicker);
    }

    public static Intent getAddMemberIntent(Context context, String type, String phone, String username, String avatarURL, String name, boolean focusComposeField, String body) {
        return getAddMembersIntent(context, 1, new String [] { type }, new String [] { phone }, new String [] { username }, new String [] { avatarURL }, new String [] { name }, null, focusComposeField, body, true, false, false);
    }


    /**
     * Writes one set of extras per recipient, with keys suffixed by index 0 to userCount-1; each
     * array must hold at least userCount entries. onActivityCreated only reads the first 20 slots
     * and only the phone, username and lookup key values.
     */
    public static Intent getAddMembersIntent(Context context, int userCount, String [] types, String [] phones, String [] usernames, String [] avatarURLs, String[] names, String[] lookupKeys, boolean focusComposeField, String body, boolean popActivity, boolean showBonusMessage, boolean showNumberPicker) {
        Intent intent =  new Intent(context, BaseApp.getBaseApplication().getComposeActivityClass());

        for (int i = 0; i < userCount; ++i) {
            intent.putExtra(INTENT_TYPE + i, types[i]);
            intent.putExtra(INTENT_PHONE + i, phones[i]);
            intent.putExtra(INTENT_USERNAME + i, usernames[i]);
            intent.putExtra(INTENT_AVATAR_URL + i, avatarURLs[i]);
            intent.putExtra(INTENT_NAME + i, names[i]);
            // The lookup key is stored under one key with no index suffix, so each pass replaces
            // it and every slot read in onActivityCreated gets the same value.
            if (lookupKeys != null)
                intent.putExtra(INTENT_LOOKUP_KEY, lookupKeys[i]);
        }

        intent.putExtra(INTENT_FOCUS_COMPOSE, focusComposeField);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(INTENT_POP_ACTIVITY, popActivity);
        intent.putExtra(INTENT_SHOW_BONUS_MESSAGE, showBonusMessage);
        intent.putExtra(INTENT_SHOW_NUMBER_PICKER, showNumberPicker);

        return intent;
    }

    /**
     * Opens the compose screen with a shared media Uri, which onCreate reads from EXTRA_STREAM and
     * onCreateView attaches as a photo.
     */
    public static Intent getAttachmentIntent(Context context, Uri stream) {
        Intent intent =  new Intent(context, BaseApp.getBaseApplication().getComposeActivityClass());

        intent.putExtra(Intent.EXTRA_STREAM, stream);

        return intent;
    }
}
