package com.lorlavel.textplusgold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInInAppBillingService;
import com.android.vending.billing.StandInMarketBillingService;
import com.lorlavel.textplusgold.view.billing.PurchaseActivity;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CreditTest {
    private TextPlusApp app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        app.getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        server = BackendServer.start(8480);
        BackendServer.createMember("annlee", "secret1", "Ann Lee", null);
        final Boolean[] ok = new Boolean[1];
        app.getTextPlusAPI().login("annlee", "secret1", new TextPlusAPI.SimpleCallback() {
            public void callback(Boolean result) {
                ok[0] = result;
            }
        });
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ok[0] != null;
            }
        });
        assertTrue(ok[0]);
        app.getUserPrefs().edit().setTptnCountryCode("US").commit();
    }

    @After
    public void tearDown() {
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        server.stop();
    }

    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    static String rows(PreferenceActivity a) {
        StringBuilder out = new StringBuilder();
        ListView list = a.getListView();
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            out.append("[").append(texts(ad.getView(i, null, list))).append("] ");
        }
        return out.toString();
    }

    private static void tap(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void explore() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new StandInInAppBillingService());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new StandInMarketBillingService());
        Activity init = TestSupport.start(InitActivity.class, new Intent(app, InitActivity.class));
        Activity home = TestSupport.next(init);
        System.out.println("HOME " + home);
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_get_credits));
        final PurchaseActivity store = (PurchaseActivity) TestSupport.next(home);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return store.findPreference("credit_100") != null;
            }
        });
        ShadowLooper.idleMainLooper();
        System.out.println("STORE " + rows(store));
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog()+ (ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())));
        System.out.println("TPTNCC " + app.getUserPrefs().getTptnCountryCode() + " AB " + app.getUserPrefs().getAddressBookCountryCode() + " sync " + app.getUserPrefs().getRatePlanSyncDate());
        tap(store, app.getString(R.string.check_textplus_rates));
        Activity rates = TestSupport.next(store);
        ShadowLooper.idleMainLooper();
        System.out.println("RATES " + texts(rates.getWindow().getDecorView()));
        if (ShadowDialog.getLatestDialog() != null) System.out.println("RDIALOG " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        final Activity r = rates;
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return app.getUserPrefs().getRatePlanSyncDate() > 0; } });
        rates.findViewById(R.id.country_picker).performClick();
        Activity picker = TestSupport.next(rates);
        android.widget.EditText search = (android.widget.EditText) picker.findViewById(android.R.id.input);
        search.setText("United K");
        ShadowLooper.idleMainLooper();
        ListView pl = (ListView) picker.findViewById(android.R.id.list);
        System.out.println("PICKLIST " + pl.getAdapter().getCount() + " headers " + pl.getHeaderViewsCount());
        shadowOf(pl).performItemClick(pl.getHeaderViewsCount());
        System.out.println("PICKED finishing=" + picker.isFinishing() + " result " + shadowOf(picker).getResultCode() + " " + shadowOf(picker).getResultIntent());
        shadowOf(rates).receiveResult(shadowOf(rates).getNextStartedActivityForResult().intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        System.out.println("RATES2 " + texts(rates.getWindow().getDecorView()));
        ((android.widget.EditText) rates.findViewById(R.id.phone_number)).setText("2079460000");
        rates.findViewById(R.id.check_rate).performClick();
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return shadowOf(r).peekNextStartedActivity() != null; } });
        Activity details = TestSupport.next(rates);
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { ShadowLooper.idleMainLooper(); return true; } });
        ShadowLooper.idleMainLooper();
        System.out.println("DETAILS " + texts(details.getWindow().getDecorView()));
        System.out.println("PICKER " + texts(picker.getWindow().getDecorView()));
    }

    static void find(View v, int id, java.util.List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, out);
    }

    static byte[] png() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Test
    public void explore2() throws Exception {
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        String cid = BackendServer.inviteAs("bobby", "hello ann", "annlee");
        BackendServer.acceptAs("annlee", cid);
        BackendServer.postMediaAs("bobby", cid, "p", "image/png", png());
        BackendServer.postMediaAs("bobby", cid, "v", "video/mp4", new byte[] {0,0,0,24,'f','t','y','p'});
        Activity init = TestSupport.start(InitActivity.class, new Intent(app, InitActivity.class));
        final Activity home = TestSupport.next(init);
        final ListView list = (ListView) home.findViewById(R.id.convo_list);
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1; } });
        View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        assertTrue(list.performItemClick(row, list.getHeaderViewsCount(), 0));
        ShadowLooper.idleMainLooper();
        final Activity posts = TestSupport.next(home);
        for (int k = 0; k < 100; k++) { ShadowLooper.idleMainLooper(); Thread.sleep(30); }
        System.out.println("POSTS " + texts(posts.getWindow().getDecorView()));
        View img = posts.findViewById(R.id.imagepost);
        System.out.println("IMG " + img + " shown " + (img != null && img.isShown()));
        java.util.List<View> plays = new java.util.ArrayList<View>();
        find(posts.getWindow().getDecorView(), R.id.play, plays);
        for (View pv : plays) System.out.println("PLAYV " + pv + " shown " + pv.isShown());
        java.util.List<View> imgs = new java.util.ArrayList<View>();
        find(posts.getWindow().getDecorView(), R.id.imagepost, imgs);
        for (View pv : imgs) System.out.println("IMGV " + pv + " shown " + pv.isShown() + " " + ((android.widget.ImageView) pv).getDrawable() + " tag " + pv.getTag());
        View play = null;
        for (View pv : plays) if (pv.isShown()) play = pv;
        System.out.println("PLAY " + play + " shown " + (play != null && play.isShown()));
        if (img != null) {
            com.lorlavel.tplib.model.Post post = (com.lorlavel.tplib.model.Post) img.getTag();
            System.out.println("POSTMSG " + post.getMessage() + " mt " + post.getMediaType());
            final String purl = String.valueOf(com.lorlavel.tplib.model.internal.net.TextPlusRequest.getImageUri(app, post.getMemberId(), post.getMessage(), false));
            System.out.println("PURL " + purl + " cached00 " + app.getImageLoader().isCached(purl, 0, 0) + " cachedWH " + app.getImageLoader().isCached(purl, img.getWidth(), img.getHeight(), ((android.widget.ImageView) img).getScaleType()));
            final Object[] res = new Object[1];
            app.getImageLoader().get(purl, new com.android.volley.toolbox.ImageLoader.ImageListener() {
                public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer r, boolean imm) { if (r.getBitmap() != null) res[0] = r.getBitmap(); }
                public void onErrorResponse(com.android.volley.VolleyError e) { res[0] = e; }
            });
            TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return res[0] != null; } });
            System.out.println("DIRECT " + res[0] + (res[0] instanceof com.android.volley.VolleyError ? " " + ((com.android.volley.VolleyError) res[0]).networkResponse : ""));
            if (res[0] instanceof Throwable) ((Throwable) res[0]).printStackTrace(System.out);
            img.performClick();
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(posts).peekNextStartedActivity();
            System.out.println("IMGNEXT " + next);
            if (next != null) {
                Activity full = TestSupport.next(posts);
                for (int k = 0; k < 50; k++) { ShadowLooper.idleMainLooper(); Thread.sleep(30); }
                android.widget.ImageView iv = (android.widget.ImageView) full.findViewById(R.id.fullscreen_image);
                System.out.println("FULL " + iv.getDrawable());
            }
        }
        if (play != null) {
            play.performClick();
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(posts).getNextStartedActivity();
            System.out.println("PLAYNEXT " + next + " " + next.getData());
            System.out.println("RESOLVE " + app.getPackageManager().resolveActivity(next, 0));
        }
    }

    @Test
    public void explore3() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new StandInInAppBillingService());
        Activity init = TestSupport.start(InitActivity.class, new Intent(app, InitActivity.class));
        Activity home = TestSupport.next(init);
        System.out.println("SUBMENU " + shadowOf(home).clickMenuItem(R.id.subscribe));
        final PreferenceActivity subs = (PreferenceActivity) TestSupport.next(home);
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return subs.findPreference("unlimited_month") != null; } });
        System.out.println("SUBS " + rows(subs));
        tap(subs, "unlimited_month");
        ShadowLooper.idleMainLooper();
        System.out.println("SUBDIALOG " + (ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())));
        Activity link = TestSupport.start(com.lorlavel.textplusgold.view.TpLinkActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tp://page/GetRates")));
        System.out.println("LINK " + shadowOf(link).peekNextStartedActivity() + " finishing " + link.isFinishing());
        Activity help = TestSupport.start(com.lorlavel.textplusgold.view.help.HelpActivity.class, new Intent(app, com.lorlavel.textplusgold.view.help.HelpActivity.class));
        System.out.println("HELP " + texts(help.getWindow().getDecorView()));
    }
}
