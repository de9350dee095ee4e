package com.lorlavel.textplusgold;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Test-side fake of the phone's contacts provider, which Robolectric lacks: an address book of
 * people with a name and a mobile number (empty until add()), and no owner profile. Any Uri lists
 * them all; a filter Uri those whose number ends in the filter's last ten digits or whose name
 * starts with it; a "lookup" selection the one with that key. Columns are read by their platform
 * names.
 */
public class FakeContacts extends ContentProvider {

    private final List<String[]> contacts = new ArrayList<String[]>();

    public static FakeContacts install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        return Robolectric.buildContentProvider(FakeContacts.class).create(info).get();
    }

    public FakeContacts add(String name, String phone) {
        contacts.add(new String[] { String.valueOf(contacts.size() + 1), name, phone, "lookup-" + name.replace(' ', '-') });
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] columns = projection != null ? projection : new String[] { "_id", "display_name", "data1", "lookup" };
        MatrixCursor cursor = new MatrixCursor(columns);
        String filter = uri.getPathSegments().contains("filter") ? uri.getLastPathSegment() : null;
        for (String[] contact : contacts) {
            String digits = contact[2].replaceAll("[^0-9]", "");
            boolean match = filter == null || digits.endsWith(tail(filter.replaceAll("[^0-9]", "")))
                    || contact[1].toLowerCase(Locale.US).startsWith(filter.toLowerCase(Locale.US));
            if (selection != null && selection.contains("lookup")) {
                match &= args != null && contact[3].equals(args[0]);
            }
            if (match && !uri.getPathSegments().contains("profile")) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    String column = columns[i];
                    row[i] = column.equals("_id") || column.equals("contact_id") ? contact[0]
                            : column.equals("display_name") ? contact[1]
                            : column.equals("data1") || column.equals("number") ? contact[2]
                            : column.equals("lookup") ? contact[3]
                            : column.equals("data2") || column.equals("type") ? "2" : null;
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    private static String tail(String digits) {
        return digits.length() < 7 ? "\u0000" : digits.substring(Math.max(0, digits.length() - 10));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
