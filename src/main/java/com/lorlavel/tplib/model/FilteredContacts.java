/*
 * Narrows the three contact searches inherited from Contacts. The email search keeps only rows
 * whose lookup key matches a cached member, or whose contact has at least one phone row. The phone
 * search keeps only numbers that parse and are valid for the user's country code. The name search
 * finds contacts through the name filter and gathers each one's valid phone rows, returning one
 * cursor or a MergeCursor. Each result copies the kept rows into a MatrixCursor that uses the
 * source cursor's column names, and each addRow array must list its six values in that same column
 * order.
 */
package com.lorlavel.tplib.model;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

public class FilteredContacts extends Contacts {


    public FilteredContacts(BaseApp baseApp) {
        super(baseApp);
    }


    @Override
    Cursor runQueryByPartialEmail(String emailLookupString) {
        // Returns null when the base query returns null. Otherwise it returns a new cursor for the
        // caller to own, and the base cursor is fully read and closed here.
        Cursor contactsWithMatchingEmails = super.runQueryByPartialEmail(emailLookupString);
        MatrixCursor filtered = contactsWithMatchingEmails == null ? null : new MatrixCursor(contactsWithMatchingEmails.getColumnNames());
        if (contactsWithMatchingEmails != null) {

            while (contactsWithMatchingEmails.moveToNext()) {

                // first check for cached lorlavel contacts
                LorlavelMember lorlavelMember = app.getTextPlusAPI().getCachedLorlavelMemberByLookup(contactsWithMatchingEmails.getString(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.LOOKUP_KEY)));

                if (lorlavelMember != null){
                    filtered.addRow(new Object[]{
                            contactsWithMatchingEmails.getLong(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email._ID)),
                            contactsWithMatchingEmails.getString(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.DISPLAY_NAME)),
                            contactsWithMatchingEmails.getString(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.DATA)),
                            contactsWithMatchingEmails.getString(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.DATA2)),
                            contactsWithMatchingEmails.getString(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.DATA3)),
                            contactsWithMatchingEmails.getString(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.LOOKUP_KEY))
                    });
                } else {

                    // then keep the contact only if the native address book has phone numbers for it
                    Cursor numbersForContact = app.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI,
                            null, CommonDataKinds.Phone.LOOKUP_KEY + " = ? ", new String[]{contactsWithMatchingEmails.getString(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.LOOKUP_KEY))}, null);

                    // Keeps the row when the phone query for the same lookup key returns at least
                    // one row. For example, a contact with an email but no phone entries is
                    // dropped.
                    if ((numbersForContact != null) && (numbersForContact.getCount() > 0)) {
                        filtered.addRow(new Object[]{
                                contactsWithMatchingEmails.getLong(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email._ID)),
                                contactsWithMatchingEmails.getString(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.DISPLAY_NAME)),
                                contactsWithMatchingEmails.getString(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.DATA)),
                                contactsWithMatchingEmails.getInt(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.DATA2)),
                                contactsWithMatchingEmails.getString(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.DATA3)),
                                contactsWithMatchingEmails.getString(contactsWithMatchingEmails.getColumnIndex(CommonDataKinds.Email.LOOKUP_KEY))
                        });
                    }
                    // The phone cursor is closed whether or not the row was kept, so one cursor is
                    // opened and closed for each email row that has no cached member.
                    if (numbersForContact != null) {
                        numbersForContact.close();
                    }

                }
            }
            // The base cursor has been read to the end and is closed here, so the caller only ever
            // sees the filtered copy.
            contactsWithMatchingEmails.close();
        }

        return filtered;
    }

    @Override
    Cursor runQueryByPartialPhoneNumber(String numberLookupString) {
        Cursor contactsWithMatchingPhoneNumber = super.runQueryByPartialPhoneNumber(numberLookupString);
        MatrixCursor filtered = contactsWithMatchingPhoneNumber == null ? null : new MatrixCursor(contactsWithMatchingPhoneNumber.getColumnNames());
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // This uses getCountryCode, while the name search uses getAddressBookCountryCode, so the
        // same stored number can be read under different default regions in the two searches.
        String countryCode = app.getUserPrefs().getCountryCode();

        if (contactsWithMatchingPhoneNumber != null) {

            while (contactsWithMatchingPhoneNumber.moveToNext()) {
                // keep only numbers that parse as valid
                String phoneDataRawValue = contactsWithMatchingPhoneNumber.getString(contactsWithMatchingPhoneNumber.getColumnIndex(CommonDataKinds.Phone.DATA));
                Phonenumber.PhoneNumber number = PhoneUtils.parsePhoneNumber(phoneDataRawValue, countryCode);


                // A null result means the raw value did not parse. isValidNumber also rejects
                // numbers that parse but are incomplete or impossible for their region.
                if (number != null && phoneUtil.isValidNumber(number)) {
                    filtered.addRow(new Object[]{
                            contactsWithMatchingPhoneNumber.getLong(contactsWithMatchingPhoneNumber.getColumnIndex(CommonDataKinds.Phone._ID)),
                            contactsWithMatchingPhoneNumber.getString(contactsWithMatchingPhoneNumber.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)),
                            contactsWithMatchingPhoneNumber.getString(contactsWithMatchingPhoneNumber.getColumnIndex(CommonDataKinds.Phone.DATA)),
                            contactsWithMatchingPhoneNumber.getInt(contactsWithMatchingPhoneNumber.getColumnIndex(CommonDataKinds.Phone.TYPE)),
                            contactsWithMatchingPhoneNumber.getString(contactsWithMatchingPhoneNumber.getColumnIndex(CommonDataKinds.Phone.LABEL)),
                            contactsWithMatchingPhoneNumber.getString(contactsWithMatchingPhoneNumber.getColumnIndex(CommonDataKinds.Phone.LOOKUP_KEY))
                    });
                }
            }
            contactsWithMatchingPhoneNumber.close();
        }

        return filtered;
    }
    @Override
    Cursor runQueryByPartialName(String partialNameString) {
        // Stays null if the name query returns null or finds no rows, and the method then returns
        // null.
        ArrayList<Cursor> contactsWithMatchingName = null;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String defaultRegion = app.getUserPrefs().getAddressBookCountryCode();

        // Matches names through the filter URI with the encoded partial name, and selects only
        // contacts whose HAS_PHONE_NUMBER is greater than 0. On Kindle Fire the visible-group
        // condition is left out, and the argument array has one value instead of two to match the
        // number of placeholders.
        Cursor contactsWithPartialName = app.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(partialNameString)),
                new String[]{ContactsContract.Contacts._ID},
                BaseApp.isKindleFire() ? (ContactsContract.Contacts.HAS_PHONE_NUMBER + ">?") : (ContactsContract.Contacts.HAS_PHONE_NUMBER + ">? AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?"),
                BaseApp.isKindleFire() ? new String[]{"0"} : new String[]{"0", "1"},
                null);

        if (contactsWithPartialName != null) {
            try {
                // The cursor is positioned with moveToFirst and then walked with moveToNext at the
                // end of each pass until isAfterLast.
                if (contactsWithPartialName.moveToFirst()) {

                    int idIndex = contactsWithPartialName.getColumnIndex(ContactsContract.Contacts._ID);

                    contactsWithMatchingName = new ArrayList<Cursor>();
                    while (!contactsWithPartialName.isAfterLast()) {

                        String id = contactsWithPartialName.getString(idIndex);

                        String[] projection = new String[]{
                                CommonDataKinds.Phone._ID,
                                CommonDataKinds.Phone.DISPLAY_NAME,
                                CommonDataKinds.Phone.DATA,
                                CommonDataKinds.Phone.TYPE,
                                CommonDataKinds.Phone.LABEL,
                                CommonDataKinds.Phone.LOOKUP_KEY
                        };
                        // The _ID value read from the provider is put straight into the selection,
                        // which picks every phone row of that contact.
                        Cursor phoneNumberCursor = app.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, projection, CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);


                        if (phoneNumberCursor != null) {
                            // A cursor is added for each contact even when none of its numbers are
                            // valid. The list can therefore be empty only when every phone query
                            // returned null.
                            MatrixCursor cursor = new MatrixCursor(phoneNumberCursor.getColumnNames());

                            while (phoneNumberCursor.moveToNext()) {
                                String phoneDataRawValue = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(CommonDataKinds.Phone.DATA));
                                Phonenumber.PhoneNumber number = PhoneUtils.parsePhoneNumber(phoneDataRawValue, defaultRegion);

                                if (number != null && phoneUtil.isValidNumber(number)) {
                                    cursor.addRow(new Object[]{
                                            phoneNumberCursor.getLong(phoneNumberCursor.getColumnIndex(CommonDataKinds.Phone._ID)),
                                            phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)),
                                            phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(CommonDataKinds.Phone.DATA)),
                                            phoneNumberCursor.getInt(phoneNumberCursor.getColumnIndex(CommonDataKinds.Phone.TYPE)),
                                            phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(CommonDataKinds.Phone.LABEL)),
                                            phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(CommonDataKinds.Phone.LOOKUP_KEY))
                                    });
                                }
                            }
                            phoneNumberCursor.close();
                            contactsWithMatchingName.add(cursor);
                        }
                        contactsWithPartialName.moveToNext();
                    }
                }

            } finally {
                // The name cursor is closed even if a query inside the loop throws. Each phone
                // cursor is closed once its rows have been copied.
                contactsWithPartialName.close();
            }
        }

        // With no cursors the result is null, with one cursor it is returned as is, and with
        // several they are wrapped in a MergeCursor. For example, three matching contacts give a
        // MergeCursor over three cursors in contact order, and any of them may be empty.
        Cursor combinedCursores = null;
        if (contactsWithMatchingName != null) {
            if (contactsWithMatchingName.size() == 0) {
                combinedCursores = null;
            } else if (contactsWithMatchingName.size() == 1) {
                combinedCursores = contactsWithMatchingName.get(0);
            } else {
                Cursor[] cursorArray = contactsWithMatchingName.toArray(new Cursor[contactsWithMatchingName.size()]);
                combinedCursores = new MergeCursor(cursorArray);
            }
        }

        return combinedCursores;
    }



}
