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
}
