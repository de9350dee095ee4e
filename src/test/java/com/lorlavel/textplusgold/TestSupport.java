package com.lorlavel.textplusgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.internal.telephony.ISms;
import com.android.vending.billing.StandInInAppBillingService;
import com.android.vending.billing.StandInMarketBillingService;
import com.google.android.gcm.GCMRegistrar;
import com.lorlavel.textplusgold.service.SMSReceiver;
import com.lorlavel.textplusgold.service.VoiceService;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.linphone.LinphoneManager;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.smslib.transaction.TransactionService;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;
import backend.MmsCentre;

/**
 * Helpers shared by the tests: the app, waiting for background answers and callbacks, the backend
 * stand-in and a member on it, following the screens a person sees and reading what they show,
 * push messages and notifications, the store's billing stand-ins, and the phone's SMS side.
 */
public final class TestSupport {

    private static BackendServer backend;

    private TestSupport() {
    }

    public static TextPlusApp app() {
        return (TextPlusApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Ends what a test leaves running for the next one: the backend stand-in, and the analytics,
     * which keep the first app they were given (Robolectric gives each test an app of its own).
     */
    public static void tearDown() {
        // answers still on their way belong to this test's app: none may reach the next test
        RequestQueue queue = app().getRequestQueue();
        queue.cancelAll(new RequestQueue.RequestFilter() {
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        queue.stop();
        // loads still running for this test's screens would hand their cursors to the next test's
        final ThreadPoolExecutor loads = ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(), "android.support.v4.content.ModernAsyncTask"),
                "THREAD_POOL_EXECUTOR");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loads.getActiveCount() == 0 && loads.getQueue().isEmpty();
            }
        });
        if (backend != null) {
            backend.stop();
            backend = null;
        }
        Analytics analytics = ReflectionHelpers.getStaticField(Analytics.class, "analytics");
        if (analytics != null) {
            analytics.close();
            HandlerThread thread = ReflectionHelpers.getField(analytics, "mHandlerThread");
            if (thread != null) {
                thread.quit();
            }
            ReflectionHelpers.setStaticField(Analytics.class, "analytics", null);
        }
    }

    /*-------------------------------------------------------------------------------------------
     * Waiting
     *-----------------------------------------------------------------------------------------*/

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (server answers arrive from Volley's threads). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        fail("timed out waiting");
    }

    /** Waits until every server call the app made has been answered. */
    public static void waitForServerCalls() {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                final int[] running = new int[1];
                // the filter sees each call under way; it cancels none
                app().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                    public boolean apply(Request<?> request) {
                        running[0]++;
                        return false;
                    }
                });
                return running[0] == 0;
            }
        });
    }

    /** Like waitFor, but the main looper's clock moves on too (views get laid out, the image loader delivers). */
    public static void waitUntil(final Callable<Boolean> condition) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return condition.call();
            }
        });
    }

    /** Waits for a TextPlusAPI callback's answer. */
    public static class Got<T> implements TextPlusAPI.DataCallback<T> {
        private volatile boolean called;
        private volatile T value;

        public void callback(T data) {
            value = data;
            called = true;
        }

        public T await() {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return called;
                }
            });
            return value;
        }
    }

    /** Waits for a SimpleCallback's answer. */
    public static class Done extends Got<Boolean> implements TextPlusAPI.SimpleCallback {
    }

    /*-------------------------------------------------------------------------------------------
     * The backend stand-in and a member on it
     *-----------------------------------------------------------------------------------------*/

    /** Chooses the LOCAL server and starts the backend stand-in on its port; tearDown() stops it. */
    public static BackendServer startBackend() throws IOException {
        app().getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        backend = BackendServer.start(8480);
        return backend;
    }

    /** A loopback server of the test's own on the LOCAL server's port, chosen as the server. */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        app().getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8480), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Logs in with the login (username, email or phone) as the log-in screen does; true when the server accepts. */
    public static boolean login(String login, String password) {
        Done done = new Done();
        app().getTextPlusAPI().login(login, password, done);
        return Boolean.TRUE.equals(done.await());
    }

    public static void logout() {
        Done done = new Done();
        app().getTextPlusAPI().logout(done);
        assertTrue(done.await());
    }

    /** A member signed up on the server (password secret1; phone verified, or null) and logged in here; returns the id. */
    public static String signIn(String username, String nickname, String phone) {
        String id = BackendServer.createMember(username, "secret1", nickname, phone);
        assertTrue(login(username, "secret1"));
        return id;
    }

    /** Signs up through the app's API as the registration screens do (born 10 March 1985); the app is then logged in. */
    public static void signUp(String alias, String aliasType, String password, String nickname) {
        Got<TextPlusAPI.RegistrationResult> result = new Got<TextPlusAPI.RegistrationResult>();
        app().getTextPlusAPI().fullRegistration(alias, aliasType, null, password, TimeInterval.yearMonthDay(1985, 3, 10),
                app().getString(R.string.gender_female), "US", nickname, false, false, false, result);
        assertEquals(TextPlusAPI.RegistrationResult.SUCCESS, result.await());
        assertTrue(app().getUserPrefs().isLoggedIn());
    }

    /**
     * Signs alice up with a number of her own and voice and gets the SIP account, as the landing
     * screen does; returns the intent with which the app then started the voice service.
     */
    public static Intent signUpForVoice() {
        final TextPlusAPI api = app().getTextPlusAPI();
        final Done voice = new Done();
        api.fullRegistration("alice", "USERNAME", null, "secret1", TimeInterval.yearMonthDay(1985, 3, 10), "F", "US",
                "Alice", false, true, true, new TextPlusAPI.DataCallback<TextPlusAPI.RegistrationResult>() {
                    public void callback(TextPlusAPI.RegistrationResult result) {
                        assertEquals(TextPlusAPI.RegistrationResult.SUCCESS, result);
                        api.registerVoiceDevice(voice);
                    }
                });
        assertTrue(voice.await());
        Intent started = find(startedServices(), VoiceService.class);
        assertNotNull("the voice service was not started", started);
        return started;
    }

    /** Ends the voice service and waits for the SIP engine to go with it. */
    public static void stopVoice(ServiceController<VoiceService> voice) {
        voice.destroy();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !LinphoneManager.isInstanciated();
            }
        });
    }

    /*-------------------------------------------------------------------------------------------
     * Screens
     *-----------------------------------------------------------------------------------------*/

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the intent names, as the system would; returns its controller. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> open(Intent intent) {
        try {
            Class<Activity> activityClass = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<Activity> screen = Robolectric.buildActivity(activityClass, intent).setup();
            idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the screen that the activity started last, as the system would. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        return open(intent).get();
    }

    /** Waits for the activity to start a screen, and opens it. */
    public static Activity waitForNext(final Activity from) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return next(from);
    }

    /** Starts the app as the launcher does and opens the screen it routes to. */
    public static Activity openApp() {
        return next(start(InitActivity.class, new Intent(app(), InitActivity.class)));
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    /** Taps the row of the preference with the key (or title), as a person would. */
    public static void tapPreference(PreferenceActivity activity, final String keyOrTitle) {
        final ListView list = activity.getListView();
        final int[] row = { -1 };
        // the list follows changes to the preferences a moment later
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    Object item = adapter.getItem(i);
                    if (item instanceof Preference && (keyOrTitle.equals(((Preference) item).getKey())
                            || keyOrTitle.equals(String.valueOf(((Preference) item).getTitle())))) {
                        row[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(row[0], null, list), row[0], adapter.getItemId(row[0]));
        idle();
    }

    /** Taps the list's row at the position (after the list's headers), as a person would. */
    public static void clickRow(ListView list, int position) {
        int index = position + list.getHeaderViewsCount();
        assertTrue(list.performItemClick(list.getChildAt(index - list.getFirstVisiblePosition()), index, 0));
        idle();
    }

    /** The texts that the screen shows, in order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the shown text views under the view, in order. */
    public static List<String> texts(View view) {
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

    /** The texts of the list's row at the position (after the list's headers) that are not empty. */
    public static List<String> rowTexts(ListView list, int position) {
        List<String> texts = texts(list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list));
        texts.removeAll(Arrays.asList(""));
        return texts;
    }

    public static void waitForText(Activity activity, String text) {
        waitForText(activity.getWindow().getDecorView(), text);
    }

    public static void waitForText(final View view, final String text) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(view).contains(text);
            }
        });
    }

    /** Waits for the list to hold the number of rows (not counting its headers and footers). */
    public static void waitForRows(final ListView list, final int count) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null
                        && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count;
            }
        });
    }

    /*-------------------------------------------------------------------------------------------
     * Services, push messages and notifications
     *-----------------------------------------------------------------------------------------*/

    /** The services started since the last look, as the system would have been asked to start them. */
    public static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started.add(intent);
        }
        return started;
    }

    /** The first intent that names the component class, or null. */
    public static Intent find(List<Intent> intents, Class<?> componentClass) {
        for (Intent intent : intents) {
            if (intent.getComponent() != null && componentClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Hands a message to the push stand-in, as the server sends it, and runs the app's push service it starts. */
    public static void pushByGcm(String message) {
        startedServices();
        Bundle extras = new Bundle();
        extras.putString("message", message);
        GCMRegistrar.deliverMessage(app(), extras);
        Intent started = find(startedServices(), GCMIntentService.class);
        assertNotNull("the push service was not started", started);
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    public static Notification waitForNotification() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !notifications().isEmpty();
            }
        });
        return notifications().get(0);
    }

    /*-------------------------------------------------------------------------------------------
     * The store's billing services
     *-----------------------------------------------------------------------------------------*/

    /** The store's in-app billing service and its older billing service (unpaid), bound as the system binds them. */
    public static void bindStore(StandInInAppBillingService inAppBilling) {
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), inAppBilling);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new StandInMarketBillingService());
    }

    /** The store's services go away, so that the billing service's binding is not shared into the next test. */
    public static void unbindStore() {
        for (ServiceConnection connection : shadowOf(app()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
    }

    /*-------------------------------------------------------------------------------------------
     * The phone's SMS side
     *-----------------------------------------------------------------------------------------*/

    /** The radio: ShadowSmsManager keeps the last text sent; this also keeps every one. */
    @Implements(SmsManager.class)
    public static class ShadowRadio extends ShadowSmsManager {
        static final List<TextSmsParams> sent = new ArrayList<TextSmsParams>();

        @Implementation
        @Override
        protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                       PendingIntent sentIntent, PendingIntent deliveryIntent) {
            super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            sent.add(getLastSentTextMessageParams());
        }
    }

    /**
     * The phone's SMS side for a test whose config names ShadowRadio: its message store
     * (FakeTelephonyProvider), the radio (with nothing sent yet) and the carrier's MMS centre,
     * reached through the APN row; remove() puts the phone back as it was.
     */
    public static final class Phone {
        public final FakeTelephonyProvider store;
        public final MmsCentre centre;
        private final SmsManager defaultSmsManager;

        public Phone() throws IOException {
            store = FakeTelephonyProvider.install();
            // SmsManager asks the phone's SMS service how to split a text; a phone without IMS answers no
            ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
                public IBinder asBinder() {
                    return new Binder();
                }
            }));
            // the app's SmsManager may have been made (with a plain shadow) before this test: the
            // radio gets a new one for the test
            defaultSmsManager = SmsManager.getDefault();
            ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", ReflectionHelpers.callConstructor(SmsManager.class,
                    ReflectionHelpers.ClassParameter.from(Context.class, null),
                    ReflectionHelpers.ClassParameter.from(int.class, SubscriptionManager.DEFAULT_SUBSCRIPTION_ID)));
            ShadowRadio.sent.clear();
            centre = MmsCentre.start(app());
            ContentValues apn = new ContentValues();
            apn.put("name", "Carrier MMS");
            apn.put("type", "mms");
            apn.put("mmsc", centre.getUrl());
            apn.put("current", 1);
            app().getContentResolver().insert(Uri.parse("content://telephony/carriers"), apn);
        }

        public void remove() {
            centre.stop();
            store.shutdown();
            ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", defaultSmsManager);
        }

        /** Hands a new SMS to the app's receiver, as the system does: a text in several parts comes as one PDU a part. */
        public void deliverSms(String from, String... parts) {
            Object[] pdus = new Object[parts.length];
            for (int i = 0; i < parts.length; i++) {
                android.telephony.SmsMessage.SubmitPdu deliver = android.telephony.SmsMessage.getSmsPdu(
                        SmsManager.getDefaultSmsSubscriptionId(), SmsManager.STATUS_ON_ICC_UNREAD, "+15550000000", from, parts[i],
                        System.currentTimeMillis());
                byte[] pdu = new byte[deliver.encodedScAddress.length + deliver.encodedMessage.length];
                System.arraycopy(deliver.encodedScAddress, 0, pdu, 0, deliver.encodedScAddress.length);
                System.arraycopy(deliver.encodedMessage, 0, pdu, deliver.encodedScAddress.length, deliver.encodedMessage.length);
                pdus[i] = pdu;
            }
            app().sendBroadcast(new Intent(android.provider.Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                    .setClass(app(), SMSReceiver.class).putExtra("pdus", pdus).putExtra("format", "3gpp"));
            idle();
        }

        /** Runs the MMS work that was handed to TransactionService, as its worker thread would. */
        public void runTransactions() {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                if (TransactionService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildIntentService(TransactionService.class, intent).create().handleIntent();
                }
            }
            idle();
        }

        /** A small picture in the app's files, as the gallery gives it. */
        public Uri picture() throws IOException {
            File file = new File(app().getCacheDir(), "beach.png");
            if (!file.exists()) {
                Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xff3366cc);
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            return Uri.fromFile(file);
        }

        public byte[] readAll(Uri uri) throws IOException {
            InputStream in = app().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        }

        /** How many rows of the store's Uri match the selection. */
        public int count(String uri, String selection) {
            Cursor c = app().getContentResolver().query(Uri.parse(uri), null, selection, null, null);
            try {
                return c.getCount();
            } finally {
                c.close();
            }
        }
    }
}
