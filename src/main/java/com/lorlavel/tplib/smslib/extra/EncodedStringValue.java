package com.lorlavel.tplib.smslib.extra;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A header text (address, subject) as the bytes it travels in, together with their character
 * set.
 */
public class EncodedStringValue {
    private final int mCharacterSet;
    private final byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        if (data == null) {
            throw new NullPointerException("EncodedStringValue: Text-string is null.");
        }
        mCharacterSet = charset;
        mData = data;
    }

    public EncodedStringValue(byte[] data) {
        this(CharacterSets.DEFAULT_CHARSET, data);
    }

    public EncodedStringValue(String data) {
        this(CharacterSets.UTF_8, PduPersister.getBytes(data, "utf-8"));
    }

    public int getCharacterSet() {
        return mCharacterSet;
    }

    public byte[] getTextString() {
        return mData;
    }

    /**
     * Decodes the bytes by their character set; an unknown set falls back to ISO-8859-1, which
     * keeps every byte.
     */
    public String getString() {
        if (mCharacterSet != CharacterSets.ANY_CHARSET) {
            try {
                return new String(mData, CharacterSets.getMimeName(mCharacterSet));
            } catch (UnsupportedEncodingException e) {
                // decoded below
            }
        }
        return PduPersister.toIsoString(mData);
    }

    /**
     * Splits a ";"-separated list into one value each, leaving out empty entries. Returns null
     * when nothing is left.
     */
    public static EncodedStringValue[] extract(String src) {
        String[] values = src.split(";");
        ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
        for (String value : values) {
            if (value.length() > 0) {
                list.add(new EncodedStringValue(value));
            }
        }
        return list.isEmpty() ? null : list.toArray(new EncodedStringValue[list.size()]);
    }

    /**
     * Returns null for an empty array.
     */
    public static EncodedStringValue[] encodeStrings(String[] array) {
        if (array.length == 0) {
            return null;
        }
        EncodedStringValue[] values = new EncodedStringValue[array.length];
        for (int i = 0; i < array.length; i++) {
            values[i] = new EncodedStringValue(array[i]);
        }
        return values;
    }
}
