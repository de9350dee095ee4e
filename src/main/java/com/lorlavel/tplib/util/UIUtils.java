package com.lorlavel.tplib.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class UIUtils {
    public static final String TAG = "UIUtils";

    public static boolean isJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
    
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    
    public static boolean isICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Calculates whether we're running on a Honeycomb tablet, given a
     * {@link BaseApp}.
     * 
     * @param app The application
     * @return true if this is a Honeycomb or later tablet device
     */
    public static boolean isHoneycombTablet(BaseApp app) {
        return isHoneycomb() && isTablet(app);
    }

    /**
     * Calculates whether we're running on a tablet, given a {@link BaseApp}.
     * 
     * @return true if this is a tablet device
     */
    public static boolean isTablet(BaseApp app) {
        int tabletSw = app.getResources().getDimensionPixelSize(R.dimen.tablet_sw);
        // Java binds && tighter than ||, so this is true for any phablet, and otherwise only when
        // the screen layout is at least large and both sides reach the tablet_sw dimension.
        return ((Configuration.SCREENLAYOUT_SIZE_MASK & app.getResources().getConfiguration().screenLayout) >= Configuration.SCREENLAYOUT_SIZE_LARGE) &&
               (app.getDeviceWidth() >= tabletSw && app.getDeviceHeight() >= tabletSw) || isPhablet(app);
    }


    /**
     * Calculates whether we're running on a phablet, given a {@link BaseApp}.
     *
     * @param app The application
     * @return true if this is a phablet
     */
    public static boolean isPhablet(BaseApp app) {
        // Same layout check as isTablet, but true when either side falls below tablet_sw, unless
        // BaseApp.isKindleFire() reports true.
        int tabletSw = app.getResources().getDimensionPixelSize(R.dimen.tablet_sw);
        return ((Configuration.SCREENLAYOUT_SIZE_MASK & app.getResources().getConfiguration().screenLayout) >= Configuration.SCREENLAYOUT_SIZE_LARGE) &&
               (app.getDeviceWidth() < tabletSw || app.getDeviceHeight() < tabletSw) && !BaseApp.isKindleFire();
    }

    /**
     * Calculates whether we're running on a large-screen phone.
     *
     * @param app The application
     * @return true if this is not a tablet and the smaller screen side is at least the large phone size
     */
    public static boolean isLargePhone(BaseApp app) {
        // Compares the shorter screen side, so the answer does not change with rotation, e.g.
        // 1080x1920 against large_phone gives 1080.
        return !isTablet(app) && Math.min(app.getDeviceWidth(), app.getDeviceHeight()) >=  app.getResources().getDimensionPixelSize(R.dimen.large_phone);
    }

    /**
     * Calculates whether we're running on a Portrait layout.
     *
     * @param context {@link Context}
     * @return true if this is portrait orientation
     */
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Calculates whether we're running on a Landscape layout.
     *
     * @param context {@link Context}
     * @return true if this is landscape orientation
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Get and set the custom font for a button or textview.
     *
     * @param textViewOrButton the View to be modified, either a Button or TextView.
     * @param ctx              Context
     * @param set              set an attributeset
     * @param attributeSet     an attributeSet
     * @param fontId           fontID
     */
    public static void setCustomFont(View textViewOrButton, Context ctx, AttributeSet set, int[] attributeSet, int fontId) {
        // The TypedArray has to be recycled after use; the font name is read before the call
        // below, and recycling comes last.
        TypedArray a = ctx.obtainStyledAttributes(set, attributeSet);
        String customFont = a.getString(fontId);
        setCustomFont(textViewOrButton, ctx, customFont);
        a.recycle();
    }

    /**
     * Returns false for a null or empty asset name, and also when loading or applying the font
     * throws; the error is logged, never rethrown.
     */
    public static boolean setCustomFont(View textViewOrButton, Context ctx, String asset) {
        boolean result = false;
        if(!TextUtils.isEmpty(asset)) {
            try {
                Typeface tf = getFont(ctx, asset);
                // Any view that is not a TextView is cast to Button, so another view type throws
                // ClassCastException, which the catch below logs.
                if (textViewOrButton instanceof TextView) {
                    ((TextView)textViewOrButton).setTypeface(tf);
                } else {
                    ((Button)textViewOrButton).setTypeface(tf);
                }

                result = true;
            } catch (Exception e) {
                Log.e(TAG, "Could not get typeface: "+asset, e);
            }
        }

        return result;
    }

    /**
     * Keyed by asset file name; soft references let the typefaces be reclaimed under memory
     * pressure, and they are then loaded again on demand.
     */
    private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<String, SoftReference<Typeface>>();

    public static Typeface getFont(Context c, String name) {
        // Locks the cache so two threads that miss together do not both build the typeface and
        // overwrite each other's entry.
        synchronized (fontCache) {
            SoftReference<Typeface> ref = fontCache.get(name);

            Typeface typeface;
            // get() is called twice, so the reference could clear between the calls; in that case
            // null is returned.
            if (ref != null && ref.get() != null) {
                typeface = ref.get();
            } else {
                // Assets are looked up under "fonts/", so "a.ttf" loads "fonts/a.ttf".
                typeface = Typeface.createFromAsset(c.getAssets(), "fonts/" + name);
                fontCache.put(name, new SoftReference<Typeface>(typeface));
            }

            return typeface;
        }
    }

    /**
     * Calls on InputMethodManager to hide keyboard
     *
     * @param context {@link Context}
     * @param windowToken the window token
     */
    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard no matter how it was shown.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }
}
