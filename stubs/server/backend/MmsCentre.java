/*
 * Stand-in for the carrier's MMS centre (MMSC): a small HTTP server on localhost, reached through
 * the phone's APN row (Telephony.Carriers, column mmsc = getUrl()). A posted M-Send.req is kept and
 * answered with an M-Send.conf (response status OK unless a test set another, and a new message
 * id); a kept message is served as an M-Retrieve.conf at its content location, getUrl() + "/ID".
 * deposit() keeps a message sent by another phone and returns the M-Notification.ind that the
 * centre pushes to the recipient. The PDUs are read and made with the app's own PduParser and
 * PduComposer.
 */
package backend;

import android.content.Context;

import com.lorlavel.tplib.smslib.extra.PduComposer;
import com.lorlavel.tplib.smslib.extra.PduHeaders;
import com.lorlavel.tplib.smslib.extra.PduParser;
import com.lorlavel.tplib.smslib.extra.SendReq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MmsCentre {
    private static final int MESSAGE_CLASS = 0x8A;
    private static final int EXPIRY = 0x88;
    private static final int MESSAGE_CLASS_PERSONAL = 0x80;
    private static final int EXPIRY_RELATIVE_TOKEN = 0x81;
    private static final long EXPIRY_SECONDS = 7 * 24 * 3600;

    private final HttpServer http;
    private final Context context;
    private final List<SendReq> received = new ArrayList<SendReq>();
    private final Map<String, SendReq> stored = new HashMap<String, SendReq>();
    private int responseStatus = PduHeaders.RESPONSE_STATUS_OK;
    private int nextId = 1;

    private MmsCentre(Context context) throws IOException {
        this.context = context;
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/mms", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a centre with no messages on a free loopback port; the context reads part data for PduComposer. */
    public static MmsCentre start(Context context) throws IOException {
        MmsCentre centre = new MmsCentre(context);
        centre.http.start();
        return centre;
    }

    public String getUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/mms";
    }

    public void stop() {
        http.stop(0);
    }

    /** The M-Send.req PDUs posted so far, in order. */
    public synchronized List<SendReq> getReceived() {
        return new ArrayList<SendReq>(received);
    }

    /** The response status of the next confirmations, e.g. a permanent failure. */
    public synchronized void setResponseStatus(int status) {
        responseStatus = status;
    }

    /**
     * Keeps a message that another phone sent (its From set) and returns the M-Notification.ind that
     * tells its recipient where to download it.
     */
    public synchronized byte[] deposit(SendReq message) throws IOException {
        String id = keep(message);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PduHeaders.MESSAGE_TYPE);
        out.write(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
        out.write(PduHeaders.TRANSACTION_ID);
        text(out, "N" + id);
        out.write(PduHeaders.MMS_VERSION);
        out.write(PduHeaders.CURRENT_MMS_VERSION | 0x80);
        byte[] from = (message.getFrom().getString() + "/TYPE=PLMN").getBytes("iso-8859-1");
        out.write(PduHeaders.FROM);
        out.write(from.length + 2);
        out.write(PduHeaders.FROM_ADDRESS_PRESENT_TOKEN);
        out.write(from);
        out.write(0);
        out.write(MESSAGE_CLASS);
        out.write(MESSAGE_CLASS_PERSONAL);
        out.write(PduHeaders.MESSAGE_SIZE);
        longInteger(out, retrieveConf(id).length);
        out.write(EXPIRY);
        out.write(6);
        out.write(EXPIRY_RELATIVE_TOKEN);
        longInteger(out, EXPIRY_SECONDS);
        out.write(PduHeaders.CONTENT_LOCATION);
        text(out, getUrl() + "/" + id);
        return out.toByteArray();
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] answer;
        synchronized (this) {
            if ("POST".equals(exchange.getRequestMethod())) {
                answer = send(Call.readAll(exchange.getRequestBody()));
            } else {
                String path = exchange.getRequestURI().getPath();
                answer = retrieveConf(path.substring(path.lastIndexOf('/') + 1));
            }
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** M-Send.conf for a posted M-Send.req; null (a 404) for anything else. */
    private byte[] send(byte[] pdu) throws IOException {
        Object request = new PduParser(pdu).parse();
        if (!(request instanceof SendReq)) {
            return null;
        }
        SendReq message = (SendReq) request;
        received.add(message);
        String id = responseStatus == PduHeaders.RESPONSE_STATUS_OK ? keep(message) : null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PduHeaders.MESSAGE_TYPE);
        out.write(PduHeaders.MESSAGE_TYPE_SEND_CONF);
        out.write(PduHeaders.TRANSACTION_ID);
        out.write(message.getTransactionId());
        out.write(0);
        out.write(PduHeaders.MMS_VERSION);
        out.write(PduHeaders.CURRENT_MMS_VERSION | 0x80);
        out.write(PduHeaders.RESPONSE_STATUS);
        out.write(responseStatus);
        if (id != null) {
            out.write(PduHeaders.MESSAGE_ID);
            text(out, id);
        }
        return out.toByteArray();
    }

    /** The kept message as an M-Retrieve.conf: its M-Send.req form, retyped, with its message id. */
    private byte[] retrieveConf(String id) throws IOException {
        SendReq message = stored.get(id);
        if (message == null) {
            return null;
        }
        byte[] sendReq = new PduComposer(context, message).make();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PduHeaders.MESSAGE_TYPE);
        out.write(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
        out.write(PduHeaders.MESSAGE_ID);
        text(out, id);
        out.write(sendReq, 2, sendReq.length - 2);
        return out.toByteArray();
    }

    private String keep(SendReq message) {
        String id = "M" + nextId++;
        stored.put(id, message);
        return id;
    }

    private static void text(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("iso-8859-1"));
        out.write(0);
    }

    /** Long-integer: a length octet, then the value's octets, most significant first. */
    private static void longInteger(ByteArrayOutputStream out, long value) {
        byte[] octets = new byte[4];
        for (int i = 3; i >= 0; i--) {
            octets[i] = (byte) value;
            value >>>= 8;
        }
        out.write(4);
        out.write(octets, 0, 4);
    }
}
