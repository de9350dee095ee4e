/*
 * Volley request that sends GET, form, multipart or MMS bodies and turns the reply into a
 * RemoteResult. The constructor maps every non-GET method type to an HTTP POST, while mHttpMethod
 * still chooses the body content type. A reply is decoded when the request is flagged encrypted,
 * classed as XML or JSON by its Content-Type, and delivered to the listener with Volley cache
 * headers. The static helpers build image and thumbnail URIs whose schemes and query parameters
 * TextPlusHurlStack recognises, so it can serve local, placeholder or remote images.
 */
package com.lorlavel.tplib.model.internal.net;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;

import java.util.Collections;
import java.util.Map;

public class TextPlusRequest extends Request<RemoteResult> {
	private static final String GET_CONTENT_TYPE = "text/html";
	private static final String POST_CONTENT_TYPE = "application/x-www-form-urlencoded";
	private static final String POST_MULTI_CONTENT_TYPE = "multipart/form-data; boundary=" + TextPlusRequest.MULTIPART_BOUNDARY;
   	/**
   	 * With one retry and a multiplier of 1, a request gets at most two attempts of 30,000 ms each.
   	 */
   	private static final int DEFAULT_TIMEOUT_MS = 30000;
    /** The default number of retries */
    private static final int DEFAULT_MAX_RETRIES = 1;

    /** The default backoff multiplier */
    private static final float DEFAULT_BACKOFF_MULT = 1f;

    private final Response.Listener<RemoteResult> mListener;
    /**
     * When non-null, this map replaces the base headers entirely rather than being merged with
     * them.
     */
    private final Map<String, String> mHeaders;
    private final HTTPMethodType mHttpMethod;
    private final byte[] mRequestBody;
    private final boolean mEncrypted;
    
    public enum HTTPMethodType {
    	GET,
    	POST,
    	MMS_POST,
    	MULTI_POST
    }
	/**
	 * Creates a new request.
	 *
	 * @param httpMethod the HTTP method to use
	 * @param url URL to fetch the string at
	 * @param headers Map of request headers
	 * @param requestBody the request body, or null to use the default body
	 * @param encrypted true if response is encrypted 
	 * @param listener Listener to receive the RemoteResult response
	 * @param errorListener Error listener, or null to ignore errors
	 */
	public TextPlusRequest(HTTPMethodType httpMethod, String url, Map<String, String> headers, byte[] requestBody, boolean encrypted,
			Response.Listener<RemoteResult> listener, Response.ErrorListener errorListener) {
		// MMS_POST and MULTI_POST also go out as POST; only the body content type tells them
		// apart.
		super(httpMethod == HTTPMethodType.GET ? Method.GET : Method.POST, url, errorListener);
		
		mHttpMethod = httpMethod;
		mHeaders = headers;
		mRequestBody = requestBody;
		mEncrypted = encrypted;
		mListener = listener;
		
		setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES,
                DEFAULT_BACKOFF_MULT));
	}

	@Override
	protected Response<RemoteResult> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data;
        
        if (mEncrypted) {
        	// The bytes are turned into a string with the platform default charset; if decoding
        	// returns null, the raw bytes are kept.
        	String uncEData = RemoteAPI.uncheckAPIE(new String(data));
    		
        	if (uncEData != null) {
        		data = uncEData.getBytes();
        	}
        }
        
        String contentType = null;
        
        // Header names are matched case-insensitively, and the first match wins.
        for (String key : response.headers.keySet()) {
        	if ("Content-Type".equalsIgnoreCase(key)) {
        		contentType = response.headers.get(key);
        		break;
        	}
        }
        
        // JSON is the default, so a missing Content-Type, application/json or text/plain all give
        // JSON; only a value containing text/xml selects XML.
        RemoteResult.ResultFormat format = RemoteResult.ResultFormat.JSON; 
 
        if (!TextUtils.isEmpty(contentType)) {
        	if (contentType.contains("text/xml")) {
        		format = RemoteResult.ResultFormat.XML;
        	}
        }
		
		RemoteResult result = new RemoteResult(response.statusCode, ByteArrayUtil.toStream(data), format);

		// The cache entry is derived from the reply's own headers.
		return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(RemoteResult response) {
        mListener.onResponse(response);
	}
	
	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers;
		
		if (mHeaders != null) {
			headers = mHeaders;
		} else {
			try {
				headers = super.getHeaders();
			} catch (AuthFailureError e) {
				// A failure while building the base headers gives an empty map, so the request
				// still goes out.
				headers = Collections.emptyMap();
			}
		}
		
		return headers;
	}
	
	public String getBodyContentType() {
		String contentType;
		
		switch(mHttpMethod) {
		case POST:
			contentType = POST_CONTENT_TYPE;
			break;
			
		case MULTI_POST:
			contentType = POST_MULTI_CONTENT_TYPE;
			break;
			
		// GET and MMS_POST both report text/html.
		default:
			contentType = GET_CONTENT_TYPE;
			break;
		}
		
		return contentType;
	}
	
	public byte[] getBody() {
		byte[] body = null;
		
		if (mRequestBody != null) {
			body = mRequestBody;
		} else {
			try {
				body = super.getBody();
			} catch (AuthFailureError e) { }
		}
		
		return body;
	}
	
    public static Uri getImageUri(BaseApp app, String memberId, String imageUrl, boolean largeSize) {
		Uri uri = null;
		
		// Null or empty input returns null.
		if (TextUtils.isEmpty(imageUrl)) {
			// Do nothing
		} else if (imageUrl.startsWith(ContentResolver.SCHEME_CONTENT)
				|| imageUrl.startsWith(ContentResolver.SCHEME_FILE)
				|| imageUrl.startsWith("mms")) {
			uri = Uri.parse(imageUrl);
		} else if (app.getTextPlusAPI().isPictureUrlFlagged(imageUrl)
				|| app.getTextPlusAPI().isMemberBlocked(memberId)) {
			uri = new Uri.Builder().scheme("resource")
					.authority("drawable")
					.appendQueryParameter("resourceId", 
						String.valueOf(R.drawable.picloading_removed)).build();
		} else {
			Uri.Builder uriBuilder = Uri.parse(String.format("http://%1$s", imageUrl)).buildUpon();
			uriBuilder.appendQueryParameter("udid", app.getUserPrefs().getDeviceId());
			uriBuilder.appendQueryParameter("token", app.getUserPrefs().getToken());
			
			if (!largeSize) {
				uriBuilder.appendQueryParameter("msize", "medium");
			}
			
			uri = uriBuilder.build();
		}
		
		return uri;
    }
    
    public static Uri getThumbnailUri(BaseApp app, String memberId, String imageUrl) {
		Uri uri = null;
		
		if (TextUtils.isEmpty(imageUrl)) {
			// Do nothing
		} else if (imageUrl.startsWith(ContentResolver.SCHEME_CONTENT)
				|| imageUrl.startsWith(ContentResolver.SCHEME_FILE)
				|| imageUrl.startsWith("mms")) {
			// thumbnail=true makes TextPlusHurlStack build a thumbnail instead of reading the raw
			// stream, except for contact-photo URIs.
			uri = Uri.parse(imageUrl).buildUpon()
					.appendQueryParameter("thumbnail", "true")
					.build();
		} else if (app.getTextPlusAPI().isPictureUrlFlagged(imageUrl)
				|| app.getTextPlusAPI().isMemberBlocked(memberId)) {
			uri = new Uri.Builder().scheme("resource")
					.authority("drawable")
					.appendQueryParameter("resourceId", 
						String.valueOf(R.drawable.picloading_removed)).build();
		} else {
			// Unlike getImageUri, this never adds an msize parameter.
			Uri.Builder uriBuilder = Uri.parse(String.format("http://%1$s", imageUrl)).buildUpon();
			uriBuilder.appendQueryParameter("udid", app.getUserPrefs().getDeviceId());
			uriBuilder.appendQueryParameter("token", app.getUserPrefs().getToken());
			uri = uriBuilder.build();
		}
		
		return uri;
    }
    
	/**
	 * A multipart body must use this same boundary, because POST_MULTI_CONTENT_TYPE advertises it.
	 */
	public static final String MULTIPART_BOUNDARY = "lorlavel-multipart-boundary";
	
}
