/*
 * Implements the ActivityHelper hooks with the native action bar. The faux compatibility bar is
 * hidden, menu calls go straight to the platform menu, and each setup method sets display options
 * for home, sub and tab screens. The menu passed to onCreateOptionsMenu is kept so that
 * setRefreshActionButtonCompatState can swap the refresh item's action view for a progress
 * spinner. That method therefore does nothing until the menu has been created. Several
 * compatibility hooks are empty because the platform handles them.
 */
package com.lorlavel.tplib.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorlavel.tplib.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActivityHelperHoneycomb extends ActivityHelper {
    /** Keep track of the refresh icon on the ActionBar when using the compatibility Style. */
    private Menu mOptionsMenu;
    /**
     * Inflated on the first refreshing call and reused afterwards, so repeated refresh toggles do
     * not inflate it again.
     */
    private View mRefreshIndeterminateProgressView = null;

    protected ActivityHelperHoneycomb(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setTheme();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
    }

    @Override
    public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
        // No wrapping necessary for Honeycomb, as the native options menu
        // system is used.
        return superMenuInflater;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Save a reference to the options menu for refresh icon animation.
        mOptionsMenu = menu;
        return true;
    }

    @Override
    public void invalidateOptionsMenu() {
        // No-op.
    }

    @Override
    public void removeActionBarItemsFromMenu(Menu menu) {
        // No-op.
    }

    @Override
    public void setMenuItemVisible(Menu menu, int menuItemId, boolean visible) {
        // A missing id is ignored rather than failing, here and in setShowMenuItemAsAction.
        MenuItem item = menu.findItem(menuItemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    @Override
    public void setShowMenuItemAsAction(Menu menu, int menuItemId, boolean showAsAction) {
        MenuItem item = menu.findItem(menuItemId);
        if (item != null) {
            item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public void setupHomeActivity() {
        super.setupHomeActivity();
        // Each setup method checks for an action bar first, so themes without one are left as they
        // are.
        if (mActivity.getActionBar() != null) {
        	Display display = mActivity.getWindowManager().getDefaultDisplay();
        	DisplayMetrics metrics = new DisplayMetrics();
        	display.getMetrics(metrics);
        	// On phones in landscape, hide title, home and logo
        	if (!UIUtils.isTablet(app)) {
        		if (metrics.widthPixels > metrics.heightPixels) {
        			// setDisplayOptions(options, mask) sets each masked bit to its value in
        			// options. Here options is 0, so title, home and logo are all cleared. In
        			// portrait and on tablets, home and logo are set and the title is cleared.
        			mActivity.getActionBar().setDisplayOptions(0, 
                            ActionBar.DISPLAY_SHOW_TITLE
                            | ActionBar.DISPLAY_SHOW_HOME
                            | ActionBar.DISPLAY_USE_LOGO);				
        		} else {
        			mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                            | ActionBar.DISPLAY_USE_LOGO, 
                            ActionBar.DISPLAY_SHOW_TITLE
                            | ActionBar.DISPLAY_SHOW_HOME
                            | ActionBar.DISPLAY_USE_LOGO);
        		}        		
        	} else {
        		mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_USE_LOGO, 
                    ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_USE_LOGO);
        	}			
        }
    }
    
    @Override
    public void setupSubActivity() {
        super.setupSubActivity();
        if (mActivity.getActionBar() != null) {
        	// Turns home-as-up on and the logo off, while other display bits keep what super set.
        	mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, 
                    ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_HOME_AS_UP);
        }
    }
    
    @Override
    public void setupTabActivity() {
        if (mActivity.getActionBar() != null) {
        	// Home-as-up and home are shown, and the logo is cleared.
        	mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | 
        			ActionBar.DISPLAY_SHOW_HOME, 
                    ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_HOME);
        }
    }

    @Override
    protected void setupActionBar() {
        // Hide the faux action bar - we'll use the native one instead.
    	View fauxActionBar = getActionBarCompat();
    	if (fauxActionBar != null) {
    		fauxActionBar.setVisibility(View.GONE);
    	}
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        // No-op.
    }

    @Override
    public void showRefreshProgress(boolean animate) {
    	// Asks the activity to rebuild its options menu. This is the Activity method, not the
    	// helper's no-op invalidateOptionsMenu above.
    	mActivity.invalidateOptionsMenu();
    }

    @Override
    public void setRefreshActionButtonCompatState(boolean refreshing) {
        // On Honeycomb, we can just set the state of the refresh menu item directly.
        if (mOptionsMenu != null) {
            final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    if (mRefreshIndeterminateProgressView == null) {
                        LayoutInflater inflater = (LayoutInflater) getActionBarThemedContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        mRefreshIndeterminateProgressView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
                    }
                    // Showing the item always as an action keeps the spinner on the bar. Clearing
                    // the action view in the else branch brings the item's icon back.
                    refreshItem.setActionView(mRefreshIndeterminateProgressView);
                    refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    protected Context getActionBarThemedContext() {
        return mActivity;
    }

    @Override
    public int getActionBarHeight() {
        // Unlike the setup methods, this does not check for a null action bar. A height of 0, as
        // before the bar has been laid out, falls back to the default dimension.
        int height = mActivity.getActionBar().getHeight();
        if (height <= 0) {
            height = mActivity.getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
        }
        return height;
    }

    @Override
    public void setCustomActionBarView(final View view) {
        // The one-argument form replaces every display option, leaving only custom view and title
        // on. The title is then set to a single space so the title area shows no text next to the
        // custom view.
        mActivity.getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM
                        | ActionBar.DISPLAY_SHOW_TITLE);
        mActivity.getActionBar().setCustomView(view);
        mActivity.getActionBar().setTitle(" ");
        mActivity.getActionBar().setDisplayShowTitleEnabled(true);
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
