package com.lorlavel.textplusgold;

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
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gcm.GCMRegistrar;
import com.lorlavel.textplusgold.view.SimpleWebviewActivity;
import com.lorlavel.textplusgold.view.SimpleWebviewFragment;
import com.lorlavel.textplusgold.view.convo.ConvoPostsActivity;
import com.lorlavel.textplusgold.view.home.HomeTabActivity;
import com.lorlavel.textplusgold.view.people.PeopleFragment;
import com.lorlavel.textplusgold.view.settings.SettingsActivity;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.textplusgold.view.startup.InitLandingActivity;
import com.lorlavel.textplusgold.view.startup.InitLoginActivity;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.view.BaseSimpleWebviewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The UI foundation: a single-pane screen with its action bar, the notification a push message
 * raises, the home tabs, and the theme and settings rules beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class UiTest {

    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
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

        deliverPush(message(memberId, cid, "hi there"));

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

        deliverPush(message("999999", cid, "not for alice"));
        assertTrue(notifications().isEmpty());

        deliverPush(message(memberId, cid, "first"));
        Intent tap = shadowOf(waitForNotification().contentIntent).getSavedIntent();
        TestSupport.next(TestSupport.start(InitActivity.class, tap));
        notificationManager().cancelAll();

        deliverPush(message(memberId, cid, "while reading"));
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
        shadowOf(Looper.getMainLooper()).idle();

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

        AlertDialog dialog = openPreference(settings, theme);
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dark", TestSupport.app().getUserPrefs().getTheme());
        assertNull(shadowOf(settings).getNextStartedActivity());

        dialog = openPreference(settings, theme);
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("light", TestSupport.app().getUserPrefs().getTheme());
        assertEquals("Light", theme.getSummary());
        assertEquals(HomeTabActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutSettingsOpenLogin() {
        SettingsActivity settings = TestSupport.start(SettingsActivity.class, new Intent(TestSupport.app(), SettingsActivity.class));
        openPreference(settings, settings.findPreference(settings.getString(R.string.settings_login)));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(InitLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    // Helpers

    /** Signs up alice (and bobby, who writes to her) on the backend and logs alice in. */
    private String logIn() throws Exception {
        server = BackendServer.start(8480);
        TestSupport.app().getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        String memberId = BackendServer.createMember("alice", "secret1", "Alice", null);
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        final Boolean[] done = new Boolean[1];
        TestSupport.app().getTextPlusAPI().login("alice", "secret1", new TextPlusAPI.SimpleCallback() {
            public void callback(Boolean result) {
                done[0] = result;
            }
        });
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0] != null;
            }
        });
        assertTrue(done[0]);
        return memberId;
    }

    private static String message(String recipientId, String cid, String body) {
        return "{\"rid\":\"" + recipientId + "\",\"t\":\"c\",\"cid\":\"" + cid + "\",\"body\":\"" + body
                + "\",\"un\":\"bobby\",\"rname\":\"Bob\",\"ts\":" + System.currentTimeMillis() + "}";
    }

    /** Hands the message to the push stand-in and runs the service it starts, as the system would. */
    private static void deliverPush(String message) {
        TextPlusApp app = TestSupport.app();
        while (shadowOf(app).getNextStartedService() != null) {
            // earlier starts (the push registration at login) are not part of this delivery
        }
        Bundle extras = new Bundle();
        extras.putString("message", message);
        GCMRegistrar.deliverMessage(app, extras);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private static Notification waitForNotification() {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !notifications().isEmpty();
            }
        });
        return notifications().get(0);
    }

    private static AlertDialog openPreference(android.preference.PreferenceActivity activity, Preference preference) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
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
