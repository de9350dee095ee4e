/*
 * Reads and deletes SMS messages through the ContentResolver of the Context passed to the
 * constructor, and turns provider rows into SMSPost objects. getSMSPostLimit supplies the limit
 * that callers pass to deleteSMSPostOverLimit along with the thread's total count. Both row
 * readers build posts the same way: any type other than inbox becomes a self post with no address.
 * Every cursor this class opens is closed in a finally block.
 */
package com.lorlavel.tplib.smslib.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.SMSPost;
import com.lorlavel.tplib.smslib.extra.Telephony.Sms;

import java.util.ArrayList;
import java.util.List;

public class SmsUtil {

	private Context mContext;
	
	public SmsUtil(Context mContext) {
		super();
		this.mContext = mContext;
	}
	
	public long getSMSPostLimit() {
		long messageLimit = ((BaseApp) mContext.getApplicationContext()).getUserPrefs().getSMSLimit();
		// A stored limit of zero or below counts as unset, so a preference of 0 or -5 yields 200.
		if (messageLimit <= 0) {
			messageLimit = 200;
		}
		return messageLimit;
	}
	
	public void deleteSMSPostOverLimit(long threadId, long totalSMSPostCount, long messageLimit) {
    	// Nothing is deleted at or under the limit: 200 messages with a limit of 200 stay, while
    	// 201 calls the recycler. Failures are only logged.
    	if(totalSMSPostCount > messageLimit) {
        	try {
        		Recycler.SmsRecycler recycler = Recycler.getSmsRecycler();
        		recycler.deleteOldMessagesByThreadId(mContext, threadId);
        	} catch (Exception ex) {
        		Log.e(getClass().getSimpleName(), "Error: " + ex.getMessage());
        	}
    	}
	}
	
	public boolean deleteSMSGroup(String threadId) {
		boolean result = false;
		// An empty id returns false. A non-numeric id throws NumberFormatException, because the
		// parse sits outside the try.
		if(threadId.length() > 0) {
			if(Long.parseLong(threadId) >= 0) {
				try {
					mContext.getContentResolver().delete(Sms.CONTENT_URI, "thread_id=" + threadId, null);
					// True only means the delete threw nothing. The deleted row count is ignored,
					// so an empty thread also gives true; deleteSMSPost behaves the same way.
					result = true;
				} catch (Exception ex) {
				}
			}
		}
		return result;
	}
	
	public boolean deleteSMSPost(long messageId, long threadId) {
		boolean result = false;
		if(messageId > 0 && threadId > 0) {
			// The message id is appended to the URI and the thread id is added as a selection, so
			// only that message in that thread matches.
			Uri uri = Uri.withAppendedPath(Sms.CONTENT_URI, String.valueOf(messageId));
			try {
				mContext.getContentResolver().delete(uri, "thread_id=" + threadId, null);
				result = true;
			} catch (Exception ex) {
			}
		}
		
		return result;
	}
	
	public List<SMSPost> getSMSPostByMessageId(long threadId, long messageId) {
		List<SMSPost> posts = new ArrayList<SMSPost>();
		
		final String WHERE_CONDITION = "thread_id =" + threadId + " and " + Sms._ID + "=" + messageId;
		
		Cursor cursor = mContext.getContentResolver().query(Sms.CONTENT_URI, 
				new String[] { 		
						Sms._ID, 
						Sms.THREAD_ID,  
						Sms.ADDRESS, 
						Sms.PERSON, 
						Sms.DATE, 
						Sms.SUBJECT, 
  					    Sms.BODY, 
   					    Sms.TYPE,
		    		    Sms.READ, 
						Sms.STATUS
						}, WHERE_CONDITION, null, null);
		
		if(cursor != null) {
			try {
				// Only the first row is read, so the list holds at most one post.
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					
					long lmessageId = cursor.getLong(0);
					final String address = cursor.getString(2); // ADDRESS
					final long outgoing = cursor.getLong(7);    // TYPE
					final long timestamp = cursor.getLong(4);   // DATE
					final String text = cursor.getString(6);  // BODY
					
					SMSPost post = new SMSPost();
					post.setSelfPost(outgoing != Sms.MESSAGE_TYPE_INBOX);
					post.setText(text);
					post.setTimestamp(timestamp);
					post.setAddress(outgoing != Sms.MESSAGE_TYPE_INBOX ? null : address);
					post.setFolderType(outgoing);
					post.setMessageId(lmessageId);
					post.setType(MessageUtil.MESSAGE_TYPE_SMS);
					
					posts.add(post);
				}
			} finally {
				cursor.close();
			}
		}
		
		return posts;
	}

	/**
	 * Builds one post from the row the caller's cursor already sits on, without moving or closing
	 * the cursor. The fixed indices 1, 3, 4, 7, 13 and 22 must match the caller's projection. A
	 * null list returns before anything is read.
	 */
	public void getSMSMessagePost(long threadId, Cursor cursor, List<SMSPost> posts) {
		if (posts == null) {
			return;
		}
		
		final long messageId = cursor.getLong(1); 
		final String address = cursor.getString(3);
		final long timestamp = cursor.getLong(22);
		final long outgoing = cursor.getLong(7);
		final String message = cursor.getString(4);
		
		// Fall back to the other timestamp column when the first one is not set
		long mtimestamp = timestamp <= 0 ? cursor.getLong(13) : timestamp;
		
		SMSPost post = new SMSPost();
		post.setSelfPost(outgoing != Sms.MESSAGE_TYPE_INBOX);
		post.setText(message);
		post.setTimestamp(mtimestamp);
		post.setAddress(outgoing != Sms.MESSAGE_TYPE_INBOX ? null : address);
		post.setFolderType(outgoing);
		post.setMessageId(messageId);
		post.setType(MessageUtil.MESSAGE_TYPE_SMS);
		
		posts.add(post);
	}
	
	public long getTotalSMSUnreadCount(long threadId) {
		return getTotalSMSUnreadCount(mContext, threadId);
	}
	
	/**
	 * A positive threadId counts unread inbox messages in that thread; 0 or a negative id counts
	 * them across all threads. The single count row is read from column 0, and with no cursor or
	 * no row the result is 0.
	 */
	public static long getTotalSMSUnreadCount(Context mContext, long threadId) {
		
		long unreadmessagecount = 0;
		final String WHERE_CONDITION;
		if (threadId > 0) {
			WHERE_CONDITION = " " + Sms.THREAD_ID + "=" + threadId + " and " + Sms.READ + "=0 ";
		} else {
			WHERE_CONDITION = Sms.READ + "=0 ";
		}
		
		Cursor cursor = mContext.getContentResolver().query(Sms.Inbox.CONTENT_URI, 
        		new String[]{ "count(" + Sms._ID + ")" }, WHERE_CONDITION, null, null);
		
		if(cursor != null) {
		    try {
		    	int listCount = cursor.getCount();
		    	if(listCount > 0) {
			    	cursor.moveToFirst();
			    	unreadmessagecount = cursor.getLong(0);
		    	}
		    } finally {
		    	cursor.close();
		    }
		}
        
		return unreadmessagecount;
	}
}
