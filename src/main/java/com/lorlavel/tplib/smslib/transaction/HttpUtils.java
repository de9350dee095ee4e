package com.lorlavel.tplib.smslib.transaction;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * HTTP exchange with the MMS centre: posts a PDU to it, or fetches a message from its content
 * location, directly or through the APN's proxy.
 */
class HttpUtils {
    static final int HTTP_POST_METHOD = 1;
    static final int HTTP_GET_METHOD = 2;

    private static final int TIMEOUT_MS = 60 * 1000;
    private static final String HDR_VALUE_ACCEPT = "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic";
    private static final String HDR_VALUE_CONTENT_TYPE = "application/vnd.wap.mms-message";

    private HttpUtils() {
    }

    /**
     * @param token identifies the transaction for the caller; the exchange does not use it
     * @return the response body
     * @throws IOException on a network failure or an HTTP status other than 200
     */
    static byte[] httpConnection(Context context, long token, String url, byte[] pdu, int method,
                                 boolean isProxySet, String proxyHost, int proxyPort) throws IOException {
        if (url == null) {
            throw new IllegalArgumentException("URL must not be null.");
        }
        Proxy proxy = isProxySet ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)) : Proxy.NO_PROXY;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", HDR_VALUE_ACCEPT);
            if (method == HTTP_POST_METHOD) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", HDR_VALUE_CONTENT_TYPE);
                connection.setFixedLengthStreamingMode(pdu.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(pdu);
                } finally {
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error: " + status + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                return body.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
