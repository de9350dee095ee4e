package com.lorlavel.tplib.view.sms;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.model.SMSRecipient;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.model.sms.SMSContacts.SMSContact;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Phone contact suggestions for the SMS recipients box, filtered by {@link SMSContacts}. Each row
 * is read by position: 0 the id, 1 the contact id, 2 the name, 3 the number or email, 4 its type
 * and 5 its label.
 */
public class SMSContactsAutoCompleteCursorAdapter extends CursorAdapter {

    private final BaseApp app;
    private final LayoutInflater inflater;
    private final PhoneNumberUtil phoneNumberUtil;

    public SMSContactsAutoCompleteCursorAdapter(Context context, BaseApp app) {
        super(context, null, 0);
        this.app = app;
        this.inflater = LayoutInflater.from(context);
        this.phoneNumberUtil = PhoneNumberUtil.getInstance();
        setFilterQueryProvider(app.getSMSContacts());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.contacts_autocomplete_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SMSContact contact = getContactFromCursor(cursor);
        ((TextView) view.findViewById(R.id.autocomplete_name)).setText(contact.getName());
        ((TextView) view.findViewById(R.id.autocomplete_address)).setText(getLabel(context, contact) + " " + contact.getAddress());
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(3);
    }

    /**
     * The first suggestion as a recipient; null when there is none or it is neither a phone
     * number nor an email.
     */
    public SMSRecipient getFirstRecipient() {
        Cursor cursor = getCursor();
        return cursor != null && cursor.moveToFirst() ? getRecipientFromCursor(app, phoneNumberUtil, cursor) : null;
    }

    public static SMSRecipient getRecipientFromCursor(BaseApp app, PhoneNumberUtil phoneNumberUtil, Cursor cursor) {
        return getRecipientFromSMSContact(app, phoneNumberUtil, getContactFromCursor(cursor));
    }

    /**
     * An email address gives an email recipient and anything that parses as a phone number a
     * phone recipient, typed by the contact's label; anything else gives null.
     */
    public static SMSRecipient getRecipientFromSMSContact(BaseApp app, PhoneNumberUtil phoneNumberUtil, SMSContact contact) {
        SMSRecipient recipient = null;
        String address = contact.getAddress();
        if (EmailAddress.isValid(address)) {
            recipient = new SMSRecipient(app, phoneNumberUtil, contact.getId(), contact.getName(), null, address.trim(), getLabel(app, contact));
        } else if (PhoneUtils.parsePhoneNumber(phoneNumberUtil, address, app.getUserPrefs().getAddressBookCountryCode()) != null) {
            recipient = new SMSRecipient(app, phoneNumberUtil, contact.getId(), contact.getName(), address, getLabel(app, contact));
        }
        return recipient;
    }

    private static SMSContact getContactFromCursor(Cursor cursor) {
        return new SMSContact(cursor.getLong(1), null, cursor.getInt(4), cursor.getString(5), cursor.getString(3), cursor.getString(2));
    }

    private static String getLabel(Context context, SMSContact contact) {
        return EmailAddress.isValid(contact.getAddress())
                ? String.valueOf(Email.getTypeLabel(context.getResources(), contact.getType(), contact.getLabel()))
                : contact.getLabel(context);
    }
}
