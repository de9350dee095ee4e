package com.lorlavel.textplusgold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.lorlavel.textplusgold.view.SimpleWebviewActivity;
import com.lorlavel.textplusgold.view.help.HelpActivity;
import com.lorlavel.textplusgold.view.home.HomeTabActivity;
import com.lorlavel.textplusgold.view.settings.SettingsActivity;
import com.lorlavel.textplusgold.view.startup.InitLandingActivity;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.view.BaseSimpleWebviewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private BackendServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void webview() {
        Intent intent = BaseSimpleWebviewFragment.getIntent(TestSupport.app(), "http://localhost/help", "Help page");
        SimpleWebviewActivity a = TestSupport.start(SimpleWebviewActivity.class, intent);
        System.out.println("AB: " + a.getActionBar() + " title=" + (a.getActionBar() == null ? null : a.getActionBar().getTitle()) + " opts=" + (a.getActionBar() == null ? 0 : a.getActionBar().getDisplayOptions()));
        System.out.println("frag " + a.getFragment() + " view " + a.getFragment().getView());
        System.out.println("menu " + shadowOf(a).getOptionsMenu());
        SmokeTest.dump(a.getWindow().getDecorView(), "");
    }

    @Test
    public void screens() {
        Class<?>[] cs = { InitLandingActivity.class, SettingsActivity.class, HelpActivity.class };
        for (Class c : cs) {
            try {
                Activity a = TestSupport.start(c, new Intent(TestSupport.app(), c));
                System.out.println("OPENED " + c.getSimpleName());
                SmokeTest.dump(a.getWindow().getDecorView(), "");
            } catch (Throwable t) {
                System.out.println("CRASH " + c.getSimpleName());
                t.printStackTrace(System.out);
            }
        }
    }

    @Test
    public void sweep() throws Exception {
        android.content.pm.PackageInfo pi = TestSupport.app().getPackageManager().getPackageInfo(TestSupport.app().getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES);
        String[] themes = { "dark", "light", "black" };
        for (String theme : themes) {
            TestSupport.app().getUserPrefs().edit().setTheme(theme).commit();
            for (android.content.pm.ActivityInfo ai : pi.activities) {
                Class c = Class.forName(ai.name);
                try {
                    Activity a = TestSupport.start(c, new Intent(TestSupport.app(), c));
                    System.out.println("OPENED " + theme + " " + c.getSimpleName() + " theme=" + Integer.toHexString(a.getThemeResId()) + " ab=" + (a.getActionBar() != null));
                } catch (Throwable t) {
                    Throwable r = t; while (r.getCause() != null) r = r.getCause();
                    System.out.println("CRASH " + theme + " " + c.getSimpleName() + ": " + r);
                    for (StackTraceElement e : r.getStackTrace()) { if (e.getClassName().startsWith("com.lorlavel")) { System.out.println("    at " + e); } }
                }
            }
        }
    }

    static void clickAll(Activity a, View v, String ind) {
        if (v instanceof android.widget.Button && v.isShown()) {
            try {
                v.performClick();
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                System.out.println("CLICKED " + ((android.widget.Button) v).getText() + " -> " + shadowOf(a).getNextStartedActivity() + " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
            } catch (Throwable t) {
                Throwable r = t; while (r.getCause() != null) r = r.getCause();
                System.out.println("CRASHCLICK " + ((android.widget.Button) v).getText() + ": " + r);
                for (StackTraceElement e : r.getStackTrace()) { if (e.getClassName().startsWith("com.lorlavel")) { System.out.println("    at " + e); } }
            }
        }
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) clickAll(a, ((android.view.ViewGroup) v).getChildAt(i), ind);
    }

    @Test
    public void poke() throws Exception {
        Class<?>[] cs = { InitLandingActivity.class, HelpActivity.class };
        for (Class c : cs) {
            Activity a = TestSupport.start(c, new Intent(TestSupport.app(), c));
            System.out.println("== " + c.getSimpleName());
            clickAll(a, a.getWindow().getDecorView(), "");
            android.view.Menu m = shadowOf(a).getOptionsMenu();
            for (int i = 0; m != null && i < m.size(); i++) {
                try {
                    System.out.println("MENU " + m.getItem(i).getTitle() + " vis=" + m.getItem(i).isVisible());
                    a.onOptionsItemSelected(m.getItem(i));
                    System.out.println("  -> " + shadowOf(a).getNextStartedActivity());
                } catch (Throwable t) {
                    Throwable r = t; while (r.getCause() != null) r = r.getCause();
                    System.out.println("CRASHMENU " + r);
                    for (StackTraceElement e : r.getStackTrace()) { if (e.getClassName().startsWith("com.lorlavel")) { System.out.println("    at " + e); } }
                }
            }
        }
        android.preference.PreferenceActivity s = TestSupport.start(SettingsActivity.class, new Intent(TestSupport.app(), SettingsActivity.class));
        android.preference.PreferenceScreen ps = s.getPreferenceScreen();
        System.out.println("== settings " + ps.getPreferenceCount());
        pokePrefs(s, ps, ps);
    }

    static void pokePrefs(Activity a, android.preference.PreferenceScreen root, android.preference.PreferenceGroup g) {
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            android.preference.Preference p = g.getPreference(i);
            if (p instanceof android.preference.PreferenceCategory) { pokePrefs(a, root, (android.preference.PreferenceGroup) p); continue; }
            try {
                int pos = -1;
                android.widget.ListAdapter ad = root.getRootAdapter();
                for (int j = 0; j < ad.getCount(); j++) if (ad.getItem(j) == p) pos = j;
                root.onItemClick(null, null, pos, 0);
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                System.out.println("PREF " + p.getTitle() + " -> " + shadowOf(a).getNextStartedActivity() + " dialog " + (d != null && d.isShowing() ? d : null));
                if (d != null && d.isShowing()) d.dismiss();
            } catch (Throwable t) {
                Throwable r = t; while (r.getCause() != null) r = r.getCause();
                System.out.println("CRASHPREF " + p.getTitle() + ": " + r);
                for (StackTraceElement e : r.getStackTrace()) { if (e.getClassName().startsWith("com.lorlavel")) { System.out.println("    at " + e); } }
            }
        }
    }

    private String login() throws Exception {
        server = BackendServer.start(8480);
        TestSupport.app().getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        String id = BackendServer.createMember("alice", "secret1", "Alice", null);
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        final Boolean[] ok = new Boolean[1];
        TestSupport.app().getTextPlusAPI().login("alice", "secret1", new TextPlusAPI.SimpleCallback() {
            public void callback(Boolean result) { ok[0] = result; }
        });
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return ok[0] != null; } });
        assertTrue(ok[0]);
        return id;
    }

    @Test
    public void push() throws Exception {
        String id = login();
        String cid = BackendServer.inviteAs("bobby", "hello", "alice");
        Bundle extras = new Bundle();
        extras.putString("message", "{\"rid\":\"" + id + "\",\"t\":\"c\",\"cid\":\"" + cid + "\",\"body\":\"hi there\",\"un\":\"bobby\",\"rname\":\"Bob\"}");
        while (shadowOf(TestSupport.app()).getNextStartedService() != null) { }
        GCMRegistrar.deliverMessage(TestSupport.app(), extras);
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        System.out.println("STARTED " + started);
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onStart(started, 0);
        final NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return !shadowOf(nm).getAllNotifications().isEmpty(); } });
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) System.out.println("NOTIF " + n + " " + n.extras);
    }

    @Test
    public void tabs() throws Exception {
        login();
        HomeTabActivity a = TestSupport.start(HomeTabActivity.class, new Intent(TestSupport.app(), HomeTabActivity.class));
        System.out.println("AB " + a.getActionBar().getNavigationItemCount() + " sel " + a.getActionBar().getSelectedNavigationIndex());
        View tab = ((android.view.View) a.getActionBar().getTabAt(3).getCustomView().getParent());
        tab.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.support.v4.view.ViewPager p = (android.support.v4.view.ViewPager) a.findViewById(com.lorlavel.tplib.R.id.home_pager);
        android.view.Menu mm = new com.android.internal.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(mm);
        for (int i = 0; i < mm.size(); i++) System.out.println("HOMEMENU " + mm.getItem(i).getTitle() + " vis=" + mm.getItem(i).isVisible());
        System.out.println("AB sel " + a.getActionBar().getSelectedNavigationIndex() + " pager " + p.getCurrentItem() + " frags " + a.getSupportFragmentManager().getFragments());
    }
}
