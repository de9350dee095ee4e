/*
 * Adjusts the Honeycomb helper for Ice Cream Sandwich: it changes the sub-screen display options
 * and the themed context used to inflate the refresh spinner.
 */
package com.lorlavel.tplib.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityHelperICS extends ActivityHelperHoneycomb {

    protected ActivityHelperICS(Activity activity) {
        super(activity);
    }

    @Override
    public void setupSubActivity() {
        super.setupSubActivity();
        if (mActivity.getActionBar() != null) {
            // Runs after the Honeycomb options and also clears the home icon, so only the up arrow
            // stays.
            mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP
                            | ActionBar.DISPLAY_SHOW_HOME
                            | ActionBar.DISPLAY_USE_LOGO);
        }
    }

    @Override
    protected Context getActionBarThemedContext() {
    	// The spinner inflated in setRefreshActionButtonCompatState then takes the action bar's
    	// theme rather than the activity's.
    	return mActivity.getActionBar().getThemedContext();
    }
}
