/*
 * Fetches one page of an offer-wall feed over Volley and passes the outcome to a single RemoteAPI
 * callback. getOfferwallData stores the callback, builds a signed GET URL from device identifiers
 * and user prefs, and queues the request; this object then receives both the response and any
 * error through its listener methods. Each outcome goes to the stored callback, after which the
 * field is cleared, so a later answer arriving without a new getOfferwallData call reaches nobody.
 */
package com.lorlavel.tplib.model;

import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.internal.net.ByteArrayUtil;
import com.lorlavel.tplib.model.internal.net.RemoteAPI;
import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.model.internal.net.TextPlusRequest;
import com.lorlavel.tplib.util.HashUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SponsorPayAPI implements Response.Listener<RemoteResult>, Response.ErrorListener {
    private static final String SPONSOR_PAY_BASE_URL = "https://api.sponsorpay.com/feed/v1/offers.json?";

    private BaseApp app;
    /**
     * Only one pending callback is kept; a second getOfferwallData call before the first answer
     * replaces it, and whichever answer comes first goes to the second caller.
     */
    private RemoteAPI.Callback callback;
    /**
     * Static, so an override set through setSupportURL applies to every instance; an empty value
     * means the default built from the app id and member id is used.
     */
    private static String SUPPORT_URL="";

    public SponsorPayAPI(BaseApp app) {
        this.app = app;
    }

    public static String getSupportURL(BaseApp app){
        return SUPPORT_URL.equals("") ?  "http://api.sponsorpay.com/support?appid=" + app.getSponsorPayAppId() + "&feed=on&uid=" + app.getUserPrefs().getMemberId() : SUPPORT_URL;

    }
    public static void setSupportURL(String support_url){
        SUPPORT_URL = support_url;
    }
    public void getOfferwallData(RemoteAPI.Callback callback, int pageNumber) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        this.callback = callback;
        String url = buildURL(pageNumber);
        byte[] body = new byte[0];
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "gzip");

        Request<RemoteResult> request = new TextPlusRequest(TextPlusRequest.HTTPMethodType.GET, url, headers, body, false, this, this);
        app.getRequestQueue().add(request);
    }

    private String buildURL(int pageNumber) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String deviceId = app.getTelephonyManager().getDeviceId();
        // Falls back to an empty string when there is no Wi-Fi manager or no connection info.
        String macAddress = (app.getWifiManager() != null && app.getWifiManager().getConnectionInfo() != null)
                ? app.getWifiManager().getConnectionInfo().getMacAddress() : "";

        String android_id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

        StringBuilder url = new StringBuilder();
        // Parameters are appended in alphabetical order of name, and the signature covers this
        // exact string, so adding or moving a parameter changes the hash.
        url.append("android_id=").append(android_id);
        url.append("&appid=").append(app.getSponsorPayAppId());
        url.append("&device_id=").append(deviceId);
        url.append("&locale=").append(app.getUserPrefs().getTptnCountryCode());
        url.append("&mac_address=").append(macAddress);
        url.append("&page=").append(pageNumber);
        url.append("&pub0=SPONSORPAY_US");
        // Whole seconds, e.g. 1234567 ms becomes 1234.
        url.append("&timestamp=").append(System.currentTimeMillis()/1000L);
        url.append("&uid=").append(app.getUserPrefs().getMemberId());

        // the request is signed with a hash of the parameters followed by the API key
        StringBuilder prehash = new StringBuilder(url.toString());
        prehash.append("&").append(app.getSponsorPayApiKey());
        String hash = HashUtil.getSHA1(prehash.toString());

        // hashkey is added after hashing and the base URL is prefixed last, so neither is part of
        // the signed text.
        url.append("&hashkey=").append(hash);

        url.insert(0, SPONSOR_PAY_BASE_URL);
        return url.toString();
    }

    @Override
    public void onResponse(RemoteResult response) {
        if (response.wasDataParsed()) {
            callbackOnSuccess(response);
        } else {
            // Unparsed data is delivered as well, by the same path as parsed data, so the caller
            // has to check the result.
            callback(response);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // With no HTTP response at all, as after a timeout or with no connection, the callback
        // gets null instead of a result.
        if (error.networkResponse == null) {
            if (callback != null) {
                callback.callback(null);
                callback = null;
            }
            return;
        }
        // An HTTP error body is wrapped as a JSON result that carries the status code, and is
        // passed on like a normal result.
        callbackOnError(error.networkResponse.statusCode, error.networkResponse.data);
    }

    private void callbackOnError(int httpResponseCode, byte[] data) {
        callback(new RemoteResult(httpResponseCode, ByteArrayUtil.toStream(data), RemoteResult.ResultFormat.JSON));
    }

    private void callbackOnSuccess(RemoteResult result) {
        callback(result);
    }

    private void callback(RemoteResult result) {
        if (callback != null) {
            try {
                callback.callback(result);
            } catch (Exception ex) {
                Log.e("SponsorPayAPI", "callbackOnSuccess", ex);
            }
            callback = null;
        }
    }
}
