/*
 * Stand-in for the app's backend: one answer of its servers, written as the XML that RemoteResult
 * reads (a root "api"; a scalar as <key value=".."/>, a record as one element with attributes, a
 * list as an element with a "count" attribute around one element per record).
 */
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Answer {

    /** A refusal: the HTTP status and the reason the app reads under "error". */
    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;
        final String error;

        Refused(int status, String error) {
            super(status + " " + error);
            this.status = status;
            this.error = error;
        }
    }

    final int status;
    private final StringBuilder xml = new StringBuilder();

    Answer() {
        this(200);
    }

    Answer(int status) {
        this.status = status;
    }

    static Answer refused(Refused refused) {
        Answer answer = new Answer(refused.status);
        return refused.error == null ? answer : answer.value("error", refused.error);
    }

    /** Keys and values, in pairs, as the fields of a record. */
    static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return fields;
    }

    /** A scalar; a null one is left out. */
    Answer value(String key, Object value) {
        return value == null ? this : record(key, fields("value", value));
    }

    Answer record(String name, Map<String, Object> fields) {
        xml.append('<').append(name);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() != null) {
                xml.append(' ').append(field.getKey()).append("=\"").append(text(field.getKey(), field.getValue())).append('"');
            }
        }
        xml.append("/>");
        return this;
    }

    Answer list(String name, String element, List<Map<String, Object>> records) {
        xml.append('<').append(name).append(" count=\"").append(records.size()).append("\">");
        for (Map<String, Object> record : records) {
            record(element, record);
        }
        xml.append("</").append(name).append('>');
        return this;
    }

    byte[] bytes() {
        try {
            return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><api>" + xml + "</api>").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Values are URL-encoded, as the app decodes them; booleans are 1 or 0. A call record's
     * "phoneNumber" is the one value that the app reads as it stands, so it goes out plain.
     */
    private static String text(String key, Object value) {
        String text = value instanceof Boolean ? (((Boolean) value) ? "1" : "0") : String.valueOf(value);
        if ("phoneNumber".equals(key)) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
