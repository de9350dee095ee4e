package com.lorlavel.tplib.view.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lorlavel.tplib.AppboyAttributeSender;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics.AnalyticsEvent;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.convo.BaseConvoListFragment;
import com.lorlavel.tplib.view.people.BasePeopleFragment;
import com.lorlavel.tplib.view.search.BasePeopleSearchFragment;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;
import com.lorlavel.tplib.view.voice.BaseDialerFragment;
import com.lorlavel.tplib.widget.TabDropdownPopup;
import com.lorlavel.tplib.widget.TabsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone home: one tab per screen, swiped in a pager: conversations, then the dialer and the
 * call log when voice is supported, then people. The tablet home (BaseHomeActivity) does the
 * same with list and details panes.
 */
public abstract class BaseHomeTabActivity extends BaseActivity
        implements TabsAdapter.OnTabSelectionChanged, ActivityHelper.HomeClass {

    private static final int SIGNUP_OVERLAY = 1;

    private static final String CURRENT_TAB_STATE = "currentTab";

    private int tabIconNative;
    private int tabIconTextPlus;
    private int tabIconPhone;
    private int tabIconCallHistory;
    private int tabIconPeople;

    private TabsAdapter mTabsAdapter;
    private TabDropdownPopup inboxDropdown;

    /**
     * Kept so onRestart can spot an account switch and rebuild the screen.
     */
    private String memberId;
    /**
     * The tab a logged-out person asked for, handed to the landing screen after signup.
     */
    private String nextActivity;
    private int restoredTabIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_tab);
        getActivityHelper().setHasTabs(true);

        // The attribute order sets the indices read below.
        int[] attrs = new int[] { R.attr.tabIconNative, R.attr.tabIconTextPlus, R.attr.tabIconPhone, R.attr.tabIconCallHistory, R.attr.tabIconPeople };
        TypedArray ta = obtainStyledAttributes(attrs);
        tabIconNative = ta.getResourceId(0, R.drawable.ic_tab_regular);
        tabIconTextPlus = ta.getResourceId(1, R.drawable.ic_tab_chat);
        tabIconPhone = ta.getResourceId(2, R.drawable.ic_tab_phone);
        tabIconCallHistory = ta.getResourceId(3, R.drawable.ic_tab_call_history);
        tabIconPeople = ta.getResourceId(4, R.drawable.ic_tab_people);
        ta.recycle();

        memberId = app.getUserPrefs().getMemberId();
        if (savedInstanceState != null) {
            restoredTabIndex = savedInstanceState.getInt(CURRENT_TAB_STATE, -1);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mTabsAdapter = TabsAdapter.newInstance(this, (ViewPager) findViewById(R.id.home_pager));
        setupTabs();

        getActivityHelper().setupHomeActivity();

        if (restoredTabIndex >= 0) {
            mTabsAdapter.setCurrentTab(restoredTabIndex);
        }
        // Extras may switch tabs, so this must run after setupTabs.
        checkExtras(getIntent().getExtras());
        mTabsAdapter.setTabSelectionListener(this, true);

        // Logged-out people are sent to the landing screen unless the phone's own messages can
        // serve them.
        if (!app.getUserPrefs().isLoggedIn() && (!app.hasTelephony() || !app.getUserPrefs().getIntegrateSms())) {
            popToActivity(app.getInitLandingActivityClass());
        }
    }

    private void setupTabs() {
        // Tab 0 is the one logged-out people can use.
        boolean integrateSms = app.hasTelephony() && app.getUserPrefs().getIntegrateSms();
        mTabsAdapter.addTab(app.getConvoListFragmentClass(), null, ActivityHelper.HomeTabTag.CONVO_TAB.getTag(),
                R.id.convo_tab, null,
                integrateSms && (app.getUserPrefs().getConvoTab() == 2 || !app.getUserPrefs().isLoggedIn())
                        ? tabIconNative : tabIconTextPlus,
                integrateSms);

        if (app.supportsVoice()) {
            // A number to dial at launch goes to the dialer as its argument.
            Bundle extras = getIntent().getExtras();
            String number = extras != null ? extras.getString(ActivityHelper.INTENT_DIAL_NUMBER) : null;
            mTabsAdapter.addTab(app.getDialerFragmentClass(), number != null ? BaseDialerFragment.getArguments(number) : null,
                    ActivityHelper.HomeTabTag.DIALER_TAB.getTag(), R.id.dialer_tab, null, tabIconPhone, false);
            mTabsAdapter.addTab(app.getCallLogFragmentClass(), null, ActivityHelper.HomeTabTag.VOICE_TAB.getTag(),
                    R.id.voice_tab, null, tabIconCallHistory, false);
        }

        mTabsAdapter.addTab(app.getPeopleFragmentClass(), null, ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag(),
                R.id.people_tab, null, tabIconPeople, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        checkExtras(intent.getExtras());
    }

    private void checkExtras(Bundle extras) {
        if (extras == null) {
            return;
        }

        // "setTab" also says which inbox the convo tab shows: 2 for the phone's SMS, 1 for the
        // app's convos.
        ActivityHelper.HomeTabTag tab = ActivityHelper.HomeTabTag.findByValue(extras.getString(ActivityHelper.INTENT_SET_TAB));
        if (tab == ActivityHelper.HomeTabTag.SMS_TAB || tab == ActivityHelper.HomeTabTag.CONVO_TAB) {
            int convoTab = tab == ActivityHelper.HomeTabTag.SMS_TAB ? 2 : 1;
            app.getUserPrefs().edit().setConvoTab(convoTab).commit();
            if (app.getUserPrefs().getIntegrateSms()) {
                showInbox(convoTab);
            }
            tab = ActivityHelper.HomeTabTag.CONVO_TAB;
        }
        if (tab != null && !tab.getTag().equals(mTabsAdapter.getCurrentTabTag())) {
            mTabsAdapter.setCurrentTabByTag(tab.getTag());
        }

        // Posted so the dialer page of the tab just chosen exists when the number or member
        // reaches it.
        String number = extras.getString(ActivityHelper.INTENT_DIAL_NUMBER);
        final String phone = number != null ? number : extras.getString(BaseDialerFragment.EXTRA_PHONE_NUMBER);
        final LorlavelMember member = extras.getParcelable(BaseDialerFragment.EXTRA_LORLAVEL_MEMBER);
        if (phone != null || member != null) {
            new Handler().post(new Runnable() {
                public void run() {
                    for (Fragment fragment : app.getCurrentFragments()) {
                        if (fragment instanceof BaseDialerFragment) {
                            if (phone != null) {
                                ((BaseDialerFragment) fragment).loadPhone(PhoneNumberUtils.stripSeparators(phone));
                            } else {
                                ((BaseDialerFragment) fragment).loadContact(member);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the phone's SMS (2) or the app's convos (1) in the convo tab, with the matching icon.
     */
    private void showInbox(int convoTab) {
        int convoIndex = mTabsAdapter.getTabIndexForTag(ActivityHelper.HomeTabTag.CONVO_TAB.getTag());
        mTabsAdapter.setTabIconAt(convoIndex, convoTab == 2 ? tabIconNative : tabIconTextPlus);
        for (Fragment fragment : app.getCurrentFragments()) {
            if (fragment instanceof BaseConvoListFragment) {
                ((BaseConvoListFragment) fragment).loadThreads(convoTab, null);
            }
        }
    }

    @Override
    public void onTabSelectionChanged(int tabIndex, boolean fromPageSelection) {
        String tag = mTabsAdapter.getTabTagAt(tabIndex);

        // Logged-out people may only use the convo tab; any other tab brings up signup with that
        // tab remembered.
        if (!app.getUserPrefs().isLoggedIn() && !ActivityHelper.HomeTabTag.CONVO_TAB.getTag().equals(tag)) {
            nextActivity = tag;
            showDialog(SIGNUP_OVERLAY);
        }

        if (ActivityHelper.HomeTabTag.CONVO_TAB.getTag().equals(tag)) {
            app.getAnalytics().record(AnalyticsEvent.CONVO_TAB, null);
        } else if (ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag().equals(tag)) {
            app.getAnalytics().record(AnalyticsEvent.PEOPLE_TAB, null);
            if (app.getUserPrefs().getNeedToShowDialogOnPeopleTabFirstTime() && !app.getUserPrefs().getAutoNativeContactSync()) {
                for (Fragment fragment : app.getCurrentFragments()) {
                    if (fragment instanceof BasePeopleFragment) {
                        ((BasePeopleFragment) fragment).displayFirstTimeDialog();
                    }
                }
            }
        } else {
            app.getAnalytics().record(AnalyticsEvent.PHONE_TAB, null);
        }

        for (Fragment fragment : app.getCurrentFragments()) {
            if (fragment instanceof BaseActivity.TabChangeListener) {
                ((BaseActivity.TabChangeListener) fragment).tabSelected(tag);
            }
        }

        // The menu items follow the tab.
        invalidateOptionsMenu();
    }

    @Override
    public void onTabUnselected(int tabIndex) {
        if (tabIndex >= 0 && tabIndex < mTabsAdapter.getCount()) {
            String tag = mTabsAdapter.getTabTagAt(tabIndex);
            for (Fragment fragment : app.getCurrentFragments()) {
                if (fragment instanceof BaseActivity.TabChangeListener) {
                    ((BaseActivity.TabChangeListener) fragment).tabUnselected(tag);
                }
            }
        }

        // Refreshes badges on every tab switch.
        initTabBadges();
    }

    @Override
    public void onTabReselected(final int tabIndex) {
        // With the phone's SMS in the app, reselecting the convo tab picks the inbox it shows.
        if (ActivityHelper.HomeTabTag.CONVO_TAB.getTag().equals(mTabsAdapter.getTabTagAt(tabIndex)) && app.getUserPrefs().getIntegrateSms()) {
            if (!app.getUserPrefs().isLoggedIn()) {
                nextActivity = ActivityHelper.HomeTabTag.CONVO_TAB.getTag();
                showDialog(SIGNUP_OVERLAY);
            } else {
                List<TabDropdownPopup.DropdownItem> items = new ArrayList<TabDropdownPopup.DropdownItem>(2);
                items.add(new TabDropdownPopup.DropdownItem(R.drawable.ic_dropdown_messages, getString(R.string.convo_tab)));
                items.add(new TabDropdownPopup.DropdownItem(R.drawable.ic_dropdown_regular, app.getOperatorName()));

                inboxDropdown = new TabDropdownPopup(this, mTabsAdapter.getCurrentTabView(), items, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 1 is the phone's SMS inbox, in the order the items were added.
                        int convoTab = position == 1 ? 2 : 1;
                        app.getUserPrefs().edit().setConvoTab(convoTab).commit();
                        showInbox(convoTab);
                        inboxDropdown.dismiss();
                    }
                });
                inboxDropdown.setWidth(getResources().getDimensionPixelSize(R.dimen.tab_dropdown_width));
                inboxDropdown.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == SIGNUP_OVERLAY) {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.settings_login_title)
                    .setMessage(R.string.login_modal_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle extras = new Bundle();
                            extras.putString(ActivityHelper.INTENT_SET_TAB, nextActivity);
                            pushActivity(app.getInitLandingActivityClass(), extras);
                        }
                    })
                    .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Declining goes back to tab 0, which works without login.
                        public void onCancel(DialogInterface dialog) {
                            if (mTabsAdapter.getCurrentTabIndex() != 0) {
                                mTabsAdapter.setCurrentTab(0);
                            }
                        }
                    })
                    .create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu_items, menu);
        getMenuInflater().inflate(R.menu.convo_list_menu_items, menu);
        getMenuInflater().inflate(R.menu.settings_menu_items, menu);
        getMenuInflater().inflate(R.menu.dialer_menu_items, menu);

        if (app.getMarket() == BaseApp.AndroidMarket.AMAZON && menu.findItem(R.id.subscribe) != null) {
            menu.findItem(R.id.subscribe).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String currentTabTag = mTabsAdapter == null ? null : mTabsAdapter.getCurrentTabTag();

        getActivityHelper().setMenuItemVisible(menu, R.id.menu_new_convo, ActivityHelper.HomeTabTag.CONVO_TAB.getTag()
                .equals(currentTabTag) || ActivityHelper.HomeTabTag.VOICE_TAB.getTag().equals(currentTabTag));
        getActivityHelper().setMenuItemVisible(menu, R.id.menu_search, ActivityHelper.HomeTabTag.DIALER_TAB.getTag()
                .equals(currentTabTag) || ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag().equals(currentTabTag));
        getActivityHelper().setMenuItemVisible(menu, R.id.menu_get_credits, mTabsAdapter != null && app.supportsVoice());
        getActivityHelper().setMenuItemVisible(menu, R.id.menu_profile,
                mTabsAdapter != null && !ActivityHelper.HomeTabTag.DIALER_TAB.getTag().equals(currentTabTag));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        boolean loggedIn = app.getUserPrefs().isLoggedIn();

        // On the convo tab the list decides: a new SMS on the phone's inbox, else a new convo.
        if (itemId == R.id.menu_new_convo
                && !ActivityHelper.HomeTabTag.CONVO_TAB.getTag().equals(mTabsAdapter.getCurrentTabTag())) {
            app.getAnalytics().record(AnalyticsEvent.CONVO_MENU_WRITING_PAD_ICON, null);
            pushActivity(app.getComposeActivityClass());
        } else if (itemId == R.id.menu_np_upgrade) {
            app.logEvent("nextplusIconTapped");
            pushActivity(app.getNextplusUpgradeActivityClass());
        } else if (itemId == R.id.menu_search && loggedIn) {
            pushActivity(BasePeopleSearchFragment.getIntent(this));
        } else if (itemId == R.id.menu_profile && loggedIn) {
            // The profile comes from the stored prefs, with no network fetch.
            LorlavelMember member = new LorlavelMember(app.getUserPrefs().getMemberId());
            member.setUsername(app.getUserPrefs().getUsername());
            member.setPhone(app.getUserPrefs().getPhone());
            member.setNickname(app.getUserPrefs().getNickname());
            member.setGender(app.getUserPrefs().getGender());
            member.setCity(app.getUserPrefs().getCity());
            member.setCountry(app.getUserPrefs().getCountryCode());
            member.setZip(app.getUserPrefs().getPostalCode());
            member.setAvatarURL(app.getUserPrefs().getAvatarURL());
            member.setAboutMe(app.getUserPrefs().getAboutMe());
            pushActivity(BaseUserDetailsFragment.getIntent(this, member));
        } else if ((itemId == R.id.menu_search || itemId == R.id.menu_profile) && !loggedIn) {
            nextActivity = ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag();
            showDialog(SIGNUP_OVERLAY);
        } else if (itemId == R.id.menu_newsfeed) {
            if (loggedIn) {
                pushActivity(app.getNewsfeedActivityClass());
            }
        } else if (itemId == R.id.menu_get_credits) {
            app.getAnalytics().record(AnalyticsEvent.PHONE_KEYPAD_VIEW_KEYPAD_MINUTES_REMAININGX, null);
            pushActivity(app.getPurchaseActivityClass());
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Another member or another theme rebuilds the screen.
        if (!Objects.equals(memberId, app.getUserPrefs().getMemberId()) || !getActivityHelper().checkTheme()) {
            popActivity();
            pushActivity(app.getHomeTabClass());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        initTabBadges();

        // Logged-out people are pulled back to tab 0 on every resume.
        if (!app.getUserPrefs().isLoggedIn() && mTabsAdapter.getCurrentTabIndex() > 0) {
            mTabsAdapter.setCurrentTab(0);
        }

        AppboyAttributeSender.setAppboyAttributes();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_TAB_STATE, mTabsAdapter.getCurrentTabIndex());
    }

    @Override
    public void setTabBadge(ActivityHelper.HomeTabTag tab, long count) {
        if (mTabsAdapter != null) {
            // Without voice the dialer and call log tabs are never added.
            int index = mTabsAdapter.getTabIndexForTag(tab.getTag());
            if (index >= 0) {
                mTabsAdapter.setTabBadgeAt(index, count);
            }
        }
    }

    @Override
    public void initTabBadges() {
        if (mTabsAdapter != null) {
            // New friends
            app.getTextPlusAPI().getNewFriendCount(new TextPlusAPI.DataCallback<Integer>() {
                public void callback(Integer data) {
                    if (data != null) {
                        setTabBadge(ActivityHelper.HomeTabTag.PEOPLE_TAB, data);
                    }
                }
            });
        }
    }
}
