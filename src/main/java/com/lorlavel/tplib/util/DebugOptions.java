/*
 * Compile-time switches for logging and test behaviour, plus a debug logger and a simple
 * millisecond timer. Because the flags are static final booleans, code guarded by them is compiled
 * out while they are false. startBenchmark and endBenchmark are meant to be called as a pair, with
 * the start value passed back in along with a label.
 */
package com.lorlavel.tplib.util;

import android.os.Build;
import android.util.Log;

import com.lorlavel.tplib.BaseApp;

public class DebugOptions {
    public static final boolean DEBUG_LOG = false;

    public static final boolean BENCHMARK_LOG = false;

    public static long startBenchmark() {
        long startTime = 0;

        if (BENCHMARK_LOG) {
            startTime = System.currentTimeMillis();
        }

        // Returns 0 when benchmarking is off; endBenchmark then logs nothing, so the 0 is never
        // used.
        return startTime;
    }

    public static void endBenchmark(long startTime, String label) {
        if (BENCHMARK_LOG) {
            // Elapsed time is the wall-clock difference in milliseconds since the value returned
            // by startBenchmark.
            DebugOptions.zlog("Benchmark[" + label + "]: " + (System.currentTimeMillis() - startTime) + "ms");
        }
    }

    public static final boolean CACHE_LOG = false;
    
    public static final boolean FILE_CACHE_LOG = false;
    
    public static final boolean ANALYTICS_LOG = false;

    public static final boolean DISABLE_ANALYTICS = false;
    
    public static final boolean APPBOY_LOG = false;

    public static final boolean BACKGROUND_LOG = false;
    
    public static final boolean ACTIVITY_LOG = false;
    
    public static final boolean GCM_LOG = false;
    
    public static final boolean SMS_LOG = false;

    public static final boolean MEDIA_LOG = false;

    public static final boolean VOICE_LOG = false;
    
    public static final boolean FORCE_TPTN = false;
    
    public static final boolean AD_LOG = false;
    public static final boolean GOOGLE_ADSENSE_TESTING = false;
    
    public static final boolean TEST_NO_NETWORK_CONNECT = false;
    
    public static final boolean BILLING_LOG = false;

    public static final boolean SERVER_DEBUG_OPTIONS = false;

    public static final boolean HTTP_LOG = false;

    public static final boolean HTTP_LOG_REQUESTS = false;

    public static void zlog(String msg) {
        if (DEBUG_LOG) {
            // All debug output goes through the single tag "zlog".
            Log.d("zlog", msg);
        }
    }
    
    public static void printDeviceInfo() {
        // The string arguments, including the telephony lookup, are built before zlog checks
        // DEBUG_LOG, so this work runs even when logging is off.
        zlog("Device ID:" + BaseApp.getBaseApplication().getTelephonyManager().getDeviceId());
        zlog("ID:" + Build.ID);
        zlog("DISPLAY:" + Build.DISPLAY);
        zlog("PRODUCT:" + Build.PRODUCT);
        zlog("DEVICE:" + Build.DEVICE);
        zlog("BOARD:" + Build.BOARD);
        zlog("CPU_ABI:" + Build.CPU_ABI);
        zlog("MANUFACTURER:" + Build.MANUFACTURER);
        zlog("BRAND:" + Build.BRAND);
        zlog("MODEL:" + Build.MODEL);
        zlog("TYPE:" + Build.TYPE);
        zlog("TAGS:" + Build.TAGS);
        zlog("FINGERPRINT:" + Build.FINGERPRINT);
        zlog("TIME:" + Build.TIME);
        zlog("USER:" + Build.USER);
        zlog("HOST:" + Build.HOST);
    }
}
