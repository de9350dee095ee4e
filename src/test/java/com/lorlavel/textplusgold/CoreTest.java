package com.lorlavel.textplusgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.model.internal.net.RemoteAPI;
import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.provider.CallLog;
import com.lorlavel.tplib.provider.ChatLog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The app's core as TextPlusApp joins it: prefs, the requests RemoteAPI sends and the answers
 * RemoteResult reads, the content provider, and the username and email rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private TextPlusApp app;
    private HttpServer server;

    @Before
    public void setUp() {
        app = TestSupport.app();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void loggedInFollowsMemberTypeAndGuestName() {
        assertSame(app, BaseApp.getBaseApplication());
        UserPrefs prefs = app.getUserPrefs();
        assertFalse(prefs.isLoggedIn());

        prefs.edit().setMemberType("FOLLOWER").commit();
        assertFalse(prefs.isLoggedIn());

        prefs.edit().setMemberType("MEMBER").setUsername(Username.parseFromServer("GUEST_UID_4f2a")).commit();
        assertFalse(prefs.isLoggedIn());

        prefs.edit().setUsername(Username.parse("alice")).commit();
        assertTrue(prefs.isLoggedIn());
        prefs.edit().setUsername(null).commit();
        assertTrue(prefs.isLoggedIn());
    }

    @Test
    public void loginSendsEncryptedQueryToChosenServer() throws Exception {
        TestSupport.startBackend();
        String memberId = BackendServer.createMember("alice", "secret1", "Alice", null);
        final List<String> urls = captureRequests();

        assertTrue(TestSupport.login("alice", "secret1"));

        String url = urls.get(0);
        String prefix = app.getString(R.string.server_local_api) + "eRegisterDevice?query=";
        assertTrue(url, url.startsWith(prefix));
        String query = URLDecoder.decode(url.substring(prefix.length(), url.indexOf('&', prefix.length())), "UTF-8");
        List<String> params = Arrays.asList(RemoteAPI.uncheckAPIE(query).split("&"));
        assertTrue(params.toString(), params.contains("login=alice"));
        assertTrue(params.contains("password=secret1"));
        assertTrue(params.contains("udid=" + app.getUserPrefs().getDeviceId()));

        assertTrue(app.getUserPrefs().isLoggedIn());
        assertEquals(memberId, app.getUserPrefs().getMemberId());
        assertEquals("ALICE", app.getUserPrefs().getUsername().getUsername());
    }

    @Test
    public void remoteResultReadsXmlAndJsonAnswers() throws Exception {
        serve("<?xml version=\"1.0\"?><api><nickname value=\"Al%20Ice\"/><voiceEnabled value=\"1\"/>"
                + "<convos count=\"2\"><convo cid=\"c1\"/><convo cid=\"c2\"/></convos></api>",
                "{\"nickname\":\"Bob\",\"balance\":125,\"convos\":[{\"cid\":\"c3\"}]}");

        RemoteResult xml = call("xmlAnswer");
        assertTrue(xml.wasDataParsed());
        assertEquals(RemoteResult.ResultFormat.XML, xml.getFormat());
        assertEquals("Al Ice", xml.valueForKey("nickname"));
        assertTrue(xml.boolValueForKey("voiceEnabled"));
        List<Map<String, Object>> convos = xml.groupForKey("convos");
        assertEquals(2, convos.size());
        assertEquals("c2", convos.get(1).get("cid"));

        RemoteResult json = call("jsonAnswer");
        assertTrue(json.wasDataParsed());
        assertEquals(RemoteResult.ResultFormat.JSON, json.getFormat());
        assertEquals("Bob", json.valueForKey("nickname"));
        assertEquals(125, json.intValueForKey("balance"));
        assertEquals("c3", json.groupForKey("convos").get(0).get("cid"));
    }

    @Test
    public void providerKeepsGroupsPostsAndCallsAndNotifiesCursors() {
        ContentResolver resolver = app.getContentResolver();
        Uri groups = ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.CONVO);
        Cursor cursor = resolver.query(groups, null, null, null, null);
        final int[] changes = new int[1];
        cursor.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });

        insert(groups, ChatLog.Groups.CONVO_ID, "c1");
        assertEquals(1, changes[0]);
        insert(ChatLog.Posts.buildChatUri(ChatLog.ConvoType.CONVO, "c1"), ChatLog.Posts.MESSAGE, "hi");
        addCall("5551234", CallLog.Calls.MISSED_TYPE, 5);
        assertEquals(2, changes[0]);

        ContentValues update = new ContentValues();
        update.put(ChatLog.Groups.MESSAGE, "bye");
        assertEquals(1, resolver.update(ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.CONVO, "c1"), update, null, null));
        assertEquals(3, changes[0]);
        assertEquals("bye", single(groups, ChatLog.Groups.MESSAGE));
        assertEquals("c1", single(ChatLog.Posts.buildChatUri(ChatLog.ConvoType.CONVO, "c1"), ChatLog.Posts.CONVO_ID));
        assertEquals("5551234", single(CallLog.Calls.buildFullCallUri(CallLog.Calls.MISSED_TYPE), CallLog.Calls.NUMBER));

        assertEquals(1, resolver.delete(ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.CONVO, "c1"), null, null));
        assertEquals(1, resolver.delete(ChatLog.Posts.buildChatUri(ChatLog.ConvoType.CONVO), null, null));
        assertEquals(1, resolver.delete(CallLog.Calls.CONTENT_URI, null, null));
        assertEquals(5, changes[0]);
        cursor.close();
    }

    @Test
    public void usernameAndEmailAcceptAndRefuseByTheirRules() {
        assertEquals("ALICE99", Username.parse(" alice99 ").getUsername());
        assertNull(Username.parse("1234"));
        assertNull(Username.parse("al_ice"));
        assertNull(Username.parse("abc"));
        assertNull(Username.parse("GUEST_UID_4f2a"));
        assertTrue(Username.parse("GUEST_UID_4f2a", true).isGuest());

        assertEquals("a.b+c@mail.example.org", EmailAddress.parse(" a.b+c@mail.example.org ").toString());
        assertNull(EmailAddress.parse("alice@localhost"));
        assertNull(EmailAddress.parse("alice.example.org"));
        assertNull(EmailAddress.parse("al ice@example.org"));
    }

    @Test
    public void refusedOrUnreachableLoginLeavesPersonLoggedOut() throws Exception {
        BackendServer backend = TestSupport.startBackend();
        BackendServer.createMember("alice", "secret1", "Alice", null);
        assertFalse(TestSupport.login("alice", "wrong1"));
        assertFalse(TestSupport.login("nobody", "secret1"));
        backend.stop();
        assertFalse(TestSupport.login("alice", "secret1"));
        assertFalse(app.getUserPrefs().isLoggedIn());
        assertNull(app.getUserPrefs().getMemberId());
    }

    @Test
    public void endedSessionReconnectsOnlyWhileTheAppIsShown() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("alice", "Alice", null);
        app.getUserPrefs().edit().setToken("ended").commit();

        assertEquals(TextPlusAPI.UsernameCheckResult.FAILURE, checkUsername("bobby"));
        assertEquals("ended", app.getUserPrefs().getToken());

        Robolectric.buildActivity(Activity.class).setup();
        app.getUserPrefs().edit().setAppActive(true).commit();
        assertEquals(TextPlusAPI.UsernameCheckResult.SUCCESS, checkUsername("bobby"));
        assertFalse("ended".equals(app.getUserPrefs().getToken()));
        assertTrue(app.getUserPrefs().isLoggedIn());
    }

    @Test
    public void remoteResultRefusesBrokenAnswers() {
        assertFalse(parse("<api><nickname value=\"Al\"/>", RemoteResult.ResultFormat.XML).wasDataParsed());
        assertFalse(parse("{\"nickname\":", RemoteResult.ResultFormat.JSON).wasDataParsed());
        assertFalse(parse("[1,2]", RemoteResult.ResultFormat.JSON).wasDataParsed());
        assertFalse(new RemoteResult(200, null, RemoteResult.ResultFormat.XML).wasDataParsed());

        RemoteResult xml = parse("<api><error value=\"null\"/><member memberId=\"m1\" nickname=\"Al\"/>"
                + "<bad value=\"100%\"/></api>", RemoteResult.ResultFormat.XML);
        assertTrue(xml.wasDataParsed());
        assertEquals("", xml.valueForKey("error"));
        assertEquals("", xml.valueForKey("missing"));
        assertEquals("", xml.valueForKey("member"));
        assertEquals("m1", xml.pairsForKey("member").get("memberId"));
        assertEquals("", xml.valueForKey("bad"));
        assertNull(xml.groupForKey("missing"));
    }

    @Test
    public void providerKeepsConvoKindsAndCallTypesApart() {
        ContentResolver resolver = app.getContentResolver();
        insert(ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.COMMUNITY), ChatLog.Groups.CONVO_ID, "k1");
        insert(ChatLog.Posts.buildChatUri(ChatLog.ConvoType.CONVO, "c1"), ChatLog.Posts.MESSAGE, "one");
        insert(ChatLog.Posts.buildChatUri(ChatLog.ConvoType.CONVO, "c2"), ChatLog.Posts.MESSAGE, "two");
        assertEquals(0, count(ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.CONVO)));
        assertEquals(1, count(ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.COMMUNITY)));
        assertEquals("two", single(ChatLog.Posts.buildChatUri(ChatLog.ConvoType.CONVO, "c2"), ChatLog.Posts.MESSAGE));

        addCall("5551234", CallLog.Calls.INCOMING_TYPE, 1);
        addCall("5551234", CallLog.Calls.MISSED_TYPE, 2);
        addCall("5559876", CallLog.Calls.OUTGOING_TYPE, 3);
        assertEquals(2, count(CallLog.Calls.buildFullCallUri(0)));
        assertEquals(1, count(CallLog.Calls.buildFilterCallUri(CallLog.Calls.MISSED_TYPE, "5551234")));
        assertEquals(0, count(CallLog.Calls.buildFilterCallUri(CallLog.Calls.OUTGOING_TYPE, "5551234")));
        assertEquals("2", single(CallLog.Calls.buildFullCallUri(CallLog.Calls.MISSED_TYPE), CallLog.Calls.DATE));

        assertEquals(0, resolver.delete(ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.CONVO, "k1"), null, null));
        try {
            resolver.query(Uri.parse("content://" + ChatLog.AUTHORITY + "/nothing"), null, null, null, null);
            fail("unknown uri served");
        } catch (IllegalArgumentException expected) {
        }
    }

    // ------------------------------------------------------------------------------------------

    private TextPlusAPI.UsernameCheckResult checkUsername(String username) {
        TestSupport.Got<TextPlusAPI.UsernameCheckResult> result = new TestSupport.Got<TextPlusAPI.UsernameCheckResult>();
        app.getTextPlusAPI().checkUsernameAvailable(username, result);
        return result.await();
    }

    private static RemoteResult parse(String answer, RemoteResult.ResultFormat format) {
        return new RemoteResult(200, new ByteArrayInputStream(answer.getBytes()), format);
    }

    private void insert(Uri uri, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        assertNotNull(app.getContentResolver().insert(uri, values));
    }

    private void addCall(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        assertNotNull(app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values));
    }

    private int count(Uri uri) {
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private List<String> captureRequests() {
        final List<String> urls = new ArrayList<String>();
        app.getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> request) {
                urls.add(request.getUrl());
            }
        });
        return urls;
    }

    /** A loopback server on the LOCAL api address: "xmlAnswer" gets the XML, anything else the JSON. */
    private void serve(final String xml, final String json) throws IOException {
        server = TestSupport.serve(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                boolean isXml = exchange.getRequestURI().getPath().endsWith("xmlAnswer");
                byte[] body = (isXml ? xml : json).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", isXml ? "text/xml" : "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    private RemoteResult call(String method) {
        final RemoteResult[] result = new RemoteResult[1];
        new RemoteAPI(app, method).call(new RemoteAPI.Callback() {
            public void callback(RemoteResult value) {
                result[0] = value;
            }
        });
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    private String single(Uri uri, String column) {
        Cursor cursor = app.getContentResolver().query(uri, new String[] { column }, null, null, null);
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
