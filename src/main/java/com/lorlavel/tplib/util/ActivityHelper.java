/*
 * Gives older Android versions a home-made action bar inside a custom window title, applies the
 * user's chosen colour theme, and builds navigation, offer and share intents. An activity calls
 * onCreate before its content is set, which picks the theme and requests the custom title, and
 * then onPostCreate, which installs the bar layout, adds the logo, title or tabs, and then adds
 * one button for each menu item whose id is in actionBarItems. That set is filled while menus are
 * inflated through WrappedMenuInflater, which reads showAsAction from the menu XML, or by
 * setShowMenuItemAsAction. The same set decides which items onCreateOptionsMenu hides and which
 * views invalidateOptionsMenu removes and rebuilds. The static helpers build home, dial and share
 * intents and open an offer wall, and they need no helper instance.
 */
package com.lorlavel.tplib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.AdInfo;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.BasePreferenceActivity;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.lorlavel.tplib.view.home.BaseHomeTabActivity;
import com.lorlavel.tplib.view.search.BasePeopleSearchActivity;
import com.lorlavel.tplib.view.startup.BaseInitLandingActivity;
import com.lorlavel.tplib.widget.CheatSheet;
import com.lorlavel.tplib.widget.ScrollableTabWidget;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements a compatibility action bar in a custom title bar, applies the
 * user's selected theme and provides common navigation helpers.
 */
public class ActivityHelper {

	/**
	 * Extra keys shared with other screens; INTENT_SET_TAB carries a HomeTabTag tag string and
	 * INTENT_DIAL_NUMBER a number for the dialer, both written by getHomeIntent.
	 */
	public static final String TRANSFER_PHONE_EXTRA = "transfer_phone_extra";
	public static final String VERIFY_PHONE_EXTRA = "verify_phone_extra";
	public static final String INTENT_SET_TAB = "setTab";
	public static final String INTENT_DIAL_NUMBER = "dialNumber";
	private static final boolean HIDE_LOGO_ON_LANDSCAPE = true;
	
    /**
     * Context menu item ids numbered 1 to 17 with no repeats; a new entry needs a value not used
     * here so menu handlers can tell the items apart.
     */
    public static final  int CONTEXT_MENU_VIEW_SMS_THREAD = 1;
    public static final  int CONTEXT_MENU_DELETE_SMS_THREAD = 2;
    public static final  int CONTEXT_MENU_VIEW_CONVO = 3;
    public static final  int CONTEXT_MENU_LEAVE_CONVO = 4;
    public static final  int CONTEXT_MENU_DELETE_CONVO = 5;
    public static final  int CONTEXT_MENU_DECLINE_INVITE = 6;
    public static final  int CONTEXT_MENU_VIEW_SMS_THREAD_COMBINED= 7;
    public static final  int CONTEXT_MENU_DELETE_SMS_THREAD_COMBINED = 8;
    public static final int CONTEXT_MENU_VIEW_COMMUNITY = 9;
    public static final int CONTEXT_MENU_VIEW_COMMUNITY_INFO = 10;
    public static final int CONTEXT_MENU_VIEW_COMMUNITY_OPTIONS = 11;
    public static final int CONTEXT_MENU_VIEW_COMMUNITY_INVITATION = 12;
    public static final int CONTEXT_MENU_LEAVE_COMMUNITY = 13;
    public static final int CONTEXT_MENU_DELETE_COMMUNITY = 14;
    public static final int CONTEXT_MENU_DECLINE_COMMUNITY = 15;
    public static final int CONTEXT_MENU_DELETE_CALL_LOG_THREAD = 16;
    public static final int CONTEXT_MENU_DELETE_CALL_LOG = 17;
    
	/**
	 * Activity this helper serves; every view lookup, theme change and menu callback goes through
	 * it.
	 */
	protected Activity mActivity;
	/**
	 * When true, onCreate requests a custom title and onPostCreate builds the bar in it; set it
	 * with setHasTitle before onCreate runs.
	 */
	private boolean mHasTitle;
	/**
	 * Chooses the tab layout in setupActionBar; it only has an effect if it is set before
	 * onPostCreate.
	 */
	private boolean mHasTabs;
	/**
	 * Set once the bar has been built, so invalidateOptionsMenu only re-adds buttons to a bar that
	 * exists.
	 */
	private boolean mActionBarCreated;
	protected BaseApp app;
	/**
	 * Menu item ids shown as bar buttons instead of in the options menu; the set only grows during
	 * inflation and shrinks only through setShowMenuItemAsAction.
	 */
	protected HashSet<Integer> actionBarItems;
	/**
	 * Theme resource id resolved by setTheme; checkTheme compares it with the current preference.
	 * It stays 0 until setTheme reads the manifest.
	 */
	private int currentTheme;
	/**
	 * Android resource namespace and attribute names read from each item tag of a menu XML in
	 * loadActionBarMetadata.
	 */
	private static final String MENU_RES_NAMESPACE = "http://schemas.android.com/apk/res/android";
	private static final String MENU_ATTR_ID = "id";
	private static final String MENU_ATTR_SHOW_AS_ACTION = "showAsAction";
	private static final String MENU_ATTR_VISIBLE = "visible";

	
	/**
	 * Callbacks for the home screen: setTabBadge shows a count on one HomeTabTag tab, and
	 * initTabBadges sets up all badges.
	 */
	public interface HomeClass {
		public void setTabBadge(HomeTabTag tab, long number);
		public void initTabBadges();
	}    	

	/**
	 * Factory method for creating {@link ActivityHelper} objects for a
	 * given activity. Depending on which device the app is running, an ICS,
	 * Honeycomb or basic helper will be returned.
	 */
	public static ActivityHelper createInstance(Activity activity) {
		// Returns the ICS subclass when UIUtils reports ICS, else the Honeycomb subclass when it
		// reports Honeycomb, else this base class.
		return UIUtils.isICS() ?
				new ActivityHelperICS(activity) :
				UIUtils.isHoneycomb() ? 
				new ActivityHelperHoneycomb(activity) : 
				new ActivityHelper(activity);
	}

	/**
	 * Creates an empty action item set and defaults to having a title, so the custom title bar is
	 * used unless setHasTitle(false) is called first.
	 */
	protected ActivityHelper(Activity activity) {
		actionBarItems = new HashSet<Integer>();
		mActivity = activity;
		app = (BaseApp)BaseApp.getBaseApplication();
		mHasTitle = true;
	}

	/**
	 * Returns a {@link MenuInflater} that also reads the action bar metadata
	 * of the inflated menus. Visible items with {@code android:showAsAction}
	 * set to ifRoom or always are shown in the compatibility action bar.
	 */
	public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
		// Each call wraps the activity's own inflater, so every menu it inflates also records its
		// showAsAction items in actionBarItems.
		return new WrappedMenuInflater(mActivity, superMenuInflater);
	}

	public void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before any view is inflated, and the window feature must be
		// requested before content is set, so onCreate has to run before setContentView.
		setTheme();
		if(mHasTitle) mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/**
	 * Reads the theme declared for this activity in the manifest and swaps it for the light or
	 * black version that the user preference names. Example: Theme_Green_Dialog with the light
	 * preference becomes Theme_Green_Light_Dialog. Themes not in the list, and the login theme on
	 * the landing activity, keep their manifest value. The dark preference matches neither branch,
	 * so the manifest theme stays.
	 */
	public void setTheme() {
		try {
			ActivityInfo info = mActivity.getPackageManager().getActivityInfo(mActivity.getComponentName(), 0);
			currentTheme = info.theme;

			// Both branches call mActivity.setTheme even when no mapping matched, which re-applies
			// the manifest theme.
			if (mActivity.getString(R.string.theme_light).equals(app.getUserPrefs().getTheme())) {
				if (currentTheme == R.style.Theme_Green) {
					currentTheme = R.style.Theme_Green_Light;
				} else if (currentTheme == R.style.Theme_Green_NoTitleBar) {
					currentTheme = R.style.Theme_Green_Light_NoTitleBar;
				} else if (currentTheme == R.style.Theme_Green_NoTitleBar_Login) {
					if (!(mActivity instanceof BaseInitLandingActivity)) {
						currentTheme = R.style.Theme_Green_Light_NoTitleBar_Login;
					}
				} else if (currentTheme == R.style.Theme_Green_Registration) {
					currentTheme = R.style.Theme_Green_Light_Registration;
				} else if (currentTheme == R.style.Theme_Green_Translucent) {
					currentTheme = R.style.Theme_Green_Light_Translucent;
				} else if (currentTheme == R.style.Theme_Green_Wallpaper) {
					currentTheme = R.style.Theme_Green_Light_Wallpaper;
				} else if (currentTheme == R.style.Theme_Green_Wallpaper_NoTitleBar) {
					currentTheme = R.style.Theme_Green_Light_Wallpaper_NoTitleBar;
				} else if (currentTheme == R.style.Theme_Green_Dialog) {
					currentTheme = R.style.Theme_Green_Light_Dialog;
				} else if (currentTheme == R.style.Theme_Green_Dialog_NoDim) {
					currentTheme = R.style.Theme_Green_Light_Dialog_NoDim;
				} else if (currentTheme == R.style.Theme_Green_Dialog_Overlay) {
					currentTheme = R.style.Theme_Green_Light_Dialog_Overlay;
				} else if (currentTheme == R.style.Theme_Green_Dialog_Overlay_Communities) {
					currentTheme = R.style.Theme_Green_Light_Dialog_Overlay_Communities;
				} else if (currentTheme == R.style.Theme_Green_Dialog_Overlay_Compose) {
					currentTheme = R.style.Theme_Green_Light_Dialog_Overlay_Compose;
				} else if (currentTheme == R.style.Theme_Green_QuickReply) {
					currentTheme = R.style.Theme_Green_Light_QuickReply;
				}
				mActivity.setTheme(currentTheme);
			}
			
			// This check is independent of the light one; only one of the two can match, unless
			// both resource strings are equal.
			if (mActivity.getString(R.string.theme_black).equals(app.getUserPrefs().getTheme())) {
				if (currentTheme == R.style.Theme_Green) {
					currentTheme = R.style.Theme_Black;
				} else if (currentTheme == R.style.Theme_Green_NoTitleBar) {
					currentTheme = R.style.Theme_Black_NoTitleBar;
				} else if (currentTheme == R.style.Theme_Green_NoTitleBar_Login) {
					if (!(mActivity instanceof BaseInitLandingActivity)) {
						currentTheme = R.style.Theme_Black_NoTitleBar_Login;
					}
				} else if (currentTheme == R.style.Theme_Green_Registration) {
					currentTheme = R.style.Theme_Black_Registration;
				} else if (currentTheme == R.style.Theme_Green_Translucent) {
					currentTheme = R.style.Theme_Black_Translucent;
				} else if (currentTheme == R.style.Theme_Green_Wallpaper) {
					currentTheme = R.style.Theme_Black_Wallpaper;
				} else if (currentTheme == R.style.Theme_Green_Wallpaper_NoTitleBar) {
					currentTheme = R.style.Theme_Black_Wallpaper_NoTitleBar;
				} else if (currentTheme == R.style.Theme_Green_Dialog) {
					currentTheme = R.style.Theme_Black_Dialog;
				} else if (currentTheme == R.style.Theme_Green_Dialog_NoDim) {
					currentTheme = R.style.Theme_Black_Dialog_NoDim;
				} else if (currentTheme == R.style.Theme_Green_Dialog_Overlay) {
					currentTheme = R.style.Theme_Black_Dialog_Overlay;
				} else if (currentTheme == R.style.Theme_Green_Dialog_Overlay_Communities) {
					currentTheme = R.style.Theme_Black_Dialog_Overlay_Communities;
				} else if (currentTheme == R.style.Theme_Green_Dialog_Overlay_Compose) {
					currentTheme = R.style.Theme_Black_Dialog_Overlay_Compose;
				} else if (currentTheme == R.style.Theme_Green_QuickReply) {
					currentTheme = R.style.Theme_Black_QuickReply;
				}
				mActivity.setTheme(currentTheme);
			}
		} catch (PackageManager.NameNotFoundException e) {}
	}
	
	/**
	 * Returns false when the user has switched preference since setTheme ran, so the caller can
	 * recreate the screen. Example: currentTheme Theme_Green_Light with the preference now black
	 * gives false. It only checks the three base themes and returns true for any other theme, such
	 * as dialog or wallpaper themes.
	 */
	public boolean checkTheme() {
		if (currentTheme == R.style.Theme_Green)
			return mActivity.getString(R.string.theme_dark).equals(app.getUserPrefs().getTheme());
		
		if (currentTheme == R.style.Theme_Green_Light)
			return mActivity.getString(R.string.theme_light).equals(app.getUserPrefs().getTheme());
		
		if (currentTheme == R.style.Theme_Black)
			return mActivity.getString(R.string.theme_black).equals(app.getUserPrefs().getTheme());
		
		return true;
	}

	/**
	 * Runs after the content is set: it installs the bar layout into the title requested in
	 * onCreate, then builds the bar, then adds the menu buttons, which need the bar to exist.
	 */
	public void onPostCreate(Bundle savedInstanceState) {
		if (mHasTitle) {
            // Setup action bar compat
            mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);
            setupActionBar();
			setupMenuItems();
			mActionBarCreated = true;
		}
	}

	/**
	 * Builds a throwaway menu through the activity's own panel callback, so any inflation through
	 * getMenuInflater records action ids first, then turns each recorded item into a bar button.
	 * It then runs the prepare callback with a null view, so the activity can set up item state on
	 * that same menu.
	 */
	private void setupMenuItems() {
		// Pull up a menu so we can infer the show as action properties
		SimpleMenu menu = new SimpleMenu(mActivity);
		mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Setup action bar compat
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (actionBarItems.contains(item.getItemId())) {
				addActionButtonCompatFromMenuItem(item);
			}
		}
		mActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
	}

	/**
	 * Default implementation of {@link android.app.Activity#onCreateOptionsMenu(android.view.Menu)}
	 * for activities that contain action bars. Hides the menu items that are
	 * shown in the compatibility action bar.
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Hides items already shown as bar buttons so each action does not also appear in the
		// overflow menu.
		removeActionBarItemsFromMenu(menu);
		return true;
	}

	/**
	 * Removes every bar view whose id is in actionBarItems, which finds the wrapper layout of each
	 * button, then rebuilds buttons from a fresh menu; the rebuild is skipped if onPostCreate has
	 * not built the bar yet.
	 */
	public void invalidateOptionsMenu() {
		ViewGroup vg = getActionBarCompat();
		if (vg != null) {
			for (Iterator<Integer> it = actionBarItems.iterator(); it.hasNext();) {
				int id = it.next();
				View v = vg.findViewById(id);
				if (v != null) {
					vg.removeView(v);
				}
			}

			if (mActionBarCreated) {
				setupMenuItems();
			}
		}
	}

	/**
	 * Only items that exist in this menu and are visible are hidden; ids with no matching item are
	 * skipped.
	 */
	public void removeActionBarItemsFromMenu(Menu menu) {
		for (Iterator<Integer> it = actionBarItems.iterator(); it.hasNext();) {
			int id = it.next();
			MenuItem item = menu.findItem(id);
			if (item != null && item.isVisible()) {
				item.setVisible(false);
			}
		}
	}

	/**
	 * Bar items are toggled through their wrapper view, using GONE so the space collapses, while
	 * other items are toggled in the menu itself. Nothing happens if neither is found.
	 */
	public void setMenuItemVisible(Menu menu, int id, boolean visible) {
		if (actionBarItems.contains(id)) {
			View v = mActivity.findViewById(id);
			if (v != null) {
				v.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		} else {
			MenuItem item = menu.findItem(id);
			if (item != null) {
				item.setVisible(visible);
			}
		}
	}

	/**
	 * Changes only the recorded set; the bar shows the change after the next
	 * invalidateOptionsMenu. HashSet add and remove would also handle repeats without the contains
	 * checks.
	 */
	public void setShowMenuItemAsAction(Menu menu, int id, boolean showAsAction) {
			if (showAsAction && !actionBarItems.contains(id)) {
				actionBarItems.add(id);
			} else if (!showAsAction && actionBarItems.contains(id)) {
				actionBarItems.remove(id);
			}
	}

	public void setHasTitle(boolean hasTitle) {
		mHasTitle = hasTitle;
	}
	
	public void setHasTabs(boolean hasTabs) {
		mHasTabs = hasTabs;
	}

	/**
	 * Default implementation of {@link android.app.Activity#onSearchRequested()}
	 * for activities that contain action bars. Opens the people search when the
	 * user is logged in and the current activity is not the people search.
	 */
	public boolean onSearchRequested() {
		boolean searchRequested = false;
		if (app.getUserPrefs().isLoggedIn() 
				&& !(mActivity instanceof BasePeopleSearchActivity)) {
			if (mActivity instanceof BaseActivity) 
				((BaseActivity)mActivity).pushActivity(app.getPeopleSearchActivityClass());
			else if (mActivity instanceof BasePreferenceActivity)
				((BasePreferenceActivity)mActivity).pushActivity(app.getPeopleSearchActivityClass());
			else
				mActivity.startActivity(new Intent(mActivity, app.getPeopleSearchActivityClass()));

			searchRequested = true;
		}
		return searchRequested;
	}

	/**
	 * Empty hooks in this base class; subclasses can override them to set up the bar for home, sub
	 * and tab screens.
	 */
	public void setupHomeActivity() {}
	public void setupSubActivity() {}
	public void setupTabActivity() {}

	/**
	 * Navigates to the application home screen, or does nothing if the
	 * current activity is the home screen.
	 */
	public void goHome() {
		if (!(mActivity instanceof BaseHomeActivity) && !(mActivity instanceof BaseHomeTabActivity)) {
			Intent intent = getHomeIntent(mActivity, false);
			if (mActivity instanceof BaseActivity) 
				((BaseActivity)mActivity).popToActivity(intent);
			else if (mActivity instanceof BasePreferenceActivity) 
				((BasePreferenceActivity)mActivity).popToActivity(intent);
			else {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mActivity.startActivity(intent);
				mActivity.finish();
			}
			mActivity.overridePendingTransition(R.anim.home_enter, R.anim.home_exit);
		}
	}

	/**
	 * Removes every child view, including buttons and the refresh progress bar, so the bar can be
	 * rebuilt from scratch.
	 */
	public void resetActionBar() {
		ViewGroup vg = getActionBarCompat();
		if (vg != null) {
			vg.removeAllViews();
		}
	}

	/**
	 * Picks one of three layouts. With tabs and no tabs view in the activity, it adds a logo on
	 * tablets only, then a scrollable tab widget with the standard tabs id, then a spring. With no
	 * tabs and a non-null title, it adds a title text. Otherwise, including when tabs are wanted
	 * but the activity already has a tabs view, it adds a logo and a spring.
	 */
	protected void setupActionBar() {
		ViewGroup actionBar = getActionBarCompat();
		if (actionBar != null) {
			resetActionBar();

			// A zero width with weight 1 lets the view take all free width, which pushes the menu
			// buttons added later to the right edge.
			LinearLayout.LayoutParams spring_params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
			spring_params.weight = 1;

			OnClickListener onclick = new View.OnClickListener() {
				public void onClick(View v) {
					goHome();
				}
			};

			// A left padding is set by default; phone tab bars clear it just below so the tabs
			// start at the edge.
			actionBar.setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_padding), 0, 0, 0);
			if (mHasTabs && mActivity.findViewById(android.R.id.tabs) == null) {
				if (!UIUtils.isTablet(app)) {
					actionBar.setPadding(0, 0, 0, 0);
				} else {
					LinearLayout.LayoutParams logo_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
					logo_params.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_padding);
					ImageButton logo = new ImageButton(mActivity, null, R.attr.actionbarCompatLogoStyle);
					logo.setLayoutParams(logo_params);
					logo.setScaleType(ScaleType.CENTER);
					logo.setOnClickListener(onclick);

					actionBar.addView(logo);
				}

				ScrollableTabWidget tabs = new ScrollableTabWidget(mActivity);
				// Giving the widget the standard tabs id lets later calls find it through
				// findViewById(android.R.id.tabs), which the tab check above also relies on.
				tabs.setId(android.R.id.tabs);
				LinearLayout.LayoutParams tabs_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				tabs.setLayoutParams(tabs_params);

				actionBar.addView(tabs);

				// Add the "spring" view that stretches and fills all available
				// empty space to push the action items to the right.
				View spring = new View(mActivity);
				spring.setLayoutParams(spring_params);

				actionBar.addView(spring);
			} else if (!mHasTabs && mActivity.getTitle() != null) {
				TextView text = new TextView(mActivity, null, R.attr.actionbarCompatTitleStyle);
				// The title uses the spring parameters, so it fills the free width and the buttons
				// still sit to its right.
				text.setLayoutParams(spring_params);
				text.setText(mActivity.getTitle());

				actionBar.addView(text);
			} else {
				// Add the compatibility "Home" action.
				LinearLayout.LayoutParams logo_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				logo_params.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_padding);
				ImageButton logo = new ImageButton(mActivity, null, R.attr.actionbarCompatLogoStyle);
				logo.setLayoutParams(logo_params);
				logo.setScaleType(ScaleType.CENTER);
				logo.setOnClickListener(onclick);

				actionBar.addView(logo);

				// Add the "spring" view that stretches and fills all available
				// empty space to push the action items to the right.
				View spring = new View(mActivity);
				spring.setLayoutParams(spring_params);

				actionBar.addView(spring);
			}
		}
	}

	/**
	 * Updates only a view with the actionbar_compat_text id inside the bar and does nothing when
	 * there is no bar or no such view; the color argument is not used.
	 */
	public void onTitleChanged(CharSequence title, int color) {
		ViewGroup actionBar = getActionBarCompat();
		if (actionBar != null) {
			TextView text = (TextView) actionBar.findViewById(R.id.actionbar_compat_text);
			if (text != null) {
				text.setText(title);
			}
		}
	}

	/**
	 * Returns the {@link ViewGroup} for the compatibility action bar.
	 * Can return null.
	 */
	public ViewGroup getActionBarCompat() {
		ViewGroup vg = null;

		try {
			// The catch also covers a ClassCastException if the view with that id is not a
			// ViewGroup; in that case null is returned, as it is when no such view exists.
			vg = (ViewGroup) mActivity.findViewById(R.id.actionbar_compat);
		} catch (RuntimeException e) {
			// No action bar compat
		}

		return vg;
	}

	/**
	 * Action Bar compatibility. Appends an action button and a separator
	 * to the action bar.
	 * 
	 * @param iconResId Icon resource id.
	 * @param textResId Text to use as the content description
	 * @param listener {@link View.OnClickListener} to handle click events.
	 * @param separatorAfter True to add the separator after the button, false to add it before.
	 */
	private View addActionButtonCompat(int iconResId, int textResId, OnClickListener listener, boolean separatorAfter) {
		ViewGroup vg = getActionBarCompat();
		ImageButton button = null;

		if (vg != null) {
			ImageView separator = new ImageView(mActivity, null, R.attr.actionbarCompatSeparatorStyle);
			separator.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));

			button = new ImageButton(mActivity, null, R.attr.actionbarCompatButtonStyle);
			button.setLayoutParams(new ViewGroup.LayoutParams(mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_button_width), ViewGroup.LayoutParams.MATCH_PARENT));
			button.setImageResource(iconResId);
			button.setScaleType(ScaleType.CENTER);
			button.setContentDescription(mActivity.getResources().getString(textResId));
			button.setOnClickListener(listener);

			if (!separatorAfter) vg.addView(separator);
			vg.addView(button);
			if (separatorAfter) vg.addView(separator);
		}

		return button;
	}

	/**
	 * Makes a text button for items with no icon and an image button otherwise; both forward
	 * clicks to onMenuItemSelected with the original item, so the activity's normal menu handling
	 * runs. It returns the inner view, or null when there is no bar.
	 */
	private View addActionButtonCompatFromMenuItem(final MenuItem item) {
		ViewGroup vg = getActionBarCompat();

		View button = null;
		if (vg != null) {
			if (item.getIcon() == null) {
				button = new TextView(mActivity, null, R.attr.actionbarCompatTitleStyle);
				button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
				((TextView)button).setText(item.getTitle());
				((TextView)button).setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
					}
				});
			} else {
				button = new ImageButton(mActivity, null, R.attr.actionbarCompatButtonStyle);
				button.setLayoutParams(new ViewGroup.LayoutParams(mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_button_width), ViewGroup.LayoutParams.MATCH_PARENT));
				((ImageButton)button).setImageDrawable(item.getIcon());
				((ImageButton)button).setScaleType(ScaleType.CENTER);
				((ImageButton)button).setContentDescription(item.getTitle());
				((ImageButton)button).setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
					}
				});
				if (!TextUtils.isEmpty(item.getTitle())) {
					// Only image buttons with a title get a long-press hint; text buttons already
					// show their title.
					CheatSheet.setup(button, item.getTitle());
				}
			}

			LinearLayout ll = new LinearLayout(mActivity);
			ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The wrapper, not the button, takes the menu item id, so findViewById with a menu id,
			// used by setMenuItemVisible, invalidateOptionsMenu and the refresh toggle, finds the
			// wrapper.
			ll.setId(item.getItemId());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(button);
			vg.addView(ll);

			// A refresh item gets a hidden progress indicator that can replace it.
			if (item.getItemId() == R.id.menu_refresh) {
				int buttonSize = mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_button_width);
				int buttonPadding = mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_padding);

				// The indicator is half the button width, with half the padding as margin
				int refreshSize = (buttonSize / 2);
				int refreshPadding = (buttonPadding / 2);

				ProgressBar progress = new ProgressBar(mActivity, null, R.attr.actionbarCompatProgressIndicatorStyle);
				LinearLayout.LayoutParams progress_params = new LinearLayout.LayoutParams(refreshSize, refreshSize);
				progress_params.gravity = Gravity.CENTER;
				progress_params.setMargins(refreshPadding, refreshPadding, refreshPadding, refreshPadding);
				progress.setLayoutParams(progress_params);
				// Starts hidden and sits after the refresh wrapper;
				// setRefreshActionButtonCompatState shows it while a refresh runs.
				progress.setVisibility(View.GONE);
				progress.setId(R.id.menu_refresh_progress);
				vg.addView(progress);
			}
		}

		return button;
	}

	/**
	 * Action Bar compatibility. Flags the menu as busy by replacing the standard
	 * Refresh icon with a ProgressBar.
	 * 
	 * @param isRefreshing True to show the progress, false otherwise.
	 */
	public void showRefreshProgress(boolean isRefreshing) {
		setRefreshActionButtonCompatState(isRefreshing);
	}

	/**
	 * Action Bar compatibility. Changes the visibility of the refresh action
	 * button compatibility.
	 */
	public void setRefreshActionButtonCompatState(boolean refreshing) {
		// Both views are looked up by id, so this does nothing unless a refresh item was added to
		// the bar. The refresh wrapper is set to GONE on every call, whatever the refreshing
		// value, and only the indicator follows the flag.
		View refreshButton = mActivity.findViewById(R.id.menu_refresh);
		View refreshIndicator = mActivity.findViewById(R.id.menu_refresh_progress);

		if (refreshButton != null) {
			refreshButton.setVisibility(View.GONE);
		}
		if (refreshIndicator != null) {
			refreshIndicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * @return The height of the ActionBar only.
	 */
	public int getActionBarHeight() {
		// getHeight is 0 until the bar is laid out, and 0 is also used when there is no bar; in
		// both cases the default height resource is returned instead.
		int actionBarHeight = 0;
		ViewGroup vg = getActionBarCompat();
		if (vg != null) {
			actionBarHeight = getActionBarCompat().getHeight();
		}
		if (actionBarHeight <= 0) {
			actionBarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
		}
		return actionBarHeight;
	}

	/**
	 * @return The height of the visible part of the app only.
	 */
	@SuppressWarnings("deprecation")
	public int getVisibleHomeHeight() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		Rect outRect = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		// The visible frame's top is taken as the status bar height; when it is 0 or less, the
		// dimension resource is used instead.
		int statusBarHeight = outRect.top;
		if (statusBarHeight <= 0) {
			statusBarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
		}

		int actionBarHeight = getActionBarHeight();
		if (actionBarHeight <= 0) {
			actionBarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
		}

		int height = 0;
		if (UIUtils.isTablet(app)) {
			if (app.isLandscape(mActivity)) {
				height = (int) Math.ceil(outRect.bottom - statusBarHeight - actionBarHeight);
			} else {
				height = (int) Math.ceil(outRect.bottom - statusBarHeight - actionBarHeight * 2);
			}
		} else {
			if (app.isLandscape(mActivity)) {
				height = (int) Math.ceil(outRect.bottom - statusBarHeight - actionBarHeight);
			} else {
				// Below Honeycomb the action bar height is subtracted a second time in portrait
				int actionBarPortraitOffset = UIUtils.isHoneycomb() ? 0 : actionBarHeight;
				height = (int) Math.ceil(outRect.bottom - statusBarHeight - actionBarHeight - actionBarPortraitOffset);
			}
		}
		return height;
	}

	/**
	 * Replaces all bar content with one disabled view at index 0 and centres it vertically. The
	 * bar must exist and be a LinearLayout, or the cast or the setGravity call throws. The left
	 * padding resource is used on both sides.
	 */
	public void setCustomActionBarView(View view) {
		LinearLayout vg = (LinearLayout)getActionBarCompat();

		vg.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_padding_left), 0, mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_padding_left), 0);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setEnabled(false);
		getActionBarCompat().removeAllViews();
		getActionBarCompat().addView(view, 0);
	}

	/**
	 * Home tabs, each with the string stored in the set-tab intent extra; lookups by that string
	 * must match it exactly, including case.
	 */
	public enum HomeTabTag { 
		SMS_TAB ("Your Text"), 
		CONVO_TAB ("Inbox"),
		DIALER_TAB ("Dialer"),
		VOICE_TAB ("Call History"), 
		PROFILE_TAB ("Profile"),
		PEOPLE_TAB ("People");
		
		private final String tag;       

		private HomeTabTag(String s) {
			tag = s;
		}

		public String getTag() {
			return this.tag; 
		}

		/**
		 * Linear scan using exact equals; null or unknown text gives false.
		 */
		public static boolean contains(String test) {
			boolean contains = false;
			for (HomeTabTag tag : values()) {
				if (tag.getTag().equals(test)) {
					contains = true;
					break;
				}
			}
			return contains;
		}

		/**
		 * Returns the first tab whose string equals the text, or null when none does, so callers
		 * must check for null.
		 */
		public static HomeTabTag findByValue(String text) {
			HomeTabTag found = null;
			for (HomeTabTag tag : values()){
				if (tag.getTag().equals(text)) {
					found = tag;
					break;
				}
			}

			return found;
		}
	}
	
  	/**
  	 * Opens the home screen on the dialer tab with the number stored in the dial extra.
  	 */
  	public static Intent getDialIntent(Context context, String number) {
  		return getHomeIntent(context, HomeTabTag.DIALER_TAB, number, false, false, false);
	}

  	public static Intent getHomeIntent(Context context, boolean fromNotification) {
  		return getHomeIntent(context, null, null, fromNotification, false, false);
		}

	public static Intent getHomeIntent(Context context, HomeTabTag setTab) {
  		return getHomeIntent(context, setTab, null, false, false, false);
		}
  	
  	public static Intent getHomeIntent(Context context, HomeTabTag setTab, boolean fromNotification) {
  		return getHomeIntent(context, setTab, null, fromNotification, false, false);
		}

	/**
	 * Tablets get the home class and phones the tabbed home class. The dial extra is always
	 * written, even when it is null, and the tab extra only when a tab is given, so readers must
	 * treat a missing tab as no tab change.
	 */
	public static Intent getHomeIntent(Context context, HomeTabTag setTab, String dial, boolean fromNotification, boolean emergencyDialog, boolean currencyConverted) {
		BaseApp app = (BaseApp) BaseApp.getBaseApplication();
  		Intent intent = new Intent(context, UIUtils.isTablet(app) ? app.getHomeClass() : app.getHomeTabClass());

  	    if (setTab != null)
  	    	intent.putExtra(INTENT_SET_TAB, setTab.getTag());
  	    intent.putExtra(INTENT_DIAL_NUMBER, dial);
  	    intent.putExtra("fromNotification", fromNotification);
  	    intent.putExtra("showEmergencyDialog", emergencyDialog);
  	    intent.putExtra("currencyConverted", currencyConverted);
  		
  		return intent;
	}


	/**
	 * Opens the in-app sponsored offers screen only for the default market when the ad info names
	 * that offer wall. Otherwise it shows the Tapjoy offer wall in a currency chosen by the user's
	 * assigned number: the US currency for a US country code or for no assigned number, and the
	 * other currency id for any other country code.
	 */
	public static void showOffers(BaseApp app,Activity activity) {
		if (app.getMarket() == BaseApp.AndroidMarket.DEFAULT && app.getTextPlusAPI().getAdInfo().getOfferWall() == AdInfo.OfferWall.SPONSOR_PAY) {
			activity.startActivity(new Intent(activity, app.getSponsorPayActivityClass()));
		} else {
			String currId;
			if (app.getUserPrefs().getTptnPhoneNumber() != null && !app.getUserPrefs().getTptnNotAssigned()) {
				if (app.getUserPrefs().getTptnCountryCode().equals(app.getString(R.string.country_code_united_states))) 
					currId = app.getTapjoyUsCurrencyId();
				else 
					currId = app.getTapjoyCaCurrencyId();
			} else {
				currId = app.getTapjoyUsCurrencyId();
			}

			TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(currId,false);
		}
	}

	/**
	 * Non-static inner class, so it writes into the enclosing helper's actionBarItems.
	 */
	public class WrappedMenuInflater extends MenuInflater {
		MenuInflater mInflater;

		public WrappedMenuInflater(Context context, MenuInflater inflater) {
			super(context);
			mInflater = inflater;
		}

		@Override
		public void inflate(int menuRes, Menu menu) {
			// The metadata is read before the real inflation, so the ids are recorded by the time
			// the caller sees the inflated menu.
			loadActionBarMetadata(menuRes);
			mInflater.inflate(menuRes, menu);
		}

		/**
		 * Walks every XML event until END_DOCUMENT and records the android:id of each visible item
		 * tag whose showAsAction is exactly always or ifRoom. Items with no id give 0 and are
		 * skipped, a missing showAsAction gives -1, and a missing visible attribute counts as
		 * true. A combined flag value equals neither constant and is not recorded.
		 */
		private void loadActionBarMetadata(int menuRes) {
			XmlResourceParser parser = null;
			try {
				parser = mActivity.getResources().getXml(menuRes);

				int eventType = parser.getEventType();
				int itemId;
				int showAsAction;
				boolean visible;

				boolean eof = false;
				while (!eof) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("item")) {
							itemId = parser.getAttributeResourceValue(MENU_RES_NAMESPACE, MENU_ATTR_ID, 0);
							if (itemId != 0) {
								showAsAction = parser.getAttributeIntValue(MENU_RES_NAMESPACE, MENU_ATTR_SHOW_AS_ACTION, -1);
								visible = parser.getAttributeBooleanValue(MENU_RES_NAMESPACE, MENU_ATTR_VISIBLE, true);

								if (visible && (showAsAction == MenuItem.SHOW_AS_ACTION_ALWAYS || showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM)) {
									actionBarItems.add(itemId);
								}
							}
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						eof = true;
						break;
					}

					eventType = parser.next();
				}
			} catch (XmlPullParserException e) {
				// Parse and read errors surface as InflateException, the same type that ordinary
				// menu inflation throws, and the finally block still closes the parser.
				throw new InflateException("Error inflating menu XML", e);
			} catch (IOException e) {
				throw new InflateException("Error inflating menu XML", e);
			} finally {
				if (parser != null) {
					parser.close();
				}
			}
		}
	}
	
	/**
	 * Easy way to create a new TextPlus share {@link Intent}
	 * 
	 * @param context The context to use with this new {@link Intent}
	 * @return New chooser {@link Intent} for sharing.
	 */
	public static Intent getTextPlusShareIntent(Context context) {
		BaseApp app = (BaseApp) BaseApp.getBaseApplication();

		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
			for (ResolveInfo resInf : resInfo){
				String packageName = resInf.activityInfo.packageName;
				String Name = resInf.activityInfo.name;
				String nickname = app.getUserPrefs().getNickname();
				// With no space in the nickname, firstName is the whole nickname; for example, a
				// two-word nickname gives only its first word.
				int firstSpace = nickname.indexOf(' ');
				String firstName = firstSpace < 0 ? nickname : nickname.substring(0, firstSpace);

				// Matching is by substrings of the activity class name plus three exact package
				// names; "sms" is matched without a leading dot, unlike the other name parts.
				if (Name.contains(".mms") 
						|| Name.contains(".email") 
						|| Name.contains("sms")
						|| Name.contains(".conversation")
						|| Name.contains(".mail")
						|| packageName.equalsIgnoreCase("com.google.android.talk")
						|| packageName.equalsIgnoreCase("com.google.android.gm")
						|| packageName.equalsIgnoreCase("com.lorlavel.textplus")) {
					Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");

					if (app.getUserPrefs().getTptnPhoneNumber() != null) {
						if (Name.contains(".email") 
								|| Name.contains(".mail")
								|| packageName.equalsIgnoreCase("com.google.android.gm")) {
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, 
									context.getString(R.string.share_mail_message, 
											PhoneUtils.formatPhoneNumber(app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode()), 
											app.getFreeMarketLink(), 
											app.getUserPrefs().getNickname()));
							targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_email_subject));
						} else {
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, 
									context.getString(R.string.share_sms_message, 
											firstName, 
											app.getFreeMarketLink()));
						}
					} else {
						if (Name.contains(".email") 
								|| Name.contains(".mail")
								|| packageName.equalsIgnoreCase("com.google.android.gm")) {
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, 
									context.getString(R.string.share_mail_no_tptn_message, 
											app.getFreeMarketLink(),
											app.getUserPrefs().getNickname()));
							targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_email_subject));
						} else {
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_sms_no_tptn_message, firstName, app.getFreeMarketLink()));
						}
					}

					// Pinning the package makes each intent open only in that app when picked from
					// the chooser.
					targetedShareIntent.setPackage(packageName);
					targetedShareIntents.add(targetedShareIntent);
				}
			}

			// The first matching target becomes the chooser's base intent, or the in-app share
			// activity when none match. The rest, plus the in-app share activity, are offered as
			// extra initial choices next to it.
			Intent contactsIntent = new Intent(context, app.getTptnShareActivityClass());
			Intent baseIntent = targetedShareIntents.isEmpty() ? contactsIntent : targetedShareIntents.remove(0);
			Intent chooserIntent = Intent.createChooser(baseIntent, context.getString(R.string.share_title));

			// A reference comparison: the in-app share intent is added to the extra choices only
			// when it is not already the base, so it never appears twice.
			if (baseIntent != contactsIntent) {
				targetedShareIntents.add(contactsIntent);
			}

			// EXTRA_INITIAL_INTENTS takes a Parcelable array, hence the conversion from the list;
			// an empty list gives an empty array.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			chooserIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.share_title));
			return chooserIntent;
	}
	
}
