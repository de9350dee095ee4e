/*
 * Serves Volley requests for local image sources without touching the network and adjusts
 * responses that do come from the network. performRequest first asks performContentRequest for a
 * synthetic 200 response built from a content, file, mms or resource URI. Only when that returns
 * null does the request go over HTTP through the base stack, and its response then passes through
 * postPerformRequest. That step swaps in a locally read contact photo when the server answered 200
 * with an empty body, or failed after retries, and extends the cache lifetime of picture-message
 * responses. Local responses are always marked no-cache and expire at once.
 */
package com.lorlavel.tplib.model.internal.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.smslib.util.MmsUtil;
import com.lorlavel.tplib.util.BitmapUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * An HttpStack that performs requets over an {@link HttpURLConnection}.
 * 
 */
public class TextPlusHurlStack extends HurlStack {
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, added to the current time for the Expires header of
	 * picture-message responses.
	 */
	protected static final long TWENTY_FOUR_HOURS_MILLIS = 24 * 60 * 60 * 1000;
	
	/**
	 * Supplies the Context for content resolution and the picture-message authority checked in
	 * postPerformRequest.
	 */
	private final BaseApp app;
	
    public TextPlusHurlStack(BaseApp app) {
        this(app, null);
    }

    /**
     * @param urlRewriter Rewriter to use for request URLs
     */
    public TextPlusHurlStack(BaseApp app, UrlRewriter urlRewriter) {
        // No SSL socket factory is passed, so HTTPS connections use the base stack's default.
        super(urlRewriter, null);
        this.app = app;
    }
    
	@Override
	public HttpResponse performRequest(Request<?> request,
			Map<String, String> additionalHeaders) throws IOException,
			AuthFailureError {
		Uri uri = Uri.parse(request.getUrl());
		// A non-null result means the URI was local; it is returned as-is and never reaches
		// postPerformRequest.
		HttpResponse response = performContentRequest(app, uri);
		
		if (response == null) {
			response = postPerformRequest(app, request, uri, super.performRequest(request, additionalHeaders));
		}
		
		return response;
	}
	
	protected static HttpResponse performContentRequest(Context context, Uri uri) {
		BasicHttpResponse response = null;
		
    	if (uri != null) {
    		String scheme = uri.getScheme();
    		
    		// These schemes are read through the content resolver or the contacts provider. The
    		// status is always 200, even when no stream could be opened and the entity is left
    		// null.
    		if ("content".equals(scheme) || "file".equals(scheme) || "mms".equals(scheme)) {
    			ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
    			StatusLine responseStatus = new BasicStatusLine(protocolVersion, HttpStatus.SC_OK, null);
    			response = new BasicHttpResponse(responseStatus);
    			response.setEntity(entityFromUri(context, uri));
    			
    	        // Date and Expires both equal now and Cache-Control is no-cache, so Volley treats
    	        // the entry as stale and rereads the local source next time.
    	        long now = System.currentTimeMillis();
    	        response.setHeader("Date", rfc1123Date(now));
    	        response.setHeader("Expires", rfc1123Date(now));
    	        response.setHeader("Cache-Control", "no-cache");
    		} else if ("resource".equals(scheme)) {
				ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
				StatusLine responseStatus = new BasicStatusLine(protocolVersion, HttpStatus.SC_OK, null);
				response = new BasicHttpResponse(responseStatus);
    			response.setEntity(entityFromResource(context, uri));
    			
    	        long now = System.currentTimeMillis();
    	        response.setHeader("Date", rfc1123Date(now));
    	        response.setHeader("Expires", rfc1123Date(now));
    	        response.setHeader("Cache-Control", "no-cache");
			} 
    	}
    	
		// Any other scheme, such as http, yields null, which tells performRequest to use the
		// network.
		return response;
	}
	
	protected static HttpResponse postPerformRequest(BaseApp app, Request<?> request, Uri uri, HttpResponse response) {
		HttpResponse postResponse = response;
		// -1 stands for a missing response, so it never matches 200 and falls through to the retry
		// check.
		int statusCode = (postResponse == null) ? -1 : postResponse.getStatusLine().getStatusCode();
		
		if (statusCode == 200) {
			HttpEntity entity = postResponse.getEntity();
			
			// Only a known length of zero triggers the fallback; an unknown length of -1 is
			// treated as content.
			if (entity.getContentLength() == 0) {
				postResponse = performFallbackRequest(app, uri);
				
				// A non-null fallback is always built with status 200, so in practice this keeps
				// the original response when there was no contactId or no photo stream opened.
				if (postResponse == null || postResponse.getStatusLine().getStatusCode() != 200) {
					postResponse = response;
				}
			} else {
				// Example: at now = 1,000 ms the Expires header becomes 86,401,000 ms, so Volley
				// caches the picture for a day whatever the server sent.
				if (uri.getAuthority().contains(app.getPictureMessageURL())) {
					long now = System.currentTimeMillis();
					postResponse.setHeader("Expires", rfc1123Date(now + TWENTY_FOUR_HOURS_MILLIS));
				}
			}
		} else if (request.getRetryPolicy().getCurrentRetryCount() >= 2) {
			postResponse = performFallbackRequest(app, uri); 
			
			if (postResponse == null || postResponse.getStatusLine().getStatusCode() != 200) {
				postResponse = response;
			}
		}
		
		return postResponse;
	}
	
	protected static HttpResponse performFallbackRequest(Context context, Uri uri) {
		BasicHttpResponse fallbackResponse = null;
		
		if (uri != null) {
			// The fallback works only for URIs with a contactId query parameter; without one the
			// method returns null.
			String contactImageId = uri.getQueryParameter("contactId");
			
			if (!TextUtils.isEmpty(contactImageId)) {
				// The parameter must parse as a long.
				long contactId = Long.valueOf(contactImageId);
				// The msize=prev flag is passed on to getContactImageUri, and the URI it returns
				// is then read through entityFromUri.
				uri = BaseContacts.getContactImageUri(null, null, contactId, null, 
						"prev".equals(uri.getQueryParameter("msize")));
				
				ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
				StatusLine responseStatus = new BasicStatusLine(protocolVersion, HttpStatus.SC_OK, null);
				fallbackResponse = new BasicHttpResponse(responseStatus);
				
				HttpEntity entity = entityFromUri(context, uri);
				
				if (entity != null) {
					fallbackResponse.setEntity(entity);
					
			        long now = System.currentTimeMillis();
			        fallbackResponse.setHeader("Date", rfc1123Date(now));
			        fallbackResponse.setHeader("Expires", rfc1123Date(now));
			        fallbackResponse.setHeader("Cache-Control", "no-cache");
				} else {
					// Returning null instead of a 200 with no body lets postPerformRequest keep
					// the original response.
					fallbackResponse = null;
				}
			}
		}
		
		return fallbackResponse;
	}
	
	protected static String rfc1123Date(long millis) {
		// Locale.US keeps day and month names in English, as HTTP date headers need. A new
		// formatter is made on each call because SimpleDateFormat instances are not thread-safe.
		DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		return format.format(new Date(millis));
	}
	
	@SuppressLint("NewApi")
	protected static HttpEntity entityFromUri(Context context, Uri uri) {
        BasicHttpEntity entity = new BasicHttpEntity();
        String authority = uri.getAuthority();
        InputStream inputStream = null;

        // A URI counts as a contact photo only when it is under the contacts provider, its first
        // path segment is contacts, and at least one more segment follows.
        if ("com.android.contacts".equals(authority)
        		&& uri.getPathSegments().size() >= 2
            	&& "contacts".equals(uri.getPathSegments().get(0))) {
        	// From API 14 the overload takes a preferHighres flag, which is true unless
        	// msize=prev; older releases use the overload without it.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            	inputStream = ContactsContract.Contacts.
        			openContactPhotoInputStream(context.getContentResolver(), uri, 
        			!"prev".equals(uri.getQueryParameter("msize")));
        	} else {
            	inputStream = ContactsContract.Contacts.
            		openContactPhotoInputStream(context.getContentResolver(), uri);
            }
        } else if ("true".equals(uri.getQueryParameter("thumbnail"))) { 
        	Bitmap placeHolderImage = MmsUtil.createVideoThumbnail(context, uri);
             
             byte[] data = BitmapUtil.encodeToPNG(placeHolderImage);
             inputStream = new ByteArrayInputStream(data);
        } else {
        	try {
        		// An IOException leaves inputStream null, so the method returns null instead of
        		// throwing.
        		inputStream = context.getContentResolver().openInputStream(uri);
        	} catch (IOException e) { }
        } 
        
        if (inputStream == null) {
            entity = null;
        } else {
            entity.setContent(inputStream);
        }
        
        return entity;
	}
	
	protected static HttpEntity entityFromResource(Context context, Uri uri) {
        BasicHttpEntity entity = new BasicHttpEntity();
        String authority = uri.getAuthority();
        InputStream inputStream = null;

        if ("drawable".equals(authority)) {
        	// The resourceId query parameter must hold an integer drawable id, such as the
        	// placeholder set by TextPlusRequest.
        	inputStream = context.getResources().openRawResource(
    			Integer.valueOf(uri.getQueryParameter("resourceId")));
        } else {
        	try {
        		inputStream = context.getContentResolver().openInputStream(uri);
        	} catch (IOException e) { }
        } 
        
        if (inputStream == null) {
            entity = null;
        } else {
            entity.setContent(inputStream);
        }
        
        return entity;
	}

}
