/*
 * Stand-in for the app's backend: one call to its servers, with the parameters read from the
 * query, a form-encoded body or a multipart upload (the part "mediaFile"), and who makes it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Call {

    final Store store;
    private final Map<String, List<String>> params = new HashMap<String, List<String>>();
    /** The session of the call's "token", null when it has none. */
    Store.Session session;
    /** The member of the billing call's OAuth bearer token. */
    Store.Member bearer;
    byte[] file;
    String fileType;

    Call(Store store) {
        this.store = store;
    }

    static Call read(Store store, HttpExchange exchange) throws IOException {
        Call call = new Call(store);
        call.addAll(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            call.readUpload(body, contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()));
        } else if (body.length > 0) {
            call.addAll(new String(body, "UTF-8"));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            call.bearer = store.accessTokens.get(authorization.substring("Bearer ".length()));
        }
        return call;
    }

    /** Adds the pairs of a query or form body ("a=1&b=2&b=3"). */
    void addAll(String query) throws UnsupportedEncodingException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                add(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    void add(String key, String value) {
        List<String> values = params.get(key);
        if (values == null) {
            values = new ArrayList<String>();
            params.put(key, values);
        }
        values.add(value);
    }

    /** Takes the part named "mediaFile" of a multipart body. */
    private void readUpload(byte[] body, String boundary) throws UnsupportedEncodingException {
        String text = new String(body, "ISO-8859-1");
        int part = text.indexOf("name=\"mediaFile\"");
        int start = text.indexOf("\r\n\r\n", part);
        int end = text.indexOf("\r\n--" + boundary, start);
        if (part < 0 || start < 0 || end < 0) {
            return;
        }
        int type = text.indexOf("Content-Type: ", part);
        fileType = type > 0 && type < start ? text.substring(type + "Content-Type: ".length(), start).trim() : "application/octet-stream";
        file = Arrays.copyOfRange(body, start + 4, end);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    String param(String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
    }

    /** A parameter that the call cannot do without. */
    String required(String key) {
        String value = param(key);
        if (value == null) {
            throw new Answer.Refused(400, "MISSING_" + key);
        }
        return value;
    }

    List<String> list(String key) {
        List<String> values = params.get(key);
        return values == null ? Collections.<String>emptyList() : values;
    }

    boolean flag(String key) {
        return "1".equals(param(key)) || "true".equalsIgnoreCase(param(key));
    }

    long number(String key, long fallback) {
        try {
            return param(key) == null ? fallback : Long.parseLong(param(key));
        } catch (NumberFormatException e) {
            throw new Answer.Refused(400, "INVALID_" + key);
        }
    }

    /**
     * The member logged in with the call's token. With no token the app is told to connect again
     * (504, as for a token the server does not know); a device that nobody is logged in on is
     * refused.
     */
    Store.Member member() {
        if (session == null) {
            throw new Answer.Refused(504, null);
        }
        if (session.member == null) {
            throw new Answer.Refused(401, "NOT_LOGGED_IN");
        }
        return session.member;
    }
}
