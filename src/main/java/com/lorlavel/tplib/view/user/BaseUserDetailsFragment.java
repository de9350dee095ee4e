/*
 * Shows the profile of one member, passed in the fragment arguments: a header with avatar, name
 * and call, text, invite and remind buttons above a list of that member's phone numbers. onCreate
 * merges the member with the API cache, and onActivityCreated starts a chain of contact loaders
 * that finds the address-book entry, then reads its numbers into the parallel lists mPhoneNumbers
 * and mLabels. updateFields turns those lists into list rows and sets the header state. Each
 * onResume fetches the member again; the result goes through updateMember, which restarts the
 * loader chain. Clicks, menu items and numbered dialogs start the compose, dialer, invite, remind
 * and block flows.
 */
package com.lorlavel.tplib.view.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lorlavel.tplib.model.internal.net.TextPlusNetworkImageView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.Contacts;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.service.BaseVoiceService;
import com.lorlavel.tplib.social.EmailUtils;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.compose.BaseComposeFragment;
import com.lorlavel.tplib.view.sms.BaseSMSComposeFragment;
import com.lorlavel.tplib.view.voice.BaseDialerFragment;
import com.lorlavel.tplib.widget.TextNetworkDialogFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base for the user details screen. It acts as its own click listener for the header
 * buttons and the row call icons, and as the callback for every contact loader it starts.
 */
public abstract class BaseUserDetailsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Argument keys written by getIntent; onCreate reads the member back under the first key.
     */
    private static final String INTENT_LORLAVEL_MEMBER = "lorlavelMember";
    private static final String INTENT_SHOW_TPTN = "showTptn";

    /**
     * Request codes passed to pushActivity; onActivityResult reloads the avatar when the avatar
     * screen returns.
     */
    private static final int EDIT_REQUEST_CODE = 24;
    private static final int AVATAR_FLAG_CODE = 25;

    private static final String TEXT_NETWORK_DIALOG = "textNetworkDialog";

    /**
     * Ids for showDialog, mapped to dialogs in onCreateDialog(int).
     */
    private static final int CALL_NON_CONTACT_DIALOG = 0;
    private static final int NO_VOICE_DIALOG = 1;
    private static final int NO_TEXT_DIALOG = 2;
    private static final int INTERNATIONAL_MESSAGES_NOT_SUPPORTED_DIALOG = 3;
    private static final int INVITE_USER_DIALOG = 4;
    private static final int REMIND_TPTN_DIALOG = 5;


    /**
     * Loader ids. The three lookup-key loaders find the contact by phone, Tptn or email and fall
     * back in that order; PHONE_LOOKUP_LOADER then reads every number stored under the found
     * lookup key.
     */
    private static final int PHONE_LOOKUP_KEY_LOADER = 0;
    private static final int TPTN_LOOKUP_KEY_LOADER = 1;
    private static final int EMAIL_LOOKUP_KEY_LOADER = 2;
    private static final int PHONE_LOOKUP_LOADER = 3;

    private ListView mListView;
    private ProfileInfoAdapter mAdapter;

    /**
     * Rows backing mAdapter, rebuilt from mPhoneNumbers and mLabels in updateFields.
     */
    private List<ContactInfo> mContactInfo;
    /**
     * Parallel to mLabels: the label at index i belongs to the number at index i, so every insert
     * into one list must insert at the same index in the other.
     */
    private List<Phonenumber.PhoneNumber> mPhoneNumbers;
    private List<String> mLabels;
    /**
     * Replaced by a cached copy in onCreate and by each updateMember call, so listeners always
     * read the current object through this field.
     */
    private LorlavelMember member;

    private View infoHeader, freeCallButton, freeTextButton, remindTpTnButton;
    private View inviteHeader;
    private TextView explanationMissingButtonsTextView;
    private TextPlusNetworkImageView avatarView;

    private String contactImageUrl;

    /**
     * Set by the avatar image listener and cleared on load error; the avatar opens full screen
     * only while this holds a bitmap.
     */
    private ImageLoader.ImageContainer mImageContainer;

    /**
     * Number a message is about to go to; sendMessageToPhone sets it just before showing the
     * network choice dialog, which reads it.
     */
    private Phonenumber.PhoneNumber lastPhoneNumber;

    /**
     * True while getLorlavelMember waits for the server; onCreateOptionsMenu uses it to show or
     * hide the refresh item.
     */
    private boolean showRefresh;

    private PhoneNumberUtil phoneNumberUtil;

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; ids that match no branch are ignored.
        int id = view.getId();
        if (id == R.id.user_details_avatar) {
            // The avatar screen opens only after the image has loaded; before that, or after a
            // load error, taps do nothing.
            if (member != null && mImageContainer != null && mImageContainer.getBitmap() != null) {
                Intent intent = BaseUserDetailsAvatarFragment.getIntent(getActivity(), member);
                pushActivity(intent, AVATAR_FLAG_CODE);
            }
        } else if (id == R.id.free_call) {
            Map<String, String> map1 = new HashMap<String, String>();
            map1.put("CallType", "textPlus");
            app.logEvent("Profile/AliasCallType", map1);
            Intent intent = BaseDialerFragment.getIntent(getActivity(), member);
            startActivity(intent);
            app.logEvent("Profile/textpluscall");
        } else if (id == R.id.free_text) {
            // Messaging your own profile is refused, and so is messaging a blocked member, before
            // any compose screen opens.
            if (member.isSelf(app.getUserPrefs())) {
                showAlert(0, R.string.user_details_message_self_error);
            } else if (app.getTextPlusAPI().isMemberBlocked(member.getMemberId())) {
                showAlert(R.string.user_blocked_cannot_message_title, R.string.user_blocked_cannot_message);
            } else {
                app.logEvent("Profile/FreeTextTapped");
                sendMessageToUser();
            }
        } else if (id == R.id.profile_info_message_icon) {
            app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_CONTACT_MESSAGE_CONTACT, null);
            app.logEvent("Profile/sendmessage");

            if (member.isSelf(app.getUserPrefs())) {
                showAlert(0, R.string.user_details_message_self_error);
            } else {
                // The row's ContactInfo is read from the view tag. A null member means a plain
                // address-book number, so the message goes to that number; otherwise it goes to
                // the member only if they can receive text.
                ContactInfo contactInfo = (ContactInfo) view.getTag();

                if (contactInfo.member == null) {
                    sendMessageToPhone(contactInfo.number);
                } else {
                    if (contactInfo.member.hasText()) {
                        sendMessageToUser();
                    } else {
                        showDialog(NO_TEXT_DIALOG);
                    }
                }
            }
        } else if (id == R.id.profile_info_call_frame) {
            // Without voice support the call icon does nothing at all: no analytics and no alert.
            if (app.supportsVoice()) {
                app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_CONTACT_CALL_CONTACT, null);

                if (member.isSelf(app.getUserPrefs())) {
                    showAlert(0, R.string.user_details_call_self_error);
                } else {
                    // The adapter's bind methods store the row's ContactInfo as the call icon's
                    // tag.
                    ContactInfo contactInfo = (ContactInfo) view.getTag();

                    if (contactInfo.member == null) {
                        callPhone(contactInfo.number);
                        app.logEvent("Profile/callnontp");

                    } else {
                        // Member rows are called on the member's Tptn, not on the row's number,
                        // and only when that member has voice; otherwise the user is offered a
                        // message instead.
                        if (contactInfo.member.getTptn() != null &&
                                contactInfo.member.hasVoice()) {
                            callPhone(contactInfo.member.getTptn());
                            app.logEvent("Profile/textpluscall");

                        } else {
                            showDialog(NO_VOICE_DIALOG);
                        }
                    }
                }
            }
        } else if (id == R.id.invite_layout || id == R.id.user_details_invite_button) {
            app.logEvent("Profile/invitetp");
            showDialog(INVITE_USER_DIALOG);
        } else if (id == R.id.tptn_reminder_button) {
            showDialog(REMIND_TPTN_DIALOG);
        }
    }

    /**
     * Builds a mailto view intent addressed to one recipient. The body is the invite text filled
     * with your own Tptn (formatted with the address-book country code), the app link and your
     * nickname.
     */
    private void emailShareIntent(String emailId) {
        String EmailBody =  getString(R.string.invite_email_body, PhoneUtils.formatPhoneNumber(phoneNumberUtil, app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getAddressBookCountryCode()), app.getFreeMarketLink(), app.getUserPrefs().getNickname());
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
        emailIntent.putExtra(Intent.EXTRA_TEXT, EmailBody);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject));
        emailIntent.setData(Uri.parse("mailto:"));

        startActivity(emailIntent);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case CALL_NON_CONTACT_DIALOG:
                AlertDialog.Builder callNonContactDialog = new AlertDialog.Builder(getActivity());
                callNonContactDialog.setMessage(R.string.user_details_call_non_contact_message);
                callNonContactDialog.setPositiveButton(R.string.user_details_send_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendMessageToUser();
                    }
                });
                return callNonContactDialog.create();
            case NO_VOICE_DIALOG:
                AlertDialog.Builder noVoiceDialog = new AlertDialog.Builder(getActivity());
                noVoiceDialog.setMessage(R.string.user_details_call_no_voice_message);
                noVoiceDialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming sends the member a prefilled message: the no-voice text
                        // followed by the app link.
                        sendMessageToUser(getString(R.string.user_details_call_no_voice_message_mtu) + app.getFreeMarketLink());
                    }
                });
                noVoiceDialog.setNegativeButton(R.string.dialog_not_now, null);
                return noVoiceDialog.create();
            case NO_TEXT_DIALOG:
                AlertDialog.Builder noTextDialog = new AlertDialog.Builder(getActivity());
                noTextDialog.setMessage(R.string.user_details_no_text_message);
                noTextDialog.setPositiveButton(R.string.user_details_send_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The email option does nothing unless your own Tptn is known, because
                        // that number is put into the body. The recipient is left empty for the
                        // user to fill in.
                        if (app.getUserPrefs().getTptnPhoneNumber() != null) {
                            EmailUtils.openEmailClient(getActivity(), "", getString(R.string.user_details_email_title),
                                    String.format(getString(R.string.user_details_email_message), PhoneUtils.formatPhoneNumber(phoneNumberUtil, app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode())));
                        }
                    }
                });
                return noTextDialog.create();
            case INTERNATIONAL_MESSAGES_NOT_SUPPORTED_DIALOG:
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(R.string.international_message_not_supported_message);
                alert.setPositiveButton(android.R.string.ok, null);
                return alert.create();

            case INVITE_USER_DIALOG:
                // Looks up the member's address-book email and phone rows by contact id. The
                // invite channel depends on the counts: no display name, or exactly one phone and
                // no email, sends an SMS invite; no phone and one email sends an email; every
                // other case shows a chooser.
                if (member != null) {
                    ContentResolver cr = app.getBaseContext().getContentResolver();
                    final Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(member.getContactId())}, null);
                    final Cursor phoneNumbers = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(member.getContactId())}, null);

                    final String smsText = getString(R.string.invite_sms_body, app.getUserPrefs().getNickname(), app.getFreeMarketLink());

                    if (member.getDisplayName() == null) {
                        sendMessageToUser(smsText);

                    } else if (phoneNumbers.getCount() == 1 && emailCursor.getCount() == 0) {
                        sendMessageToUser(smsText);

                    } else if (phoneNumbers.getCount() == 0 && emailCursor.getCount() == 1) {
                        emailCursor.moveToFirst();
                        String emailid = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        emailShareIntent(emailid);

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        String titleString = getString(R.string.invite_to_tplus_title, member.getDisplayName());
                        builder.setTitle(titleString);

                        // The light theme uses the app's own row layout; any other theme uses the
                        // platform's select_dialog_item layout.
                        int layout = app.getUserPrefs().getTheme().equalsIgnoreCase("light") ? R.layout.dialog_select : android.R.layout.select_dialog_item;
                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getApp(), layout);

                        // The SMS entry is offered only for more than one phone row. Worked
                        // example: two phones and one email give [SMS label, email]; one phone and
                        // one email reach this branch but list only the email; zero of each give
                        // an empty list.
                        if (phoneNumbers.getCount() > 1) {
                            arrayAdapter.add(getString(R.string.text_network_label_sms));
                        }
                        while (emailCursor.moveToNext()) {
                            String emailid = emailCursor.getString(emailCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.DATA));
                            arrayAdapter.add(emailid);
                        }

                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String strName = arrayAdapter.getItem(which);
                                // Chosen entries are told apart by text: the one equal to the SMS
                                // label sends the SMS invite, and any other entry is an email
                                // address.
                                if (strName.contentEquals(getString(R.string.text_network_label_sms))) {
                                    sendMessageToUser(smsText);
                                } else {
                                    emailShareIntent(strName);
                                }
                            }
                        });

                        builder.setNegativeButton(R.string.dialog_not_now, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        // Cancelling the chooser lets the activity pick its orientation freely
                        // again, undoing the request made just before the dialog is created.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            }
                        });
                        emailCursor.close();
                        phoneNumbers.close();
                        // Sets the activity's requested orientation from the current
                        // configuration's orientation while the chooser is built.
                        getActivity().setRequestedOrientation(getActivity().getResources().getConfiguration().orientation);

                        return builder.create();
                    }
                }
                break;
            case REMIND_TPTN_DIALOG:
                // Members with email aliases get a chooser of their primary email (when set)
                // followed by each alias. Otherwise the address book is searched by contact id: no
                // rows sends the reminder with no recipient, one row sends it to that address, and
                // several rows show a chooser.
                if (member.getEmailAliases() != null && !member.getEmailAliases().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    String titleString = getString(R.string.remind_tptn_title, member.getDisplayName());
                    builder.setTitle(titleString);

                    int layout = app.getUserPrefs().getTheme().equalsIgnoreCase("light") ? R.layout.dialog_select : android.R.layout.select_dialog_item;
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getApp(), layout);

                    if (member.getEmail() != null) {
                        arrayAdapter.add(member.getEmail().toString());
                    }
                    for (EmailAddress memberEmail : member.getEmailAliases()) {
                        arrayAdapter.add(memberEmail.toString());
                    }

                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String strName = arrayAdapter.getItem(which);
                            emailRemindTptnIntent(strName);
                        }
                    });

                    builder.setNegativeButton(R.string.dialog_not_now, null);

                    return builder.create();

                } else {

                    final ContentResolver cr = app.getBaseContext().getContentResolver();
                    final Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(member.getContactId())}, null);

                    if (emailCursor.getCount() == 0) {
                        emailRemindTptnIntent(null);

                    } else if (emailCursor.getCount() == 1) {
                        emailCursor.moveToFirst();
                        String emailid = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        emailRemindTptnIntent(emailid);

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        String titleString = getString(R.string.remind_tptn_title, member.getDisplayName());
                        builder.setTitle(titleString);

                        int layout = app.getUserPrefs().getTheme().equalsIgnoreCase("light") ? R.layout.dialog_select : android.R.layout.select_dialog_item;
                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getApp(), layout);

                        while (emailCursor.moveToNext()) {
                            String emailid = emailCursor.getString(emailCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.DATA));
                            arrayAdapter.add(emailid);
                        }

                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String strName = arrayAdapter.getItem(which);
                                emailRemindTptnIntent(strName);
                            }
                        });

                        builder.setNegativeButton(R.string.dialog_not_now, null);

                        return builder.create();
                    }
                    emailCursor.close();
                }
                break;
        }

        return super.onCreateDialog(id);
    }

    private void emailRemindTptnIntent(String emailid) {
        // The reminder uses the same subject and body as the email invite. When emailid is null,
        // EXTRA_EMAIL is left out so the user enters the recipient.
        String EmailBody =  getString(R.string.invite_email_body, PhoneUtils.formatPhoneNumber(phoneNumberUtil, app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getAddressBookCountryCode()), app.getFreeMarketLink(), app.getUserPrefs().getNickname());
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);

        if (emailid != null ) emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailid});
        emailIntent.putExtra(Intent.EXTRA_TEXT, EmailBody);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject));
        emailIntent.setData(Uri.parse("mailto:"));

        startActivity(emailIntent);
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        if (TEXT_NETWORK_DIALOG.equals(tag)) {
            Intent textPlusIntent = BaseComposeFragment.getAddMemberIntent(getActivity(), "textPlus", PhoneUtils.getPhoneNumberString(phoneNumberUtil, lastPhoneNumber, app.getUserPrefs().getAddressBookCountryCode()),
                    Objects.toString(member.getUsername()), member.getAvatarURL(), member.getNickname(), true, null);
            Intent smsIntent = BaseSMSComposeFragment.getIntent(getActivity(),
                    PhoneUtils.getPhoneNumberString(phoneNumberUtil, lastPhoneNumber, app.getUserPrefs().getAddressBookCountryCode()));
            return TextNetworkDialogFragment.newInstance(textPlusIntent, smsIntent);
        }
        return super.onCreateDialog(tag);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Your own profile gets the edit menu and anyone else gets the block menu; with no member
        // only the refresh item is added.
        if (member != null && member.isSelf(app.getUserPrefs())) {
            inflater.inflate(R.menu.user_details_menu_items, menu);
        } else if (member != null) {
            inflater.inflate(R.menu.user_block_menu_items, menu);
        }

        inflater.inflate(R.menu.refresh_menu_items, menu);

        // The refresh item is never tappable; it shows only as a progress sign while showRefresh
        // is true.
        menu.findItem(R.id.menu_refresh).setEnabled(false);
        menu.findItem(R.id.menu_refresh).setVisible(showRefresh);

        if (getActivity() != null && ((BaseActivity) getActivity()).getActivityHelper() != null) {
            ((BaseActivity) getActivity()).getActivityHelper().setRefreshActionButtonCompatState(showRefresh);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (member != null) {
            // Add-contact is hidden for a registered non-guest username, for a member already
            // linked to a contact by lookup key, or when there is no phone number to add.
            if ((member.getUsername() != null && !member.getUsername().isGuest())
                    || !TextUtils.isEmpty(member.getLookupKey())
                    || member.getPhone() == null) {
                setMenuItemVisible(menu, R.id.add_contact, false);
            }
            // Without a member id both block items are hidden; otherwise only the one that changes
            // the current blocked state stays visible.
            if (member.getMemberId() == null) {
                setMenuItemVisible(menu, R.id.menu_block_user, false);
                setMenuItemVisible(menu, R.id.menu_unblock_user, false);
            } else {
                if (app.getTextPlusAPI().isMemberBlocked(member.getMemberId())) {
                    setMenuItemVisible(menu, R.id.menu_block_user, false);
                } else {
                    setMenuItemVisible(menu, R.id.menu_unblock_user, false);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit is reported as handled at once. Add-contact, block and unblock do their work, and
        // super then decides the return value.
        boolean handled = true;

        int id = item.getItemId();
        if (id == R.id.menu_edit) {
            pushActivity(BaseUserDetailsEditFragment.getIntent(getActivity(), false), EDIT_REQUEST_CODE);
        } else {
            if (id == R.id.add_contact) {
                // Asks the contacts app to show or create a contact for a tel: URI of the member's
                // phone, formatted with the address-book country code.
                pushActivity(new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
                        Uri.fromParts("tel",
                                PhoneUtils.getPhoneNumberString(phoneNumberUtil, member.getPhone(), app.getUserPrefs().getAddressBookCountryCode()), null)));
            } else if (id == R.id.menu_block_user) {
                blockUser(member.getMemberId(), true);
            } else if (id == R.id.menu_unblock_user) {
                blockUser(member.getMemberId(), false);
            }
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the screen closes at once and none of the fields below are set.
        if (args == null) {
            getActivity().onBackPressed();
        } else {
            phoneNumberUtil = PhoneNumberUtil.getInstance();

            member = args.getParcelable(INTENT_LORLAVEL_MEMBER);
            invalidateOptionsMenu();

            mContactInfo = new ArrayList<>();
            mPhoneNumbers = new ArrayList<>();
            mLabels = new ArrayList<>();

            LorlavelMember cached;
            // A cached member with a valid id replaces the passed one. An empty avatar URL in the
            // cache is filled from the passed member, and so are the lookup key and contact id,
            // together, when the cache has no lookup key.
            if (LorlavelMember.hasValidMemberId(member)) {
                cached = app.getTextPlusAPI().getCachedLorlavelMember(member.getMemberId());

                if (cached != null) {
                    if (TextUtils.isEmpty(cached.getAvatarURL())) {
                        cached.setAvatarURL(member.getAvatarURL());
                    }

                    if (TextUtils.isEmpty(cached.getLookupKey())) {
                        cached.setLookupKey(member.getLookupKey());
                        cached.setContactId(member.getContactId());
                    }

                    member = cached;
                }
            }

            // Members with no username, or a guest one, are looked up again by address-book lookup
            // key; this time only the avatar URL is carried over.
            if ((member.getUsername() == null || member.getUsername().isGuest()) && !TextUtils.isEmpty(member.getLookupKey())) {
                cached = app.getTextPlusAPI().getCachedLorlavelMemberByLookup(member.getLookupKey());

                if (cached != null) {
                    if (TextUtils.isEmpty(cached.getAvatarURL())) {
                        cached.setAvatarURL(member.getAvatarURL());
                    }

                    member = cached;
                }
            }

            //Add Native fields to the list
            if (member != null && (member.getUsername() == null || member.getUsername().isGuest())) {
                // A valid phone is listed with an empty label so a row can show before the loaders
                // finish; the empty string also keeps bindNativeView's toUpperCase off a null
                // label.
                Phonenumber.PhoneNumber phoneNumber = member.getPhone();
                if (phoneNumber != null && phoneNumberUtil.isValidNumber(phoneNumber)) {
                    mPhoneNumbers.add(phoneNumber);
                    mLabels.add("");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.user_details, container, false);
        mListView = (ListView) view.findViewById(R.id.user_details_list);

        infoHeader = inflater.inflate(R.layout.user_details_large_header, mListView, false);

        mListView.addHeaderView(infoHeader, null, false);

        avatarView = (TextPlusNetworkImageView) infoHeader.findViewById(R.id.user_details_avatar);
        avatarView.setDefaultImageResId(R.drawable.placeholder_large);
        avatarView.setErrorImageResId(R.drawable.placeholder_large);
        // Remembers the loaded image, or clears it on error, so onClick can tell whether there is
        // a bitmap to show full screen.
        avatarView.setImageListener(new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                mImageContainer = response;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mImageContainer = null;
            }
        });
        setAvatarHeight();

        View headerOverlayView = infoHeader.findViewById(R.id.user_details_name_overlay);
        headerOverlayView.setVisibility(UIUtils.isTablet(app) ? View.VISIBLE : View.GONE);

        explanationMissingButtonsTextView = (TextView) infoHeader.findViewById(R.id.explanation_missing_buttons_textView);

        freeCallButton = infoHeader.findViewById(R.id.free_call);
        freeCallButton.setOnClickListener(this);
        // Initial free-call state: hidden unless voice is supported and enabled and the member has
        // a Tptn with voice. updateFields may change it later.
        if (!app.supportsVoice() || !app.getUserPrefs().getVoiceEnabled() || member.getTptn() == null || !member.hasVoice()) {
            freeCallButton.setVisibility(View.GONE);
        }

        freeTextButton = infoHeader.findViewById(R.id.free_text);
        freeTextButton.setOnClickListener(this);

        inviteHeader = infoHeader.findViewById(R.id.invite_layout);
        TextView inviteTextView = (TextView) inviteHeader.findViewById(R.id.user_details_invite_button);
        inviteHeader.setOnClickListener(this);
        // With no usable voice, the invite button gets the alternative label.
        if (!app.supportsVoice() || !app.getUserPrefs().getVoiceEnabled()) {
            inviteTextView.setText(R.string.user_details_invite_textplus_label);
        }

        remindTpTnButton = infoHeader.findViewById(R.id.tptn_reminder_button);
        // The remind button starts hidden; only updateFields shows it.
        remindTpTnButton.setVisibility(View.GONE);

        // The adapter reuses this fragment as the listener for its row call icons, so those taps
        // reach onClick through profile_info_call_frame.
        mAdapter = new ProfileInfoAdapter(getActivity(), app, phoneNumberUtil, mContactInfo, this,
                app.supportsVoice() && app.getUserPrefs().getVoiceEnabled());

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_CONTACT_CALL_CONTACT, null);

                if (member.isSelf(app.getUserPrefs())) {
                    showAlert(0, R.string.user_details_call_self_error);
                } else {
                    // Positions include the list header view, so its count is subtracted first;
                    // the adapter then maps its own section rows. Worked example: with one header
                    // view, list position 2 becomes adapter position 1, which is the first contact
                    // after the section row.
                    ContactInfo contactInfo = mAdapter.getItem(position - mListView.getHeaderViewsCount());

                    if (contactInfo.member == null) {
                        Map<String, String> map2 = new HashMap<String, String>();
                        map2.put("CallType", "PSTN");
                        app.logEvent("Profile/AliasCallType", map2);
                        callPhone(contactInfo.number);
                        app.logEvent("Profile/callnontp");

                    } else {
                        if (contactInfo.member.getTptn() != null && contactInfo.member.hasVoice()) {
                            Map<String, String> map3 = new HashMap<String, String>();
                            map3.put("CallType", "textPlus");
                            app.logEvent("Profile/AliasCallType", map3);
                            callPhone(contactInfo.member.getTptn());
                            app.logEvent("Profile/textpluscall");

                        } else {
                            showDialog(NO_VOICE_DIALOG);
                        }
                    }
                }
            }
        });

        // The new view is passed directly because getView() returns nothing until onCreateView has
        // returned.
        updateFields(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (inviteHeader != null) {
            // The invite row shows only for members with no username or a guest one.
            if (member.getUsername() == null || member.getUsername().isGuest()) {
                inviteHeader.setVisibility(View.VISIBLE);
            } else {
                inviteHeader.setVisibility(View.GONE);
            }
        }

        // With a lookup key already known, the numbers are read directly; otherwise the key is
        // searched by phone, then Tptn, then email, using the first field the member has.
        if (member.getLookupKey() != null) {
            initLoader(PHONE_LOOKUP_LOADER, null);

        } else if (member.getPhone() != null) {
            initLoader(PHONE_LOOKUP_KEY_LOADER, null);
        } else if (member.getTptn() != null) {
            initLoader(TPTN_LOOKUP_KEY_LOADER, null);
        } else {
            initLoader(EMAIL_LOOKUP_KEY_LOADER, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The member is fetched from the server on every resume, so returning to the screen
        // refreshes it.
        getLorlavelMember();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AVATAR_FLAG_CODE:
                updateAvatar();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Avatar height depends on orientation, so it is recomputed when the configuration
        // changes.
        setAvatarHeight();
    }

    /**
     * Does nothing once the fragment has no activity, such as when a network callback arrives
     * after the screen has closed.
     */
    public void initLoader(int id, Bundle args) {
        if (getActivity() != null) {
            getLoaderManager().initLoader(id, args, this);
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        switch (id) {
            case PHONE_LOOKUP_KEY_LOADER:
                if (member != null && member.getPhone() != null) {
                    Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, PhoneUtils.getPhoneNumberString(phoneNumberUtil, member.getPhone(), app.getUserPrefs().getAddressBookCountryCode()));
                    loader = new CursorLoader(getActivity(), uri, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
                }
                break;
            case TPTN_LOOKUP_KEY_LOADER:
                if (member != null && member.getTptn() != null) {
                    Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, PhoneUtils.getPhoneNumberString(phoneNumberUtil, member.getTptn(), app.getUserPrefs().getAddressBookCountryCode()));
                    loader = new CursorLoader(getActivity(), uri, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
                }
                break;
            case EMAIL_LOOKUP_KEY_LOADER:
                if (member != null && member.getEmail() != null) {
                    Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Objects.toString(member.getEmail()));
                    // The third column is read as the display name in onLoadFinished.
                    loader = new CursorLoader(getActivity(), uri, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.LOOKUP_KEY, "data4"}, null, null, null);
                }
                break;
            case PHONE_LOOKUP_LOADER:
                // Selects every phone row whose contact has the member's lookup key. The lists are
                // cleared only when the loader is created; an existing loader that is reused skips
                // this, and onLoadFinished's duplicate check keeps numbers from repeating.
                loader = new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL}, ContactsContract.Contacts.LOOKUP_KEY + "=?", new String[]{member.getLookupKey()}, null);
                mPhoneNumbers.clear();
                mLabels.clear();
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case PHONE_LOOKUP_KEY_LOADER:
            case TPTN_LOOKUP_KEY_LOADER:
            case EMAIL_LOOKUP_KEY_LOADER:
                // Only the first matching row is used, giving the contact id and lookup key.
                if (cursor != null && cursor.moveToFirst()) {
                    member.setContactId(cursor.getLong(0));
                    member.setLookupKey(cursor.getString(1));

                    String displayName = cursor.getString(2);
                    if (cursorLoader.getId() == PHONE_LOOKUP_KEY_LOADER) {
                        // For the phone and Tptn lookups, a contact name that parses as a phone
                        // number is not taken as the display name; for email, a name equal to the
                        // email itself is not taken.
                        Phonenumber.PhoneNumber nativePhone = PhoneUtils.parsePhoneNumber(phoneNumberUtil, displayName, app.getUserPrefs().getAddressBookCountryCode());

                        if (displayName != null && nativePhone == null) {
                            member.setDisplayName(displayName);
                        }
                    } else if (cursorLoader.getId() == TPTN_LOOKUP_KEY_LOADER) {
                        Phonenumber.PhoneNumber nativePhone = PhoneUtils.parsePhoneNumber(phoneNumberUtil, displayName, app.getUserPrefs().getAddressBookCountryCode());

                        if (displayName != null && nativePhone == null)
                            member.setDisplayName(displayName);
                    } else {
                        if (displayName != null && !displayName.equals(Objects.toString(member.getEmail())))
                            member.setDisplayName(displayName);
                    }

                    member.setIsNew(true);

                    // With auto sync on, the new contact link is saved back to the API, but only
                    // for registered non-guest members.
                    if (app.getUserPrefs().getAutoNativeContactSync()) {
                        if (member.getUsername() != null && !member.getUsername().isGuest()) {
                            app.getTextPlusAPI().updateLorlavelMember(member);
                        }
                    }

                    // updateMember keeps this same object and its native numbers. With the lookup
                    // key now set, it starts PHONE_LOOKUP_LOADER itself, and the next call reuses
                    // that loader.
                    updateMember(member);
                    initLoader(PHONE_LOOKUP_LOADER, null);

                } else {
                    // No contact found: the phone lookup falls back to the textPlus number, and
                    // that to email.
                    if (cursorLoader.getId() == PHONE_LOOKUP_KEY_LOADER) {
                        // An email lookup that finds nothing ends the chain, and so does a Tptn
                        // lookup with no email to try.
                        if (member.getTptn() != null) {
                            initLoader(TPTN_LOOKUP_KEY_LOADER, null);
                        } else if (member.getEmail() != null) {
                            initLoader(EMAIL_LOOKUP_KEY_LOADER, null);
                        }
                    } else if (cursorLoader.getId() == TPTN_LOOKUP_KEY_LOADER) {
                        if (member.getEmail() != null) {
                            initLoader(EMAIL_LOOKUP_KEY_LOADER, null);
                        }
                    }
                }
                break;
            case PHONE_LOOKUP_LOADER:
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        // The member's native numbers are rebuilt from this cursor.
                        member.getNativePhoneNumbers().clear();

                        if (cursor.moveToFirst()) {
                            do {
                                // Numbers that fail to parse with the address-book country code
                                // are skipped, as are numbers already in the list.
                                Phonenumber.PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, cursor.getString(0), app.getUserPrefs().getAddressBookCountryCode());

                                if (phoneNumber != null && !mPhoneNumbers.contains(phoneNumber)) {
                                    // The member's Tptn stays out of the rows but is still
                                    // recorded as a native number. Mobile numbers go to the front
                                    // with their label, so they come first: home A then mobile B
                                    // gives [B, A].
                                    if (!Objects.equals(phoneNumber, member.getTptn())) {
                                        if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                                            mPhoneNumbers.add(0, phoneNumber);
                                            mLabels.add(0, SMSContacts.getLabelFromType(app, cursor.getInt(1), cursor.getString(2)));
                                        } else {
                                            mPhoneNumbers.add(phoneNumber);
                                            mLabels.add(SMSContacts.getLabelFromType(app, cursor.getInt(1), cursor.getString(2)));
                                        }
                                    }

                                    member.addNativePhoneNumber(phoneNumber);
                                }
                            } while (cursor.moveToNext());

                            // Rows are rebuilt only when the cursor had at least one row; an empty
                            // result leaves the list as it was.
                            updateFields();
                        }
                    } finally {
                        // The cursor is closed in finally, even when parsing or a list update
                        // throws.
                        cursor.close();
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {
    }

    /**
     * Shows a confirmation whose title, message and button depend on block; nothing is sent until
     * the user confirms.
     */
    private void blockUser(final String memberId, final boolean block) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(block ? R.string.user_block_title : R.string.user_unblock_title);
        alert.setMessage(block ? R.string.user_block : R.string.user_unblock);
        alert.setPositiveButton(block ? R.string.user_block_title : R.string.user_unblock_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                blockUserConfirmed(memberId, block);
            }
        });
        alert.setNegativeButton(android.R.string.cancel, null);

        alert.show();
    }

    private void blockUserConfirmed(final String memberId, final boolean block) {
        // The result arrives asynchronously and is ignored once the fragment has no activity. True
        // refreshes the menu and fields and shows a toast; false or null shows the network error
        // alert.
        app.getTextPlusAPI().setMemberBlocked(memberId, block, new TextPlusAPI.SimpleCallback() {

            @Override
            public void callback(Boolean data) {
                if (getActivity() != null) {
                    if (data != null && data) {
                        invalidateOptionsMenu();
                        updateFields();
                        Toast.makeText(getActivity(), block ? "User blocked" : "User unblocked", Toast.LENGTH_SHORT).show();
                    } else {
                        showNetworkErrorAlert();
                    }
                }
            }
        });
    }

    private void sendMessageToUser() {
        // Addresses the compose screen to the member. The first listed number is sent along, which
        // after loading is a mobile number when the contact has one; with an empty list null is
        // passed.
        pushActivity(BaseComposeFragment.getAddMemberIntent(getActivity(), "textPlus",
                mPhoneNumbers != null && !mPhoneNumbers.isEmpty() ? PhoneUtils.getPhoneNumberString(phoneNumberUtil, mPhoneNumbers.get(0),
                        app.getUserPrefs().getAddressBookCountryCode()) : null,
                Objects.toString(member.getUsername()), member.getAvatarURL(), member.getNickname(), member.getLookupKey(), true, true));
    }

    private void sendMessageToUser(String smsBody) {
        // Same target as the overload above, but passes smsBody as the text to prefill.
        pushActivity(BaseComposeFragment.getAddMemberIntent(getActivity(), "textPlus",
                mPhoneNumbers != null && !mPhoneNumbers.isEmpty() ? PhoneUtils.getPhoneNumberString(phoneNumberUtil, mPhoneNumbers.get(0),
                        app.getUserPrefs().getAddressBookCountryCode()) : null,
                Objects.toString(member.getUsername()), member.getAvatarURL(), member.getNickname(), member.getLookupKey(), false, smsBody, true));
    }

    /**
     * Picks the network for a plain phone number. With SMS integration on, the user's default
     * network is used; otherwise it is always the TEXTPLUS network.
     */
    private void sendMessageToPhone(final Phonenumber.PhoneNumber phoneNumber) {
        UserPrefs.TextNetwork textNetwork = null;
        if (app.getUserPrefs().getIntegrateSms()) {
            textNetwork = app.getUserPrefs().getDefaultTextNetwork();
        } else {
            textNetwork = UserPrefs.TextNetwork.TEXTPLUS;
        }

        // No default network, or NONE, asks the user through the text network dialog; any network
        // other than TEXTPLUS and NONE opens the SMS compose screen.
        if (textNetwork == null || textNetwork == UserPrefs.TextNetwork.NONE) {
            lastPhoneNumber = phoneNumber;
            showDialog(TEXT_NETWORK_DIALOG);
        } else if (textNetwork == UserPrefs.TextNetwork.TEXTPLUS) {
            pushActivity(BaseComposeFragment.getAddMemberIntent(getActivity(), null, PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode()),
                    Objects.toString(member.getUsername()), member.getAvatarURL(), member.getNickname(), true, null));
        } else { //Then it's SMS
            pushActivity(BaseSMSComposeFragment.getIntent(getActivity(), PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode())));
        }
    }

    private void callPhone(final Phonenumber.PhoneNumber number) {
        // A null number is ignored without any message.
        if (number != null) {
            // Binding with BIND_AUTO_CREATE starts the voice service if needed. Once connected,
            // the call is placed to the number formatted with the address-book country code, and
            // the connection is unbound right away because it is only needed for that one call.
            ServiceConnection connection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    BaseVoiceService.SipBinder binder = (BaseVoiceService.SipBinder) service;
                    BaseVoiceService voiceService = binder.getService();

                    voiceService.makeCall(PhoneUtils.getPhoneNumberString(phoneNumberUtil, number, app.getUserPrefs().getAddressBookCountryCode()), 0);

                    app.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            app.bindService(new Intent(app, app.getVoiceServiceClass()), connection, Context.BIND_AUTO_CREATE);
        }
    }

    private void getLorlavelMember() {
        // Progress shows until the callback runs; the same flag drives the refresh item in the
        // menu.
        showRefresh = true;

        if (getActivity() != null && ((BaseActivity) getActivity()).getActivityHelper() != null) {
            ((BaseActivity) getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
        }

        // The last argument is the member's phone when there is no member id and the Tptn
        // otherwise.
        app.getTextPlusAPI().getLorlavelMember(member.getMemberId(), member.getUsername(), member.getPhone(), member.getEmail(),
                TextUtils.isEmpty(member.getMemberId()) ? member.getPhone() : member.getTptn(), new TextPlusAPI.DataCallback<LorlavelMember>() {

                    @Override
                    public void callback(LorlavelMember data) {
                        showRefresh = false;

                        if (getActivity() != null && ((BaseActivity) getActivity()).getActivityHelper() != null) {
                            ((BaseActivity) getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
                        }

                        if (data != null) {
                            // The cache entry for the returned member id is read and used
                            // directly, so the request is expected to have stored it there. Empty
                            // avatar and lookup fields are filled from the current member, as in
                            // onCreate.
                            LorlavelMember cached = app.getTextPlusAPI().getCachedLorlavelMember(data.getMemberId());
                            if (TextUtils.isEmpty(cached.getAvatarURL())) {
                                cached.setAvatarURL(member.getAvatarURL());
                            }

                            if (app.getUserPrefs().getAutoNativeContactSync() && TextUtils.isEmpty(cached.getLookupKey())) {
                                cached.setLookupKey(member.getLookupKey());
                                cached.setContactId(member.getContactId());

                                if (cached.getUsername() != null && !cached.getUsername().isGuest()) {
                                    app.getTextPlusAPI().updateLorlavelMember(cached);
                                }
                            }

                            updateMember(cached);
                            mAdapter.notifyDataSetChanged();

                            // The adapter is always notified, but the header is redrawn only when
                            // the fetched member has a display name.
                            if (cached.getDisplayName() != null) {
                                updateFields();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Replaces the member while keeping the native numbers found by the local loaders, since those
     * come from the address book and not from the server. Then it updates the invite row and menu
     * and restarts the loader chain with the same order as onActivityCreated.
     */
    private void updateMember(LorlavelMember memberArg) {
        List<Phonenumber.PhoneNumber> cachedNativeNumbers = member.getNativePhoneNumbers();

        member = memberArg;
        member.setNativePhoneNumbers(cachedNativeNumbers);

        if (inviteHeader != null) {
            if (memberArg.getUsername() == null || memberArg.getUsername().isGuest()) {
                inviteHeader.setVisibility(View.VISIBLE);
            } else {
                inviteHeader.setVisibility(View.GONE);
            }
        }

        invalidateOptionsMenu();

        // initLoader reuses a loader that already exists for the id and hands it the data it has
        // already loaded, so calling this again with the same id does not run a new query.
        if (memberArg.getLookupKey() != null) {
            initLoader(PHONE_LOOKUP_LOADER, null);
        } else if (memberArg.getPhone() != null) {
            initLoader(PHONE_LOOKUP_KEY_LOADER, null);
        } else if (memberArg.getTptn() != null) {
            initLoader(TPTN_LOOKUP_KEY_LOADER, null);
        } else {
            initLoader(EMAIL_LOOKUP_KEY_LOADER, null);
        }
    }

    private void updateFields() {
        updateFields(getView());
    }

    /**
     * Rebuilds the rows, then works out the title, name line, avatar click and button visibility
     * from the current member. A null view (no layout yet) skips everything.
     */
    private void updateFields(View view) {
        if (view != null) {
            mContactInfo.clear();
            for (int i = 0; i < mPhoneNumbers.size(); i++) {
                ContactInfo info = new ContactInfo();
                info.number = mPhoneNumbers.get(i);
                info.label = mLabels.get(i);
                mContactInfo.add(info);
            }
            mAdapter.notifyDataSetChanged();

            Username username = member.getUsername();
            // Guest and generated usernames are never shown as a title.
            if (username != null && (username.isGuest() || username.isGenerated())) {
                username = null;
            }

            String nickname = member.getDisplayName();
            if (TextUtils.isEmpty(nickname)) {
                nickname = member.getNickname();
                if (TextUtils.isEmpty(nickname)) {
                    nickname = null;
                }
            }

            Phonenumber.PhoneNumber phone = null;
            // Without a display name or nickname, each phone alias's address-book name is tried.
            // The first name that differs from the formatted alias is used and that alias is
            // remembered; if none differs, nickname keeps the result of the last lookup.
            if (TextUtils.isEmpty(nickname) && member.getPhoneAliases() != null) {
                for (Phonenumber.PhoneNumber aka : member.getPhoneAliases()) {
                    if (aka != null) {
                        nickname = app.getContacts().getContactNameForPhone(aka, null);
                        if (!TextUtils.isEmpty(nickname) && !nickname.equals(PhoneUtils.formatPhoneNumber(phoneNumberUtil, aka, app.getUserPrefs().getAddressBookCountryCode()))) {
                            phone = aka;
                            break;
                        }
                    }
                }
            }

            EmailAddress email = null;
            // Email aliases are tried the same way, but only if the phone aliases gave no name.
            if (TextUtils.isEmpty(nickname) && member.getEmailAliases() != null) {
                for (EmailAddress aka : member.getEmailAliases()) {
                    if (aka != null) {
                        nickname = app.getContacts().getContactNameForEmail(aka, null);
                        if (!TextUtils.isEmpty(nickname) && !nickname.equals(aka.toString())) {
                            email = aka;
                            break;
                        }
                    }
                }
            }

            String phoneNumber = null;
            if (phone != null) {
                phoneNumber = PhoneUtils.formatPhoneNumber(phoneNumberUtil, phone, app.getUserPrefs().getAddressBookCountryCode());
            }

            boolean isBlocked = app.getTextPlusAPI().isMemberBlocked(member.getMemberId());
            boolean isFlagged = member.getAvatarURL() != null && app.getTextPlusAPI().isPictureUrlFlagged(member.getAvatarURL());

            // The title prefers name, then phone, then email, then a username; the name line uses
            // the same order without the username and ends with an empty string.
            String title = Objects.firstNonNull(nickname, phoneNumber, email, username, "").toString();
            String name = Objects.firstNonNull(nickname, phoneNumber, email, "").toString();

            updateAvatar();
            setTitle(title);
            setTextById(view, R.id.user_details_name, name);

            // The avatar cannot be tapped while the member is blocked or the picture is flagged.
            if (isBlocked || isFlagged) {
                avatarView.setOnClickListener(null);
            } else {
                avatarView.setOnClickListener(BaseUserDetailsFragment.this);
            }

            // Unregistered or guest members: both buttons are hidden when there is no phone, alias
            // or native number at all. Otherwise text shows, and call shows when voice is usable;
            // this branch never hides call.
            if (member.getUsername() == null || member.getUsername().isGuest()) {
                if ((member.getPhone() == null) && ((member.getPhoneAliases() == null) || member.getPhoneAliases().isEmpty()) && (member.getNativePhoneNumbers().isEmpty())) {
                    freeCallButton.setVisibility(View.GONE);
                    freeTextButton.setVisibility(View.GONE);
                } else {
                    if (app.getUserPrefs().getVoiceEnabled() && app.supportsVoice()) {
                        freeCallButton.setVisibility(View.VISIBLE);
                    }
                    freeTextButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Registered members: call shows only with voice usable and a Tptn with voice. The
                // text button is not touched here.
                if (app.supportsVoice() && app.getUserPrefs().getVoiceEnabled() && member.getTptn() != null && member.hasVoice()) {
                    freeCallButton.setVisibility(View.VISIBLE);
                    freeCallButton.setOnClickListener(BaseUserDetailsFragment.this);

                } else {
                    freeCallButton.setVisibility(View.GONE);
                }
            }

            // The explanation text depends on which buttons ended up hidden. The remind button
            // appears only when call is hidden, text is shown and the member has an email or alias
            // to remind.
            if (freeCallButton.getVisibility() == View.GONE && freeTextButton.getVisibility() == View.GONE) {
                explanationMissingButtonsTextView.setText(getString(R.string.msg_no_phone_for_user));
                explanationMissingButtonsTextView.setVisibility(View.VISIBLE);
                remindTpTnButton.setVisibility(View.GONE);
            } else {
                if (freeCallButton.getVisibility() == View.GONE) {
                    explanationMissingButtonsTextView.setText(getString(R.string.msg_no_calling_for_user));
                    explanationMissingButtonsTextView.setVisibility(View.VISIBLE);
                    if ((member.getEmail() == null) && ((member.getEmailAliases() == null) || member.getEmailAliases().isEmpty())) {
                        remindTpTnButton.setVisibility(View.GONE);
                    } else {
                        remindTpTnButton.setVisibility(View.VISIBLE);
                        remindTpTnButton.setOnClickListener(BaseUserDetailsFragment.this);
                    }
                } else {
                    explanationMissingButtonsTextView.setVisibility(View.GONE);
                    remindTpTnButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateAvatar() {
        // The avatar URL is blank for a flagged picture. The contact may come back both as the
        // return value and later through the callback, and each path applies the same rule; the
        // callback also checks that the fragment is still added.
        final boolean isFlagged = app.getTextPlusAPI().isPictureUrlFlagged(member.getAvatarURL());
        final Contacts.Contact contact = app.getContacts().getContact(member, new TextPlusAPI.DataCallback<Contacts.Contact>() {
            @Override
            public void callback(Contacts.Contact data) {
                if (isAdded() && data != null && !Contacts.NULL_CONTACT.equals(data)) {
                    contactImageUrl =
                            Objects.toString(BaseContacts.getContactImageUri(app, data.memberId, data.id, data.avatarUrl, true));

                    if (isFlagged) {
                        avatarView.setImageUrl(null, app.getImageLoader());
                    } else {
                        avatarView.setImageUrl(contactImageUrl, app.getImageLoader());
                    }
                }
            }
        });

        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            contactImageUrl = Objects.toString(BaseContacts.getContactImageUri(app, contact.memberId, contact.id, contact.avatarUrl, true));

            if (isFlagged) {
                avatarView.setImageUrl(null, app.getImageLoader());
            } else {
                avatarView.setImageUrl(contactImageUrl, app.getImageLoader());
            }
        } else {
            // With no contact found, the placeholder image is shown.
            avatarView.setImageUrl(null, app.getImageLoader());
        }
    }

    /**
     * Phones use the full screen width and tablets two thirds of it; the height is half the width,
     * or a quarter on a phone in landscape. Examples: a phone 1080 wide in portrait gives 540, a
     * phone 1920 wide in landscape gives 480, and a tablet 1200 wide gives (1200/3)*2 = 800 and
     * then 400.
     */
    private void setAvatarHeight() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width;
        if (UIUtils.isTablet(app)) {
            width = (displayMetrics.widthPixels / 3) * 2;
        } else {
            width = displayMetrics.widthPixels;
        }

        int height = UIUtils.isTablet(app) || !app.isLandscape(getActivity()) ? width / 2 : width / 4;
        avatarView.getLayoutParams().height = height;
    }

    /**
     * One list row. A null member marks a plain address-book number, shown as a native row; a set
     * member makes it a member row.
     */
    private static class ContactInfo {

        LorlavelMember member;
        Phonenumber.PhoneNumber number;
        String label;
    }

    /**
     * Shows the contacts with section header rows inserted and keeps getCount, getItem and the
     * view types consistent across those extra positions.
     */
    private class ProfileInfoAdapter extends ArrayAdapter<ContactInfo> implements SectionIndexer {

        private static final int TYPE_TEXTPLUS = 0;
        private static final int TYPE_NATIVE = 1;
        private static final int TYPE_HEADER = 2;
        /**
         * Three view types, so the list never gives a header view to a contact row for reuse.
         */
        private static final int TYPE_MAX_COUNT = TYPE_HEADER + 1;

        private BaseApp app;
        private PhoneNumberUtil phoneNumberUtil;
        private LayoutInflater mLayoutInflater;
        private boolean voiceEnabled;

        private List<String> sectionIndex;
        private Map<Integer, Integer> sectionIndexToPosition;

        private View.OnClickListener mOnClickListener;

        public ProfileInfoAdapter(Context context, BaseApp app, PhoneNumberUtil phoneNumberUtil, List<ContactInfo> objects,
                                  View.OnClickListener listener, boolean voiceEnabled) {
            super(context, 0, objects);

            this.app = app;
            this.phoneNumberUtil = phoneNumberUtil;
            mLayoutInflater = LayoutInflater.from(context);
            mOnClickListener = listener;
            this.voiceEnabled = voiceEnabled;

            sectionIndex = new ArrayList<String>();
            sectionIndexToPosition = new LinkedHashMap<Integer, Integer>();

            setupIndexer();
        }

        @Override
        public void notifyDataSetChanged() {
            // The index is rebuilt before notifying, so the counts the list asks for already
            // include the header rows.
            setupIndexer();

            super.notifyDataSetChanged();
        }

        /**
         * Builds at most one section, labelled with the use_credits string, starting at position
         * 0, and only when there is at least one contact; the contains check keeps later
         * iterations from adding more.
         */
        private void setupIndexer() {
            sectionIndex.clear();
            sectionIndexToPosition.clear();

            for (int i = 0, num = super.getCount(); i < num; i++) {
                if (!sectionIndex.contains(getContext().getString(R.string.use_credits))) {
                    sectionIndexToPosition.put(sectionIndex.size(), sectionIndex.size() + i);
                    sectionIndex.add(getContext().getString(R.string.use_credits));
                }
            }
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // sectionIndex must be one that getSections returns; any other value has no map entry,
            // and unboxing the missing value throws.
            return sectionIndexToPosition.get(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the last section whose start is at or before position. Worked example: one
            // section at 0 gives 0 for every position; with no sections it returns -1.
            int i;
            for (i = 0; i < sectionIndex.size(); i++) {
                if (position < sectionIndexToPosition.get(i)) {
                    break;
                }
            }
            return i - 1;
        }

        @Override
        public Object[] getSections() {
            return sectionIndex.toArray();
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so the list sends no item clicks for them.
            return getItemViewType(position) != TYPE_HEADER;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public ContactInfo getItem(int position) {
            int sectionnumber = getSectionForPosition(position);
            // Removes the header rows up to and including this position's section. Worked example:
            // three contacts give count 4, and position 3 is in section 0, so it maps to contact 3
            // - 0 - 1 = 2.
            int realpos = position - sectionnumber - 1;
            return super.getItem(realpos);
        }

        @Override
        public int getCount() {
            // An empty list has no header row either, so getCount reports 0 instead of a lone
            // header.
            return super.getCount() > 0 ? super.getCount() + sectionIndex.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = TYPE_HEADER;

            // A position is a header exactly when it is the start of its own section.
            if (position == getPositionForSection(getSectionForPosition(position))) {
                viewType = TYPE_HEADER;
            } else {
                final ContactInfo info = getItem(position);
                viewType = info.member != null ? TYPE_TEXTPLUS : TYPE_NATIVE;
            }

            return viewType;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both contact row types use the same layout and holder and differ only in how they
            // are bound; header rows use their own layout and holder.
            switch (getItemViewType(position)) {
                case TYPE_TEXTPLUS:
                    ViewHolder holder;

                    if (convertView == null) {
                        convertView = mLayoutInflater.inflate(R.layout.profile_info_native, parent, false);
                        holder = new ViewHolder();

                        holder.labelView = (TextView) convertView.findViewById(R.id.profile_info_label);
                        holder.numberView = (TextView) convertView.findViewById(R.id.profile_info_number);
                        holder.callIcon = (ImageView) convertView.findViewById(R.id.profile_info_call_frame);
                        holder.contactInfo = getItem(position);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    bindTextPlusView(holder, getItem(position));

                    break;
                case TYPE_NATIVE:
                    if (convertView == null) {
                        convertView = mLayoutInflater.inflate(R.layout.profile_info_native, parent, false);
                        holder = new ViewHolder();

                        holder.labelView = (TextView) convertView.findViewById(R.id.profile_info_label);
                        holder.numberView = (TextView) convertView.findViewById(R.id.profile_info_number);
                        holder.callIcon = (ImageView) convertView.findViewById(R.id.profile_info_call_frame);
                        holder.contactInfo = getItem(position);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    bindNativeView(holder, getItem(position));

                    break;
                case TYPE_HEADER:
                default:
                    HeaderViewHolder headerViewHolder;

                    if (convertView == null) {
                        convertView = mLayoutInflater.inflate(R.layout.profile_header, parent, false);
                        headerViewHolder = new HeaderViewHolder();
                        headerViewHolder.header = (TextView) convertView.findViewById(R.id.info_header);

                        convertView.setTag(headerViewHolder);
                    } else {
                        headerViewHolder = (HeaderViewHolder) convertView.getTag();
                    }

                    bindHeaderView(headerViewHolder, position);

                    break;
            }

            return convertView;
        }

        private void bindTextPlusView(ViewHolder holder, ContactInfo contactInfo) {
            if (app.supportsVoice()) {
                // Member rows show the username, wrapped in the call_blank text when voice is
                // supported, with an upper-case label in green.
                holder.numberView.setText(getString(R.string.call_blank, Objects.toString(contactInfo.member.getUsername())));
            } else {
                holder.numberView.setText(Objects.toString(contactInfo.member.getUsername()));
            }
            holder.labelView.setText(getString(R.string.user_details_textplus_label).toUpperCase());
            holder.labelView.setTextColor(app.getResources().getColor(R.color.textplus_green));
            holder.callIcon.setTag(contactInfo);
            holder.callIcon.setOnClickListener(mOnClickListener);
        }

        private void bindNativeView(ViewHolder holder, ContactInfo contactInfo) {
            // Native rows show the formatted number and an upper-case label in blue; the label
            // must not be null.
            holder.numberView.setText(PhoneUtils.formatPhoneNumber(phoneNumberUtil, contactInfo.number, app.getUserPrefs().getAddressBookCountryCode()));

            holder.callIcon.setTag(contactInfo);
            holder.callIcon.setOnClickListener(mOnClickListener);

            holder.labelView.setTextColor(app.getResources().getColor(R.color.textplus_blue));
            holder.labelView.setText(contactInfo.label.toUpperCase());
        }

        private void bindHeaderView(HeaderViewHolder holder, int position) {
            // The header text is the label of the section that holds this position.
            holder.header.setText(sectionIndex.get(getSectionForPosition(position)));
        }

        class ViewHolder {

            TextView labelView, numberView;
            ImageView callIcon;
            ContactInfo contactInfo;
        }

        class HeaderViewHolder {

            TextView header;
        }
    }

    /**
     * Simple row adapter showing a formatted number and its label from a ContactInfo list;
     * convertView is reused as long as it is not null.
     */
    private class DialogNumberAdapter extends ArrayAdapter<ContactInfo> {

        public DialogNumberAdapter(Context context, List<ContactInfo> info) {
            super(context, 0, info);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.number_dialog_item, parent, false);
            }

            final ContactInfo contactInfo = getItem(position);

            ((TextView) convertView.findViewById(R.id.phone_number)).setText(PhoneUtils.formatPhoneNumber(phoneNumberUtil, contactInfo.number, app.getUserPrefs().getAddressBookCountryCode()));
            ((TextView) convertView.findViewById(R.id.number_type)).setText(contactInfo.label);

            return convertView;
        }
    }

    public static Intent getIntent(Context context, LorlavelMember member) {
        return getIntent(context, member, false);
    }

    /**
     * Opening your own profile returns the edit screen's intent instead. Anyone else gets the
     * app's user details activity with the member and the showTptn flag as extras.
     */
    public static Intent getIntent(Context context, LorlavelMember member, boolean showTptn) {
        BaseApp app = BaseApp.getBaseApplication();

        Intent intent;

        if (member.isSelf(app.getUserPrefs())) {
            intent = BaseUserDetailsEditFragment.getIntent(context, false);
        } else {
            intent = new Intent(context, app.getUserDetailsActivityClass());
            intent.putExtra(INTENT_LORLAVEL_MEMBER, member);
            intent.putExtra(INTENT_SHOW_TPTN, showTptn);
        }

        return intent;
    }
}
