/*
 * Groups API-level checks used across the library: version tests, a test of whether this package
 * is the default SMS app, and an enum whose entries hold one value for older releases and one for
 * newer ones. Each enum getter compares the running SDK level against its entry's level to choose
 * between them.
 */
package com.lorlavel.tplib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Telephony;

/**
 * The KitKat-only Telephony call in isDefaultSmsApp is guarded by hasKitKat at run time, which
 * lint cannot see.
 */
@SuppressLint("NewApi")
public class AndroidUtil {
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * From KitKat on, only the default messaging app may write messages; before it every app may.
     */
    public static boolean isDefaultSmsApp(Context context) {
        if (hasKitKat()) {
            // If no default SMS app is set, the returned package is null and equals gives false.
            return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
        }
        return true;
    }

    public static void setDefaultSmsApp(Activity activity, int requestCode) {
        if (hasKitKat()) {
        }
    }

    public static enum Constants {
        WIFI_SLEEP_POLICY(Build.VERSION_CODES.JELLY_BEAN_MR1,
                -1,
                -1,
                "wifi_sleep_policy",
                "wifi_sleep_policy"),
        WIFI_SLEEP_POLICY_DEFAULT(Build.VERSION_CODES.JELLY_BEAN_MR1,
                0,
                0,
                null,
                null),
        WIFI_SLEEP_POLICY_NEVER(Build.VERSION_CODES.JELLY_BEAN_MR1,
                2,
                2,
                null,
                null);

        private final String newConstantAsStr;
        private final String oldConstantAsStr;
        private final int newConstantAsInt;
        private final int oldConstantAsInt;
        private final int androidVersionCode;

        private Constants(int androidVersionCode,
                          int oldConstantAsInt,
                          int newConstantAsInt,
                          String oldConstantAsStr,
                          String newConstantAsStr) {
            this.androidVersionCode = androidVersionCode;
            this.oldConstantAsInt = oldConstantAsInt;
            this.newConstantAsInt = newConstantAsInt;
            this.oldConstantAsStr = oldConstantAsStr;
            this.newConstantAsStr = newConstantAsStr;
        }

        /**
         * At or above androidVersionCode the new value is returned, and below it the old one.
         * WIFI_SLEEP_POLICY gives the same key string either way, and the DEFAULT and NEVER
         * entries hold equal ints on both sides.
         */
        public int getInt() {
            return Build.VERSION.SDK_INT >= androidVersionCode
                    ? newConstantAsInt
                    : oldConstantAsInt;
        }

        public String getStr() {
            return Build.VERSION.SDK_INT >= androidVersionCode
                    ? newConstantAsStr
                    : oldConstantAsStr;
        }
    }
}
