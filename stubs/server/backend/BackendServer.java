/*
 * Stand-in for the app's backend: its api, media, billing and TPTN servers as one small HTTP
 * server on localhost, keeping everything in memory. The app reaches it through its LOCAL server
 * setting (http://localhost:8480/api/, /media/, /billing/, /tptn/); calls are routed by that path
 * prefix and then the method name. Pictures and media it was sent are served under /pic/.
 *
 * A test starts it with BackendServer.start(8480) and stops it with stop(); each start begins
 * with no members. The static hooks act as the server's other clients would (another member, the
 * SMS/email gateway) on the server started last.
 */
package backend;

import com.lorlavel.tplib.model.internal.net.RemoteAPI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackendServer {

    private static volatile BackendServer current;

    private final HttpServer http;
    private final Store store;
    private final AccountApi account;
    private final ProfileApi profile;
    private final ConvoApi convos;
    private final VoiceApi voice;
    private final BillingApi billing;
    private final TptnApi tptn;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        store = new Store("localhost:" + http.getAddress().getPort());
        account = new AccountApi(store);
        profile = new ProfileApi(store);
        convos = new ConvoApi(store);
        voice = new VoiceApi(store);
        billing = new BillingApi(store);
        tptn = new TptnApi(store);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /**
     * Starts a server with a fresh state on localhost at the port (0: any free port); one that a
     * run left behind is stopped first.
     */
    public static synchronized BackendServer start(int port) throws IOException {
        if (current != null) {
            current.stop();
        }
        BackendServer server = new BackendServer(port);
        server.http.start();
        current = server;
        return server;
    }

    public void stop() {
        http.stop(0);
        synchronized (BackendServer.class) {
            if (current == this) {
                current = null;
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            synchronized (store) {
                if (path.startsWith("/pic/")) {
                    sendFile(exchange, store.files.get(path.substring("/pic/".length())));
                } else {
                    send(exchange, "text/xml; charset=utf-8", answer(exchange, path));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Answer answer(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/", 3);
        try {
            String host = parts.length < 3 ? "" : parts[1];
            String method = parts.length < 3 ? "" : parts[2];
            Call call = Call.read(store, exchange);
            String token = call.param("token");
            call.session = token == null ? null : store.sessions.get(token);
            if (token != null && call.session == null && !"eRegisterDevice".equals(method) && !"oauth/token".equals(method)) {
                // an unknown or ended session: the app connects again and repeats the call
                return new Answer(504);
            }
            Answer answer = null;
            if ("billing".equals(host)) {
                answer = billing.handle(method, call);
            } else if ("tptn".equals(host)) {
                answer = tptn.handle(method, call);
            } else if ("api".equals(host) || "media".equals(host)) {
                answer = "eRegisterDevice".equals(method) ? account.connect(decryptedQuery(call)) : account.handle(method, call);
                answer = answer != null ? answer : profile.handle(method, call);
                answer = answer != null ? answer : convos.handle(method, call);
                answer = answer != null ? answer : voice.handle(method, call);
            }
            if (answer == null) {
                throw new Answer.Refused(404, "UNKNOWN_METHOD");
            }
            return answer;
        } catch (Answer.Refused refused) {
            return Answer.refused(refused);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new Answer(500);
        }
    }

    /** The connect call sends its parameters encrypted in "query"; the app's own RemoteAPI reads them. */
    private Call decryptedQuery(Call call) throws IOException {
        String query = call.param("query");
        String params = query == null ? null : RemoteAPI.uncheckAPIE(query);
        if (params == null) {
            throw new Answer.Refused(400, "INVALID_QUERY");
        }
        Call decrypted = new Call(store);
        decrypted.addAll(params);
        return decrypted;
    }

    private static void send(HttpExchange exchange, String contentType, Answer answer) throws IOException {
        byte[] body = answer.bytes();
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // answers change with every call: the app's HTTP cache must not keep them
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(answer.status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void sendFile(HttpExchange exchange, Store.MediaFile file) throws IOException {
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", file.contentType);
        exchange.sendResponseHeaders(200, file.data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(file.data);
        out.close();
    }

    /*-------------------------------------------------------------------------------------------
     * Test hooks: what the server's other clients do
     *-----------------------------------------------------------------------------------------*/

    private static Store store() {
        BackendServer server = current;
        if (server == null) {
            throw new IllegalStateException("no backend started");
        }
        return server.store;
    }

    /**
     * Signs up a member from another device: a username (or null), password, nickname and a
     * verified phone (or null). Returns the member id.
     */
    public static String createMember(String username, String password, String nickname, String phone) {
        Store store = store();
        synchronized (store) {
            return AccountApi.createMember(store, username, password, nickname, phone).id;
        }
    }

    /** The member starts a conversation with the recipients (usernames or phones); returns its cid. */
    public static String inviteAs(String username, String message, String... recipients) {
        Store store = store();
        synchronized (store) {
            return ConvoApi.createChat(store, member(store, username), message, Arrays.asList(recipients), null, null).cid;
        }
    }

    /** The member accepts the invitation to the conversation. */
    public static void acceptAs(String username, String cid) {
        Store store = store();
        synchronized (store) {
            ConvoApi.accept(store, member(store, username), cid);
        }
    }

    /** The member posts to the conversation; returns the post's time. */
    public static long postAs(String username, String cid, String message) {
        Store store = store();
        synchronized (store) {
            return ConvoApi.post(store, member(store, username), cid, message, null, null).created;
        }
    }

    /** The server grants the member calling credit in dollars, as its own offers would. */
    public static void grantCredit(String username, float dollars) {
        Store store = store();
        synchronized (store) {
            member(store, username).balance += dollars;
        }
    }

    /** The server takes the member's number of the app's own back; the number's country stays. */
    public static void takeBackNumber(String username) {
        Store store = store();
        synchronized (store) {
            member(store, username).tptn = null;
        }
    }

    /**
     * The app store confirms a purchase of the product under the purchase token, as the server
     * would learn it from the store; the server registers it when the app sends it.
     */
    public static void storeConfirms(String productId, String purchaseToken) {
        Store store = store();
        synchronized (store) {
            store.confirmedPurchases.put(purchaseToken, productId);
        }
    }

    /**
     * The member posts a picture ("p") or video ("v") file of the content type to the conversation,
     * as the app's postMediaMessage does; returns the post's time.
     */
    public static long postMediaAs(String username, String cid, String mediaType, String contentType, byte[] data) {
        Store store = store();
        synchronized (store) {
            String link = store.keepFile(contentType, data);
            return ConvoApi.post(store, member(store, username), cid, link, mediaType, "p".equals(mediaType) ? link : null)
                    .created;
        }
    }

    /**
     * A call of the member's (INCOMING, OUTGOING, INMISSED or VM) with a phone number, the other
     * member's username (or null), its start and duration in seconds. Returns its callLogId.
     */
    public static String addCallRecord(String username, String callType, String phoneNumber, String otherUsername,
                                       long connectedTime, int duration) {
        Store store = store();
        synchronized (store) {
            return VoiceApi.addCallRecord(store, member(store, username), callType, phoneNumber,
                    otherUsername == null ? null : member(store, otherUsername), connectedTime, duration).id;
        }
    }

    /** The last validation code sent to the phone or email (by SMS or email), or null. */
    public static String lastCode(String alias) {
        Store store = store();
        synchronized (store) {
            Store.Code code = store.codes.get(Store.key(alias));
            return code == null ? null : code.value;
        }
    }

    /** The analytics logs the app reported, oldest first. */
    public static List<String> reportedAnalytics() {
        Store store = store();
        synchronized (store) {
            return new ArrayList<String>(store.analytics);
        }
    }

    /** The call quality scores members gave, oldest first: "username rating problem incoming number duration wifi". */
    public static List<String> qualityScores() {
        Store store = store();
        synchronized (store) {
            return new ArrayList<String>(store.qualityScores);
        }
    }

    /**
     * The person opens the link in the verification email sent to the address, which carries the
     * code: returns the app link (tp://alias/verifyEmail?...) that the page then opens.
     */
    public static String openEmailLink(String email, String code) {
        Store store = store();
        synchronized (store) {
            return AccountApi.openEmailLink(store, email, code);
        }
    }

    private static Store.Member member(Store store, String username) {
        Store.Member member = store.findMember(username);
        if (member == null) {
            throw new IllegalArgumentException("no member " + username);
        }
        return member;
    }
}
