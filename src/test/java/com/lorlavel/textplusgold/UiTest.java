package com.lorlavel.textplusgold;

import static com.lorlavel.textplusgold.TestSupport.notifications;
import static com.lorlavel.textplusgold.TestSupport.waitForNotification;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.android.internal.view.menu.MenuBuilder;
import com.lorlavel.textplusgold.view.SimpleWebviewActivity;
import com.lorlavel.textplusgold.view.SimpleWebviewFragment;
import com.lorlavel.textplusgold.view.convo.ConvoPostsActivity;
import com.lorlavel.textplusgold.view.home.HomeTabActivity;
import com.lorlavel.textplusgold.view.people.PeopleFragment;
import com.lorlavel.textplusgold.view.settings.SettingsActivity;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.textplusgold.view.startup.InitLandingActivity;
import com.lorlavel.textplusgold.view.startup.InitLoginActivity;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.view.BaseSimpleWebviewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * The UI foundation: a single-pane screen with its action bar, the notification a push message
 * raises, the home tabs, and the theme and settings rules beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class UiTest {

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void webviewScreenOpensWithPageAndActionBar() {
        Intent intent = BaseSimpleWebviewFragment.getIntent(TestSupport.app(), "http://localhost/terms", "Terms of use");
        SimpleWebviewActivity activity = TestSupport.start(SimpleWebviewActivity.class, intent);

        assertTrue(activity.getFragment() instanceof SimpleWebviewFragment);
        WebView page = findWebView(activity.getFragment().getView());
        assertEquals("http://localhost/terms", shadowOf(page).getLastLoadedUrl());

        ActionBar bar = activity.getActionBar();
        assertEquals("Terms of use", bar.getTitle());
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & (ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME));

        // Logged out: settings is offered, sharing in the member's name is not.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_share));
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushMessageRaisesNotificationThatOpensTheConvo() throws Exception {
        String memberId = logIn();
        String cid = BackendServer.inviteAs("bobby", "hello", "alice");

        TestSupport.pushByGcm(message(memberId, cid, "hi there"));

        Notification notification = waitForNotification();
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi there", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity init = TestSupport.start(InitActivity.class, tap);
        Activity convo = TestSupport.next(init);
        assertTrue(convo instanceof ConvoPostsActivity);
    }

    @Test
    public void pushIsDroppedForAnotherMemberAndForTheConvoOnScreen() throws Exception {
        String memberId = logIn();
        String cid = BackendServer.inviteAs("bobby", "hello", "alice");

        TestSupport.pushByGcm(message("999999", cid, "not for alice"));
        assertTrue(notifications().isEmpty());

        TestSupport.pushByGcm(message(memberId, cid, "first"));
        Intent tap = shadowOf(waitForNotification().contentIntent).getSavedIntent();
        TestSupport.next(TestSupport.start(InitActivity.class, tap));
        ((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        TestSupport.pushByGcm(message(memberId, cid, "while reading"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void homeTabsSwitchWhenATabIsTapped() throws Exception {
        logIn();
        HomeTabActivity home = TestSupport.start(HomeTabActivity.class, new Intent(TestSupport.app(), HomeTabActivity.class));
        ActionBar bar = home.getActionBar();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        assertEquals(0, pager.getCurrentItem());

        int people = bar.getNavigationItemCount() - 1;
        assertEquals(ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag(), bar.getTabAt(people).getTag());
        ((View) bar.getTabAt(people).getCustomView().getParent()).performClick();
        TestSupport.idle();

        assertEquals(people, bar.getSelectedNavigationIndex());
        assertEquals(people, pager.getCurrentItem());
        assertTrue(hasVisible(home, PeopleFragment.class));
    }

    @Test
    public void themeFollowsThePreference() {
        TestSupport.app().getUserPrefs().edit().setTheme("light").commit();
        SimpleWebviewActivity page = TestSupport.start(SimpleWebviewActivity.class, new Intent(TestSupport.app(), SimpleWebviewActivity.class));
        assertEquals(R.style.Theme_Green_Light, page.getThemeResId());
        // The landing screen keeps its own theme; the login screen beside it follows the choice.
        assertEquals(R.style.Theme_Green_NoTitleBar_Login, TestSupport.start(InitLandingActivity.class, null).getThemeResId());
        assertEquals(R.style.Theme_Green_Light_NoTitleBar_Login, TestSupport.start(InitLoginActivity.class, null).getThemeResId());

        TestSupport.app().getUserPrefs().edit().setTheme("black").commit();
        assertFalse(page.getActivityHelper().checkTheme());
        assertEquals(R.style.Theme_Black, TestSupport.start(SimpleWebviewActivity.class, null).getThemeResId());
    }

    @Test
    public void themeListSavesOnlyOnOk() {
        SettingsActivity settings = TestSupport.start(SettingsActivity.class, new Intent(TestSupport.app(), SettingsActivity.class));
        Preference theme = settings.findPreference(settings.getString(R.string.settings_theme));

        AlertDialog dialog = openPreference(settings, R.string.settings_theme);
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals("dark", TestSupport.app().getUserPrefs().getTheme());
        assertNull(shadowOf(settings).getNextStartedActivity());

        dialog = openPreference(settings, R.string.settings_theme);
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("light", TestSupport.app().getUserPrefs().getTheme());
        assertEquals("Light", theme.getSummary());
        assertEquals(HomeTabActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutSettingsOpenLogin() {
        SettingsActivity settings = TestSupport.start(SettingsActivity.class, new Intent(TestSupport.app(), SettingsActivity.class));
        openPreference(settings, R.string.settings_login);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(InitLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    // Helpers

    /** Signs up alice (and bobby, who writes to her) on the backend and logs alice in. */
    private String logIn() throws Exception {
        TestSupport.startBackend();
        String memberId = TestSupport.signIn("alice", "Alice", null);
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        return memberId;
    }

    private static String message(String recipientId, String cid, String body) {
        return "{\"rid\":\"" + recipientId + "\",\"t\":\"c\",\"cid\":\"" + cid + "\",\"body\":\"" + body
                + "\",\"un\":\"bobby\",\"rname\":\"Bob\",\"ts\":" + System.currentTimeMillis() + "}";
    }

    /** Taps the preference in the settings list; returns the dialog it opens, if any. */
    private static AlertDialog openPreference(SettingsActivity settings, int keyId) {
        TestSupport.tapPreference(settings, settings.getString(keyId));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hasVisible(HomeTabActivity home, Class<?> fragmentClass) {
        for (android.support.v4.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment) && fragment.getUserVisibleHint()) {
                return true;
            }
        }
        return false;
    }
}
