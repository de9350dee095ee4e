package com.lorlavel.textplusgold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.android.vending.billing.StandInInAppBillingService;
import com.android.vending.billing.StandInMarketBillingService;
import com.lorlavel.textplusgold.view.billing.PurchaseActivity;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.TextPlusAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private BackendServer server;
    private TextPlusApp app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        server = BackendServer.start(8480);
        app.getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        long t0 = System.currentTimeMillis();
        BackendServer.createMember("annlee", "secret1", "Ann Lee", null);
        final AtomicReference<Boolean> done = new AtomicReference<Boolean>();
        app.getTextPlusAPI().login("annlee", "secret1", new TextPlusAPI.SimpleCallback() {
            public void callback(Boolean success) {
                done.set(success);
            }
        });
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done.get() != null;
            }
        });
        assertTrue(done.get());
        System.out.println("T login " + (System.currentTimeMillis() - t0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void explore() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new StandInInAppBillingService());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new StandInMarketBillingService());
        final PurchaseActivity store = TestSupport.start(PurchaseActivity.class, new Intent(app, PurchaseActivity.class));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                PreferenceCategory buy = (PreferenceCategory) store.findPreference(store.getString(R.string.buy_credits));
                return buy.getPreferenceCount() > 0 && buy.getPreference(0).getKey() != null;
            }
        });
        PreferenceCategory buy = (PreferenceCategory) store.findPreference(store.getString(R.string.buy_credits));
        for (int i = 0; i < buy.getPreferenceCount(); i++) System.out.println("ROW " + buy.getPreference(i).getKey() + " " + buy.getPreference(i).getTitle());
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
    }

    @Test
    public void exploreHome() {
        app.getUserPrefs().edit().setGender("female").setCity("Springfield").commit();
        android.app.Activity home = TestSupport.start(com.lorlavel.textplusgold.view.home.HomeActivity.class, new Intent(app, com.lorlavel.textplusgold.view.home.HomeActivity.class));
        System.out.println("HOME " + home + " finishing=" + home.isFinishing());
        com.appboy.AppboyUser u = com.appboy.Appboy.getInstance(app).getCurrentUser();
        System.out.println("APPBOY " + u.getUserId() + " " + u.getAttributes());
    }

    @Test
    public void exploreV2() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new StandInInAppBillingService());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new StandInMarketBillingService());
        long t0 = System.currentTimeMillis();
        final PurchaseActivity store = TestSupport.start(PurchaseActivity.class, new Intent(app, PurchaseActivity.class));
        System.out.println("T start " + (System.currentTimeMillis() - t0));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                PreferenceCategory buy = (PreferenceCategory) store.findPreference(store.getString(R.string.buy_credits));
                return buy.getPreferenceCount() > 0 && buy.getPreference(0).getKey() != null;
            }
        });
        System.out.println("T rows " + (System.currentTimeMillis() - t0));
        String data = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\",\"packageName\":\"com.lorlavel.textplusgold\",\"productId\":\"credit_100\",\"purchaseTime\":1,\"purchaseState\":0}]}";
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", data).putExtra("inapp_signature", "c2ln"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent started;
        do { started = shadowOf(app).getNextStartedService(); System.out.println("S " + started); } while (started.getComponent() == null || !started.getComponent().getClassName().endsWith("BillingService"));
        System.out.println("STARTED " + started);
        org.robolectric.Robolectric.buildService(com.lorlavel.textplusgold.service.BillingService.class, started).create().startCommand(0, 1);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        System.out.println("T dialog " + (System.currentTimeMillis() - t0));
        System.out.println("DIALOG " + shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
