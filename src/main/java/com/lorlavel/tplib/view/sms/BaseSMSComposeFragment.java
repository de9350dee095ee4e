/*
 * Runs a compose screen that collects recipients and a text or media attachment, sends them as an
 * SMS or MMS, then opens the resulting conversation. Recipients come from launch arguments, the
 * address field and the recent, contact and group pickers, and all go into the shared recipients
 * list through addSMSRecipient. Media results pass from onActivityResult to processMediaActivity,
 * which stores attachmentMedia. The send button, the keyboard send action and a trailing newline
 * all run addRecipientFromAutoComplete, then smsTextReturned, which sets threadId, then an intent
 * to the posts screen.
 */
package com.lorlavel.tplib.view.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics.AnalyticsEvent;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.Validator;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.SMSRecipient;
import com.lorlavel.tplib.model.TextPlusAPI.DataCallback;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.model.sms.SMSContacts.SMSContact;
import com.lorlavel.tplib.smslib.model.AudioModel;
import com.lorlavel.tplib.smslib.model.ImageModel;
import com.lorlavel.tplib.smslib.model.MediaModel;
import com.lorlavel.tplib.smslib.transaction.SmsTransaction;
import com.lorlavel.tplib.smslib.util.MmsUtil;
import com.lorlavel.tplib.util.BitmapUtil;
import com.lorlavel.tplib.util.IconListAdapter;
import com.lorlavel.tplib.util.IconListAdapter.IconListItem;
import com.lorlavel.tplib.util.MediaUtils;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.voice.BaseWalkieTalkieFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract, so a concrete subclass is what gets created; it is also the click listener for the
 * add, send, attachment and message-field views.
 */
@SuppressWarnings("deprecation")
public abstract class BaseSMSComposeFragment extends BaseWalkieTalkieFragment implements android.view.View.OnClickListener {
    /**
     * Extra keys shared by getIntent, processArguments and the picker results; INTENT_MESSAGE_TYPE
     * holds "p", "v" or "a" to choose image, video or audio for an attached stream.
     */
    private static final String INTENT_MESSAGE_TYPE = "messageType";
    private static final String INTENT_ADDRESS      = "address";
    private static final String INTENT_NAME         = "name";
    private static final String INTENT_TYPE         = "type";
    private static final String INTENT_MEMBERS      = "members";

    /**
     * Request codes for the recent, contact and group pickers; whatever launches those pickers
     * must use these values for onActivityResult to match them.
     */
    private static final int SMS_RECENT_PICKER_RESULT = 1001;
    private static final int SMS_CONTACT_PICKER_RESULT = 1002;
    private static final int SMS_GROUP_PICKER_RESULT = 1003;

    /**
     * Id passed to showDialog for the attachment chooser built in onCreateDialog.
     */
    private static final int DIALOG_PICTURE = 1902;

    /**
     * Request codes for the media intents started from the attachment chooser; 994, used as a
     * literal below, marks recorded audio that is sent as soon as it is attached.
     */
    private static final int CAPTURE_PHOTO_REQUEST_CODE = 996;
    private static final int CAPTURE_VIDEO_REQUEST_CODE = 995;
    private static final int PICK_AUDIO_REQUEST_CODE    = 997;
    private static final int PICK_VIDEO_REQUEST_CODE    = 998;
    private static final int PICK_PHOTO_REQUEST_CODE    = 999;
    
    private AutoCompleteTextView autoCompleteView;
    private EditText editText;
    private ImageButton attachmentButton;
    private TextView counterView;

    private PhoneNumberUtil phoneNumberUtil;
    private SmsTransaction smsUtil;

    /**
     * The pending attachment; while it is non-null smsTextReturned sends an MMS, after which it is
     * set back to null.
     */
    private MediaModel attachmentMedia;
    /**
     * Attachment type read from launch arguments, used in onCreateView to pick the request code
     * for the preview.
     */
    private MmsUtil.AttachmentType attachmentType;
    /**
     * Used as the chooser icon and restored on the attachment button after an MMS is sent.
     */
    private int btnAttachment;
    
    /**
     * Text from Intent.EXTRA_TEXT, placed in the message field when the view is built.
     */
    private String copiedText;
    /**
     * Upper value shown by the character counter, a multiple of 160 recomputed as the message text
     * changes.
     */
    private int currentMaxCount;
    /**
     * Recipients in the order added; the first one decides the address passed to the conversation
     * screen, and RecipientsAdapter displays this same list object.
     */
    private ArrayList<SMSRecipient> recipients = new ArrayList<SMSRecipient>();
    /**
     * Stream Uri from launch arguments; onCreateView previews it as an attachment only when it is
     * non-null.
     */
    private Uri attachmentUri;
    /**
     * Id of the conversation the last send went to; -1 until a send sets it, and a value of 0 or
     * more selects the by-thread intent.
     */
    private long threadId = -1;

    /**
     * Dispatches on the clicked view's id: the attachment button opens the media chooser, the
     * message field only records analytics, the add button moves the typed address into the
     * recipient list, and the send button sends and then opens the conversation.
     */
    @Override
    public void onClick(View v) {
        final int viewId = v.getId();

        if (viewId == R.id.input_bar_attachment) {
            showDialog(DIALOG_PICTURE);
        } else if (viewId == R.id.input_bar_text) {
            app.getAnalytics().record(AnalyticsEvent.NATIVE_INBOX_MESSAGE_FIELD_SELECTED, null);
        } else if (viewId == R.id.compose_add) {
            // When UIUtils.isKitKat() holds and the text contains '@', an alert is shown and the
            // field cleared, so no email recipient is added this way.
            if (UIUtils.isKitKat() && autoCompleteView.getText().toString().contains("@")) {
                showAlert(R.string.kitkat_mms_title, R.string.kitkat_mms_message);
                autoCompleteView.getText().clear();
            } else {
                // This means a phone number shouldn't be parsed from the text so make sure
                // to check the popup view for any matching query results.
                if (!Validator.validNumber(autoCompleteView.getText().toString())) {
                    // Text that is not a valid number is treated as a search, so the adapter's
                    // first suggestion is preferred; only when there is none is the raw text
                    // looked up as a contact.
                    SMSContactsAutoCompleteCursorAdapter adapt = (SMSContactsAutoCompleteCursorAdapter) autoCompleteView.getAdapter();
                    SMSRecipient recipient = adapt.getFirstRecipient();

                    if (recipient == null) {
                        addRecipientFromAutoComplete();
                    } else {
                        addSMSRecipient(recipient, true);
                    }
                } else {
                    addRecipientFromAutoComplete();
                }

                // Refreshes and scrolls to the newest entry, then clears the field for the next
                // address.
                updateRecipientsList(true);
                autoCompleteView.getText().clear();
            }
        } else if (viewId == R.id.input_bar_send_sms) {
            app.getAnalytics().record(AnalyticsEvent.NATIVE_INBOX_SEND_MESSAGE_BUTTON_PRESSED, null);
            // Picks up an address still typed in the field so that it is sent to as well.
            addRecipientFromAutoComplete();

            // smsTextReturned performs the send and sets threadId, so it must run before threadId
            // is read below; with no recipients the short-circuit skips it and nothing happens.
            if (recipients.size() > 0 && smsTextReturned(editText.getText())) {
                // Only the first recipient names the conversation to open, even when several were
                // sent to.
                SMSRecipient recipient = recipients.get(0);
                Intent intent;
                String returnAddress, returnHandle;

                // Phone recipients get their number written out for the address-book country code;
                // email recipients use the email as it is.
                if (recipient.getEmail() == null) {
                    returnAddress = PhoneUtils.getPhoneNumberString(
                            phoneNumberUtil,
                            recipient.getPhoneNumber(),
                            app.getUserPrefs().getAddressBookCountryCode());
                } else {
                    returnAddress = recipient.getEmail();
                }

                returnHandle = recipient.getName();

                // On a create sms vs reply. Create sms needs
                // to pass back address to use for intent.  Reply
                // will have the thread id already.
                if (threadId >= 0) { // Reply
                    intent = BaseSMSPostsFragment.getIntentByThreadId(getActivity(), Long.toString(threadId), returnAddress, returnHandle, false);
                } else { // Create
                    intent = BaseSMSPostsFragment.getIntentByAddress(getActivity(), returnAddress, returnHandle, false);
                }

                setActivity(intent);
            }
        }
    }
    
    /**
     * Builds the attachment chooser for DIALOG_PICTURE and leaves every other id to the
     * superclass.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch(id) {
        case DIALOG_PICTURE:
            // Camera and recording availability decide which rows exist, so row positions shift
            // and the click handler maps them back.
            final boolean captureAvailable = app.isCameraAvailable();
            final boolean recordingSupported = app.isRecordingSupported();
            final List<IconListItem> list = new ArrayList<IconListItem>();

            // The light theme uses light variants of the gallery, camera and microphone icons; any
            // other theme value uses the default ones.
            if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
                list.add(new IconListItem(getString(R.string.media_pick_picture), R.drawable.ic_dialog_gallery_light));
            } else {
                list.add(new IconListItem(getString(R.string.media_pick_picture), R.drawable.ic_dialog_gallery));
            }

            if (captureAvailable) {
                if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
                    list.add(new IconListItem(getString(R.string.media_capture_picture), R.drawable.ic_dialog_camera_light));
                } else {
                    list.add(new IconListItem(getString(R.string.media_capture_picture), R.drawable.ic_dialog_camera));
                }
            }

            list.add(new IconListItem(getString(R.string.media_pick_video), R.drawable.ic_dialog_pick_video));
            
            if (captureAvailable) {
                list.add(new IconListItem(getString(R.string.media_capture_video), R.drawable.ic_dialog_record_video));
            }

            list.add(new IconListItem(getString(R.string.media_pick_audio), R.drawable.ic_dialog_headphones));

            if (recordingSupported) {
                if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
                    list.add(new IconListItem(getString(R.string.walkie_talkie), R.drawable.ic_dialog_mic_light));
                } else {
                    list.add(new IconListItem(getString(R.string.walkie_talkie), R.drawable.ic_dialog_mic));
                }
            }

            // With a camera the rows are picture 0, take picture 1, video 2, record video 3, audio
            // 4, recorder 5; without one they are picture 0, video 1, audio 2, recorder 3.
            final int videoIndex = captureAvailable ? 2 : 1;
            final int audioIndex = captureAvailable ? 4 : 2;

            final IconListAdapter adapter = new IconListAdapter(getActivity(),
                    list);
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.media_select));
            builder.setIcon(btnAttachment);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Intent intent = null;
                    int requestCode = -1;
                    // Order matters: videoIndex is tested before item 1, so without a camera row 1
                    // opens the video picker rather than the camera. The record-video test also
                    // checks captureAvailable, since without a camera videoIndex + 1 equals the
                    // audio row 2.
                    if (item == 0) { // add picture
                        intent = MediaUtils
                                .getMediaIntent(MmsUtil.AttachmentType.IMAGE);
                        requestCode = PICK_PHOTO_REQUEST_CODE;
                    } else if (item == videoIndex) { // add video
                        intent = MediaUtils
                                .getMediaIntent(MmsUtil.AttachmentType.VIDEO);
                        requestCode = PICK_VIDEO_REQUEST_CODE;
                    }  else if (item == 1) { // take picture
                        intent = MediaUtils.captureMediaIntent(getActivity(),
                                MmsUtil.AttachmentType.IMAGE);
                        requestCode = CAPTURE_PHOTO_REQUEST_CODE;
                    } else if (captureAvailable && item == videoIndex + 1) { // record video
                        intent = MediaUtils.captureMediaIntent(getActivity(),
                                MmsUtil.AttachmentType.VIDEO);
                        requestCode = CAPTURE_VIDEO_REQUEST_CODE;
                    } else if (item == audioIndex) { // add audio
                        intent = MediaUtils
                                .getMediaIntent(MmsUtil.AttachmentType.AUDIO);
                        requestCode = PICK_AUDIO_REQUEST_CODE;
                    } else if (item == audioIndex + 1) { // record audio
                        showDialog("VOICE_RECORDER_DIALOG");
                        return;
                    }

                    // The result comes back through onActivityResult carrying the request code
                    // chosen above.
                    if (intent != null) {
                        pushActivity(intent, requestCode);
                    }
                }
            });
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs before the view exists, so recipients added from arguments here only go into the list;
     * onCreateView displays them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each creation starts with no recipients, so the list is rebuilt only from the arguments.
        recipients.clear();
        // One SMS segment holds 160 characters. The counter limit follows the text's length in
        // steps of 160.
        currentMaxCount = 160;

        phoneNumberUtil = PhoneNumberUtil.getInstance();

        // An existing smsUtil is kept, so one SmsTransaction serves the fragment across repeated
        // onCreate calls.
        if (smsUtil == null) {
            smsUtil = new SmsTransaction(app);
        }

        Bundle args = getArguments();
        if (args != null) {
            processArguments(args);
        }
        // Attribute array based on the base theme's btnAttachment image
        final int[] btnAttachment = { R.attr.btnAttachment };
        final TypedArray a = getActivity().obtainStyledAttributes(
                btnAttachment);
        a.recycle();
    }
    
	/**
	 * Inflates the compose layout, wires the message field, address field and buttons, then
	 * applies what processArguments stored. It uses the overloads that take layoutView because
	 * getView() returns null until this method has returned.
	 */
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ViewGroup layoutView = (ViewGroup) inflater.inflate(R.layout.sms_compose, container, false);
        final View sendButton = layoutView.findViewById(R.id.input_bar_send_sms);
        // Sending starts enabled only when arguments already supplied a recipient; typing a valid
        // address, adding a recipient or attaching media enables it later.
        sendButton.setEnabled(!recipients.isEmpty());

        counterView = (TextView) layoutView.findViewById(R.id.input_bar_counter);
        // Starts as 0/160; the message field's watcher below rewrites it and sets its visibility
        // as the text changes.
        counterView.setText(String.format("%1$d/%2$d", 0, currentMaxCount));

        editText = (EditText) layoutView.findViewById(R.id.input_bar_text);
        if (!Objects.isNullOrEmpty(copiedText)) {
            editText.setText(copiedText);
        }
        editText.setOnClickListener(this);
        editText.setHint(R.string.choose_cmd_create);
        // Returns false in every case, so the action is never reported as consumed.
        editText.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // The keyboard's send action also sends.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        && sendButton.isEnabled()) {
                    addRecipientFromAutoComplete();

                    if (recipients.size() > 0
                            && smsTextReturned(editText.getText())) {
                        SMSRecipient recipient = recipients.get(0);

                        String returnAddress, returnHandle;
                        if (recipient.getEmail() == null) {
                            returnAddress = PhoneUtils.getPhoneNumberString(
                                    phoneNumberUtil,
                                    recipient.getPhoneNumber(),
                                    app.getUserPrefs().getAddressBookCountryCode());
                        } else {
                            returnAddress = recipient.getEmail();
                        }

                        returnHandle = recipient.getName();
                        
                        // As the send button does: by the thread id when one exists, else by
                        // address.
                        Intent intent = threadId >= 0
                                ? BaseSMSPostsFragment.getIntentByThreadId(getActivity(), Long.toString(threadId), returnAddress, returnHandle, false)
                                : BaseSMSPostsFragment.getIntentByAddress(
                                        getActivity(),
                                        returnAddress,
                                        returnHandle,
                                        false);

                        setActivity(intent);
                    }
                }

                return false;
            }
        });
        // A trailing newline sends instead of starting a new line; any other change only updates
        // the counter.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                final String text = s.toString();

                // Sends only while the send button is enabled; the newline stays in the field and
                // smsTextReturned trims it away.
                if (sendButton.isEnabled() && text.endsWith("\n")) { // a trailing newline sends the message
                    addRecipientFromAutoComplete();

                    if (recipients.size() > 0
                            && smsTextReturned(editText.getText())) {
                        SMSRecipient recipient = recipients.get(0);

                        String returnAddress, returnHandle;
                        if (recipient.getEmail() == null) {
                            returnAddress = PhoneUtils.getPhoneNumberString(
                                    phoneNumberUtil,
                                    recipient.getPhoneNumber(),
                                    app.getUserPrefs().getAddressBookCountryCode());
                        } else {
                            returnAddress = recipient.getEmail();
                        }
                        
                        returnHandle = recipient.getName();

                        Intent intent = threadId >= 0
                                ? BaseSMSPostsFragment.getIntentByThreadId(getActivity(), Long.toString(threadId), returnAddress, returnHandle, false)
                                : BaseSMSPostsFragment.getIntentByAddress(
                                        getActivity(),
                                        returnAddress,
                                        returnHandle,
                                        false);

                        setActivity(intent);
                    }
                } else {
                    // Counts trimmed characters, so leading and trailing spaces are not counted.
                    final int length = text.trim().length();

                    // The limit is the 160-character steps the text fills, at least one.
                    currentMaxCount = Math.max(1, (length + 159) / 160) * 160;

                    // Example: 0 or 160 characters give a limit of 160 and 161 gives 320; the
                    // counter shows only from 100 characters, so 120 shows 120/160.
                    counterView.setVisibility(length >= 100 ? View.VISIBLE : View.GONE);
                    counterView.setText(String.format("%1$d/%2$d", length, currentMaxCount));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The address field suggests contacts through SMSContactsAutoCompleteCursorAdapter, whose
        // items are cursors.
        autoCompleteView = (AutoCompleteTextView) layoutView.findViewById(R.id.choose_superbox);
        autoCompleteView.setAdapter(new SMSContactsAutoCompleteCursorAdapter(getActivity(), app));
        autoCompleteView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a cursor positioned on a row is read; one before the first or after the
                // last row is ignored.
                final Cursor cursor = (Cursor) parent.getItemAtPosition(position);

                if (cursor != null && !cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                	SMSRecipient recipient = SMSContactsAutoCompleteCursorAdapter.getRecipientFromCursor(app, phoneNumberUtil, cursor);

                    // When UIUtils.isKitKat() holds, an email contact gets an alert and is not
                    // added, though the field is still cleared.
                    if (UIUtils.isKitKat() && recipient != null && recipient.getEmail() != null) {
                        showAlert(R.string.kitkat_mms_title, R.string.kitkat_mms_message);
                    } else {
                        // A row that yields no recipient shows an alert and returns early, leaving
                        // the typed text in place.
                        if (recipient == null) {
                            showAlert(R.string.phone_not_added_title, R.string.phone_not_added);
                            return;
                        } else {
                            addSMSRecipient(recipient, true);
                            updateRecipientsList(true);
                        }
                    }

                    autoCompleteView.getText().clear();
                }
            }
        });
        autoCompleteView.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // The keyboard's next action moves focus to the message field and reports it
                // handled; other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    editText.requestFocus();
                    handled = true;
                }

                return handled;
            }
        });
        // Watches the address field: a trailing newline commits the address, and any other text
        // decides whether the send button may be enabled.
        autoCompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String text = s.toString();

                if (text.endsWith("\n")) { // prevents newline at the end of address
                    // With suggestions showing, the first suggestion wins over the raw text, as it
                    // does for the add button.
                    if (autoCompleteView.isPopupShowing()) {
                        SMSContactsAutoCompleteCursorAdapter adapt = (SMSContactsAutoCompleteCursorAdapter) autoCompleteView.getAdapter();
                        SMSRecipient recipient = adapt.getFirstRecipient();

                        if (recipient == null) {
                            addRecipientFromAutoComplete();
                        } else {
                            addSMSRecipient(recipient, true);
                        }
                    } else {
                        addRecipientFromAutoComplete();       
                    }

                    updateRecipientsList(true);
                } else {
                    // Parses the text as a phone number in the address-book country; a parsed
                    // number or a valid email enables sending before anything is added.
                    PhoneNumber phone = PhoneUtils.parsePhoneNumber(phoneNumberUtil, text, app.getUserPrefs().getAddressBookCountryCode());

					if (phone != null || EmailAddress.isValid(text)) {
                    	sendButton.setEnabled(true);
                    } else if (recipients.isEmpty()) {
                        sendButton.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // TextWatcher does not allow changing the text inside onTextChanged, so the
                // newline-terminated field is cleared here instead.
                if (s.toString().endsWith("\n")) {
                    autoCompleteView.getText().clear();
                }
            }
        });

        // The add, send and attachment buttons all route their clicks to this fragment's onClick.
        Button addButton = (Button) layoutView.findViewById(R.id.compose_add);
        addButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        attachmentButton = (ImageButton) layoutView.findViewById(R.id.input_bar_attachment);
        attachmentButton.setOnClickListener(this);

        // Shows recipients added in onCreate, when addSMSRecipient and
        // updateRecipientsList(boolean) had no view to work with.
        if (!recipients.isEmpty()) {
            updateRecipientsList(layoutView, true);
        }

        // utility call to handle the attachment passed in the arguments
        if (attachmentUri != null)
            switch (attachmentType) {
                // The attachment is previewed as if it had been picked from the matching library,
                // using the request code for its type.
                case IMAGE:
                    processMediaActivity(layoutView, PICK_PHOTO_REQUEST_CODE,
                            attachmentUri, attachmentType);
                    break;
                case VIDEO:
                    processMediaActivity(layoutView, PICK_VIDEO_REQUEST_CODE,
                            attachmentUri, attachmentType);
                    break;
                case AUDIO:
                    processMediaActivity(layoutView, PICK_AUDIO_REQUEST_CODE,
                            attachmentUri, attachmentType);
                    break;
            }
        return layoutView;
    }

    /**
     * Reads the extras written by getIntent. The address is looked up without a callback, so it is
     * added only when the contacts store returns a contact directly.
     */
    private void processArguments(Bundle extras) {
        String type = extras.getString(INTENT_MESSAGE_TYPE);
        String address = extras.getString(INTENT_ADDRESS);
        String text = extras.getString(Intent.EXTRA_TEXT);
        Uri stream = extras.getParcelable(Intent.EXTRA_STREAM);

        if (address != null) {
        	SMSContact contact = app.getSMSContacts().getSMSContactForPhoneOrEmail(address, null);

            if (contact != null) {
                addSMSRecipient(SMSContactsAutoCompleteCursorAdapter.getRecipientFromSMSContact(app, phoneNumberUtil, contact), true);
                updateRecipientsList(true);
            }
        }

        // A stream becomes the pending attachment; its type comes from the message type "p", "v"
        // or "a", and any other value, null included, is treated as an image.
        if (stream != null) {
            attachmentUri = extras.getParcelable(Intent.EXTRA_STREAM);

            if ("p".equals(type)) {
                attachmentType = MmsUtil.AttachmentType.IMAGE;
            } else if ("v".equals(type)) {
                attachmentType = MmsUtil.AttachmentType.VIDEO;
            } else if ("a".equals(type)) {
                attachmentType = MmsUtil.AttachmentType.AUDIO;
            } else {
                attachmentType = MmsUtil.AttachmentType.IMAGE;
            }
        }

        if (text != null) {
            copiedText = text;
        }
    }

    /**
     * Turns the address field's current text into a recipient when the contacts store returns a
     * match directly; the callback passed is empty, so only the return value counts. Called before
     * every send so a typed but unadded address is included; the field is not cleared here.
     */
    public void addRecipientFromAutoComplete() {
        String newRecipient = autoCompleteView.getText().toString();
        SMSContact contact = app.getSMSContacts().getSMSContactForPhoneOrEmail(newRecipient, new DataCallback<SMSContacts.SMSContact>() {
            @Override
            public void callback(SMSContact data) {}
        });
        
        if (contact != null) {
            addSMSRecipient(SMSContactsAutoCompleteCursorAdapter.getRecipientFromSMSContact(app, phoneNumberUtil, contact), true);
            updateRecipientsList(true);
        }
    }

    /**
     * Any result other than RESULT_OK is ignored. Media results go to processMediaActivity with
     * their request code; picker results add recipients and refresh the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // purposefully fall through
            // use a common set of code for getting the Uri of the photo/video
            // whether taking it with the camera or getting it from the library
            case CAPTURE_VIDEO_REQUEST_CODE:
            case PICK_VIDEO_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data != null ? data.getData() : null;
                    processMediaActivity(requestCode, uri, MmsUtil.AttachmentType.VIDEO);
                }
                break;

            // 994 shares the audio path; processMediaActivity clicks send itself when it sees this
            // code.
            case 994: // audio that is sent right away
            case PICK_AUDIO_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data != null ? data.getData() : null;
                    processMediaActivity(requestCode, uri, MmsUtil.AttachmentType.AUDIO);
                }
                break;
                
            case CAPTURE_PHOTO_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // if we didn't get a Uri from the data
                    // then check our temp photo location
                    Uri uri = data != null ? data.getData() : null;

                    if (uri == null)
                        uri = Uri.fromFile(BitmapUtil.getTempPhotoFile());

                    processMediaActivity(requestCode, uri,
                            MmsUtil.AttachmentType.IMAGE);
                }
                break;
                
            case PICK_PHOTO_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data != null ? data.getData() : null;
                    processMediaActivity(requestCode, uri, MmsUtil.AttachmentType.IMAGE);
                }
                break;

            case SMS_RECENT_PICKER_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // Address, name and type are read, but only the address is used to find the
                    // contact.
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        String address = bundle.getString(INTENT_ADDRESS);
                        String name = bundle.getString(INTENT_NAME);
                        String type = bundle.getString(INTENT_TYPE);

                        // The contact may arrive as the return value or through the callback, and
                        // both add it; addSMSRecipient skips a recipient the list already
                        // contains, judged by SMSRecipient's equals.
                        SMSContact contact = app.getSMSContacts().getSMSContactForPhoneOrEmail(address, new DataCallback<SMSContact>() {
                            @Override
                            public void callback(SMSContact data) {
                                if (data != null) {
                                	addSMSRecipient(SMSContactsAutoCompleteCursorAdapter.getRecipientFromSMSContact(app, phoneNumberUtil, data), true);
                                    updateRecipientsList(true);
                                }
                            }
                        });
                        
                        if (contact != null) {
                            addSMSRecipient(SMSContactsAutoCompleteCursorAdapter.getRecipientFromSMSContact(app, phoneNumberUtil, contact), true);
                            updateRecipientsList(true);
                        }
                    }
                }
                break;
                
            case SMS_CONTACT_PICKER_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // The contact Uri can yield several entries; this local list hides the field
                    // of the same name.
                    List<SMSRecipient> recipients = app.getSMSContacts().getSMSRecipients(data.getData());

                    // With more than one entry the user picks one from items labelled "type:
                    // address", and the chosen index maps straight back to the same position in
                    // the list. Exactly one is added at once; none adds nothing.
                    if (recipients.size() > 1) {
                        CharSequence[] recipientValues = new CharSequence[recipients.size()];
                        int i = 0;

                        for (SMSRecipient recipient : recipients) {
                            if (recipient.getEmail() == null) {
                                recipientValues[i++] = String.format("%1$s: %2$s", recipient.getType(), PhoneUtils.getPhoneNumberString(phoneNumberUtil,
                                                recipient.getPhoneNumber(), app.getUserPrefs().getAddressBookCountryCode()));
                            } else {
                                    recipientValues[i++] = String.format("%1$s: %2$s", recipient.getType(), recipient.getEmail());
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.sms_pick_a_number);
                        builder.setItems(recipientValues, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                addSMSRecipient(recipients.get(which), true);
                                updateRecipientsList(true);
                            }
                        });
                        builder.create().show();
                    } else if (recipients.size() == 1) {
                        addSMSRecipient(recipients.get(0), true);
                        updateRecipientsList(true);
                    }
                }
                break;
            case SMS_GROUP_PICKER_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        // Each member string is appended to the contacts Uri and every recipient
                        // it yields is added, so one member can contribute several entries; the
                        // list is refreshed once at the end.
                        ArrayList<String> members = bundle.getStringArrayList(INTENT_MEMBERS);
                        Uri uri = SMSContacts.getContactsUri();

                        for (String member : members) {
                            for (SMSRecipient recipient : app.getSMSContacts()
                                    .getSMSRecipients(Uri.withAppendedPath(uri, member))) {
                                addSMSRecipient(recipient, true);
                            }
                        }

                        updateRecipientsList(true);
                    }
                } else {
                    Log.e(getClass().getSimpleName(), "SMS group picker failed!");
                }
                break;
        }
    }

    /**
     * Uses the fragment's current view; while getView() is null the result is dropped.
     */
    @Override
    public void processMediaActivity(int requestCode, Uri uri,
            MmsUtil.AttachmentType type) {
        processMediaActivity(getView(), requestCode, uri, type);
    }

    /**
     * Builds a MediaModel from the Uri and, when that succeeds, stores it as the pending
     * attachment and shows it on the attachment button. A null view, Uri or model changes nothing.
     */
    public void processMediaActivity(View view, int requestCode, Uri uri,
            MmsUtil.AttachmentType type) {
        if (view != null && uri != null) {
            MediaModel mediaModel = MediaUtils.processMediaActivity(
                    getActivity(), uri, type);

            if (mediaModel != null) {
                // Audio attachments record two analytics events, the second carrying the duration
                // as text.
                if (mediaModel instanceof AudioModel) {
                    app.getAnalytics().record(AnalyticsEvent.NATIVE_INBOX_USER_CREATE_VOICE_NOTE1, null);
                    int duration = mediaModel.getDuration();
                
                    app.getAnalytics().record(AnalyticsEvent.NATIVE_INBOX_USER_CREATE_VOICE_NOTE2,
                            String.valueOf(duration));                    
                }

                // Stored before the type switch, so the attachment is pending even when a video
                // yields no thumbnail; in that case this method neither changes nor enables the
                // button.
                attachmentMedia = mediaModel;

                switch (type) {
                // The cast relies on MediaUtils returning an ImageModel for the IMAGE type.
                case IMAGE:
                    // Crop and scale the bitmap to fit the ImageButton.
                    Bitmap bitmap = BitmapUtil.cropAndScale(
                            ((ImageModel) mediaModel).getBitmap(),
                            getActivity().getResources().getDimensionPixelSize(
                                    R.dimen.attachment_preview_size));
                    attachmentButton.setImageBitmap(bitmap);
    
                    // Enable Send Button
                    View sendButton = view
                            .findViewById(R.id.input_bar_send_sms);
                    sendButton.setEnabled(true);
                    break;
                case VIDEO:
                    // Attempt to get a thumbnail from the video
                    Bitmap tempBitmap = MmsUtil.createVideoThumbnail(
                            getActivity(), uri);
                
                    if (tempBitmap != null) {
                        // Crop and scale the bitmap to fit the
                        // ImageButton.
                        Bitmap thumbnail = BitmapUtil
                                .cropAndScale(
                                        tempBitmap,
                                        getActivity()
                                                .getResources()
                                                .getDimensionPixelSize(
                                                        R.dimen.attachment_preview_size));
                        attachmentButton.setImageBitmap(thumbnail);
                
                        // Enable Send Button
                        View imageSendButton = view
                                .findViewById(R.id.input_bar_send_sms);
                        imageSendButton.setEnabled(true);
                    }
                    break;
                case AUDIO:
                    // Show the audio attached image on the attachment button
                    attachmentButton
                            .setImageResource(R.drawable.btn_audio_attached);
    
                    // Enable Send Button
                    View audioSendButton = view
                            .findViewById(R.id.input_bar_send_sms);
                    audioSendButton.setEnabled(true);
    
                    // Request code 994 sends at once: clicking send runs onClick, which adds any
                    // typed address and calls smsTextReturned with the attachment just stored.
                    if (requestCode == 994) {
                        audioSendButton.performClick();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds a recipient unless the list already contains an equal one, and enables the send button
     * when the view exists.
     */
    private void addSMSRecipient(SMSRecipient recipient, boolean smooth) {
        if (!recipients.contains(recipient)) {
            View view = getView();
        
            if (view != null) {
                view = getView().findViewById(R.id.input_bar_send_sms);
            
                if (view != null) view.setEnabled(true);
            }

            recipients.add(recipient);
        }
    }

    /**
     * Both overloads use getView(), which is null before onCreateView returns, so calls made then
     * do nothing; the no-argument form also skips the scroll.
     */
    private void updateRecipientsList() {
        updateRecipientsList(getView(), false);
    }
    
    private void updateRecipientsList(boolean smooth) {
        updateRecipientsList(getView(), smooth);
    }
    
    /**
     * Creates the adapter on first use over the recipients list itself, so later adds and removals
     * need only notifyDataSetChanged.
     */
    private void updateRecipientsList(final View view, boolean smooth) {
        if (view != null) {
        	final ListView list = (ListView) view.findViewById(R.id.contacts_list_view);
        	RecipientsAdapter adapter = (RecipientsAdapter) list.getAdapter();

            if (adapter == null) {
                adapter = new RecipientsAdapter(getActivity(), app, phoneNumberUtil, recipients);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final SMSRecipient recipient = (SMSRecipient) ((ListView) parent).getAdapter().getItem(position);
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                        if (recipient.getEmail() != null) {
                            alert.setTitle(recipient.getName() + " (" + recipient.getEmail() + ")");
                        } else {
                            alert.setTitle(recipient.getName() + " (" + PhoneUtils.formatPhoneNumber(phoneNumberUtil,
                                    recipient.getPhoneNumber(), app.getUserPrefs().getAddressBookCountryCode()) + ")");
                        }

                        alert.setItems(new String[] { getResources().getString(R.string.remove),
                                getResources().getString(android.R.string.cancel) }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Row 0 is Remove: it deletes by the clicked position from the
                                // shared list and refreshes without scrolling. Cancel does
                                // nothing.
                                if (which == 0) {
                                    recipients.remove(position);
                                    updateRecipientsList();
                                }
                            }
                        });

                        alert.show();
                    }
                });
            } else {
                adapter.notifyDataSetChanged();
            }

            // Scrolls to the last row, where addSMSRecipient appends new recipients.
            if (smooth) {
            	final int pos = adapter.getCount() - 1;

                // smoothScrollToPosition exists only from API level 8 (Froyo), so older platforms
                // jump there with setSelection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                	list.smoothScrollBy(1, 1);
                	list.smoothScrollToPosition(pos);
                } else {
                	list.setSelection(pos);
                }
            }
        }
    }

    /**
     * Sends the message and returns true when something was sent; it requires an enabled send
     * button and a non-null view. An attachment goes as MMS even with empty text; without one,
     * empty trimmed text returns false and sends nothing.
     */
    private boolean smsTextReturned(CharSequence text) {
        boolean result = false;
        View view = getView().findViewById(R.id.input_bar_send_sms);

        if (text != null && view.isEnabled()) {
            String smsText = text.toString().trim();

            // With an attachment while offline, only the offline alert is shown and the result is
            // false.
            if (attachmentMedia != null) {
                if (!app.isNetworkConnected()) {
                    showAlert(0, R.string.offline_chat);
                    return false;
                } else {
                    // An attachment that is none of image, video or audio leaves type null for
                    // sendMMS.
                    MmsUtil.AttachmentType type = null;

                    if (attachmentMedia.isImage()) {
                        type = MmsUtil.AttachmentType.IMAGE;
                    } else if (attachmentMedia.isVideo()) {
                        type = MmsUtil.AttachmentType.VIDEO;

                        app.getAnalytics().record(AnalyticsEvent.NATIVE_INBOX_ATTACHMENT_VIDEO_NOTE, null);
                    } else if (attachmentMedia.isAudio()) {
                        type = MmsUtil.AttachmentType.AUDIO;

                        app.getAnalytics().record(AnalyticsEvent.NATIVE_INBOX_ATTACHMENT_VOICE_NOTE, null);
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.sending_mms), Toast.LENGTH_LONG).show();

                    // The returned thread id is kept for the intent the caller builds next; the
                    // attachment is then cleared and the button icon reset, so a following send
                    // goes as plain SMS.
                    threadId = MmsUtil.sendMMS(app, recipients, null, smsText,
                            Objects.toString(attachmentMedia.getUri()), type);
                    attachmentMedia = null;

                    attachmentButton.setImageResource(btnAttachment);
                }

                result = true;
            } else {
                if (smsText.length() != 0) {
                    app.getAnalytics().record(AnalyticsEvent.NATIVE_INBOX_SEND_MESSAGE_BUTTON_PRESSED, null);

                	// The message field and send button are disabled and the keyboard hidden while
                	// sending; nothing in this class enables the field again.
                	EditText editTextView = ((EditText) getView().findViewById(R.id.input_bar_text));
                	editTextView.setEnabled(false);
                    view.setEnabled(false);

                    setSoftKeyboardVisible(editTextView, false);
                    Toast.makeText(getActivity(), getResources().getString(R.string.sending), Toast.LENGTH_LONG).show();

                    // Sends to every recipient, as strings from getAddressesAsListofStrings, and
                    // keeps the returned thread id.
                    threadId = smsUtil.createSMSMessage(getAddressesAsListofStrings(recipients), smsText);
                    result = true;
                } else {
                	return false;
                }
            }

            // The first successful send is tracked once; the preference is then cleared and
            // committed so later sends skip this.
            if (app.getUserPrefs().getFirstMessage()) {
                app.trackFirstMessage();
                app.getUserPrefs().edit().setFirstMessage(false).commit();
            }
        }

        return result;
    }

    /**
     * Maps each recipient to its email, or else to its phone number formatted for the address-book
     * country. Returns null, not an empty list, for a null or empty collection.
     */
    private List<String> getAddressesAsListofStrings(Collection<? extends SMSRecipient> recipients) {
        List<String> list;

        if (recipients != null && !recipients.isEmpty()) {
            // Set the contacts from the recipients.
            list = new ArrayList<String>();

            for (SMSRecipient recipient : recipients) {
                if (recipient.getEmail() != null) {
                    list.add(recipient.getEmail());
                } else {
                    list.add(PhoneUtils.formatPhoneNumber(phoneNumberUtil,
                            recipient.getPhoneNumber(), app.getUserPrefs().getAddressBookCountryCode()));
                }
            }
        } else {
            list = null;
        }

        return list;
    }

    /**
     * Shows the recipients list, one row per SMSRecipient with avatar, name, number or email, and
     * type.
     */
    private static class RecipientsAdapter extends ArrayAdapter<SMSRecipient> {
        static class ViewHolder {
            NetworkImageView avatarView;
            TextView nameView;
            TextView numberView;
            TextView typeView;
        }

        private BaseApp app;
        private PhoneNumberUtil phoneNumberUtil;
        private LayoutInflater mLayoutInflater;

        /**
         * Passes 0 as the layout resource because getView inflates sms_compose_recipient itself;
         * the list given is the one displayed.
         */
        public RecipientsAdapter(final Context context, BaseApp app, PhoneNumberUtil phoneNumberUtil, final List<SMSRecipient> items) {
            super(context, 0, items);

            this.app = app;
            this.phoneNumberUtil = phoneNumberUtil;

            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final SMSRecipient data = getItem(position);

            final ViewHolder holder;

            // New rows are inflated and their child views cached in a ViewHolder tag; recycled
            // rows reuse the tag, so the lookups run once per row view.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.sms_compose_recipient, parent, false);

                holder = new ViewHolder();
                holder.avatarView = (NetworkImageView) convertView.findViewById(R.id.recipient_avatar);
                // The placeholder shows while the avatar loads and when loading fails.
                holder.avatarView.setDefaultImageResId(R.drawable.placeholder_small);
                holder.avatarView.setErrorImageResId(R.drawable.placeholder_small);
                holder.nameView = (TextView) convertView.findViewById(R.id.recipient_name);
                holder.typeView = (TextView) convertView.findViewById(R.id.recipient_type);
                holder.numberView = (TextView) convertView.findViewById(R.id.recipient_number);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            bindView(holder, data);

            return convertView;
        }

        public void bindView(final ViewHolder holder, final SMSRecipient data) {
            holder.nameView.setText(data.getName());
            // A recipient with a phone number shows it formatted for the address-book country;
            // otherwise the email is shown.
            if (data.getPhoneNumber() != null) {
                holder.numberView.setText(PhoneUtils.formatPhoneNumber(phoneNumberUtil,
                                data.getPhoneNumber(), app.getUserPrefs().getAddressBookCountryCode()));
            } else {
                holder.numberView.setText(data.getEmail());
            }

            holder.typeView.setText(data.getType());
            // The avatar Uri is built by BaseContacts from the recipient's id and avatar URL, then
            // loaded through the app's image loader.
            holder.avatarView.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, null, data.getId(), data.getAvatarUrl(), false)), app.getImageLoader());
        }
    }

    /**
     * Shorter forms of the five-argument getIntent, leaving the other extras null.
     */
    public static Intent getIntent(Context context) {
        return getIntent(context, null, null, null, null);
    }

    public static Intent getIntent(Context context, String address) {
        return getIntent(context, null, address, null, null);
    }

    public static Intent getIntent(Context context, Uri stream) {
        return getIntent(context, null, null, null, stream);
    }

    /**
     * Targets the compose activity class the application supplies and puts all four extras, null
     * values included, for processArguments to read back.
     */
    public static Intent getIntent(Context context, String type, String address, String text, Uri stream) {
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getSMSComposeActivityClass());
        intent.putExtra(INTENT_MESSAGE_TYPE, type);
        intent.putExtra(INTENT_ADDRESS, address);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, stream);

        return intent;
    }
}
