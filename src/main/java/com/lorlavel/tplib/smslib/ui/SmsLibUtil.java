package com.lorlavel.tplib.smslib.ui;

import android.database.Cursor;
import android.text.TextUtils;

import com.lorlavel.tplib.smslib.extra.CharacterSets;
import com.lorlavel.tplib.smslib.extra.EncodedStringValue;
import com.lorlavel.tplib.smslib.extra.PduPersister;

/**
 * Helpers for showing telephony rows.
 */
public class SmsLibUtil {

    /**
     * Decodes a text column kept the MMS way (its bytes as an ISO-8859-1 string) by the charset
     * in the other column; with no charset the text is returned as it is, and empty text as "".
     */
    public static String extractEncStrFromCursor(Cursor cursor, int columnRawBytes, int columnCharset) {
        String rawBytes = cursor.getString(columnRawBytes);
        int charset = cursor.getInt(columnCharset);
        if (TextUtils.isEmpty(rawBytes)) {
            return "";
        } else if (charset == CharacterSets.ANY_CHARSET) {
            return rawBytes;
        }
        return new EncodedStringValue(charset, PduPersister.getBytes(rawBytes)).getString();
    }
}
