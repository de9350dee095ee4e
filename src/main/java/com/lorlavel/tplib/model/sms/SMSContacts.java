/*
 * Resolves phone numbers and email addresses to Android contacts-provider entries and builds the
 * cursors, recipient lists and display names that the SMS screens use. Synchronous lookups check
 * an LRU cache keyed by the exact address string, then query the provider, and fall back to a
 * synthesized contact with id -1 when nothing matches. Only provider hits are cached. Callback
 * variants do their provider work on the handler from getHandler() and deliver results through
 * getUiHandler(). The app context, phoneNumberUtil and both handlers come from BaseContacts.
 */
package com.lorlavel.tplib.model.sms;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.util.LruCache;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.SMSRecipient;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.sms.SMSContactsAutoCompleteCursorAdapter;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class SMSContacts extends BaseContacts {

    public static final String SELF_DUMMY_ADDRESS = "0000000000textPlus";
    /**
     * Matches a plus sign followed by exactly eleven zeros, tested after separators are stripped.
     * For example, "+000 000 000 00" becomes "+00000000000" and matches, so that contact is shown
     * under the private-number string instead of the digits.
     */
    private static final Pattern PRIVATE_PHONE_NUMBER_PATTERN = Pattern.compile("[+][0]{11}");

    /**
     * Built on the first getSelf call and then reused for the life of this object; nothing in this
     * class clears it.
     */
    private SMSContact self;
    /**
     * Keys are the raw address strings callers pass in, not a normalized form, so "+1 555…" and
     * "555…" are separate entries.
     */
    private final SMSContactLruCache mSMSContactLruCache;

    public SMSContacts(BaseApp app) {
        super(app);
        mSMSContactLruCache = new SMSContactLruCache();
    }

    /**
     * Lazily builds the user's own contact with id -1 and name "Me". Logged-in users get their
     * avatar and, if a phone is stored, that phone formatted for the address-book country.
     * Logged-out users get no address and no avatar.
     */
    public SMSContact getSelf() {
        if (self == null) {
            if (app.getUserPrefs().isLoggedIn()) {
                if (app.getUserPrefs().getPhone() != null) {
                    self = new SMSContact(-1, null, Phone.TYPE_OTHER, null, PhoneUtils.formatPhoneNumber(phoneNumberUtil, app.getUserPrefs().getPhone(), app.getUserPrefs().getAddressBookCountryCode()),
                            "Me", app.getUserPrefs().getAvatarURL());
                }
                else {
                    self = new SMSContact(-1, null, Phone.TYPE_OTHER, null, null, "Me", app.getUserPrefs().getAvatarURL());
                }
            }
            else {
                self = new SMSContact(-1, null, Phone.TYPE_OTHER, null, null, "Me");
            }
        }
        return self;
    }

    @Override
    public Cursor runQuery(CharSequence filter) {
        Cursor cursor;

        if (Objects.isNullOrEmpty(filter)) {
            cursor = null;
        }
        else {
            List<Cursor> cursors = new ArrayList<Cursor>();
            String number = filter.toString();

            // charAt(0) is only reached for non-empty input, because the empty case returned null
            // above.
            if (Character.isLetter(number.charAt(0))) { // if input starts with any letter then interpret it as a name
                // search for a contact by this email
            	EmailAddress email;
                if ((email = EmailAddress.parse(number)) != null) {
                	String name = "";
                    // On this synchronous path a non-null email always yields a contact, either
                    // from the provider or a placeholder with id -1 whose name is the address. The
                    // row below can therefore read its fields.
                    SMSContact contact = getSMSContactForEmail(number,null);
                    if (contact != null)
                        name = contact.name;
                    
                    // Column order matches the partial-name and partial-number projections, so
                    // MergeCursor can stack them. The contact id fills both _id and contact_id.
                    MatrixCursor mc = new MatrixCursor(new String[]{"_id", "contact_id", "name", "phone", "type", "label"});
                    
                    mc.addRow(new Object[]{contact.id, contact.id, name, number, contact.type, contact.getLabel(app)});
                    cursors.add(mc);
                }
                else {
                    cursors.add(runQueryByPartialName(number));
                }
            }
            else {
                Phonenumber.PhoneNumber phone = PhoneUtils.parsePhoneNumber(phoneNumberUtil, number, app.getUserPrefs().getAddressBookCountryCode());
                if (phone != null) { // if we can parse the number as phone
                    SMSContact contact = getSMSContactForPhone(number, null);
                    // An id of -1 marks a synthesized contact, so only real provider matches get
                    // an exact-match row. The row keeps the text as typed rather than the stored
                    // number.
                    if (contact != null && contact.id >= 0) {
                        String name = contact.name;
                        MatrixCursor mc = new MatrixCursor(new String[]{"_id", "contact_id", "name", "phone", "type", "label"});
                        mc.addRow(new Object[]{contact.id, contact.id, name, number, contact.type, contact.getLabel(app)});
                        cursors.add(mc);
                    }
                    // A complete valid number shows only its exact match. A fragment such as a few
                    // digits can still parse but fails validation, so it also gets partial-number
                    // matches.
                    if (!phoneNumberUtil.isValidNumber(phone)) { // only add contacts by partial number
                        // if the number is not a proper phone number
                        Cursor partialNumberQuery = runQueryByPartialPhoneNumber(number);
                        if (partialNumberQuery != null) {
                            cursors.add(partialNumberQuery);
                        }
                    }
                }
                else {
                    // Input that cannot be parsed as a phone number at all is searched only as a
                    // partial number.
                    Cursor partialNumberQuery = runQueryByPartialPhoneNumber(number);
                    if (partialNumberQuery != null) {
                        cursors.add(partialNumberQuery);
                    }
                }
            }

            // No cursor gives null, one cursor is returned as is, and several are merged in the
            // order they were added: exact match first, then partial matches.
            if (cursors.size() == 0) {
                cursor = null;
            }
            else if (cursors.size() == 1) {
                cursor = cursors.get(0);
            }
            else {
                cursor = new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
            }
        }

        return cursor;
    }

    /**
     * Synchronous when callback is null: cache, then provider, then a synthesized contact. With a
     * callback it returns a provisional contact at once, which is null if the number does not
     * parse. The provider lookup is then queued on the background handler, and the final contact
     * is handed to the callback on the UI thread.
     */
    private SMSContact getSMSContactForPhone(final String number, final TextPlusAPI.DataCallback<SMSContact> callback) {
        SMSContact contact = null;
        if (number != null) {
            contact = mSMSContactLruCache.get(number);
            if (contact == null) {
                if (callback == null) {

                    contact = getContactForPhoneFromDB(number);
                    if (contact == null) {
                        Phonenumber.PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, number, app.getUserPrefs().getAddressBookCountryCode());
                        // A parsed number with a national number of 0 is treated like an
                        // unparseable one and falls to the stripped-digits form below.
                        if (phoneNumber != null && phoneNumber.getNationalNumber() > 0) {
                            String friendlyNumber = PhoneUtils.formatPhoneNumber(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode());
                            // Synthesized contacts use the formatted number as both address and
                            // name, so the UI shows the number where a name would go.
                            contact = new SMSContact(-1, null, Phone.TYPE_OTHER, null, friendlyNumber, friendlyNumber);
                        }
                        else {
                            String strippedNumber = PhoneNumberUtils.stripSeparators(number);
                            if (PRIVATE_PHONE_NUMBER_PATTERN.matcher(strippedNumber).matches()) {
                                // private phone number
                                contact = new SMSContact(-1, null, Phone.TYPE_OTHER, null, strippedNumber, app.getString(R.string.notification_private_number));
                            }
                            else {
                                contact = new SMSContact(-1, null, Phone.TYPE_OTHER, null, strippedNumber, strippedNumber);
                            }
                        }
                    }
                    else {
                        // Only provider matches are cached, so an unknown number is queried again
                        // on every lookup and can pick up a contact added later.
                        mSMSContactLruCache.put(number, contact);
                    }
                }
                else {
                    // Provisional result for the caller. The name is the formatted number until
                    // the background lookup finishes.
                    final String phoneNumber = number;

                    Phonenumber.PhoneNumber phoneNumberObj = PhoneUtils.parsePhoneNumber(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode());
                    if (phoneNumberObj != null && phoneNumberObj.getNationalNumber() > 0) {
                        String friendlyNumber = PhoneUtils.formatPhoneNumber(phoneNumberUtil, phoneNumberObj, app.getUserPrefs().getAddressBookCountryCode());
                        contact = new SMSContact(-1, null, Phone.TYPE_OTHER, null, friendlyNumber, friendlyNumber);
                    }

                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Repeats the synchronous fallback chain on the background handler, so
                            // the callback always receives a non-null contact.
                            SMSContact contact = getContactForPhoneFromDB(phoneNumber);
                            if (contact == null) {
                                Phonenumber.PhoneNumber phoneNumberObj = PhoneUtils.parsePhoneNumber(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode());
                                if (phoneNumberObj != null && phoneNumberObj.getNationalNumber() > 0) {
                                    String friendlyNumber = PhoneUtils.formatPhoneNumber(phoneNumberUtil, phoneNumberObj, app.getUserPrefs().getAddressBookCountryCode());
                                    contact = new SMSContact(-1, null, Phone.TYPE_OTHER, null, friendlyNumber, friendlyNumber);
                                }
                                else {
                                    String strippedNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
                                    if (PRIVATE_PHONE_NUMBER_PATTERN.matcher(strippedNumber).matches()) {
                                        // private phone number
                                        contact = new SMSContact(-1, null, Phone.TYPE_OTHER, null, strippedNumber, app.getString(R.string.notification_private_number));
                                    }
                                    else {
                                        contact = new SMSContact(-1, null, Phone.TYPE_OTHER, null, strippedNumber, strippedNumber);
                                    }
                                }
                            }
                            else {
                                mSMSContactLruCache.put(phoneNumber, contact);
                            }
                            // Copied into a final local so the UI-thread runnable can capture it.
                            final SMSContact finalContact = contact;

                            getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.callback(finalContact);
                                }
                            });
                        }
                    });
                }
            }
        }
        return contact;
    }

    /**
     * Same pattern as the phone lookup, but without parsing. Here the asynchronous path always
     * returns a placeholder with id -1 whose name is the address. The provider result, or a fresh
     * placeholder, reaches the callback on the UI thread.
     */
    private SMSContact getSMSContactForEmail(final String email, final TextPlusAPI.DataCallback<SMSContact> callback) {
        SMSContact contact = null;
        if (email != null) {
            contact = mSMSContactLruCache.get(email);
            if (contact == null) {
                if (callback == null) {
                    contact = getContactForEmailFromDB(email);
                    if (contact == null) {
                        contact = new SMSContact(-1, null, CommonDataKinds.Email.TYPE_OTHER, null, email, email);
                    }
                    else {
                        mSMSContactLruCache.put(email, contact);
                    }
                }
                else {
                    contact = new SMSContact(-1, null, CommonDataKinds.Email.TYPE_OTHER, null, email, email);

                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            SMSContact contact = getContactForEmailFromDB(email);
                            if (contact == null) {
                                contact = new SMSContact(-1, null, CommonDataKinds.Email.TYPE_OTHER, null, email, email);
                            }
                            else {
                                // Cached only when the provider knows the address; placeholders
                                // are rebuilt on each call.
                                mSMSContactLruCache.put(email, contact);
                            }
                            final SMSContact finalContact = contact;

                            getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.callback(finalContact);
                                }
                            });
                        }
                    });
                }
            }
        }
        return contact;
    }

    /**
     * Joins display names with ", ", using the address when a name is empty, and returns null for
     * a null or empty list. For example, "Ann" plus a contact with an empty name and address
     * "+15551234567" gives "Ann, +15551234567".
     */
    public static String getContactNames(List<SMSContact> contacts) {
        StringBuilder names = null;
        if (contacts != null && !contacts.isEmpty()) {
            for (SMSContact contact : contacts) {
                String name = contact.getName();
                if (TextUtils.isEmpty(name))
                    name = contact.getAddress();
                if (names == null) {
                    names = new StringBuilder(name);
                }
                else {
                    names.append(String.format(", %1$s", name));
                }
            }
        }
        return names == null ? null : names.toString();
    }

    /**
     * Synchronous name lookup. A non-null number always resolves to some contact here, so the
     * result is either the provider display name or the number in formatted or stripped form.
     */
    public String getContactNameForPhone(String number) {
        String result = null;
        if (number != null) {
            SMSContact contact = getSMSContactForPhone(number, null);
            if (contact != null)
                result = contact.name;
        }
        return result;
    }

    public String getContactNameForEmail(String email) {
        String result = null;
        if (email != null) {
            SMSContact contact = getSMSContactForEmail(email, null);
            if (contact != null)
                result = contact.name;
        }
        return result;
    }

    /**
     * Runs the synchronous email-name lookup on the background handler and passes the name to the
     * callback on the UI thread.
     */
    public void getContactNameForEmail(final String email, final TextPlusAPI.DataCallback<String> callback) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                final String name = getContactNameForEmail(email);
                getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(name);
                    }
                });
            }
        });
    }

    /**
     * Returns a display name for an email or phone address, or the address itself when neither
     * applies. Text containing "@" that does not parse as an email, or that has no name, falls
     * through to the final return. A parseable phone with no contact name is returned formatted
     * for the address-book country.
     */
    public String getContactName(String address) {
        String name;
        if (address != null) {
            if (address.contains("@")) {
                EmailAddress emailAddress;
                if ((emailAddress = EmailAddress.parse(address)) != null) {
                    name = getContactNameForEmail(address);
                    if (name != null)
                        return name;
                }
            }
            else {
                Phonenumber.PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, address, app.getUserPrefs().getAddressBookCountryCode());
                if (phoneNumber != null) {
                    name = getContactNameForPhone(address);
                    if (name == null) {
                        name = PhoneUtils.formatPhoneNumber(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode());
                    }
                    return name;
                }
            }
        }
        return address;
    }

    /**
     * Splits on the exact separator ", " and resolves each part. Without a callback it returns one
     * contact per address. With a callback it returns the list only when every address already
     * resolves to a provider contact. Otherwise it stops at the first unresolved address, returns
     * null, and later re-runs the whole list synchronously on the background handler, delivering
     * it to the callback on the UI thread.
     */
    public List<SMSContact> getSMSContactsForPhoneOrEmail(final String addresses, final TextPlusAPI.DataCallback<List<SMSContact>> callback) {
        List<SMSContact> contacts = new ArrayList<SMSContact>();

        for (String addr : addresses.split(", ")) {
            SMSContact contact = null;

            if (callback == null)
                contact = getSMSContactForPhoneOrEmail(addr, null);
            else
                contact = getSMSContactForPhoneOrEmail(addr, new TextPlusAPI.DataCallback<SMSContact>() {
                    @Override
                    public void callback(SMSContact data) {
                        // if we get non-null contact results after making a blocking call once, they should be non-null in our next loop
                        // (the last "if" statement catches this)
                        if (data != null) {
                            // The re-run uses a null callback, so it takes the blocking path and
                            // resolves every address this time.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    final List<SMSContact> contacts = getSMSContactsForPhoneOrEmail(addresses, null);
                                    getUiHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.callback(contacts);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });

            // A null or id -1 contact means the result is only provisional, so the partial list is
            // discarded and the caller must wait for the callback.
            if (callback != null && (contact == null || contact.getId() < 0)) {
                contacts = null;
                break;
            }
            if (contact != null) {
                contacts.add(contact);
            }
        }

        return contacts;
    }

    /**
     * Routes addresses containing "@" to the email lookup and everything else to the phone lookup.
     * Null or empty input returns null without touching the cache.
     */
    public SMSContact getSMSContactForPhoneOrEmail(String address, TextPlusAPI.DataCallback<SMSContact> callback) {
        SMSContact contact = null;
        if (!TextUtils.isEmpty(address)) {
            if (address.contains("@"))
                contact = getSMSContactForEmail(address, callback);

            else
                contact = getSMSContactForPhone(address, callback);
        }
        return contact;
    }

    /**
     * Looks up the number through PhoneLookup's filter URI and uses only the first row. The stored
     * address is the number as passed in, not the provider's copy. Empty input, no match or an
     * SQLiteException all return null.
     */
    protected SMSContact getContactForPhoneFromDB(String number) {
        SMSContact smsContact = null;
        if (number != null && number.length() > 0) {
            Uri uri = PhoneLookup.CONTENT_FILTER_URI;
            String[] projection = {PhoneLookup._ID, PhoneLookup.LOOKUP_KEY, PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.DISPLAY_NAME};
            Cursor cursor = null;
            try {
                cursor = app.getContentResolver().query(Uri.withAppendedPath(uri, Uri.encode(number)), projection, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            long id = cursor.getLong(0);
                            String lookupKey = cursor.getString(1);
                            int type = cursor.getInt(2);
                            String label = cursor.getString(3);
                            String name = cursor.getString(4);

                            smsContact = new SMSContact(id, lookupKey, type, label, number, name);
                        }
                    }
                    finally {
                        // The cursor is closed here on normal exit; the catch block closes it when
                        // the exception escapes the query path.
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }
            catch (SQLiteException e) {
                if (cursor != null)
                    cursor.close();
            }
        }
        return smsContact;
    }

    /**
     * Finds the first contact row for the email through the email lookup URI. The display name
     * comes from a second lookup by lookup key, because this projection has no name column. Unlike
     * the phone version, no SQLiteException is caught here.
     */
    protected SMSContact getContactForEmailFromDB(String email) {
        SMSContact smsContact = null;
        if (email != null) {
            Uri uri = CommonDataKinds.Email.CONTENT_LOOKUP_URI;
            String[] projection = {CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.LOOKUP_KEY, CommonDataKinds.Email.TYPE, CommonDataKinds.Email.LABEL};
            Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(uri, Uri.encode(email)), projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        long id = cursor.getLong(0);
                        String lookupKey = cursor.getString(1);
                        int type = cursor.getInt(2);
                        String label = cursor.getString(3);

                        String name = getContactNameFromLookupKey(app, lookupKey);

                        smsContact = new SMSContact(id, lookupKey, type, label, email, name);
                    }
                }
                finally {
                    cursor.close();
                }
            }
        }
        return smsContact;
    }

    /**
     * Finds contacts whose names match the fragment, then opens one phone cursor and one email
     * cursor per matching contact. It merges them into a single cursor, or returns the lone
     * cursor, or null if there are none. The contacts cursor is closed here; the returned cursors
     * belong to the caller.
     */
    protected Cursor runQueryByPartialName(String name) {
        List<Cursor> cursors = null;

        Cursor cursor = null;

        Uri uri = Contacts.CONTENT_FILTER_URI;
        String[] projection = {Contacts._ID};

        cursor = app.getContentResolver().query(Uri.withAppendedPath(uri, Uri.encode(name)),
                projection, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    int contactIDColumnIndex = cursor.getColumnIndex(Contacts._ID);
                    cursors = new ArrayList<Cursor>();

                    while (!cursor.isAfterLast()) {
                        String contactID = cursor.getString(contactIDColumnIndex);
                        Cursor pCur;
                        // Same six-column order as the email projection and the runQuery matrix
                        // rows, with the number in the fourth column, so rows line up when merged.
                        String[] phoneProjection = {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL};
                        pCur = app.getContentResolver().query(Phone.CONTENT_URI, phoneProjection, Phone.CONTACT_ID + " = " + contactID, null, null);
                        if (pCur != null) {
                            cursors.add(pCur);
                        }

                        cursor.moveToNext();
                    }
                    // A second pass over the same contacts adds email cursors, so every phone
                    // cursor comes before every email cursor in the merged result.
                    if (cursor.moveToFirst()) {
                        do {
                            String contactID = cursor.getString(contactIDColumnIndex);
                            Cursor eCur;
                            String[] emailProjection = {CommonDataKinds.Email._ID, CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.DISPLAY_NAME, CommonDataKinds.Email.ADDRESS, CommonDataKinds.Email.TYPE, CommonDataKinds.Email.LABEL};
                            // The email address takes the fourth column, where phone rows carry
                            // the number, so the adapter reads either kind of address from the
                            // same position.
                            eCur = app.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, emailProjection, CommonDataKinds.Email.CONTACT_ID + " = " + contactID, null, null);
                            if (eCur != null) {
                                cursors.add(eCur);
                            }

                        } while (cursor.moveToNext());
                    }
                }
            }
            finally {
                cursor.close();
            }
        }

        // Null covers both an empty name match and a contacts query that returned no cursor.
        if (cursors == null || cursors.size() == 0) {
            return null;
        }
        else if (cursors.size() == 1) {
            return cursors.get(0);
        }
        else {
            return new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
        }
    }

    /**
     * Queries the phone filter URI with the number as given; separators are stripped only to
     * decide whether to query. The returned cursor is owned by the caller and is null when no
     * query ran.
     */
    protected Cursor runQueryByPartialPhoneNumber(String number) {
        Cursor cursor = null;

        String strippedNumber = PhoneNumberUtils.stripSeparators(number);
        if (strippedNumber != null) {
            Uri uri = CommonDataKinds.Phone.CONTENT_FILTER_URI;
            String[] projection = {CommonDataKinds.Phone._ID, CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL};
            cursor = app.getContentResolver().query(Uri.withAppendedPath(uri, Uri.encode(number)), projection, null, null, null);
        }

        return cursor;
    }

    /**
     * Defaults to including email recipients.
     */
    public List<SMSRecipient> getSMSRecipients(Uri contactUri) {
        return getSMSRecipients(contactUri, true);
    }

    /**
     * Builds recipients for every phone number that parses, for contacts under contactUri that
     * have a phone number, sorted by display name. Email recipients are then appended, so phone
     * entries always come first.
     */
    public List<SMSRecipient> getSMSRecipients(Uri contactUri, boolean includeEmails) {
        List<SMSRecipient> recipients = new ArrayList<SMSRecipient>();

        String[] cProjection = new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY};
        // Binds HAS_PHONE_NUMBER = 1, so contacts without numbers yield no phone rows.
        String[] cSelectionArgs = new String[]{"1"};
        String pSortOrder = null;
        String[] pProjection = new String[]{Phone.TYPE, Phone.LABEL, Phone.NUMBER};

        Cursor cCursor = app.getContentResolver().query(contactUri, cProjection, Contacts.HAS_PHONE_NUMBER + "=?", cSelectionArgs, Contacts.DISPLAY_NAME + " ASC");
        if (cCursor != null) {
            try {
                while (cCursor.moveToNext()) {
                    long contactId = cCursor.getLong(cCursor.getColumnIndex(Contacts._ID));
                    Cursor pCursor = app.getContentResolver().query(Phone.CONTENT_URI, pProjection, Phone.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, pSortOrder);
                    if (pCursor != null) {
                        try {
                            while (pCursor.moveToNext()) {
                                // Name and lookup key come from the current contact row and are
                                // shared by all of that contact's numbers.
                                String name = cCursor.getString(cCursor.getColumnIndex(Contacts.DISPLAY_NAME));
                                int type = pCursor.getInt(pCursor.getColumnIndex(Phone.TYPE));
                                String label = pCursor.getString(pCursor.getColumnIndex(Phone.LABEL));
                                String phoneNumber = pCursor.getString(pCursor.getColumnIndex(Phone.NUMBER));
                                String lookupKey = cCursor.getString(cCursor.getColumnIndex(Contacts.LOOKUP_KEY));

                                // Numbers that do not parse for the address-book country are
                                // skipped rather than added as raw text.
                                Phonenumber.PhoneNumber phone = PhoneUtils.parsePhoneNumber(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode());
                                if (phone != null) {
                                    SMSContact c = new SMSContact(contactId, lookupKey, type, label, phoneNumber, name);
                                    SMSRecipient recipient = SMSContactsAutoCompleteCursorAdapter.getRecipientFromSMSContact(app, phoneNumberUtil, c);
                                    recipients.add(recipient);
                                }
                            }
                        }
                        finally {
                            pCursor.close();
                        }
                    }
                }

                // Runs whenever the contact cursor opened, even if no contact rows matched, so a
                // contact with emails but no phone still gets email recipients.
                if (includeEmails) {
                    String[] eProjection = new String[]{CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.LOOKUP_KEY, CommonDataKinds.Email.TYPE, CommonDataKinds.Email.LABEL, CommonDataKinds.Email.DATA, CommonDataKinds.Email.DISPLAY_NAME};
                    // Uses the URI's last path segment as the contact id, so this only matches
                    // when contactUri ends in a contact id.
                    String[] eSelectionArgs = new String[]{contactUri.getLastPathSegment()};
                    String eSortOrder = null;

                    Cursor eCursor = app.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, eProjection, CommonDataKinds.Email.CONTACT_ID + "=?", eSelectionArgs, eSortOrder);
                    if (eCursor != null) {
                        try {

                            while (eCursor.moveToNext()) {
                                long contactId = eCursor.getLong(0);
                                String lookupKey = eCursor.getString(1);
                                int type = eCursor.getInt(2);
                                String label = eCursor.getString(3);
                                String email = eCursor.getString(4);
                                String name = eCursor.getString(5);

                                // Only addresses that pass EmailAddress.isValid become recipients.
                                if (EmailAddress.isValid(email)) {
                                    SMSContact c = new SMSContact(contactId, lookupKey, type, label, email, name);
                                    SMSRecipient recipient = SMSContactsAutoCompleteCursorAdapter.getRecipientFromSMSContact(app, phoneNumberUtil, c);
                                    recipients.add(recipient);
                                }
                            }
                        }
                        finally {
                            eCursor.close();
                        }
                    }
                }
            }
            finally {
                cCursor.close();
            }
        }

        return recipients;
    }

    /**
     * Reads all columns of the phone URI and returns a recipient for the first row whose number
     * parses, or null if none does.
     */
    public SMSRecipient getSMSRecipientFromPhoneUri(Uri phoneUri) {
        SMSRecipient recipient = null;

        Cursor cursor = app.getContentResolver().query(phoneUri, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                    String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
                    String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));

                    Phonenumber.PhoneNumber phone = PhoneUtils.parsePhoneNumber(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode());
                    if (phone != null) {
                        SMSContact c = new SMSContact(contactId, lookupKey, type, label, phoneNumber, name);
                        recipient = SMSContactsAutoCompleteCursorAdapter.getRecipientFromSMSContact(app, phoneNumberUtil, c);
                        break;
                    }
                }
            }
            finally {
                cursor.close();
            }
        }

        return recipient;
    }

    /**
     * Background-thread wrapper around the synchronous lookup below; the list reaches the callback
     * on the UI thread.
     */
    public void getSMSContactsForLookupKey(final String lookupKey, final TextPlusAPI.CollectionCallback<SMSContact> callback) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                final List<SMSContact> smsContacts = getSMSContactsForLookupKey(lookupKey);

                getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(smsContacts);
                    }
                });
            }
        });
    }

    /**
     * Returns one SMSContact per phone row stored under the lookup key. The list is never null: it
     * is empty when there are no rows or no cursor.
     */
    public List<SMSContact> getSMSContactsForLookupKey(String lookupKey) {
        List<SMSContact> smsContacts;
        Cursor cursor = app.getContentResolver().query(Phone.CONTENT_URI, null, Phone.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Sized from the row count, since every row becomes one entry.
                    smsContacts = new ArrayList<SMSContact>(cursor.getCount());

                    do {
                        long id = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                        String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                        int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                        String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));

                        SMSContact c = new SMSContact(id, lookupKey, type, label, phoneNumber, name);
                        smsContacts.add(c);
                    }
                    while (cursor.moveToNext());
                }
                else {
                    smsContacts = new ArrayList<SMSContact>();
                }
            }
            finally {
                cursor.close();
            }
        }
        else {
            smsContacts = new ArrayList<SMSContact>();
        }

        return smsContacts;
    }

    /**
     * Background-thread wrapper; the result list is posted back to the UI thread.
     */
    public void getSMSContactsForPhone(final String phone, final TextPlusAPI.CollectionCallback<SMSContact> callback) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                final List<SMSContact> contacts = getSMSContactsForPhone(phone);
                getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(contacts);
                    }
                });
            }
        });
    }

    /**
     * Matches the number through PhoneLookup to get lookup keys, then expands each key into all of
     * that contact's phone rows. A single matching number therefore returns every number of the
     * matching contact.
     */
    public List<SMSContact> getSMSContactsForPhone(String phone) {
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        String[] projection = {"lookup"};
        Cursor c = app.getContentResolver().query(lookupUri, projection, null, null, null);

        List<SMSContact> contacts = new ArrayList<SMSContact>();

        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String lookupKey = c.getString(0);
                    contacts.addAll(getSMSContactsForLookupKey(lookupKey));
                    c.moveToNext();
                }
            }
            c.close();
        }

        return contacts;
    }

    /**
     * Lists every phone row sorted by display name, keeping only numbers that parse and are valid.
     * Non +1 numbers are dropped unless includeNonUSNumbers is set. The visible-group filter is
     * skipped on Kindle Fire.
     */
    public ArrayList<SMSContact> getPhoneContacts(boolean includeNonUSNumbers) {
        ArrayList<SMSContact> contacts = new ArrayList<SMSContact>();

        Uri uri = CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{Phone._ID, Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.TYPE, Phone.LABEL, Phone.NUMBER, Phone.DISPLAY_NAME};
        String selection = BaseApp.isKindleFire() ? null : Contacts.IN_VISIBLE_GROUP + "=?";
        String[] selectionArgs = BaseApp.isKindleFire() ? null : new String[]{"1"};
        String sortOrder = Contacts.DISPLAY_NAME + " asc";

        Cursor cursor = app.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Reads column 1, the contact id, rather than column 0, the data-row _id,
                        // so all numbers of one contact share an id.
                        long _id = cursor.getLong(1);
                        String lookupKey = cursor.getString(2);
                        int type = cursor.getInt(3);
                        String label = cursor.getString(4);
                        Phonenumber.PhoneNumber address = PhoneUtils.parsePhoneNumber(phoneNumberUtil, cursor.getString(5), app.getUserPrefs().getAddressBookCountryCode());
                        String name = cursor.getString(6);

                        // For example, a number that parses with country code 44 is kept only when
                        // includeNonUSNumbers is true.
                        if (address != null && phoneNumberUtil.isValidNumber(address) && (includeNonUSNumbers || address.getCountryCode() == 1)) {
                            // The address is stored in the form PhoneUtils.getPhoneNumberString
                            // produces, not the raw provider text.
                            SMSContact c = new SMSContact(_id, lookupKey, type, label, PhoneUtils.getPhoneNumberString(phoneNumberUtil, address, app.getUserPrefs().getAddressBookCountryCode()), name);
                            contacts.add(c);
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
            finally {
                cursor.close();
            }
        }

        return contacts;
    }

    /**
     * Returns "" for a null or empty type string. Other input goes through Integer.valueOf, which
     * throws NumberFormatException for non-numeric text.
     */
    public static String getLabelFromType(Context context, String type, String label) {
        if (TextUtils.isEmpty(type)) {
            return "";
        }

        return getLabelFromType(context, Integer.valueOf(type), label);
    }

    /**
     * Phone.getTypeLabel gives the custom label for TYPE_CUSTOM and the localized type name
     * otherwise; the result is converted to a String.
     */
    public static String getLabelFromType(Context context, int type, String label) {
        return Objects.toString(Phone.getTypeLabel(context.getResources(), type, label));
    }

    /**
     * A resolved or synthesized address. Provider contacts carry their provider id; contacts built
     * from a raw address use -1, which several methods here test to tell them apart.
     */
    public static class SMSContact implements Comparable<SMSContact> {

        long id;
        String lookupKey;
        int type;
        String label;
        String address;
        String name;
        String avatarUrl;

        public SMSContact(long id, String lookupKey, int type, String label, String address, String name) {
            this(id, lookupKey, type, label, address, name, null);
        }

        public SMSContact(long id, String lookupKey, int type, String label, String address, String name, String avatarUrl) {
            this.id = id;
            this.lookupKey = lookupKey;
            this.type = type;
            this.label = label;
            this.address = address;
            // A null name falls back to the address, so a contact always has something to display
            // when an address is given.
            if (name == null)
                this.name = address;
            else
                this.name = name;

            this.avatarUrl = avatarUrl;
        }

        public long getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends only on the address, so the same address with different names or
            // ids counts as equal.
            return Objects.equals(address, ((SMSContact) o).address);
        }

        @Override
        public int compareTo(SMSContact another) {
            // Sorts by name ignoring case, breaking ties by address. For example, "ann" and "Ann"
            // compare equal, so their addresses decide the order.
            int r;
            if ((r = name.compareToIgnoreCase(another.name)) == 0)
                return address.compareToIgnoreCase(another.address);
            return r;
        }

        public String getLookupKey() {
            return lookupKey;
        }

        public int getType() {
            return type;
        }

        public String getLabel(Context context) {
            return SMSContacts.getLabelFromType(context, type, label);
        }

        public String getLabel() {
            return label;
        }

        public String getAddress() {
            return address;
        }

        public String getName() {
            return name;
        }

        public String getAvatarURL() {
            return avatarUrl;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * LRU cache whose size budget is an estimate in bytes, computed by sizeOf below.
     */
    static class SMSContactLruCache extends LruCache<String, SMSContact> {

        public static int getDefaultLruCacheSize() {
            final int maxMemory = (int) Runtime.getRuntime().maxMemory();
            // One 128th of the maximum heap. For example, a 64 MiB heap gives 67108864 / 128 =
            // 524288 units.
            return maxMemory / 128;
        }

        public SMSContactLruCache() {
            super(getDefaultLruCacheSize());
        }

        public SMSContactLruCache(final int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, SMSContact value) {
            // Counts set bits of id and type, divided by 8 using integer division, plus the byte
            // lengths of each non-null string. For example, id 5 (2 bits) and type 2 (1 bit) give
            // 3 / 8 = 0, and an address "+15551234567" adds 12.
            int size = (Long.bitCount(value.id) + Integer.bitCount(value.type)) / Byte.SIZE;
            if (value.lookupKey != null)
                size += value.lookupKey.getBytes().length;
            if (value.label != null)
                size += value.label.getBytes().length;
            if (value.address != null)
                size += value.address.getBytes().length;
            if (value.name != null)
                size += value.name.getBytes().length;
            if (value.avatarUrl != null)
                size += value.avatarUrl.getBytes().length;

            return size;
        }
    }
}
