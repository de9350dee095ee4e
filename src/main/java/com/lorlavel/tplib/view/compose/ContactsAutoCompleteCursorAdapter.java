package com.lorlavel.tplib.view.compose;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.AbstractRecipient;
import com.lorlavel.tplib.model.ChatMember;
import com.lorlavel.tplib.util.PhoneUtils;

/**
 * Suggestions for the compose recipients box, filtered by the app's contacts: address book phones
 * and emails, and members. Each row is read by position: 1 the name, 2 the number, email or
 * username, 3 the phone or email type, or "textPlus" for a member, 4 a member's avatar URL.
 */
public class ContactsAutoCompleteCursorAdapter extends CursorAdapter {

    private final BaseApp app;
    private final LayoutInflater inflater;

    public ContactsAutoCompleteCursorAdapter(Context context, BaseApp app) {
        super(context, null, 0);
        this.app = app;
        this.inflater = LayoutInflater.from(context);
        setFilterQueryProvider(app.getContacts());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.contacts_autocomplete_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String name = cursor.getString(1);
        String address = cursor.getString(2);
        String type = cursor.getString(3);

        String detail;
        if (AbstractRecipient.TYPE_TEXTPLUS.equals(type)) {
            detail = address;
        } else if (EmailAddress.isValid(address)) {
            detail = Email.getTypeLabel(context.getResources(), cursor.getInt(3), cursor.getString(4)) + " " + address;
        } else {
            detail = Phone.getTypeLabel(context.getResources(), cursor.getInt(3), cursor.getString(4)) + " " + address;
        }

        ((TextView) view.findViewById(R.id.autocomplete_name)).setText(TextUtils.isEmpty(name) ? address : name);
        ((TextView) view.findViewById(R.id.autocomplete_address)).setText(detail);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(2);
    }

    /**
     * The first suggestion as a member: a username for a member row, else a phone number. Null
     * when there is no suggestion.
     */
    public ChatMember getFirstMember() {
        Cursor cursor = getCursor();
        ChatMember member = null;
        if (cursor != null && cursor.moveToFirst()) {
            String address = cursor.getString(2);
            member = new ChatMember();
            member.setNickname(cursor.getString(1));
            if (AbstractRecipient.TYPE_TEXTPLUS.equals(cursor.getString(3))) {
                member.setUsername(Username.parse(address, true));
                member.setAvatarURL(cursor.getString(4));
            } else {
                member.setPhone(PhoneUtils.parsePhoneNumber(address, app.getUserPrefs().getAddressBookCountryCode()));
            }
        }
        return member;
    }
}
