/*
 * Builds, sends and reports one HTTP call to the app's servers through the app's Volley request
 * queue. A caller constructs an instance, which seeds device, version, locale and timezone
 * parameters. It then adds parameters and sets the public flags (httpMethod, useOAuthToken,
 * useBillingServer and others). Finally it starts the call with call, callPost,
 * connectAndCallMethod or callMediaUploadMethod. Every entry point funnels into
 * internalCallMethod, which first obtains or refreshes an OAuth token when one is required, then
 * builds the URL and body and queues a request with this object as both success and error
 * listener. onResponse and onErrorResponse may retry, re-register the device on a 504, or store
 * tokens and settings in UserPrefs before handing a RemoteResult, or null, to the one stored
 * Callback. Device-registration queries are encrypted with a statically derived symmetric key
 * through checkAPIE.
 */
package com.lorlavel.tplib.model.internal.net;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.util.Base64;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.android.gcm.GCMRegistrar;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Each instance serves one logical call. The stored callback is cleared after it fires, and
 * alternateUrl is consumed by the first URL built, so reusing an instance changes its behaviour.
 */
public class RemoteAPI implements Response.Listener<RemoteResult>, Response.ErrorListener {

    private final BaseApp app;            
    private String methodName;
    private boolean isMediaAPI;
    private boolean isConnectMethod;
    /**
     * Values in params are stored already URL-encoded by the String overload of addParam, or as
     * decimal text by the numeric overloads. Lists in paramsList are stored raw and encoded only
     * when the URL or body is built.
     */
    private final HashMap<String,String> params = new HashMap<String, String>();
    private final HashMap<String,List<String>> paramsList = new HashMap<String, List<String>>();
    
	/**
	 * The retry counters are reset only in connectAndCallMethod, so plain calls start with
	 * whatever counts the instance already holds.
	 */
	private int retryAttempt, retryOAuthAttempt;
	private Callback callback;
    
	/**
	 * Allows at most one extra connect attempt and one repeated OAuth token request before the
	 * error is reported.
	 */
	private static final int NUM_CONNECT_RETRIES	= 1;
	private static final int NUM_OAUTH_RETIRES		= 1;
	private static final String E_REGISTER_DEVICE        = "eRegisterDevice";
	private static final String REQUEST_OAUTH_TOKEN      = "oauth/token";
    private static final String TAG = "RemoteAPI";
    
	/**
	 * These public fields are read only when the request is built, so they must be set before one
	 * of the call methods runs.
	 */
	public TextPlusRequest.HTTPMethodType httpMethod = TextPlusRequest.HTTPMethodType.GET;
	public boolean isRequestOAuth = false;
	public boolean useOAuthToken = false;
	public boolean useBillingServer = false;
	public boolean useTPTNHost = false;
	public RemoteResult.ResultFormat resultFormat = RemoteResult.ResultFormat.XML;
    public File localFile = null;
    /**
     * When set, this replaces the server base for the next URL built, and it is then reset to
     * null.
     */
    private String alternateUrl = null;

    public void setAlternateUrl(String url) {
        alternateUrl = url;
    }

    public interface Callback {
        
        void callback(RemoteResult result);
    }
    
    /**
     * The seeded parameters go through addParam(String, String), so a null device name, timezone
     * or other value is silently left out rather than sent empty.
     */
    public RemoteAPI(BaseApp application, String apiMethod, boolean mediaApi) {
        
        app = application;
        methodName = apiMethod;        
        isMediaAPI = mediaApi;
        
        addParam("dev", app.getUserPrefs().getDeviceName());
        addParam("udid", app.getUserPrefs().getDeviceId());
        addParam("app", app.getVersion());
        addParam("market", app.getMarket().getParamValue());
        addParam("osversion", Build.VERSION.RELEASE);
        addParam("timezone", app.getTimeZone());
        addParam("language_device", Locale.getDefault().getLanguage());
        addParam("country_device", app.getCountryCode());
    }
    
    public RemoteAPI(BaseApp application, String apiMethod) {
       
        this(application,apiMethod,false);
    }
    
    /**
     * Null values are skipped. Other values are encoded as UTF-8, so "a b" is stored as "a+b". A
     * repeated key overwrites the earlier value.
     */
    public RemoteAPI addParam(String key, String value) {
        if (value != null) {
            try {
                params.put(key, URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            	Log.e(TAG, "Couldn't encode param", e);
            }
        }
        return this;
    }
    
    /**
     * The list is stored by reference, so later changes to it by the caller still reach the
     * request. Each element becomes its own key=value pair when the URL or body is built.
     */
    public RemoteAPI addParamArray(String key, List<String> value) {
        if (value != null) {
            try {
                paramsList.put(key, value);
            } catch (Exception e) {
            	Log.e(TAG, "Couldn't add param", e);
            }
        }
        return this;
    }
    
    /**
     * Numbers need no encoding, so they are stored directly as decimal text; for example, 42
     * becomes "42".
     */
    public RemoteAPI addParam(String key, int value) {
        
        params.put(key, Integer.toString(value));
        return this;
    }
    
    public RemoteAPI addParam(String key, long value) {
        
        params.put(key, Long.toString(value));
        return this;
    }
    
    /**
     * Booleans are sent as 1 or 0 through the int overload, so true gives "key=1".
     */
    public RemoteAPI addParam(String key, boolean value) {
        
        return addParam(key, value ? 1 : 0);
    }
    
    private void setNetworkActivityIndicatorVisible(boolean setVisible) {
    }
    
    /**
     * Only POST gets a bare URL with the parameters in the body. GET and MULTI_POST both put every
     * parameter into the query string.
     */
    private String buildURL() {
        
    	if (httpMethod == TextPlusRequest.HTTPMethodType.POST) {
    		return buildPostURL();
    	} else {
    		return buildGetURL(methodName, params, paramsList);
    	}
    }
    
    /**
     * The base is chosen by priority: alternateUrl, then the media server, then the TPTN host,
     * then the billing server for billing or OAuth calls, and otherwise the default server. The
     * method name and "?" follow. Keys come out in HashMap order, so {a=1, b=2} yields
     * base+method+"?a=1&b=2" with the two pairs in no fixed order.
     */
    private String buildGetURL(String method, HashMap<String, String> paramsMap, HashMap<String, List<String>> paramsArrayMap) {
        String urlAsString;

        if (alternateUrl != null) {
            urlAsString = alternateUrl + method + "?";
            alternateUrl = null;
        }
        else if (isMediaAPI) {
            urlAsString = app.getMediaServerURL() + method + "?";
        }
        else if (useTPTNHost) {
        	urlAsString = app.getTptnURL() + method + "?";
        }
        else {
        	if (useBillingServer || isRequestOAuth)
        		urlAsString = app.getBillingServerURL() + method + "?";
        	else {
	            urlAsString = app.getServerURL();
	
	            urlAsString += method + "?";
        	}
        }
        
        // Keeps the base and method without parameters so that the registration branch below can
        // rebuild the URL from scratch.
        final String hostAsString = urlAsString;
        
        // For the registration method, the same pairs are collected a second time in
        // regDeviceBuffer so they can be encrypted as one value.
        boolean regDevice = false;
        if (E_REGISTER_DEVICE.equals(method))
        	regDevice = true;       
        
        StringBuilder regDeviceBuffer = new StringBuilder();
                   
        if (paramsMap != null) {
            final ArrayList<String> keyList = new ArrayList<String>(paramsMap.keySet());
            
            final int count = keyList.size();
            for (int i = 0; i < count; i++) {
                final String currentKey = keyList.get(i);
                
                if (regDevice) {
                	regDeviceBuffer.append(currentKey).append("=").append(paramsMap.get(currentKey));
                }

                urlAsString += currentKey + "=" + paramsMap.get(currentKey);
                if (i < count - 1) {
                    if (regDevice)
                    	regDeviceBuffer.append("&");
                    
                	urlAsString += "&";
                }
            }
        }
        
        if (paramsArrayMap != null) {
            final ArrayList<String> keyList = new ArrayList<String>(paramsArrayMap.keySet());
            
            final int count = keyList.size();
            for (int i = 0; i < count; i++) {
                final String currentKey = keyList.get(i);
                
                final List<String> valueArray = paramsArrayMap.get(currentKey);
                // Each list element is appended with a leading "&", so a call with only list
                // parameters produces "?&k=v&k=w".
                for (String value : valueArray) {
	                try {
	                	if (regDevice)
	                		regDeviceBuffer.append("&").append(currentKey).append("=").append(URLEncoder.encode(value, "UTF-8"));
	
	                    urlAsString += "&" + currentKey + "=" + URLEncoder.encode(value, "UTF-8");
	                } catch (UnsupportedEncodingException e) {
	                	Log.e(TAG, "Couldn't encode param", e);
	                } catch (Exception e) {
	                	//no op
	                }
                }
            }
        }

        // Device registration sends its parameters encrypted in a single "query" value
        if (regDevice) {
      	  	// Everything appended to urlAsString above is discarded here. Only the encrypted,
      	  	// Base64 and URL-encoded query plus platform, dev and app travel in the clear.
      	  	urlAsString = hostAsString + "query=" + URLEncoder.encode(checkAPIE(regDeviceBuffer.toString())) + "&platform=android&dev="
      	  	+ URLEncoder.encode(app.getUserPrefs().getDeviceName()) + "&app=" + app.getVersion();
            
        }

              
        return urlAsString;
    }

    /**
     * Same base selection as buildGetURL but with no parameters attached, because buildPostBody
     * carries them. The alternateUrl branch adds no trailing "?".
     */
    private String buildPostURL() {
        String urlAsString;

        if (alternateUrl != null) {
            urlAsString = alternateUrl + methodName;
            alternateUrl = null;
        }
        else if (isMediaAPI) {
            urlAsString = app.getMediaServerURL() + methodName + "?";
        }
        else if (useTPTNHost) {
        	urlAsString = app.getTptnURL() + methodName + "?";
        }
        else {
        	if (useBillingServer || isRequestOAuth)
        		urlAsString = app.getBillingServerURL() + methodName + "?";
        	else {
	            urlAsString = app.getServerURL();
	
	            urlAsString += methodName + "?";
        	}
        }
        
        return urlAsString;
    }

    /**
     * Produces the form-encoded POST body from the same two maps. Scalars are already encoded, and
     * list elements are encoded here. For example, {a=1} with an empty list map gives "a=1&".
     */
    private byte[] buildPostBody() {
    	byte[] bodyAsBytes = null;
    	String paramsString = "";

        if (params != null) {
            final ArrayList<String> keyList = new ArrayList<String>(params.keySet());
            
            final int count = keyList.size();
            for (int i = 0; i < count; i++) {
                final String currentKey = keyList.get(i);
                
                paramsString += currentKey + "=" + params.get(currentKey);
                if (i < count - 1) paramsString += "&";
            }
        }
        if (paramsList != null) {
        	// This separator is added whenever paramsList exists, which is always, before any list
        	// pairs are written.
        	paramsString += "&";
        	
            final ArrayList<String> keyList = new ArrayList<String>(paramsList.keySet());

            final int count = keyList.size();
            for (int i = 0; i < count; i++) {
                final String currentKey = keyList.get(i);
                final List<String> currentList = paramsList.get(currentKey);
                
                for (int j=0; j<currentList.size(); j++) {
                	try {
                		paramsString += currentKey + "=" + URLEncoder.encode(currentList.get(j), "UTF-8");
                		if (j<currentList.size()-1) paramsString += "&";
                	} catch (UnsupportedEncodingException e) {
	                	Log.e(TAG, "Couldn't encode param", e);
                	}
                }
                if (i < count - 1) paramsString += "&";
            }
        }
        
 	    // A body of zero or one characters, such as a lone "&" when both maps are empty, is
 	    // treated as no body and null is returned. The string is ASCII after encoding, so the
 	    // default charset in getBytes does not alter it.
 	    if (paramsString.length()>1) {
 	    	bodyAsBytes = paramsString.getBytes();
 	    }
        
 	    return bodyAsBytes;
    }
    
    /**
     * Call the remote API without using cached data.
     */
    public void call(Callback callback) {
        
        // A GET request that first adds the current session token as the "token" parameter.
        callMethod(false, callback, false);
    }
    
    public void callPost(Callback callback) {
    	
    	// Same as call, but it switches httpMethod to POST so the parameters are sent as a form
    	// body.
    	callMethod(false, callback, true);
    }
    
    /**
     * Calls the method as a connect request: it is retried once on error and
     * the token from a successful result is stored.
     */
    public void connectAndCallMethod(Callback callback) {
        
        // When offline, the callback receives null at once and no request is queued.
        if (!app.isNetworkConnected()) {
            if (callback!=null) {
                callback.callback(null);
            }
        } else {
            // Unlike callMethod, no token parameter is added here. Both retry counters restart at
            // zero, so onErrorResponse may repeat this call once.
            isConnectMethod = true;
            retryAttempt = 0;
            retryOAuthAttempt = 0;
            setNetworkActivityIndicatorVisible(true);
            
            internalCallMethod(false, callback, null);
        }
    }
    
    private void callMethod(boolean useCache, Callback callback, boolean usePost) {
        
        if (!app.isNetworkConnected()) {
            if (callback!=null) callback.callback(null);
        } else {
            isConnectMethod = false;
            setNetworkActivityIndicatorVisible(true);
            
            // The token is read from prefs at call time, so the latest stored session token is
            // sent. httpMethod changes only for POST; otherwise it keeps its current value, which
            // is GET by default.
            addParam("token", app.getUserPrefs().getToken());
            if (usePost) httpMethod = TextPlusRequest.HTTPMethodType.POST;
            
            internalCallMethod(useCache, callback, null);
        }
    }
    
    /**
     * Sends a multipart form containing the udid field and one file part named mediaFile, with the
     * parameters in the query string. The body is assembled in order: boundary line, udid part,
     * file part header, raw file bytes, closing boundary.
     */
    public void callMediaUploadMethod(boolean useCache, String mediaFileName, byte[] data, String mimeType, Callback callback) {
        
        if (!app.isNetworkConnected()) {
            if (callback!=null) callback.callback(null);
        } else {
            byte[] postData = null;
            
            try {
                String dev = app.getUserPrefs().getDeviceId();
                
                byte[] firstBytes = String.format("----%1$s\r\n", "lorlavel-multipart-boundary").getBytes("UTF-8"); 
                byte[] secondBytes = String.format("Content-Disposition: form-data; name=\"%1$s\"\r\n\r\n%2$s", "udid", dev).getBytes("UTF-8");
                byte[] thirdBytes = String.format("\r\n--%1$s\r\nContent-Disposition: form-data; name=\"%2$s\"; filename=\"%3$s\"\r\nContent-Type: %4$s\r\n\r\n",
                                                    "lorlavel-multipart-boundary", "mediaFile", mediaFileName, mimeType).getBytes("UTF-8");
                byte[] fourthBytes = String.format("\r\n--%1$s--\r\n", "lorlavel-multipart-boundary").getBytes("UTF-8");
                
                // If any encoding above throws, postData stays null and the request is still
                // queued without a body.
                postData = ByteArrayUtil.append(firstBytes, secondBytes, thirdBytes, data, fourthBytes);
            }
            catch (UnsupportedEncodingException e) {
            	Log.e(TAG, "Couldn't encode", e);
            }
            
            isConnectMethod = false;
            setNetworkActivityIndicatorVisible(true);
            
            addParam("token", app.getUserPrefs().getToken());            
            httpMethod = TextPlusRequest.HTTPMethodType.MULTI_POST;
            
            internalCallMethod(useCache, callback, postData);
        }
    }
    
    private void callbackOnError(int statusCode, byte[] data) {
        
        // Error bodies are wrapped in a RemoteResult carrying the HTTP status and the configured
        // resultFormat, so callers read them the same way as successes.
        RemoteResult result = new RemoteResult(statusCode, ByteArrayUtil.toStream(data), resultFormat);
        callback(result);
    }
    
    private void callbackOnSuccess(RemoteResult result) {

        // A successful connect call overwrites the stored session token with the result's "token"
        // value.
        if (isConnectMethod) {
            String token = result.valueForKey("token");
            app.getUserPrefs().edit().setToken(token).commit();
        }
        callback(result);
    }
    
    /**
     * The callback fires at most once, because the field is cleared afterwards. An exception
     * thrown by the caller's callback is logged and does not reach Volley.
     */
    private void callback(RemoteResult result) {
        if (callback != null) {
            try {
                callback.callback(result);
            } catch (Exception e) {
            	Log.e(TAG, "callbackOnSuccess", e);
            }
            callback = null;
        }
        setNetworkActivityIndicatorVisible(false);
    }
    
    private boolean hasValidOAuthToken() {
       
    	String token = app.getUserPrefs().getOAuthAccessToken();
    	long validTime = app.getUserPrefs().getOAuthTokenValidTime();
    	long lastTime = app.getUserPrefs().getLastRequestOAuthTokenTime();
    	
    	// The expiry is stored in seconds and the timestamp in milliseconds. For example,
    	// expires_in 3600 with a last fetch ten minutes ago gives 600000 < 3600000, so the token
    	// is still valid.
    	return (!TextUtils.isEmpty(token)) && (System.currentTimeMillis() - lastTime < validTime * 1000);
    }
    
    /**
     * Fetches an access token before the real request when useOAuthToken is set and the stored one
     * is missing or expired. On success it re-enters internalCallMethod with the same arguments.
     */
    private void requestOrRefreshOAuthToken(final boolean useCache, final Callback callback, final byte[] postData) {
    	if (useOAuthToken && !hasValidOAuthToken()) {
    		
    	    // While this flag is true, buildGetURL routes the token request to the billing server.
    	    // It is cleared right after queueing, once the URL has been built.
    	    isRequestOAuth = true;
    	    
    		final HashMap<String, String> oauthParams = new HashMap<String, String>();
    		oauthParams.put("client_id", "my-trusted-client");
    		oauthParams.put("token", app.getUserPrefs().getToken());    		
    		oauthParams.put("dev", app.getUserPrefs().getDeviceName());
    		oauthParams.put("udid", app.getUserPrefs().getDeviceId());
    		oauthParams.put("app", app.getVersion());
    		oauthParams.put("timezone", app.getTimeZone());
    		
    		// With no stored access token, the session token is exchanged for a new grant.
    		// Otherwise the stored refresh token is used.
    		if (TextUtils.isEmpty(app.getUserPrefs().getOAuthAccessToken())) {
    			oauthParams.put("grant_type", "exchange_token");
        		oauthParams.put("scope", "trust");
        		oauthParams.put("pmsg", "0");
        		oauthParams.put("apns", "aec7566c88138d8338e14606fee1f6dbf958051b21616f21e8da30488ad643d");
        		oauthParams.put("memberId", app.getUserPrefs().getMemberId());
           		oauthParams.put("userInfo", "1");
           		oauthParams.put("checkVersion", "1");    			
    		} else {
            	oauthParams.put("grant_type", "refresh_token");
            	oauthParams.put("refresh_token", app.getUserPrefs().getOAuthRefreshToken());
    		}
    		
    		// Token requests are plain GETs with their parameters in the query and never include
    		// list parameters.
    		String urlString = buildGetURL(REQUEST_OAUTH_TOKEN, oauthParams, null);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept-Encoding", "gzip");
            if (!TextUtils.isEmpty(app.getUserPrefs().getOAuthAccessToken())) {
            	headers.put("Authorization", "Bearer " + app.getUserPrefs().getOAuthAccessToken());
            }
            
            Request<RemoteResult> oauthRequest = new TextPlusRequest(TextPlusRequest.HTTPMethodType.GET, urlString, headers,
                    								null, false,
                    								new Response.Listener<RemoteResult>() {
								                        @Override
								                        public void onResponse(RemoteResult response) {
															String oauthToken = response.valueForKey("access_token");
															// A response without an access token ends the call:
															// the callback gets null and the original request is
															// never sent.
															if (TextUtils.isEmpty(oauthToken)) {
																callback(null);
																return;
															}
															String oauthRefreshToken = response.valueForKey("refresh_token");
															long lastTime = System.currentTimeMillis();
															// The lifetime is stored together with the current
															// time so that hasValidOAuthToken can check expiry
															// later.
															long validTime = response.longValueForKey("expires_in");
															app.getUserPrefs().edit().setOAuthAccessToken(oauthToken)
																					 .setOAuthRefreshToken(oauthRefreshToken)
																				     .setLastRequestOAuthTokenTime(lastTime)
																				     .setOAuthTokenValidTime(validTime)
																				     .commit();
															
															// This now finds a valid token and sends the
															// original request with the Bearer header.
															internalCallMethod(useCache, callback, postData);
								                        }
								                    },
								                    new Response.ErrorListener() {
								                        @Override
								                        public void onErrorResponse(VolleyError error) {
							    									int statusCode;
							    									if (error.networkResponse != null) {
							    										statusCode = error.networkResponse.statusCode;
							    									} else {
							    										// A failure with no HTTP response is counted as 400,
							    										// so it also clears the stored tokens below.
							    										statusCode = 400;
							    									}
															    	
								                    		// For example, a refresh that returns 401 clears all
								                    		// OAuth state and raises retryOAuthAttempt to 1. The
								                    		// second attempt therefore uses an exchange_token
								                    		// grant, and if that fails too the error is
								                    		// reported.
								                    		if (retryOAuthAttempt < NUM_OAUTH_RETIRES) {
								                    			if ((statusCode == 400) || (statusCode == 401) || (statusCode == 403)) {
									                    			app.getUserPrefs().edit().setOAuthAccessToken(null)
							 								         			  			 .setOAuthRefreshToken(null)
																		     			 .setLastRequestOAuthTokenTime(0)
																		     			 .setOAuthTokenValidTime(0)
																		     			 .commit();
								                    			}
							
																retryOAuthAttempt++;
							
																requestOrRefreshOAuthToken(useCache, callback, postData);
															} else {
								                        		// With a response body the status and data reach the
								                        		// caller through callbackOnError; a network-level
								                        		// failure yields null.
								                        		if (error.networkResponse != null) {
								                        			callbackOnError(statusCode, error.networkResponse.data);
								                        		} else {
																    if (callback != null) callback.callback(null);
								                        		}
															}
								                        }
								                    });            
            // Queuing is asynchronous, so this method returns before the token arrives.
            app.getRequestQueue().add(oauthRequest);
            
            isRequestOAuth = false;
    	}
    }
    
    private void internalCallMethod(boolean validateCache, Callback callback, byte[] postData) {
        
        // The callback is stored in a field because the listener methods receive only the
        // response.
        this.callback = callback;
        
    	if (useOAuthToken && !hasValidOAuthToken()) {
    		// Obtain an OAuth token first
    		requestOrRefreshOAuthToken(validateCache, callback, postData);
    	} else {
	        String urlString = buildURL();
	
	        // A body is built from params only for POST calls that brought none; the multipart
	        // upload supplies its own.
	        if ((httpMethod == TextPlusRequest.HTTPMethodType.POST) && (postData == null)) {
	            postData = buildPostBody();
	        }
            
            Map<String, String> headers = new HashMap<String, String>();
            // One specific host receives a form content type in place of the gzip Accept-Encoding
            // header.
            if (urlString.contains("geopulse.factual.com")) {
            	headers.put("Content-Type", "application/x-www-form-urlencoded");
            } else {
            	headers.put("Accept-Encoding", "gzip");
            }
            if (useOAuthToken) {
            	String tempOAuthToken = app.getUserPrefs().getOAuthAccessToken();
            	if (!TextUtils.isEmpty(tempOAuthToken))
            		headers.put("Authorization", "Bearer " + tempOAuthToken);
            }
            
	        // The boolean argument is true only when this instance calls the registration method.
	        Request<RemoteResult> req = new TextPlusRequest(httpMethod,
	            									urlString,
	            									headers, 
	            									postData,
	            									E_REGISTER_DEVICE.equals(methodName),
	            									this,
	            									this);
	        
	        app.getRequestQueue().add(req);
    	}
    }

	@Override
	public void onResponse(RemoteResult response) {
        //
		// Parsed data or a fetched local file count as success; anything else
		// is passed on to the callback as it is.
		//
        if (response.wasDataParsed()) {
        	callbackOnSuccess(response);
        } else if (localFile != null) {
        	callbackOnSuccess(response);
        } else {
        	// A result whose data was not parsed skips the token store on connect calls and goes
        	// to the callback unchanged.
        	callback(response);
        }
	}

	@Override
	public void onErrorResponse(VolleyError error) {
        //
		// Retries and reconnects are only attempted while the app is in the foreground.
		//
		final boolean isValidUI = (app.getCurrentActivity() != null && app.getUserPrefs().isAppActive());
		
		int statusCode;
		if (error.networkResponse != null) {
			statusCode = error.networkResponse.statusCode;
		} else {
			// A failure without an HTTP response is treated as status 400 for the checks below.
			statusCode = 400;
		}
    	
    	// Auth-type failures from the billing server wipe the OAuth state, so the next call with
    	// useOAuthToken requests a fresh exchange grant.
    	if (useBillingServer) {
    		if ((statusCode == 400) || (statusCode == 401) || (statusCode == 403)) {
    			app.getUserPrefs().edit().setOAuthAccessToken(null)
										 .setOAuthRefreshToken(null)
			     						 .setLastRequestOAuthTokenTime(0)
			     						 .setOAuthTokenValidTime(0)
			     						 .commit();
    		}
    	}

        // For example, a connect call with retryAttempt 0 is resent once with the same callback. A
        // second failure falls through to the 504 check or to the error report.
        if (isValidUI && isConnectMethod && (retryAttempt < NUM_CONNECT_RETRIES)) {
            retryAttempt++;
            internalCallMethod(false, callback, null);
        
            // Case: on a 504 the device is registered again and the call is repeated
            // with the new token.
        } else if (isValidUI && (statusCode == 504)) {
            // The re-registration request is built from its own map. Because its method name is
            // the registration method, buildGetURL encrypts these pairs into the query.
            HashMap<String,String> connectParams = new HashMap<String,String>();
            connectParams.put("dev", app.getUserPrefs().getDeviceName());
            connectParams.put("app", app.getVersion());
            connectParams.put("udid", app.getUserPrefs().getDeviceId());
            connectParams.put("pmsg", "0");
            connectParams.put("ospush", "ospushoff");
            connectParams.put("devver", app.getVersionName());
            connectParams.put("market", app.getMarket().getParamValue());
            connectParams.put("osversion", Build.VERSION.RELEASE);
            addParam("language_device", Locale.getDefault().getLanguage());
            addParam("country_device", app.getCountryCode());
            
            // Stays true while the re-registration is in flight; both inner listeners reset it to
            // false.
            isConnectMethod = true;
            
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept-Encoding", "gzip");
            if (useOAuthToken) {
            	String tempOAuthToken = app.getUserPrefs().getOAuthAccessToken();
            	if (!TextUtils.isEmpty(tempOAuthToken))
            		headers.put("Authorization", "Bearer " + tempOAuthToken);
            }
            
            Request<RemoteResult> req = new TextPlusRequest(TextPlusRequest.HTTPMethodType.GET,
                                                buildGetURL("eRegisterDevice", connectParams, null),
                                                headers,
                                                null,                                              
                                                true,
                                                new Response.Listener<RemoteResult>() {
                                                    
                                                    @Override
                                                    public void onResponse(RemoteResult response) {
                                                        isConnectMethod = false;
                                                        if (response.wasDataParsed()) {
                                                            // The new token is stored and the profile settings
                                                            // are saved. The token parameter of this instance is
                                                            // also replaced, so the repeated original call
                                                            // carries it.
                                                            String token = response.valueForKey("token");
                                                            app.getUserPrefs().edit().setToken(token).commit();
                                                            saveSettings(app, response.getResult());
                                                            
                                                            addParam("token", token);
                                                            // This repeat does not raise retryAttempt.
                                                            internalCallMethod(false, callback, null);
                                                        }
                                                        else {
                                                        	callback(response);
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {

                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        isConnectMethod = false;

                                                        // When there is no HTTP response, the callback gets
                                                        // null and is cleared, so it cannot fire again.
                                                        if (error.networkResponse == null) {
                                                        	if (callback != null) callback.callback(null);
                                                        	callback = null;
                                                        } else {
                                                        	callbackOnError(error.networkResponse.statusCode, error.networkResponse.data);
                                                        }
                                                    }
                                                });
            
            app.getRequestQueue().add(req);
        }
        else {
            //
            // Otherwise report the error to the callback.
            //
            if (error.networkResponse != null) {
                // An error with a response body reaches the caller as a RemoteResult carrying the
                // status code.
                callbackOnError(statusCode, error.networkResponse.data);
            } else {
                try {
                    // The callback may already be null here; the catch clears it in every case.
                    callback.callback(null);
                    callback = null;
                } catch(Exception e) {
                    //
                    // No Op: Defensive
                    //
                    callback = null;
                }
            }
        }
	}
	
    /**
     * Copies the profile fields from a registration result into UserPrefs in one commit and
     * chooses push or fetch notification. It then asks the app to check its voice intent. Phone
     * numbers are parsed with libphonenumber before storing.
     */
    public static void saveSettings(final BaseApp app, final Map<String,Object> result) {

        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        final boolean voiceEnabled = RemoteResult.boolValueForKey(result, "voiceEnabled");
        final String tptnCountryCode = RemoteResult.valueForKey(result, "tptnCountryCode");
        final Phonenumber.PhoneNumber tptnPhoneNumber = PhoneUtils.parsePhoneNumber(phoneUtil, RemoteResult.valueForKey(result, "tptnPhoneNumber"),
        															    tptnCountryCode);
        final String nickname = RemoteResult.valueForKey(result, "nickname");
        final String usernameString = RemoteResult.valueForKey(result, "username");
        final Username username = Username.parseFromServer(usernameString);
        final String memberId = RemoteResult.valueForKey(result, "memberId");
        final String city = RemoteResult.valueForKey(result, "city");
        final Phonenumber.PhoneNumber phone = PhoneUtils.parsePhoneNumber(phoneUtil, RemoteResult.valueForKey(result, "phone"),
        											   		  app.getUserPrefs().getServerAddressBookCountryCode());
        
        final EmailAddress email = EmailAddress.parse(RemoteResult.valueForKey(result, "email"));
        
        final boolean serverSmsNotificationSetting = RemoteResult.boolValueForKey(result, "smsNotificationSetting");

        // When the server reports SMS notification as on, a request to turn it off is sent at once
        // and its outcome is ignored.
        if (serverSmsNotificationSetting) {
            app.getTextPlusAPI().setMessagingPreferences("smsNotification", false, new TextPlusAPI.SimpleCallback() {
                
                @Override
                public void callback(Boolean succeeded) {
                }
            });
        }
        final String memberType = RemoteResult.valueForKey(result, "memberType");
        
        final UserPrefs defaults = app.getUserPrefs();
        final UserPrefs.Editor defaultsEdit = defaults.edit();

        //
        // Enabled ADM or GCM: Registered (non-guest, non-follower) users get push notifications
        //                     and are registered for them if needed. Everyone else fetches.
        //
        boolean isADMorGCMEnabled = (app.supportsGcm() || app.supportsADM()) && 
        		                    (memberType != null) && 
        		                    ("FOLLOWER".equals(memberType) != true) &&
        		                    (username != null) && 
        		                    (username.isGuest() != true);
        if (isADMorGCMEnabled) {
            defaultsEdit.setNotification(UserPrefs.Notification.PUSH);
            
            // The GCM registration is checked first even on ADM devices. Only when GCM already
            // reports registration does the ADM check run.
            boolean isRegistered = GCMRegistrar.isRegistered(app);
            if (!isRegistered) {
                app.registerGcm();
            } else {
            	// Amazon Device Messaging
            	if (app.supportsADM() && (new ADM(app)).getRegistrationId() == null) {
            		(new ADM(app)).startRegister();
            	} else {
                    // This reads the notification mode from prefs, not from the pending edit, to
                    // decide whether to start the background pull service.
                    if (app.getUserPrefs().getNotification() == UserPrefs.Notification.FETCH) {
                    	app.startService(new Intent(app.getApplicationContext(), app.getBackgroundPullClass()));
                    }
            	}
            }
        } else {
            defaultsEdit.setNotification(UserPrefs.Notification.FETCH);
        }
        
        defaultsEdit.setVoiceEnabled(voiceEnabled);
        defaultsEdit.setTptnPhoneNumber(tptnPhoneNumber);
        defaultsEdit.setTptnNotAssigned(RemoteResult.boolValueForKey(result, "tptnNotAssigned"));
        // The country code is overwritten only when the server sends one; the other fields below
        // are written even when null.
        if (!TextUtils.isEmpty(tptnCountryCode)) {
        	defaultsEdit.setTptnCountryCode(tptnCountryCode);
        }
        defaultsEdit.setPhone(phone);
        defaultsEdit.setNickname(nickname);
        defaultsEdit.setMemberId(memberId);
        defaultsEdit.setUsername(username);
        defaultsEdit.setEmail(email);
        defaultsEdit.setMemberType(memberType);
        defaultsEdit.setCity(city);

        // Having no TPTN number sets the first-group flag to true; otherwise the flag is not
        // changed.
        if (tptnPhoneNumber == null) defaultsEdit.setFirstGroup(true);
        
        defaultsEdit.commit();
        
        app.checkVoiceIntent();
    }
    
    public static void saveConfiguration(final BaseApp app, final RemoteResult result) {

    	//
    	// Configuration: Nothing to do at the moment
    	//
    }
    
    /**
     * Static cipher state shared by all instances. It is filled lazily by initializeAPIE, and
     * encryption and decryption both depend on it.
     */
    private static APIEYekSpec apiYek = null;
    private static String apiRegMode = null;
    private static boolean apiInitialized = false;
    
    /**
     * Builds the cipher transformation name from an encoded constant and derives a 16-byte key by
     * fixed arithmetic on an index table. Any change to these steps produces a different key, so
     * encrypted registration queries and uncheckAPIE would no longer match.
     */
    private static void initializeAPIE() {
    	if (!apiInitialized) {
          apiRegMode = new String(Base64.decodeBase64(new String("QUVTL0VDQi9QS0NTNVBhZGRpbmc=")));

          final int initEYekCount = 0x20;
          final int[] initEList = new int[initEYekCount];
          for (int i = 0; i < initEYekCount; i++) {
            initEList[i] = i;
          }

          final int eYekCount = 0x10; // Raw key length (128-bit or 128/8 or 16 bytes)
          final byte[] eYek = new byte[eYekCount];
          for (int i = 0; i < eYekCount; i++) {
              eYek[i] = (byte) initEList[i];
          }
          // Derive the key bytes
          eYek[0] = (byte) ((byte) 3 + 96);
          eYek[1] = (byte) (eYek[1] + (byte) 16 - (byte) 8 + (byte) 2 + (byte) 64 - (byte) 16 - (byte) 8);
          eYek[6] = (byte) 127;
          eYek[3] = (byte) (initEList[3] + 64 - 15 - (byte) 8 + (byte) 1 + (byte) 2 + (byte) 1 + (byte) 32 - 11  );
          for (int i = 3; i < 4; i++) {
            eYek[2] = (byte) (initEList[2] + 32 - (byte) 1 + (byte) 2 );
            eYek[9] = (byte) (initEList[4] + 64 + 2);
          }
          eYek[7] = (byte) (5 + 60 + (byte) 1);
          eYek[11] = (byte) (initEList[20] - initEList[3]);
          eYek[15] = (byte) (initEList[6] * initEList[7]);
          eYek[10] = (byte) (initEList[1] + eYek[3] + initEList[15] + (byte) 2);
          
          if (eYek[4] > 0) {
              // Multiply Accumulate
              eYek[4] = (byte) (initEList[4] * initEList[8] - 5 - 128 - (byte) 8 - (byte) 4 - (byte) 3);
              for (int i = 0; i < 20; i++) {
	              eYek[5] = (byte) (eYek[4] + eYek[i % eYek.length] * 3 );
              }
              eYek[5]++;
          }
          if (eYek[8] - eYek[7] < 0) {
              eYek[8] = eYek[7];
          }
          
          eYek[12] = (byte) 28;
          eYek[13] = (byte) (eYek[1] + initEList[3]);
          eYek[14] = (byte) (eYek[4] - 10);
          
          eYek[11] = (byte) (eYek[11] << 1);

          // The flag is set only after the key spec exists, so a failure above leaves
          // initialization to be tried again on the next call.
          apiYek = new APIEYekSpec(eYek, new String(Base64.decodeBase64(new String("QUVT")))); 
          
          apiInitialized = true;
       }
    }
    
    /**
     * Encrypts the whole registration query and returns it as Base64. Empty input, or any
     * exception from the cipher, yields null. Input bytes use the default charset.
     */
    public String checkAPIE(String input) {
    	String result = null;
	   if (input.length() != 0) {
		   try {
               if (!apiInitialized) {
		          initializeAPIE();
               }

		       final byte[] inputBytes = input.getBytes();
		       final Cipher apiECipher = Cipher.getInstance(apiRegMode);
		       apiECipher.init(Cipher.ENCRYPT_MODE, apiYek);		   
		       final byte[] apiBytes = apiECipher.doFinal(inputBytes);
		   
		       result = Base64.encodeBase64String(apiBytes);
		   } catch(Exception e) {
			   Log.e(TAG, "Could not E data", e);
		   }
	   }
	   
	   return result;
	}
	
	/**
	 * Reverses checkAPIE with the same key and mode: Base64-decodes, then decrypts. It returns
	 * null for empty input or on any failure, and the static method can be used without an
	 * instance.
	 */
	public static String uncheckAPIE(String input) {
		String result = null;
		if (input.length() != 0) {
			try {
	            if (!apiInitialized) {
	 		       initializeAPIE();
	            }

		       final Cipher apiECipher = Cipher.getInstance(apiRegMode);
		       apiECipher.init(Cipher.DECRYPT_MODE, apiYek);		   
		       final byte[] inputBytes = Base64.decodeBase64(input);
		       final byte[] apiBytes = apiECipher.doFinal(inputBytes);
		   
		       result = new String(apiBytes);
			} catch(Exception e) {
				Log.e(TAG, "Could not DE data", e);
			}
		}
		
		return result;
	}
}
