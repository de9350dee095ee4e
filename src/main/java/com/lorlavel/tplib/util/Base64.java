package com.lorlavel.tplib.util;

/**
 * Standard Base64 (RFC 4648 alphabet, "=" padding, no line breaks), through android.util.Base64.
 */
public class Base64 {

    public static String encodeBase64String(byte[] data) {
        return data == null ? null : android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String data) {
        return data == null ? null : android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
