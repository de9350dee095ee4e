/*
 * Sends one MMS of text and/or one JPEG image in the background and records it in the system MMS
 * store. retrySendMMS reads the message fields from intent extras and calls sendMMS. sendMMS
 * either starts a fresh instance through executeMMS or schedules another attempt with an alarm
 * until the MMS network is up. executeMMS stores the fields and runs processMMS on the AsyncTask
 * worker. processMMS picks an APN, builds a SendReq and persists it in the outbox, then routes to
 * the MMSC and posts the PDU. It moves the message to Sent or marks it failed from the returned
 * SendConf. saveMMS builds the same request offline only to store it.
 */
package com.lorlavel.tplib.smslib.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.smslib.extra.CharacterSets;
import com.lorlavel.tplib.smslib.extra.EncodedStringValue;
import com.lorlavel.tplib.smslib.extra.MmsException;
import com.lorlavel.tplib.smslib.extra.PduBody;
import com.lorlavel.tplib.smslib.extra.PduComposer;
import com.lorlavel.tplib.smslib.extra.PduHeaders;
import com.lorlavel.tplib.smslib.extra.PduParser;
import com.lorlavel.tplib.smslib.extra.PduPart;
import com.lorlavel.tplib.smslib.extra.PduPersister;
import com.lorlavel.tplib.smslib.extra.SendConf;
import com.lorlavel.tplib.smslib.extra.SendReq;
import com.lorlavel.tplib.smslib.extra.SqliteWrapper;
import com.lorlavel.tplib.smslib.extra.Telephony;
import com.lorlavel.tplib.util.BitmapUtil;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.view.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MMSTransaction extends AsyncTask {

	/**
	 * Compared with the result of startUsingNetworkFeature in sendMMS; only APN_ALREADY_ACTIVE
	 * lets a send go ahead.
	 */
	static final int APN_ALREADY_ACTIVE        = 0;
    static final int APN_REQUEST_STARTED       = 1;
    static final int APN_TYPE_NOT_AVAILABLE    = 2;
    static final int APN_REQUEST_FAILED        = 3;
	
	/**
	 * Network type passed to getNetworkInfo and requestRouteToHost to address the mobile MMS
	 * network.
	 */
	static final int TYPE_MOBILE_MMS                = 2;
	
	/**
	 * retrySendMMS retries while the count is below this; at 10 or more it stores the message as
	 * failed instead.
	 */
	static final int MMS_Retry_Limit 				= 10;
	
	/**
	 * The message fields are filled by executeMMS or saveMMS before processMMS or the save reads
	 * them.
	 */
	private Context mContext = null;
	private String mSubject = null;
	private String mRecipients = null;
	private String mImageUrl = null;
	private String mText = null;
	
	/**
	 * Created lazily by processMMS and not reference counted, so a single release frees it however
	 * often it was acquired.
	 */
	PowerManager.WakeLock mWakeLock = null;
	
	public MMSTransaction(Context context){
		mContext = context;
	}
	
	/**
	 * Releases the wake lock if the object is collected while the lock is still held.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (mWakeLock != null)
			mWakeLock.release();
		super.finalize();
	}
	
	/**
	 * Queries the current carrier rows and maps each row to one APN. It returns an empty list when
	 * the query yields no cursor, and whatever rows were read before an exception. The cursor is
	 * closed in every case once it exists.
	 */
	public List<APN> getMMSApns(){
		Cursor apnCursor = mContext.getContentResolver().query(Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"), null, null, null, null);
		
		List<APN> apnList = Collections.emptyList();
		
		if (apnCursor == null) {
			Log.e(this.getClass().getSimpleName(), "Could not fetch the list carriers");
        } else {
			try {
				apnList = new ArrayList<APN>();
				while (apnCursor.moveToNext()) {
					APN apn = new APN();
					apn.MMSType = apnCursor.getString(apnCursor.getColumnIndex("type"));
					apn.MMSCenterUrl = apnCursor.getString(apnCursor.getColumnIndex("mmsc"));
					apn.MMSProxy = apnCursor.getString(apnCursor.getColumnIndex("mmsproxy"));
					apn.MMSPort = apnCursor.getString(apnCursor.getColumnIndex("mmsport"));
					// HasProxy later steers both the route request and the HTTP connection to
					// MMSProxy instead of the MMSC host.
					if (!Objects.isNullOrEmpty(apn.MMSProxy))
						apn.HasProxy = true;
					apnList.add(apn);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				apnCursor.close();
			}
		}
		
		return apnList;
	}
	
	/**
     * Requests a host route over the MMS network to the proxy, if one is used,
     * or else to the host of the given URL.
     */
    private void ensureRouteToHost(String url, boolean HasProxy, String proxy) throws IOException {
    	// Either branch throws IOException when the host can't be resolved (lookupHost returns -1)
    	// or the route is refused, so processMMS never reaches the HTTP post without a route.
    	ConnectivityManager mConnMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	int inetAddr;
    	if (HasProxy) {
    		inetAddr = lookupHost(proxy);
    		if (inetAddr == -1) {
    			throw new IOException("Cannot establish route for " + url + ": Unknown host");
    		} else {
    			if (!mConnMgr.requestRouteToHost(TYPE_MOBILE_MMS, inetAddr)) {
    				throw new IOException("Cannot establish route to proxy " + inetAddr);
    			}
    		}
    	} else {
    		Uri uri = Uri.parse(url);
    		inetAddr = lookupHost(uri.getHost());
    		if (inetAddr == -1) {
    			throw new IOException("Cannot establish route for " + url + ": Unknown host");
    		} else {
    			if (!mConnMgr.requestRouteToHost(TYPE_MOBILE_MMS, inetAddr)) {
    				throw new IOException("Cannot establish route to " + inetAddr + " for "+ url);
    			}
    		}
    	}    	
    }
    
    /**
     * Decodes the image at the URI through BitmapUtil and re-encodes it as JPEG at quality 45 on
     * the 0 to 100 scale. Returns null on a missing file or I/O error, which callers treat as
     * having no image part.
     */
    private byte[] getImageByteArray (Uri uri){
 	   byte[] content = null;
 	   
 	  ByteArrayOutputStream bout = new ByteArrayOutputStream();
 	   
 	   try {
	 	   Bitmap bm = BitmapUtil.getBitmapFromUri(mContext, uri, 720, 720, 4000000L);
	 	 
 	 	  bm.compress(Bitmap.CompressFormat.JPEG, 45, bout);
 	 	   
 	 	   content = bout.toByteArray();
 	 	   bout.close();
	 	   
 	   } catch (FileNotFoundException e) {
	 		e.printStackTrace();
	 	} catch (IOException e) {
	 		e.printStackTrace();
	 	}
 	   
 	   return content;
     }
    
    /**
     * Builds the same SendReq as processMMS but only persists it under mStoredUri, with no network
     * work. retrySendMMS uses it to store a message that ran out of retries. Returns null when
     * there is no image URL, no extractable recipient, or any step throws.
     */
    public Uri saveMMS(String recipients, String subject, String text, String imageUrl, Uri mStoredUri){
    	Uri sendReqURI = null;
    	mRecipients = recipients;
    	mSubject = subject;
    	mText = text;
    	mImageUrl = imageUrl;
    	
    	try {
    		// An image URL is required here, while processMMS also handles text-only messages.
    		if (Objects.isNullOrEmpty(mImageUrl)) {
    			return null;
    		}
    		
    		SendReq sendReq = new SendReq();
        	
        	if (!Objects.isNullOrEmpty(mSubject)) {
        		// Only the first encoded value extracted from the subject is used.
        		EncodedStringValue[] subjectValues = EncodedStringValue.extract(mSubject);
	            if (subjectValues != null && subjectValues.length > 0) {
	                    sendReq.setSubject(subjectValues[0]);
	            }
        	}
		
        	EncodedStringValue[] recipientList = EncodedStringValue.extract(mRecipients);
    		if ((recipientList == null) || (recipientList.length <= 0)) {
    			Log.e(this.getClass().getSimpleName(), "Can't save mms without recipient");
    			return null;
    		}
    		
	    	sendReq.addTo(recipientList);
	    	
	    	PduBody pduBody = new PduBody();
	    	PduPersister mPersister = PduPersister.getPduPersister(mContext);
    		
	    	if (!Objects.isNullOrEmpty(mText)) {
    			MMSPart textPart = new MMSPart();
    			textPart.Name = "text";
    			textPart.MimeType = "text/plain";
    			textPart.Data = mText.getBytes();
                    
    			PduPart part = new PduPart();
				// Only the text part gets an explicit UTF-8 charset; the image part carries just
				// its name, type and data.
				part.setCharset(CharacterSets.UTF_8);
				part.setName(textPart.Name.getBytes());
				part.setContentType(textPart.MimeType.getBytes());
				part.setData(textPart.Data);
				pduBody.addPart(part);
    		}
	    	
	    	if (mImageUrl != null){
	    		MMSPart imagePart = new MMSPart();
	    		imagePart.Name = "image";
	    		imagePart.MimeType = "image/jpeg";
	    		imagePart.Data = getImageByteArray(Uri.parse(mImageUrl));
    	                     
	    		// A failed image decode drops the part, so the message may be stored with text
	    		// only or with no parts.
	    		if (imagePart.Data != null) {
	    			PduPart part = new PduPart();
	    			part.setName(imagePart.Name.getBytes());
	    			part.setContentType(imagePart.MimeType.getBytes());
	    			part.setData(imagePart.Data);
	    			pduBody.addPart(part);
	    		}
	    	}
			
			sendReq.setBody(pduBody);
			    			
			new PduComposer(mContext, sendReq);
	    			
			Long [] threadIdResult = new Long[1];
	        threadIdResult[0] = Long.MAX_VALUE;
	        	
	        // The URI returned by persist is the one updateParts fills with the body parts and the
	        // one this method returns.
	        sendReqURI = mPersister.persist(sendReq, mStoredUri);
	        mPersister.updateParts(sendReqURI, pduBody);
	    			
    	} catch(Exception ex){
    		ex.printStackTrace();
    		sendReqURI = null;
    	}
    	
    	return sendReqURI;
    }
    
    /**
     * Runs on the AsyncTask worker thread. It uses the first carrier row regardless of its type
     * column, else the default settings. With neither, or with no recipients, it returns before
     * taking the wake lock.
     */
    private void processMMS(){
    	try {
    		List<APN>  mmsApns = getMMSApns();
    		
        	APN apn;
        	
        	if (mmsApns != null && mmsApns.size() > 0)
        		apn = mmsApns.get(0);
        	else {
        		apn = APN.getDefaultAPNSettings(mContext);
        	}
        	
            if (apn == null) {
            	Log.e(this.getClass().getSimpleName(), "Unable to fetch MMS settings. Message not set");
            	return;
            }
        
        	if (Objects.isNullOrEmpty(mRecipients)) {
        		Log.e(this.getClass().getSimpleName(), "Can't send mms without recipient");
        		return;
        	}
        
        	if (mWakeLock == null) {
	        	PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
	        	mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Connectivity");
	        	mWakeLock.setReferenceCounted(false);
        	}
        	// Held until the finally block, so the CPU stays on through composing, routing and the
        	// HTTP round trip; every return after this point still passes through the release.
        	mWakeLock.acquire();
        	    	        	
        	SendReq sendReq = new SendReq();
        	
        	if (!Objects.isNullOrEmpty(mSubject)) {
        		EncodedStringValue[] subject = EncodedStringValue.extract(mSubject);
	            if (subject != null && subject.length > 0) {
	                    sendReq.setSubject(subject[0]);
	            }
        	}
		
        	EncodedStringValue[] recipientList = EncodedStringValue.extract(mRecipients);
        	if (recipientList == null || recipientList.length <= 0){
        		Log.e(this.getClass().getSimpleName(), "Can't send mms without recipient");
        		return;
        	}
        	
        	sendReq.addTo(recipientList);
        	
        	PduBody pduBody = new PduBody();
        	PduPersister mPersister = PduPersister.getPduPersister(mContext);
    		
        	if (!Objects.isNullOrEmpty(mText)) {
    			MMSPart textPart = new MMSPart();
    			textPart.Name = "text";
    			textPart.MimeType = "text/plain";
    			textPart.Data = mText.getBytes();
                    
    			PduPart part = new PduPart();
				part.setCharset(CharacterSets.UTF_8);
				part.setName(textPart.Name.getBytes());
				part.setContentType(textPart.MimeType.getBytes());
				part.setData(textPart.Data);
				pduBody.addPart(part);
    		}
        	
        	if (mImageUrl != null){
        		MMSPart imagePart = new MMSPart();
        		imagePart.Name = "image";
        		imagePart.MimeType = "image/jpeg";
        		imagePart.Data = getImageByteArray(Uri.parse(mImageUrl));
        	                     
        		if (imagePart.Data != null) {
        			PduPart part = new PduPart();
        			part.setName(imagePart.Name.getBytes());
        			part.setContentType(imagePart.MimeType.getBytes());
        			part.setData(imagePart.Data);
        			pduBody.addPart(part);
        		}
        	}
			
			sendReq.setBody(pduBody);
			
			// make() encodes the request into the PDU bytes posted to the MMSC; the request object
			// itself is persisted separately below.
			PduComposer c = new PduComposer(mContext, sendReq);
			byte[] bytesToSend = c.make();
			
			Long [] threadIdResult = new Long[1];
	        threadIdResult[0] = Long.MAX_VALUE;
	        
	        // Stored in the outbox before any network work, so a later failure leaves it there
	        // unless the status branch marks it failed.
	        Uri sendReqURI = mPersister.persist(sendReq, Telephony.Mms.Outbox.CONTENT_URI);
	        mPersister.updateParts(sendReqURI, pduBody);
	        
			if(threadIdResult[0] != Long.MAX_VALUE)
				broadcastIntentMMSsent(sendReqURI, threadIdResult[0]);
			
			String mmsc = apn.MMSCenterUrl;
			
			//Establishing a connection
			ensureRouteToHost(mmsc, apn.HasProxy, apn.MMSProxy);
			
			// Posts the encoded bytes to the MMSC. When HasProxy is set it goes through MMSProxy
			// on the port from getProxyPort, for example "8080" gives 8080 and an empty port gives
			// 80. The response body is parsed as the confirmation PDU.
			byte[] response = HttpUtils.httpConnection(mContext, 4444L, mmsc, bytesToSend, 
		            HttpUtils.HTTP_POST_METHOD, apn.HasProxy, apn.MMSProxy, apn.getProxyPort());
	    	
			// A response of any other PDU type makes this cast throw, which the generic catch
			// below logs.
			SendConf conf = (SendConf) new PduParser(response).parse();
			byte[] reqId = sendReq.getTransactionId();
			byte[] confId = conf.getTransactionId();
			// The confirmation must echo the request's Transaction-Id; on mismatch the method logs
			// and returns, leaving the message in the outbox.
			if(!Arrays.equals(reqId, confId)){
				Log.e(this.getClass().getSimpleName(), "Inconsistent Transaction-ID: req=" + new String(reqId) + ", conf=" + new String(confId));
				return;
			}
 
	        // Sized for the two columns written: the response status always, and the message id on
	        // success.
	        ContentValues values = new ContentValues(2);
	        int respStatus = conf.getResponseStatus();
	        values.put(Telephony.Mms.RESPONSE_STATUS, respStatus);
	        
	        // Any status other than OK stores the status and sets the message box to failed,
	        // without moving the message out of the outbox.
	        if(respStatus != PduHeaders.RESPONSE_STATUS_OK){
	            SqliteWrapper.update(mContext, mContext.getContentResolver(), sendReqURI, values, null, null);
	            Log.e(this.getClass().getSimpleName(), "Server returned an error code: " + respStatus);
	            updateMessageBox(sendReqURI, Telephony.Sms.MESSAGE_TYPE_FAILED);
	            updateCurrentView();
	            return;
	        }
	        
	        // On success the confirmation's message id is stored as a string, and the message
	        // moves from the outbox to the Sent box.
	        String messageId = PduPersister.toIsoString(conf.getMessageId());
	        values.put(Telephony.Mms.MESSAGE_ID, messageId);
	        SqliteWrapper.update(mContext, mContext.getContentResolver(), sendReqURI, values, null, null);
	        mPersister.move(sendReqURI, Telephony.Mms.Sent.CONTENT_URI);
			
			updateCurrentView();
		} catch(IOException ex){
			Log.e(this.getClass().getSimpleName(), "error:" + ex.getMessage());
			ex.printStackTrace();
		} catch(MmsException ex){
			Log.e(this.getClass().getSimpleName(), "error:" + ex.getMessage());
			ex.printStackTrace();
		} catch (Exception ex){
			Log.e(this.getClass().getSimpleName(), "error:" + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// The null check covers the early returns that happen before the lock is created.
			if (mWakeLock != null){
				mWakeLock.release();
			}
		}
    }
    
    /**
     * Refreshes the foreground screen only if it is a BaseActivity. Posting through runOnUiThread
     * is needed because processMMS calls this from the worker thread.
     */
    private void updateCurrentView(){
    	BaseApp app = (BaseApp) mContext.getApplicationContext();
    	
    	if (app.getCurrentActivity() instanceof BaseActivity) {
    		final BaseActivity activity = (BaseActivity) app.getCurrentActivity();
    		activity.runOnUiThread(new Runnable() {
			  public void run() {
			    activity.refresh();
			  }
			});
    	}
    }
    
    /**
     * Sets the message box column of the stored message, for example to the failed type. A null
     * URI does nothing, and update errors are only logged before the screen refresh.
     */
    public void updateMessageBox(Uri uri, int msgBox){    		
		if (uri != null) {
			ContentValues values = new ContentValues(1);
			values.put(Telephony.Mms.MESSAGE_BOX, msgBox);
			try {
				mContext.getContentResolver().update(uri, values, null, null);
			} catch (Exception ex) {
				Log.e("MMSTransaction", "move update error:" + ex.getMessage());
			}
			updateCurrentView();
		}
    }
    
    /**
     * Broadcasts the saved message's URI and thread id as extras on an intent whose data is that
     * URI.
     */
    private void  broadcastIntentMMSsent(Uri sendReqURI, long threadId){
    	Intent mmsSaved = new Intent("com.android.mms.transaction.MESSAGE_MMS_SAVED", sendReqURI);
    	Log.e("eeeee", "zzz broadcasting message sending");
    	Bundle bdl = new Bundle();
        bdl.putLong("com.android.mms.transaction.threadidd", threadId);     
        bdl.putString("com.android.mms.transaction.senduri", sendReqURI.toString());
        
        mmsSaved.putExtras(bdl);
        mContext.sendBroadcast(mmsSaved);    		
    }
    
    /**
     * Starts each attempt from the retry count and message fields in the intent extras. A missing
     * count reads as 0 and is ignored, so the first attempt must carry a count of at least 1.
     * Below MMS_Retry_Limit the count is raised and sendMMS tries again, for example 3 becomes 4.
     * At the limit the message is saved to the outbox and marked failed.
     */
    public static void retrySendMMS(Context context, Intent intent){
    	Bundle bdl = intent.getExtras();
    	long retryCount = bdl.getLong("com.android.mms.transaction.retryCount");
    	
    	if (retryCount > 0) {
        	String recipients = bdl.getString("com.android.mms.transaction.recipient");
        	String subject = bdl.getString("com.android.mms.transaction.subject");
        	String text = bdl.getString("com.android.mms.transaction.message");
        	String imageUrl = bdl.getString("com.android.mms.transaction.imageUrl");
        			
        	if (retryCount < MMS_Retry_Limit) {
        		retryCount++;
        		sendMMS(context, recipients, subject, text, imageUrl, retryCount);
        	} else {
        		MMSTransaction mmsTrans = new MMSTransaction(context);
        		Uri sendUri = mmsTrans.saveMMS(recipients, subject, text, imageUrl, Telephony.Mms.Outbox.CONTENT_URI);
        		if (sendUri != null){
        			mmsTrans.updateMessageBox(sendUri, Telephony.Sms.MESSAGE_TYPE_FAILED);
        			mmsTrans.updateCurrentView();
        		}		
	    	}
    	}
    }
    
    
    private static void sendMMS(Context context, String recipients, String subject, String text, String imageUrl, long retryCount){
    	ConnectivityManager mConnMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	int result;
    	boolean isConnected = false;
    	
    	// Asks the connectivity service to enable the MMS feature on the mobile network. The send
    	// runs now only if the service reports the APN already active and the MMS network is
    	// connected.
    	result = mConnMgr.startUsingNetworkFeature(
				ConnectivityManager.TYPE_MOBILE,
				"enableMMS");

		if (result == APN_ALREADY_ACTIVE) {
			NetworkInfo mmsConnInfo = mConnMgr.getNetworkInfo(TYPE_MOBILE_MMS);
			isConnected = mmsConnInfo != null && mmsConnInfo.isConnected();
		}
    	
    	if (result == APN_ALREADY_ACTIVE && isConnected)
    	{
    		MMSTransaction mmsTrans = new MMSTransaction(context);
    		mmsTrans.executeMMS(recipients, subject, text, imageUrl);
    	} else {
    		//Next retry in 2 seconds per retry so far
			Calendar calendar = Calendar.getInstance();
		    // The delay grows linearly with the count. A count of 4 waits 8000 ms, and the largest
		    // count passed in, 10, waits 20000 ms.
		    long targetTime = calendar.getTimeInMillis() + 2* 1000 * retryCount;
		    
		    // Putting the image URL and count into the data URI makes each scheduled intent differ
		    // under Intent equality. Without that, PendingIntent.getBroadcast with flags 0 would
		    // hand back an earlier intent that carries stale extras.
		    Intent intent = new Intent("com.android.mms.transaction.SEND_MMS", Uri.parse(imageUrl + "/" + retryCount));
		    Bundle bdl = new Bundle();
		    
		    // Null fields are left out, and retrySendMMS reads them back as null.
		    bdl.putLong("com.android.mms.transaction.retryCount", retryCount);
		    if (recipients != null)
		    	bdl.putString("com.android.mms.transaction.recipient", recipients);
		    if (subject != null)
		    	bdl.putString("com.android.mms.transaction.subject", subject);
		    if (text != null)
		    	bdl.putString("com.android.mms.transaction.message", text);
		    if (imageUrl != null)
		    	bdl.putString("com.android.mms.transaction.imageUrl", imageUrl);
		    
		    intent.putExtras(bdl);
		    PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);
		    
		    AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		    // RTC_WAKEUP fires at the wall-clock targetTime even while the device sleeps. It
		    // delivers the SEND_MMS broadcast with the extras that retrySendMMS reads.
		    alarm.set(AlarmManager.RTC_WAKEUP, targetTime, operation);
    	}
    }
    
    /**
     * Stores the message fields and starts the AsyncTask, whose doInBackground runs processMMS. An
     * AsyncTask can be executed only once, so each send needs a new MMSTransaction.
     */
    public void executeMMS(String recipients, String subject, String text, String imageUrl)
    {
    	mRecipients = recipients;
    	mSubject = subject;
    	mText = text;
    	mImageUrl = imageUrl;
    	execute();
    }
    
    
 // Convert an InetAddress to an integer, assuming IPV4
    public int lookupHost(String hostname) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            // -1 tells ensureRouteToHost that the name could not be resolved.
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8)
                |  (addrBytes[0] & 0xff);
        return addr;
    }

	/**
	 * Runs the whole send on the worker thread; there is no result, so null is returned.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		processMMS();
		return null;
	}
}
