package com.lorlavel.tplib.smslib.extra;

import java.io.UnsupportedEncodingException;

/**
 * The IANA MIBenum numbers by which MMS headers and parts name their character set, and the
 * matching Java charset names.
 */
public class CharacterSets {
    public static final int ANY_CHARSET = 0x00;
    public static final int US_ASCII = 0x03;
    public static final int ISO_8859_1 = 0x04;
    public static final int UTF_8 = 0x6A;
    public static final int UTF_16 = 0x03F7;
    public static final int DEFAULT_CHARSET = UTF_8;

    private static final int[] MIBENUMS = {
            US_ASCII, ISO_8859_1, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x11, UTF_8,
            UTF_16, 0x07EA
    };
    private static final String[] MIME_NAMES = {
            "us-ascii", "iso-8859-1", "iso-8859-2", "iso-8859-3", "iso-8859-4", "iso-8859-5",
            "iso-8859-6", "iso-8859-7", "iso-8859-8", "iso-8859-9", "shift_JIS", "utf-8",
            "utf-16", "big5"
    };

    private CharacterSets() {
    }

    /**
     * @throws UnsupportedEncodingException for a number outside the table.
     */
    public static String getMimeName(int mibEnumValue) throws UnsupportedEncodingException {
        for (int i = 0; i < MIBENUMS.length; i++) {
            if (MIBENUMS[i] == mibEnumValue) {
                return MIME_NAMES[i];
            }
        }
        throw new UnsupportedEncodingException("Unknown character set " + mibEnumValue);
    }
}
