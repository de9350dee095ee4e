package com.lorlavel.tplib.smslib.transaction;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.SMSGroup;
import com.lorlavel.tplib.model.SMSPost;
import com.lorlavel.tplib.smslib.extra.SqliteWrapper;
import com.lorlavel.tplib.smslib.extra.Telephony;
import com.lorlavel.tplib.smslib.util.MmsUtil;
import com.lorlavel.tplib.smslib.util.Recycler;
import com.lorlavel.tplib.util.DebugOptions;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.view.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class SmsTransaction {
    
	final public static int INCOMING_TYPE=1;
	final public static int OUTGOING_TYPE=2;
    
    public static String SMS_SENT_FILTER = "com.android.mms.transaction.MESSAGE_SENT";
    public static String SMS_DELIVER_FILTER = "com.android.mms.transaction.MESSAGE_DELIVERED";
    final public static String FROM_INSERT_ADDRESS_TOKEN_STR = "insert-address-token";
    
    private Context mContext;
    
    final public static Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    final public static Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(SmsTransaction.SMS_CONTENT_URI, "inbox");
    final public static Uri MMS_CONTENT_URI = Uri.parse("content://mms");
    final public static Uri MMS_INBOX_CONTENT_URI = Uri.withAppendedPath(SmsTransaction.MMS_CONTENT_URI, "inbox");
    final public static Uri MMSSMS_CONVO_CONTENT_URI = Uri.parse("content://mms-sms/conversations");
    final public static Uri SMS_OUTBOX_CONTENT_URI = Uri.withAppendedPath(SmsTransaction.SMS_CONTENT_URI, "outbox");
    
    public static final int MESSAGE_TYPE_ALL    = 0;
    public static final int MESSAGE_TYPE_INBOX  = 1;
    public static final int MESSAGE_TYPE_SENT   = 2;
    public static final int MESSAGE_TYPE_DRAFT  = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages
    public static final int MESSAGE_TYPE_QUEUED = 6; // for messages to send later
    
    // Types of transactions supported by this app.
    public static String MESSAGE_TYPE_MMS = "mms";
    public static String MESSAGE_TYPE_SMS = "sms";
    public static String MESSAGE_TYPE_MMS_DOWNLOADING = "mmsDownloading";
    public static String MESSAGE_TYPE_MMS_NOT_DOWNLOADED = "mmsNotDownloaded";
    
    // MMS transaction states.
    public static final int STATE_UNSTARTED = 128;            // haven't started the job
    public static final int STATE_DOWNLOADING = 129;          // in the process of doing the work
    public static final int STATE_TRANSIENT_FAILURE = 130;    // encountered a transient failure
    public static final int STATE_PERMANENT_FAILURE = 135;    // encountered a doomed beyond repair failure
    
    // Mask for the deferred bit in MMS transaction state.
    public static final int DEFERRED_MASK = 0x04;
     
    // MMS transaction APN states.
    public static final int APN_ALREADY_ACTIVE      = 0;
    public static final int APN_REQUEST_STARTED     = 1;
    public static final int APN_TYPE_NOT_AVAILABLE  = 2;
    public static final int APN_REQUEST_FAILED      = 3;
    
    // Status codes
    public final static int STATUS_NONE = -1;
    public final static int STATUS_PENDING = 64;
    public final static int STATUS_FAILED  = 128; // 0x80
    public final static int STATUS_COMPLETE  = 0;
    
    public SmsTransaction(Context context) {
        mContext=context;
    }
    
    public long getUnreadMMSCount(long threadId) {
        String WHERE_CONDITION = " thread_id=" + threadId + " and read=0 ";
        String[] projection = new String[] {"_id"};
        long newMessageCount = 0;
        
        Cursor c = mContext.getContentResolver().query(MMS_INBOX_CONTENT_URI, projection, WHERE_CONDITION, null, null);
        if (c != null) {
            try {
              newMessageCount = c.getCount();
            } finally {
              c.close();
            }
        }
        return newMessageCount;
    }
    
    public long getUnreadSMSCount(long threadId) {
        String WHERE_CONDITION = " thread_id=" + threadId + " and read=0 ";
        long newMessageCount = 0;
        
        Cursor c = mContext.getContentResolver().query(SMS_INBOX_CONTENT_URI,
                new String[] {"count(_id)"},
                WHERE_CONDITION, null, null);
        
        if (c != null) {
            try {
                int count = c.getCount();
                if (count > 0) {
                    c.moveToFirst();
                    newMessageCount = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return newMessageCount;
    }
    
    public long getTotalUnreadMMSCount() {
        String WHERE_CONDITION = "read=0 ";
        String[] projection = new String[] {"_id"};
        long newMessageCount = 0;
        
        Cursor c = mContext.getContentResolver().query(MMS_INBOX_CONTENT_URI, projection, WHERE_CONDITION, null, null);
        if (c != null) {
            try {
              newMessageCount = c.getCount();
            } finally {
              c.close();
            }
        }
        return newMessageCount;
    }
    
    public long getTotalUnreadSMSCount() {
        String WHERE_CONDITION = "read=0 ";
        long newMessageCount = 0;
        Cursor c = mContext.getContentResolver().query(SMS_INBOX_CONTENT_URI,
                new String[] {"count(_id)"},
                WHERE_CONDITION, null, null);
        if (c != null) {
            try {
                int count = c.getCount();
                if ( count > 0) {
                    c.moveToFirst();
                    newMessageCount = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return newMessageCount;
    }
    
    public boolean deleteSMSGroup(String threadId, boolean isSMS) {
        int count;
        boolean returnVal = false;
        if (threadId.length() > 0 && Long.parseLong(threadId) >=0) {
            try {
                if (isSMS) {
                    count = mContext.getContentResolver().delete(SMS_CONTENT_URI, "thread_id=" + threadId, null);
                } else {
                    count = mContext.getContentResolver().delete(MMS_CONTENT_URI, "thread_id=" + threadId, null);
                }
                returnVal = true;
            } catch (Exception ex) {}
        }
        return returnVal;
    }
    
    public List<SMSGroup> getSMSMessageGroups() {
        List<SMSGroup> returnVal=new ArrayList<SMSGroup>();
        
        // The selection is wrapped by the provider as "(...)", so the leading "1=1)" closes that
        // bracket and the trailing "group by (thread_id" is closed by it, turning the query into a
        // per-thread GROUP BY; editing either end breaks the SQL.
        String WHERE_CONDITION = "1=1) and type <> " + MESSAGE_TYPE_DRAFT + " group by (thread_id";
        final String SORT_ORDER = "date DESC";
        
        Cursor cursor = mContext.getContentResolver().query(SMS_CONTENT_URI,
                new String[] { "_id", "thread_id", "address", "person",
                                "date", "subject", "body", "type", "read", "status", "protocol", "count(thread_id)" },
                WHERE_CONDITION, null, SORT_ORDER);
        
        
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    do {                                                                                                                            
                        long messageId = cursor.getLong(0);
                        long threadId = cursor.getLong(1);
                        String address = cursor.getString(2);
                        long contactId = cursor.getLong(3);
                        String contactId_string = String.valueOf(contactId);
                        long timestamp = cursor.getLong(4);
                        String subject = cursor.getString(5);
                        String body = cursor.getString(6);
                        long type = cursor.getLong(7);
                        long read = cursor.getLong(8);
                        long status = cursor.getLong(9);
                        long protocol = cursor.getLong(10);
                        long counting = cursor.getLong(11);
                        
                        SMSGroup gm = new SMSGroup();
                        gm.setThreadId(threadId);
                        gm.setTimestamp(timestamp);
                        gm.setAddresses(address);
                        gm.setMessage(body);
                        returnVal.add(gm);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return returnVal;
    }
    
    public String getMMSAddress(long mId) {
        String addressRes = null;
        
        String[] projection = new String[] {"address", "contact_id", "charset", "type"};
        // 137 is the PDU "from" address type
        String WHERE_CONDITION = "type>=137";
        
        Uri.Builder builder = MMS_CONTENT_URI.buildUpon();
        
        builder.appendPath(String.valueOf(mId)).appendPath("addr");

        Cursor cursor = mContext.getContentResolver().query(builder.build(), projection, WHERE_CONDITION, null, "type");
        
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String uriStr = cursor.getString(0);
                        addressRes = uriStr;
                    } while ((addressRes == null || addressRes.equals(FROM_INSERT_ADDRESS_TOKEN_STR)) && cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return addressRes;
    }
    
    public List<SMSGroup> getMMSMessageGroups(List<SMSGroup> smsList) {
        Cursor cursor;
        List<SMSGroup> returnVal=new ArrayList<SMSGroup>();
        // Same bracket trick as the SMS grouping query: "1=1)" closes the provider's opening
        // bracket and "group by (thread_id" uses its closing one, so each row is one MMS thread.
        String WHERE_CONDITION = "1=1)  " + " group by (thread_id";
        final String SORT_ORDER = "date DESC";
        
        Hashtable<Long, SMSGroup> htSMSList = new Hashtable<Long, SMSGroup>();
        
        if (smsList != null) {
            for(SMSGroup g : smsList) {
                htSMSList.put(g.getThreadId(), g);
            }
        }
        
        cursor = mContext.getContentResolver().query(MMS_CONTENT_URI,
        		new String[] { "_id", "thread_id", "date",
						        		"sub", "sub_cs", "count(thread_id)" },
        		WHERE_CONDITION, null, SORT_ORDER);
        
        if (cursor != null) {
        	try {
        		int count = cursor.getCount();
        		if (count > 0) {
        			cursor.moveToFirst();
        			do {                                                                                                                            
        				long messageId = cursor.getLong(0);
        				String address = getMMSAddress(messageId);
        				String threadId = Long.toString(cursor.getLong(1));
        				long charSet = cursor.getLong(4);
        				
        				List<SMSPost> msgs = getMMSMessages(threadId, Long.toString(messageId), false);
        				
        				SMSGroup tempGroup = null;
        				// Threads already built from the SMS list are reused, so an MMS entry only
        				// replaces their summary when it is newer, and only threads with no SMS
        				// entry are added to the returned list.
        				if (htSMSList.containsKey(Long.valueOf(threadId))) {
        					tempGroup = htSMSList.get(Long.valueOf(threadId));
        				}
        				
        				SMSPost msg;
        				SMSPost msg2 = null;
        				
        				if (msgs.size() > 0) {
        					msg = msgs.get(0);
        					if (msgs.size() > 1) {
        						msg2 = msgs.get(1);
        					}
        				} else {
        					// A thread whose first MMS gives no displayable part is skipped
        					// entirely and does not appear in the result.
        					continue;
        				}
        				
        				boolean addToList = false;
        				if (tempGroup == null) {
        					tempGroup = new SMSGroup();
        					tempGroup.setTimestamp(msg.getTimestamp());
        					addToList = true;
        				} else {
        					long oldTimeStamp = tempGroup.getTimestamp();
        					long newTimeStamp = msg.getTimestamp();
        					if (newTimeStamp > oldTimeStamp) {
        						tempGroup.setTimestamp(msg.getTimestamp());
        					} else {
        						// The SMS entry for this thread is newer or equal in time, so its
        						// summary is kept unchanged.
        						continue; //this is old entry
        					}
        				}
        				
        				tempGroup.setThreadId(Long.valueOf(threadId));
        				tempGroup.setAddresses(address);
        				// "p" marks an image part; the summary joins the image link with the text
        				// of the other part when there are two, so the text stays readable next to
        				// the picture.
        				if ("p".equals(msg.getMediaType())) {
        					if (msg2 != null && (msg2.getMediaType() == null || !("p".equals(msg2.getMediaType())))) {
        						tempGroup.setMessage(msg.getText() + " " + msg2.getText());
        					} else {
        						tempGroup.setMessage(msg.getText());
        					}
        				} else {
        					if (msg2 != null) {
        						if ("p".equals(msg2.getMediaType())) {
        							tempGroup.setMessage(msg2.getText() + " " + msg.getText());
        						} else {
        							tempGroup.setMessage(msg2.getText());
        						}
        					} else {
        						tempGroup.setMessage(msg.getText());
        					}
        				}
        				if (addToList) {
        					returnVal.add(tempGroup);
        				}
        				
        			} while (cursor.moveToNext());
        		}
        	} catch (Exception ee) {
        		ee.printStackTrace();
        	} finally {
        		cursor.close();
        	}
        }
        return returnVal;
    }
    
    public List<SMSPost> getSMSMessages(String threadId, String messageId, boolean setToRead) {
        List<SMSPost> returnVal = new ArrayList<SMSPost>();
        final String SORT_ORDER = "date DESC";
        String WHERE_CONDITION = null;
        boolean deleteOldRequired = false;

        if (messageId != null && threadId != null) {
            WHERE_CONDITION = "thread_id =" + threadId + " and _id=" + messageId;
        } else if (threadId != null) {
            WHERE_CONDITION = "thread_id =" + threadId;
        }

        Cursor cursor = mContext.getContentResolver().query(SMS_CONTENT_URI,
                new String[] { "_id", "thread_id", "address", "person",
                                "date", "subject", "body", "type",
                                "read", "status" },
                WHERE_CONDITION, null, SORT_ORDER);

        if (cursor != null) {
            try {
                int count = cursor.getCount();
                if (count > 0) {
                    // With the delete-old preference on, only the newest messageLimit rows are
                    // returned (date DESC), and a zero or negative stored limit falls back to 200,
                    // e.g. limit 0 reads 200 rows.
                    boolean hasMessageLimit = ((BaseApp) mContext.getApplicationContext()).getUserPrefs().getSMSDeleteOldMessage();
                    long messageLimit = Long.MAX_VALUE;
                    if (hasMessageLimit) {
                        messageLimit = ((BaseApp) mContext.getApplicationContext()).getUserPrefs().getSMSLimit();
                        messageLimit = messageLimit > 0 ? messageLimit : 200;
                    }

                    cursor.moveToFirst();
                    long currentCount = 0;
                    do {
                        long messageId_number = cursor.getLong(0);
                        String address = cursor.getString(2);
                        long contactId = cursor.getLong(3);
                        String contactId_string = String.valueOf(contactId);
                        long timestamp = cursor.getLong(4);
                        String subject = cursor.getString(5);
                        String body = cursor.getString(6);
                        long type = cursor.getLong(7);
                        long read = cursor.getLong(8);
                        long status = cursor.getLong(9);
                        
                        SMSPost msg=new SMSPost();
                        msg.setSelfPost(type!=1L);
                        msg.setText(body);
                        msg.setTimestamp(timestamp);
                        
                        // Only inbox rows (type 1) keep the sender address; for anything sent by
                        // the user the address is cleared.
                        address = (type == 1)? address : null;
                        
                        msg.setAddress(address);
                        msg.setFolderType(type);
                        msg.setMessageId(messageId_number);
                        msg.setType(MESSAGE_TYPE_SMS);
                        returnVal.add(msg);

                        currentCount++;

                        if (currentCount >= messageLimit) {
                            // Trimming is triggered only when a row beyond the limit actually
                            // exists, so a thread with exactly messageLimit messages is left
                            // alone.
                            deleteOldRequired = cursor.moveToNext();
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            if (deleteOldRequired) {
                try {
                    Recycler.SmsRecycler recycler = Recycler.getSmsRecycler();
                    // threadId must be a numeric string here; with a null threadId the parse
                    // throws and the error is only logged.
                    long nthreadId = Long.parseLong(threadId);
                    recycler.deleteOldMessagesByThreadId(mContext, nthreadId);
                } catch (Exception ex) {
                    android.util.Log.e(getClass().getSimpleName(),
                                       "Error: " + ex.getMessage());
                }
            }
        }
        return returnVal;
    }
    
    public List<SMSPost> getMMSMessages(String threadId, String messageId, boolean setToRead) {
        List<SMSPost> returnVal=new ArrayList<SMSPost>();
        final String SORT_ORDER="date DESC";
        String WHERE_CONDITION=null;
        String[] values = null;
        Cursor curPart;
        int status;
        
        if (messageId != null && threadId != null) {
            WHERE_CONDITION = "thread_id =" + threadId + " and _id=" + messageId;
        } else if (threadId != null) {
            WHERE_CONDITION = "thread_id =" + threadId;
        }
        
        Cursor curPdu = mContext.getContentResolver().query(MMS_CONTENT_URI, null, WHERE_CONDITION, null, SORT_ORDER);
        
        if (curPdu != null && curPdu.getCount() > 0) {
            boolean hasMessageLimit = ((BaseApp) mContext.getApplicationContext()).getUserPrefs().getSMSDeleteOldMessage();
            long messageLimit = Long.MAX_VALUE;
            if (hasMessageLimit) {
                messageLimit = ((BaseApp) mContext.getApplicationContext()).getUserPrefs().getMMSLimit();
                // The MMS limit falls back to 20 when the stored value is zero or negative.
                messageLimit = messageLimit > 0 ? messageLimit : 20;
            }
            
            boolean deleteOldRequired = false;
            long currentCount  = 0;
            
            try {
                curPdu.moveToFirst();
                
                do {
                    long id = curPdu.getLong(curPdu.getColumnIndex("_id"));
                    status = curPdu.getInt(curPdu.getColumnIndex("st"));
                    
                    String address = getMMSAddress(id);
                    String mmsThreadId = curPdu.getString(curPdu.getColumnIndex("thread_id"));
                    String subject = curPdu.getString(curPdu.getColumnIndex("sub"));
                    long timestamp = curPdu.getLong(curPdu.getColumnIndex("date"));
                    Long tableID = curPdu.getLong(curPdu.getColumnIndex("msg_box"));
                    String where = "msg_id = '" + id + "'";
                    Long type = curPdu.getLong(curPdu.getColumnIndex("msg_box"));
                    // The deferred bit is cleared before comparing, so a deferred download (e.g.
                    // 129 | 0x04 = 133) still matches STATE_DOWNLOADING.
                    status = status & ~DEFERRED_MASK;
                    
                    SMSPost msg;
                    if (status == STATE_DOWNLOADING) {
                        msg = new SMSPost();
                        msg.setSelfPost((type != 1) ? true : false);
                        msg.setText(mContext.getString(R.string.sms_downloading_mms));   
                        msg.setTimestamp(timestamp);
                        address = (type == 1)? address : null;
                        msg.setAddress(address);
                        msg.setFolderType(type);
                        msg.setType(MESSAGE_TYPE_MMS_DOWNLOADING);
                        msg.setMessageId(id);
                        returnVal.add(msg);
                        
                    } else if (status == STATUS_FAILED ||
                                status == STATE_TRANSIENT_FAILURE || status == STATE_PERMANENT_FAILURE) {
                        // not downloaded/failed, so render show link.
                        msg = new SMSPost();
                        msg.setSelfPost((type != 1) ? true : false);
                        msg.setText("mms://" + Long.toString(id));
                        msg.setTimestamp(timestamp);
                        address = (type == 1) ? address : null;
                        msg.setAddress(address);
                        msg.setFolderType(type);
                        msg.setType(MESSAGE_TYPE_MMS_NOT_DOWNLOADED);
                        msg.setMessageId(id);
                        returnVal.add(msg);
                    }
                    else {
                        String s1 = "mid" + " = '" + id + "'";
                        
                        // Parts are read per message with "text desc" ordering; each image,
                        // plain-text, or audio/video part becomes its own post, and other content
                        // types yield nothing.
                        curPart = mContext.getContentResolver().query(Uri.parse("content://mms/"+ id + "/part"), null, null, null, "text desc");

                        if (curPart != null) {
                            try {
                                if (curPart.getCount() > 0) {
                                    curPart.moveToFirst();
                                    do {                                                                                            
                                        String[] columns = curPart.getColumnNames();
                                        
                                        // The buffer is sized from the first part row and reused;
                                        // this assumes every part cursor returns the same column
                                        // set, index 3 being the content type.
                                        if (values == null) {
                                            values = new String[columns.length];
                                        }
                                        
                                        for (int i = 0; i < curPart.getColumnCount(); i++) {
                                            values[i] = curPart.getString(i);
                                        }
                                        String contact_idd = curPart.getString(0);
                                        String textStr = curPart.getString(curPart.getColumnIndex("text"));
                                        
                                        // values[3] is read as the part content type; a null there
                                        // throws and is caught below, ending this message's parts.
                                        if (values[3].startsWith("image/")) {
                                            msg = new SMSPost();
                                            msg.setSelfPost((type != 1) ? true : false);
                                            msg.setText("mms://" + contact_idd);
                                            msg.setTimestamp(timestamp);
                                            address = (type == 1)? address : null;
                                            msg.setAddress(address);
                                            msg.setMediaType("p");
                                            msg.setFolderType(type);
                                            msg.setType(MESSAGE_TYPE_MMS);
                                            msg.setMessageId(id);
                                            returnVal.add(msg);
                                        } else if (values[3].equals("text/plain")) {
                                            msg = new SMSPost();
                                            msg.setSelfPost((type != 1) ? true : false);
                                            msg.setText(textStr);
                                            msg.setTimestamp(timestamp);
                                            address = (type == 1) ? address : null;
                                            msg.setAddress(address);
                                            msg.setFolderType(type);
                                            msg.setType(MESSAGE_TYPE_MMS);
                                            msg.setMessageId(id);
                                            returnVal.add(msg);
                                            
                                        } else if (values[3].startsWith("video/") || values[3].startsWith("audio/")) {
                                        	msg = new SMSPost();
                                            msg.setSelfPost((type != 1) ? true : false);
                                            msg.setText(mContext.getString(R.string.sms_video_audio_not_supported));
                                            msg.setTimestamp(timestamp);
                                            address = (type == 1) ? address : null;
                                            msg.setAddress(address);
                                            msg.setFolderType(type);
                                            msg.setType(MESSAGE_TYPE_MMS);
                                            msg.setMessageId(id);
                                            returnVal.add(msg);
                                        }
                                    } while (curPart.moveToNext());
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            } finally {
                                curPart.close();
                            }
                        }
                    }
                    
                    // The limit counts MMS messages, not parts, so one message may add several
                    // posts before the limit is checked.
                    currentCount++;

                    if (currentCount >= messageLimit) {
                        deleteOldRequired = curPdu.moveToNext();
                        break;
                    }
                } while (curPdu.moveToNext());
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                curPdu.close();
            }
            
            if (deleteOldRequired) {
                try {
                    Recycler.MmsRecycler recycler = Recycler.getMmsRecycler();
                    long nthreadId = Long.parseLong(threadId);
                    recycler.deleteOldMessagesByThreadId(mContext, nthreadId);
                } catch (Exception ex) {
                    android.util.Log.e(getClass().getSimpleName(), "Error: " + ex.getMessage());
                }
            }
        } else if (curPdu != null) {
            curPdu.close();
        }
        return returnVal;
    }
    
    public SMSPost getSMSMessage(String threadId, String messageId) {
        SMSPost msg = null;
        if (messageId != null && messageId.length() > 0) {
            final String SORT_ORDER = null;

            String WHERE_CONDITION = null;
            if (threadId != null) {
                WHERE_CONDITION = "thread_id =" + threadId + " and _id=" + messageId;
            } else {
                WHERE_CONDITION = "_id=" + messageId;
            }

            Cursor cursor = mContext.getContentResolver().query(SMS_CONTENT_URI,
                    new String[] { "_id", "thread_id", "address", "person",
                                    "date", "subject", "body", "type",
                                    "read", "status" },
                                    WHERE_CONDITION, null, SORT_ORDER);
            String address;
            long contactId;
            String contactId_string;
            long timestamp;
            String subject;
            String body;
            long type;
            long read;
            long status;
            int count;

            if (cursor != null) {
                try {
                    count = cursor.getCount();
                    if (count > 0) {
                        cursor.moveToFirst();

                        address = cursor.getString(2);
                        contactId = cursor.getLong(3);
                        contactId_string = String.valueOf(contactId);
                        timestamp = cursor.getLong(4);
                        subject = cursor.getString(5);
                        body = cursor.getString(6);
                        type = cursor.getLong(7);
                        read = cursor.getLong(8);
                        status = cursor.getLong(9);


                        msg = new SMSPost();
                        msg.setSelfPost(type != 1);
                        msg.setText(body);
                        msg.setTimestamp(timestamp);
                        msg.setAddress(address);
                        msg.setFolderType(type);
                        msg.setType(MESSAGE_TYPE_SMS);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return msg;
    }
    
    public static Uri addOutBoxMessage(ContentResolver resolver, String address, String body, String subject, Long date, boolean deliveryReport,long threadId) {
        return addMessageToUri(resolver, SMS_OUTBOX_CONTENT_URI, address, body, subject, date, true /* read */,  deliveryReport, threadId);
    }
    
    
    public static Uri addMessageToUri(ContentResolver resolver, Uri uri, String address, String body, String subject, Long date, boolean read, boolean deliveryReport, long threadId) {
        ContentValues values = new ContentValues(7);
        
        values.put("address", address);
        if (date != null) {
            values.put("date", date);
        }
        values.put("read", read ? Integer.valueOf(1) : Integer.valueOf(0));
        values.put("subject", subject);
        values.put("body", body);
        if (deliveryReport) {
            values.put("status", STATUS_PENDING);
        }
        // -1 means "no thread"; leaving thread_id out lets the provider choose the thread from the
        // address.
        if (threadId != -1L) {
            values.put("thread_id", threadId);
        }
        
        return resolver.insert(uri, values);
    }
    
    public static boolean moveMessageToFolder(Context context, Uri uri, int folder, int status) {
        boolean markAsUnread = false;
        boolean markAsRead = false;
        int result = 0;
        
        if (uri == null) {
            return false;
        }
        
        // Only the known folder types are accepted; any other value returns false without touching
        // the row. Outbox and sent rows are marked read, failed and queued rows unread, and inbox
        // and draft keep their read flag.
        switch (folder) {
            case MESSAGE_TYPE_INBOX:
                break;
            case MESSAGE_TYPE_OUTBOX:
            case MESSAGE_TYPE_SENT:
                markAsRead = true;
                break;
            case MESSAGE_TYPE_FAILED:
            case MESSAGE_TYPE_QUEUED:
                markAsUnread = true;
                break;
            case MESSAGE_TYPE_DRAFT:
                break;
            default:
                return false;
        }
        
        int totalValues = 2;
        ContentValues values = new ContentValues(totalValues);
        
        values.put("type", folder);
        
        if (markAsUnread) {
            values.put("read", 0);
        } else if (markAsRead) {
            values.put("read", 1);
        }
        
        // -1 means keep the current status.
        if (status != -1) {
            values.put("status", status);
        }
        
        try {
            result = context.getContentResolver().update(uri, values, null, null);
        } catch (Exception e){
        }
        
        BaseApp baseApplication = (BaseApp) context.getApplicationContext();
        
        // The refresh runs a second after the update, and only if the foreground activity is a
        // BaseActivity. new Handler() requires the calling thread to have a Looper.
        if (baseApplication.getCurrentActivity() instanceof BaseActivity) {
            final BaseActivity activity = (BaseActivity) baseApplication.getCurrentActivity();
            
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.refresh();
                        }
                    });
                }
            }, 1000);
        }
        // True only if exactly one row changed; a failed update leaves result at 0 and returns
        // false.
        return 1 == result;
        
    }
    
    public static void saveIncomingMessage(Context context, SmsMessage[] msgs) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < msgs.length; i++) {
            if (msgs[i].getMessageBody() != null) {
                body.append(msgs[i].getMessageBody());
            }
        }
        if (msgs.length > 0) {
            ContentValues values = new ContentValues();
            values.put("address", msgs[0].getOriginatingAddress());
            values.put("body", body.toString());
            context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        }
    }
    
    public static boolean moveMessageToFolder(Context context, Uri uri, int folder) {
        return moveMessageToFolder(context, uri, folder, -1);
    }
    
    public void setMessagesStatusRead(String threadId) {
        if ((threadId != null) && (threadId.length() > 0)) {
            int totalValues = 1;
            ContentValues values = new ContentValues(totalValues);

            ContentResolver cr = mContext.getContentResolver();

            values.put("read", 1); 

            try {
            	// only the unread ones: each change reloads the conversation, which marks it again
            	cr.update(Uri.parse(MMSSMS_CONVO_CONTENT_URI + "/" + threadId), values, "read=?", new String[] { "0" });


            } catch (Exception e) {
            	
                DebugOptions.zlog("error marking thread read");
            }
        }
    }
    
    /**
     * Builds the SMS messages carried in the "pdus" extra of the given intent.
     * 
     * @param intent received SMS intent
     * @return the messages, or null if the intent holds no PDUs
     */
    public static final SmsMessage[] getMessagesFromIntent(Intent intent) {
        SmsMessage msgs[] = null;
        // The "pdus" extra holds one raw byte[] PDU per part, which are parsed in arrival order.
        Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
        
        if ((messages == null) || (messages.length == 0)) {
            return null;
        }
        
        byte[][] pduObjs = new byte[messages.length][];
        
        for (int i = 0; i < messages.length; i++) {
            pduObjs[i] = (byte[]) messages[i];
        }
        byte[][] pdus = new byte[pduObjs.length][];
        int pduCount = pdus.length;
        msgs = new SmsMessage[pduCount];
        
        for (int i = 0; i < pduCount; i++) {
            pdus[i] = pduObjs[i];
            msgs[i] = SmsMessage.createFromPdu(pdus[i]);
        }
        
        return msgs;
    }
    
    public long createSMSMessage(String phoneNumber, String message) {
        return postSMSMessage("-1",phoneNumber,message);
    }
    
    public long createSMSMessage(List<String> phoneNumbers, String message) {
        return postSMSMessage("-1",phoneNumbers,message);
    }
    
    public long postSMSMessage(String threadId, String phoneNumber,String message) {
        if ( (phoneNumber != null) && phoneNumber.length() > 0) {
            List<String> phoneNumbers = new ArrayList<String>();
            phoneNumbers.add(phoneNumber);
            return postSMSMessage(threadId, phoneNumbers, message);
        }
        else {
            return -1;
        }
    }
    
    public long postSMSMessage(String threadId, List<String> phoneNumbers, String message) {
        return postSMSMessage(threadId, phoneNumbers, message, 1);
    }
    
    /**
     * Needs a non-empty threadId that parses as a long, at least one recipient, and non-empty
     * text; otherwise -1 is returned and nothing is sent.
     */
    public long postSMSMessage(String threadId, List<String> phoneNumbers, String message, long retryCount) {
        
        long returnVal = -1;
        
        if ((threadId != null) && (threadId.length() > 0) && (phoneNumbers != null) 
        		&& (phoneNumbers.size() > 0) && (message != null) && (message.length() > 0)) {
        	
            boolean deliveryReport = ((BaseApp)mContext.getApplicationContext()).getUserPrefs().getSMSDeliveryReport();
            
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> messages = smsManager.divideMessage(message);
            
            // The text is split into SMS-sized parts, and each part goes to every recipient as its
            // own outbox row and send.
            for (String divideMsg : messages) {
                
            	for (String phoneNumber : phoneNumbers) {
            		boolean sendMMS = false;
            		
            		// An address with "@" after its first character goes by MMS with the whole
            		// message, not the part, so it is sent once, with the first part.
            		if (phoneNumber.indexOf("@") > 0) {
            			sendMMS = true;
            		}
            		
            		if (sendMMS) {
            			if (divideMsg == messages.get(0)) {
            				returnVal = MmsUtil.sendMMS(mContext, phoneNumber, null, message, null, MmsUtil.AttachmentType.NONE);
            			}
            		} else {
            			// Only the MMS path sets the return value; plain SMS sends leave it at -1.
            			Uri sentUri = addOutBoxMessage(mContext.getContentResolver(), phoneNumber, divideMsg, null, System.currentTimeMillis(), false, Long.parseLong(threadId));
		                Intent sentIntent = new Intent(SMS_SENT_FILTER, sentUri);
		                Bundle parameters = new Bundle();
		                parameters.putLong("SMSUtil.retryCount", retryCount);
		                sentIntent.putExtras(parameters);
		                sentIntent.setClass(BaseApp.getBaseApplication(), BaseApp.getBaseApplication().getSMSReceiverClass());
		                
		                // Request code 0 and no flags, so intents that differ only in extras share
		                // one PendingIntent and the first one's retry-count extra is kept.
		                PendingIntent sentPI = PendingIntent.getBroadcast(mContext,0,sentIntent,0);

		                PendingIntent deliveredPI = null;

		                if (deliveryReport) {
		                    Intent deliverIntent = new Intent(SMS_DELIVER_FILTER, sentUri);
		                    deliverIntent.setClass(BaseApp.getBaseApplication(), BaseApp.getBaseApplication().getSMSReceiverClass());
		                    deliveredPI = PendingIntent.getBroadcast(mContext, 0, deliverIntent, 0);
		                }
		                
		                smsManager.sendTextMessage(phoneNumber, null, divideMsg, sentPI, deliveredPI);
            		}
            	}
            }
        }
        
        return returnVal;
        
    }

    public void rePostSMSMessage(String threadId, String messageId, String msgType) {
        rePostSMSMessage(threadId, messageId, msgType, 1);
    }
    
    public void rePostSMSMessage(String threadId, String messageId, String msgType, long retryCount) {
        SMSPost msg = getSMSMessage(threadId, messageId);
        
        if (msg != null) {

            Uri resentUri = Uri.withAppendedPath(SMS_CONTENT_URI, messageId);
            Intent sentIntent = new Intent(SMS_SENT_FILTER, resentUri);
            sentIntent.setClass(BaseApp.getBaseApplication(), BaseApp.getBaseApplication().getSMSReceiverClass());
            Bundle parameters = new Bundle();
            parameters.putLong("SMSUtil.retryCount", retryCount);
            sentIntent.putExtras(parameters);
            PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            PendingIntent deliveredPI = null;
            
            boolean deliveryReport = ((BaseApp)mContext.getApplicationContext()).getUserPrefs().getSMSDeliveryReport();
            
            if (deliveryReport) {
                Intent deliverIntent = new Intent(SMS_DELIVER_FILTER, resentUri);
                // The delivery intent has no explicit receiver class here, unlike the one built in
                // postSMSMessage.
                deliverIntent.putExtras(parameters);
                deliveredPI = PendingIntent.getBroadcast(mContext, 0, deliverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            
            SmsManager smsManager = SmsManager.getDefault();
            
            smsManager.sendTextMessage(msg.getAddress(), null, msg.getText(), sentPI, deliveredPI);
        }
    }

    public String getAddressFromThreadId(String threadId) {
        String returnAddress = null;
        // threadId must be non-empty and numeric or the parse throws; an address is looked up in
        // SMS rows first, then in MMS addresses.
        if (threadId.length() > 0 && Long.parseLong(threadId) >= 0) {
            Cursor cursor = mContext.getContentResolver().query(SMS_CONTENT_URI,
                    new String[] { "_id", "thread_id", "address"},
                    "thread_id =" + threadId, null, null);
                
            try {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            String address = cursor.getString(2);
                            if (address != null && address.length() > 0) {
                                return address;
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception ex){
                
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            if (returnAddress == null) {
                Cursor curPdu = mContext.getContentResolver().query(MMS_CONTENT_URI, new String[] { "_id", "thread_id" }, "thread_id =" + threadId, null, null);
                if (curPdu != null) {
                    try {
                        if (curPdu.getCount() > 0) {
                            curPdu.moveToFirst();
                            do {
                                Long id = curPdu.getLong(0);
                                String address = getMMSAddress(id);
                                if (address != null && address.length() > 0) {
                                    return address;
                                }
                            } while (curPdu.moveToNext());
                        }
                    } catch (Exception e) {
                        
                    } finally {
                        if (curPdu != null) {
                            curPdu.close();
                        }
                    }
                }
            }
        }
        return returnAddress;
    }
    
    private String getOperatorEmailGatewayNumber() {
        String gatewayNumber = null;
        
        try {
            TelephonyManager telephonyManager = BaseApp.getBaseApplication().getTelephonyManager();
            String operatorName = telephonyManager.getNetworkOperatorName();
           
            if (!Objects.isNullOrEmpty(operatorName))
            {
                // Operator names are matched case-insensitively; T-Mobile is compared with spaces
                // removed so "T Mobile" also matches. Any other operator gives null.
                if (operatorName.equalsIgnoreCase("MetroPCS") || operatorName.equalsIgnoreCase("Sprint") || operatorName.equalsIgnoreCase("Verizon Wireless")) {
                    gatewayNumber = "6245";
                } else {
                    String comparableStr = operatorName.replace(" ", "");
                    if (comparableStr.equalsIgnoreCase("T-Mobile")) {
                        gatewayNumber = "500";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gatewayNumber;
    }
    
    /**
     * Returns the message state with the deferred bit cleared, or STATE_UNSTARTED if it can't be read.
     */
    public int getState(Uri mmsMessageUri) {
        Cursor cursor = null;
        
        int messageStatus = STATE_UNSTARTED;
        
        try {
            cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), mmsMessageUri, new String[] { "st" }, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                messageStatus = cursor.getInt(0);
                return messageStatus & ~DEFERRED_MASK;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageStatus;
    }
    
    public static void addToRecent(Context context, String phoneNumber) {
        final int totalValues = 3;
        ContentValues values = new ContentValues(totalValues);
        
        values.put(android.provider.CallLog.Calls.NUMBER, phoneNumber);
        values.put("numbertype", 2);
        values.put(android.provider.CallLog.Calls.DATE, new Date().getTime());
        values.put(android.provider.CallLog.Calls.DURATION, 1);
        // The number is written as a call-log entry with a 1-second duration and marked new.
        values.put(android.provider.CallLog.Calls.NEW, 1);
        
        context.getContentResolver().insert(Uri.parse("content://call_log/calls"),values);
    }
}
