package com.lorlavel.textplusgold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.MmsCentre;

/**
 * The SMS and MMS screens, run from the app's start, logged in, with the phone's messages shown
 * in the app: the phone's store is FakeTelephonyProvider, the radio SmsTest.ShadowRadio, the
 * carrier's MMS centre MmsCentre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsTest.ShadowRadio.class)
public class SmsScreensTest {

    private TextPlusApp app;
    private BackendServer server;
    private FakeTelephonyProvider phone;
    private MmsCentre centre;
    private SmsManager defaultSmsManager;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        phone = FakeTelephonyProvider.install();
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
            public IBinder asBinder() {
                return new Binder();
            }
        }));
        defaultSmsManager = SmsManager.getDefault();
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", ReflectionHelpers.callConstructor(SmsManager.class,
                ReflectionHelpers.ClassParameter.from(Context.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, SubscriptionManager.DEFAULT_SUBSCRIPTION_ID)));
        SmsTest.ShadowRadio.sent.clear();
        centre = MmsCentre.start(app);
        ContentValues apn = new ContentValues();
        apn.put("name", "Carrier MMS");
        apn.put("type", "mms");
        apn.put("mmsc", centre.getUrl());
        apn.put("current", 1);
        app.getContentResolver().insert(Uri.parse("content://telephony/carriers"), apn);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);

        app.getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        server = BackendServer.start(8480);
        BackendServer.createMember("alice", "secret1", "Alice", null);
        login("alice", "secret1");
        // the phone's messages in the app, the SMS inbox on the conversations tab, SMS as the
        // network for text links
        app.getUserPrefs().edit().setIntegrateSms(true).setConvoTab(2)
                .setDefaultTextNetwork(UserPrefs.TextNetwork.SMS).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        centre.stop();
        phone.shutdown();
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", defaultSmsManager);
    }

    @Test
    public void smsTabListsThePhonesThreads() {
        sms("content://sms/inbox", "+15550001111", "Lunch tomorrow?", 1000);
        sms("content://sms/sent", "+15550002222", "On my way", 2000);

        Activity home = openHome();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitUntilCount(list, 2);
        assertTrue(rowTexts(list, 0).toString(), rowTexts(list, 0).contains("On my way"));
        assertTrue(rowTexts(list, 0).contains("+15550002222"));
        assertTrue(rowTexts(list, 1).toString(), rowTexts(list, 1).contains("Lunch tomorrow?"));
    }

    // ------------------------------------------------------------------------------------------

    private void sms(String folder, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        app.getContentResolver().insert(Uri.parse(folder), values);
    }

    private void login(String username, String password) {
        final Boolean[] ok = new Boolean[1];
        app.getTextPlusAPI().login(username, password, new TextPlusAPI.SimpleCallback() {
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
    }

    /** Starts the app as the launcher does and opens the screen it routes to. */
    private Activity openHome() {
        Activity init = TestSupport.start(InitActivity.class, new Intent(app, InitActivity.class));
        return TestSupport.next(init);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntilCount(final ListView list, final int count) {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null
                        && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count;
            }
        });
    }

    private static List<String> rowTexts(ListView list, int position) {
        return texts(list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list));
    }

    /** The texts of the shown text views under the view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
