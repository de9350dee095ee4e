package com.lorlavel.textplusgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import com.android.vending.billing.StandInInAppBillingService;
import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.appboy.enums.Gender;
import com.lorlavel.textplusgold.service.BillingService;
import com.lorlavel.textplusgold.view.billing.PurchaseActivity;
import com.lorlavel.textplusgold.view.home.HomeActivity;
import com.lorlavel.textplusgold.view.sms.SMSComposeActivity;
import com.lorlavel.tplib.AppboyAttributeSender;
import com.lorlavel.tplib.FactualAttributeSender;
import com.lorlavel.tplib.billing.Security;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.model.billing.GoogleOrder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/**
 * Buying calling credit on the store screen (the store's in-app billing service and its older
 * billing service are stand-ins bound as the system would bind them), the purchase check, and what
 * the marketing and location partners are sent of the member's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private TextPlusApp app;
    private HttpServer partnerServer;

    @Before
    public void setUp() {
        app = TestSupport.app();
    }

    @After
    public void tearDown() {
        TestSupport.unbindStore();
        TestSupport.tearDown();
        if (partnerServer != null) {
            partnerServer.stop(0);
        }
    }

    /*-------------------------------------------------------------------------------------------
     * The jobs
     *-----------------------------------------------------------------------------------------*/

    @Test
    public void verifyPurchaseAcceptsOnlyDataSignedByTheKey() throws Exception {
        KeyPair store = rsaKeyPair();
        String key = Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"orderId\":\"o1\",\"productId\":\"credit_100\",\"purchaseToken\":\"t1\"}";
        String signature = sign(store, data);

        assertTrue(Security.verifyPurchase(key, data, signature));
        assertFalse(Security.verifyPurchase(key, data.replace("credit_100", "credit_1200"), signature));
        assertFalse(Security.verifyPurchase(key, data, sign(rsaKeyPair(), data)));
    }

    @Test
    public void purchaseOnStoreScreenEndsUnpaid() throws Exception {
        signIn();
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        PurchaseActivity store = openStore(new StandInInAppBillingService() {
            @Override
            public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                asked.add(sku + " " + type + " " + developerPayload);
                return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            }
        });

        TestSupport.tapPreference(store, "credit_100");

        assertEquals(Collections.singletonList("credit_100 inapp " + app.getUserPrefs().getMemberId()), asked);
        assertNull("no buy page", shadowOf(store).getLastIntentSenderRequest());
        assertEquals(app.getString(R.string.c2dm_unknown_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse("nothing to register", app.getSharedPreferences("textplus", Context.MODE_PRIVATE)
                .contains("googlepurchase"));
        assertEquals(0f, app.getUserPrefs().getBalance(), 0f);
    }

    @Test
    public void storeNoticeOfUnverifiedPurchaseEndsUnpaidAndScreenIsTold() throws Exception {
        signIn();
        openStore(new StandInInAppBillingService());

        deliverStoreNotice("{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\","
                + "\"productId\":\"credit_100\",\"purchaseTime\":1,\"purchaseState\":0}]}", sign(rsaKeyPair(), "x"));

        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals(app.getString(R.string.purchase_lorlavel_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0f, app.getUserPrefs().getBalance(), 0f);
    }

    @Test
    public void noAdsBoughtBeforeTheServerRegisteredItTakesTheSmsBannerAway() throws Exception {
        signIn();
        // the store confirmed the purchase, and the app kept it as the server had not registered it yet
        String order = "{\"orderId\":\"o1\",\"productId\":\"no_ads\",\"purchaseToken\":\"t1\","
                + "\"developerPayload\":\"" + app.getUserPrefs().getMemberId() + "\"}";
        app.getSharedPreferences("textplus", Context.MODE_PRIVATE).edit().putString("googlepurchase",
                new JSONArray().put(new GoogleOrder("inapp", order, "signed").toJSONObject()).toString()).commit();
        BackendServer.storeConfirms("no_ads", "t1");

        openStore(new StandInInAppBillingService());
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !app.getUserPrefs().getSavedMemberFeatures().isEmpty();
            }
        });

        FakeTelephonyProvider.install();
        Activity sms = TestSupport.start(SMSComposeActivity.class, new Intent(app, SMSComposeActivity.class));
        assertEquals(View.GONE, sms.findViewById(R.id.ad_frame).getVisibility());
    }

    @Test
    public void homeScreenSendsMembersProfileToAppboy() throws Exception {
        signIn();
        app.getUserPrefs().edit().setGender("female").setCity("Springfield").setDOB(new TimeInterval(birthDate(30)))
                .commit();

        TestSupport.start(HomeActivity.class, new Intent(app, HomeActivity.class));

        AppboyUser user = Appboy.getInstance(app).getCurrentUser();
        Map<String, Object> sent = user.getAttributes();
        assertEquals(app.getUserPrefs().getMemberId(), user.getUserId());
        assertEquals(app.getUserPrefs().getMemberId(), sent.get("tpMemberID"));
        assertEquals("Ann", sent.get("firstName"));
        assertEquals("Lee", sent.get("lastName"));
        assertEquals(Gender.FEMALE, sent.get("gender"));
        assertEquals("Springfield", sent.get("homeCity"));
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 30) + "-1-1", sent.get("dateOfBirth"));
        assertEquals("ANNLEE", sent.get("tpUsername"));
        assertEquals(false, sent.get("tpHasAvatar"));

        app.getUserPrefs().edit().setDOB(new TimeInterval(new GregorianCalendar(1990, Calendar.APRIL, 15, 12, 0)
                .getTimeInMillis())).commit();
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            TestSupport.start(HomeActivity.class, new Intent(app, HomeActivity.class));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("1990-4-15", user.getAttributes().get("dateOfBirth"));
    }

    @Test
    public void factualSendsMembersProfileAndLocationToServer() throws Exception {
        List<Map<String, String>> posts = startPartnerServer();
        app.getUserPrefs().edit().setMemberType("MEMBER").setMemberId("m42").setGender("Male")
                .setDOB(new TimeInterval(birthDate(30))).commit();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-73.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            FactualAttributeSender.sendFactualData(app, "ad-1");
        } finally {
            Locale.setDefault(locale);
        }

        Map<String, String> sent = awaitLocationPost(posts);
        assertEquals("m42", sent.get("userId"));
        assertEquals("m", sent.get("gender"));
        assertEquals("30", sent.get("age"));
        assertEquals("45.500000", sent.get("latitude"));
        assertEquals("-73.250000", sent.get("longitude"));
        assertEquals("ad-1", sent.get("adId"));
        assertTrue(sent.get("timestamp"), sent.get("timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
    }

    /*-------------------------------------------------------------------------------------------
     * The rules they rest on
     *-----------------------------------------------------------------------------------------*/

    @Test
    public void verifyPurchaseRefusesMissingOrMalformedParts() throws Exception {
        KeyPair store = rsaKeyPair();
        String key = Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"orderId\":\"o1\"}";
        String signature = sign(store, data);

        assertFalse(Security.verifyPurchase(null, data, signature));
        assertFalse(Security.verifyPurchase(key, "", signature));
        assertFalse(Security.verifyPurchase(key, data, null));
        assertFalse("not Base64", Security.verifyPurchase("not a key!", data, signature));
        assertFalse("not a key", Security.verifyPurchase("AAAA", data, signature));
        assertFalse("signature not Base64", Security.verifyPurchase(key, data, "%%%"));
    }

    @Test
    public void storeScreenRefusesPurchasesNotSignedWithStoresKey() throws Exception {
        signIn();
        KeyPair other = rsaKeyPair();
        String owned = "{\"orderId\":\"o1\",\"productId\":\"credit_100\",\"purchaseToken\":\"t1\","
                + "\"developerPayload\":\"" + app.getUserPrefs().getMemberId() + "\"}";
        StandInInAppBillingService billing = new StandInInAppBillingService();
        billing.addOwnedPurchase("inapp", owned, sign(other, owned));
        billing.setBuyIntent(PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));

        PurchaseActivity store = openStore(billing);

        assertEquals("an owned item signed with another key is not consumed", 1,
                billing.getPurchases(3, app.getPackageName(), "inapp", null)
                        .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

        TestSupport.tapPreference(store, "credit_500");
        String bought = "{\"orderId\":\"o2\",\"productId\":\"credit_500\",\"purchaseToken\":\"t2\"}";
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", bought)
                .putExtra("INAPP_DATA_SIGNATURE", sign(other, bought));
        shadowOf(store).callOnActivityResult(shadowOf(store).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, result);
        TestSupport.idle();

        assertEquals(app.getString(R.string.c2dm_unknown_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(app.getSharedPreferences("textplus", Context.MODE_PRIVATE).contains("googlepurchase"));
    }

    @Test
    public void storeScreenWithoutStoreServiceSaysPurchasesNotAvailable() throws Exception {
        signIn();

        TestSupport.start(PurchaseActivity.class, new Intent(app, PurchaseActivity.class));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });

        assertEquals(app.getString(R.string.billing_not_supported_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void loggedOutPersonSendsNoMemberData() throws Exception {
        AppboyUser before = Appboy.getInstance(app).getCurrentUser();
        Map<String, Object> beforeAttributes = before.getAttributes();
        AppboyAttributeSender.setAppboyAttributes();
        assertSame(before, Appboy.getInstance(app).getCurrentUser());
        assertEquals(beforeAttributes, before.getAttributes());

        List<Map<String, String>> posts = startPartnerServer();
        app.getUserPrefs().edit().setMemberId("m42").setGender("Male").commit();
        FactualAttributeSender.sendFactualData(app, "");
        Map<String, String> sent = awaitLocationPost(posts);
        assertEquals("", sent.get("userId"));
        assertEquals("", sent.get("gender"));
        assertEquals("", sent.get("age"));
    }

    /*-------------------------------------------------------------------------------------------
     * Helpers
     *-----------------------------------------------------------------------------------------*/

    /** A member signs in through the backend stand-in. */
    private void signIn() throws IOException {
        TestSupport.startBackend();
        TestSupport.signIn("annlee", "Ann Lee", null);
    }

    /** Opens the store screen with the store's billing services bound, once its packs are listed. */
    private PurchaseActivity openStore(StandInInAppBillingService inAppBilling) {
        TestSupport.bindStore(inAppBilling);
        final PurchaseActivity store = TestSupport.start(PurchaseActivity.class, new Intent(app, PurchaseActivity.class));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return store.findPreference("credit_100") != null;
            }
        });
        return store;
    }

    /** The store's broadcast reaches the app's receiver, and the system starts the billing service with it. */
    private void deliverStoreNotice(String signedData, String signature) {
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", signature));
        TestSupport.idle();
        Intent started = TestSupport.find(TestSupport.startedServices(), BillingService.class);
        assertNotNull("billing service not started", started);
        Robolectric.buildService(BillingService.class, started).create().startCommand(0, 1);
    }

    /** A loopback server on the LOCAL api address; each request's path and form fields are kept. */
    private List<Map<String, String>> startPartnerServer() throws IOException {
        final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
        partnerServer = TestSupport.serve(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> post = new HashMap<String, String>();
                post.put("path", exchange.getRequestURI().getPath());
                for (String field : read(exchange.getRequestBody()).split("&")) {
                    int eq = field.indexOf('=');
                    if (eq > 0) {
                        post.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
                    }
                }
                posts.add(post);
                byte[] answer = "<response/>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        return posts;
    }

    /** The location the app logs with the server. */
    private static Map<String, String> awaitLocationPost(final List<Map<String, String>> posts) {
        final AtomicReference<Map<String, String>> found = new AtomicReference<Map<String, String>>();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (posts) {
                    for (Map<String, String> post : posts) {
                        if ("/api/logLocation".equals(post.get("path"))) {
                            found.set(post);
                        }
                    }
                }
                return found.get() != null;
            }
        });
        return found.get();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** 1 January at noon, the given number of years ago. */
    private static long birthDate(int yearsAgo) {
        return new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR) - yearsAgo, Calendar.JANUARY, 1, 12, 0)
                .getTimeInMillis();
    }

    private static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }
}
