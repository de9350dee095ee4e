package com.lorlavel.tplib.smslib.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.SMSPost;
import com.lorlavel.tplib.model.SMSRecipient;
import com.lorlavel.tplib.smslib.ResolutionException;
import com.lorlavel.tplib.smslib.extra.EncodedStringValue;
import com.lorlavel.tplib.smslib.extra.MediaMetadataRetriever;
import com.lorlavel.tplib.smslib.extra.MmsException;
import com.lorlavel.tplib.smslib.extra.MultimediaMessagePdu;
import com.lorlavel.tplib.smslib.extra.PduBody;
import com.lorlavel.tplib.smslib.extra.PduPersister;
import com.lorlavel.tplib.smslib.extra.SendReq;
import com.lorlavel.tplib.smslib.extra.SqliteWrapper;
import com.lorlavel.tplib.smslib.extra.Telephony;
import com.lorlavel.tplib.smslib.model.AudioModel;
import com.lorlavel.tplib.smslib.model.ImageModel;
import com.lorlavel.tplib.smslib.model.SlideModel;
import com.lorlavel.tplib.smslib.model.SlideshowModel;
import com.lorlavel.tplib.smslib.model.TextModel;
import com.lorlavel.tplib.smslib.model.VideoModel;
import com.lorlavel.tplib.smslib.transaction.MessageSender;
import com.lorlavel.tplib.smslib.transaction.MmsMessageSender;
import com.lorlavel.tplib.smslib.transaction.TransactionService;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and sends MMS through the bundled PDU and slideshow classes, and turns stored MMS rows
 * into SMSPost entries for display. Instance methods use the Context given to the constructor.
 */
public class MmsUtil {

    public static final int MESSAGE_OVERHEAD = 5000; // ~5k

    public static enum AttachmentType {
        NONE, IMAGE, VIDEO, AUDIO
    }

	private Context mContext;

	public static final String FROM_INSERT_ADDRESS_TOKEN_STR = "insert-address-token";

    public MmsUtil(Context context) {
        mContext = context;
    }
	
	/**
	 * Deletes one MMS row, but only if it also belongs to the given thread. Returns false when
	 * either id is zero or negative, or when the resolver throws. A delete that matches no row
	 * still returns true.
	 */
	public boolean deleteMMSPost(long messageId, long threadId) {
		boolean result = true;
		
		if(messageId > 0 && threadId > 0) {
			Uri conversationUri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI,String.valueOf(messageId));
			
			try {
				mContext.getContentResolver().delete(conversationUri, "thread_id=" + threadId, null);
			} catch(Exception exp) {
				result = false;
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Unlike deleteMMSPost, a thread id of 0 passes the check. A non-numeric string throws
	 * NumberFormatException from the check itself, before the try block.
	 */
	public boolean deleteMMSGroup(String threadId) {
		boolean result = true;
		
		if(threadId.length() > 0 && Long.parseLong(threadId) >=0) {
			try {
				mContext.getContentResolver().delete(Telephony.Mms.CONTENT_URI,"thread_id=" + threadId, null);
			} catch(Exception exp) {
				result = false;
			}
		} else {
			result = false;
		}
		
		return result;
	}

	/**
	 * Returns the first non-null address other than the insert-address placeholder among this
	 * message's addr rows with type of 137 or more, taken in type order. Returns null if no row
	 * qualifies.
	 */
	public String getMMSAddressByMessageId(long messageId) {
		String[] PROJECTION = new String[] {"address", "contact_id", "charset", "type"};
		
		String address = null;
		Uri.Builder builder = Telephony.Mms.CONTENT_URI.buildUpon();

		builder.appendPath(String.valueOf(messageId)).appendPath("addr");

		Cursor cursor = mContext.getContentResolver().query(builder.build(), PROJECTION, "type>=137", null, "type");
		if (cursor != null) {
			try {
                // If every row is skipped, the loop stops at the last row and the address it read
                // is still returned, so a sole placeholder row yields the placeholder.
                if(cursor.moveToFirst()) {
                    // skip empty addresses and the insert-address placeholder
                    do {
                        address = cursor.getString(0);
                    } while((address == null || address.equals(FROM_INSERT_ADDRESS_TOKEN_STR)) && cursor.moveToNext());
                }
			} catch(Exception exp) {
                exp.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		
		return address;
	}
	
	/**
	 * A stored limit of zero or below falls back to 20.
	 */
	public long getMMSPostLimit() {
		long mmsLimit = ((BaseApp) mContext.getApplicationContext()).getUserPrefs().getMMSLimit();
		if(mmsLimit <= 0)
			mmsLimit = 20;
		return mmsLimit;
	}
	
	/**
	 * Nothing is deleted unless the count strictly exceeds the maximum. The recycler picks which
	 * messages go, and any error it raises is logged and swallowed.
	 */
	public void deleteMMSPostOverLimit(long threadId, long totalSMSPerThread, long maxSMSPerThread) {
		if(totalSMSPerThread > maxSMSPerThread) {
			try {
				Recycler.MmsRecycler mmsRecycler = Recycler.getMmsRecycler();
				mmsRecycler.deleteOldMessagesByThreadId(mContext, threadId);
			} catch(Exception e) {
				Log.e(this.getClass().getSimpleName(), "Error: " + e.getMessage());
			}
		}
	}
	
	public long getTotalMMSUnreadCount(long threadId) {
		return getTotalMMSUnreadCount(mContext, threadId);
	}
	
	/**
	 * A threadId of zero or below counts unread messages across all inbox threads.
	 */
	public static long getTotalMMSUnreadCount(Context context, long threadId){
		long totalUnreadMsg = 0;
		String WHERE_CONDITION = "";
		
		if(threadId > 0) WHERE_CONDITION = " thread_id=" + threadId + " and read=0 ";
		else WHERE_CONDITION = "read=0 ";
		
		Cursor pduCursor =
			context.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI,
					new String[]{"count(_id)"}, WHERE_CONDITION, null, null);
		if (pduCursor != null) {
			try {	
                // count() always returns one row, so the check only guards against an empty
                // cursor.
                if(pduCursor.getCount() > 0) {
                    pduCursor.moveToFirst();
                    totalUnreadMsg = pduCursor.getLong(0);
                }
			} finally {
				pduCursor.close();
			}
		}
		
		return totalUnreadMsg;
	}
	
	/**
	 * Returns a list with at most one message's posts. Query errors are swallowed, so failure
	 * yields an empty list.
	 */
	public List<SMSPost> getMMSPostByMessageId(long threadId, long messageId) {
		List<SMSPost> messageList = new ArrayList<SMSPost>();
		String WHERE_CONDITION = "thread_id =" + threadId + " and _id=" + messageId;
		
		Cursor curPdu = mContext.getContentResolver().query(Telephony.Mms.CONTENT_URI, null, WHERE_CONDITION, null, null);
		
		if(curPdu != null) {
			try {
				if(curPdu.moveToFirst()) {
					// Columns are read by fixed index, so the code relies on the provider's column
					// order.
					long msg_status = curPdu.getInt(curPdu.getColumnIndex("st"));
					long msg_type = curPdu.getLong(7);
					// A timestamp of zero or below falls back to column 13, scaled by 1000, for
					// example 1300000000 becomes 1300000000000.
					long timestamp = curPdu.getLong(22);
					if( timestamp <= 0 ) 
						timestamp = curPdu.getLong(13) * 1000;
    				String address = getMMSAddressByMessageId(messageId);
    				getMMSMessagePost(threadId, messageId, msg_status, timestamp, msg_type, address, messageList);
				}
			} catch (Exception e) {
			} finally {
				curPdu.close();
			}
		}
		
		return messageList;
	}
	
	/**
	 * The cursor must already be on a row. Its fixed column indexes differ from those in
	 * getMMSPostByMessageId, so it expects a different column layout.
	 */
	public void getMMSMessagePost(long threadId, Cursor curPdu, List<SMSPost> messageList) {
		long messageId = curPdu.getLong(1);
		long status = curPdu.getLong(21);
		long msg_type = curPdu.getLong(16);
		long timestamp = curPdu.getLong(22);
		if( timestamp <= 0 ) 
			timestamp = curPdu.getLong(13) * 1000;
		String address = curPdu.getString(3);
		
		getMMSMessagePost(threadId, messageId, status, timestamp, msg_type, address, messageList);
	}
	
	/**
	 * Appends one or more posts to messageList. In every branch only msg_type 1 counts as not
	 * self-posted and keeps the address.
	 */
	public void getMMSMessagePost(long threadId, long messageId, long status, long timestamp, long msg_type, String address, List<SMSPost> messageList) {
		// Clearing bit 4 makes a status differing only in that bit match the same branch, for
		// example 133 is handled like 129.
		status = status & ~4L; 
		if(status == 129) {
			SMSPost message = new SMSPost();
			message.setSelfPost(!(msg_type == 1));
			message.setText(mContext.getString(R.string.sms_downloading_mms));
			message.setTimestamp(timestamp);
			message.setAddress((msg_type == 1)?address:null);
			message.setFolderType(msg_type);
			message.setType(MessageUtil.MESSAGE_TYPE_MMS_DOWNLOADING);
			message.setMessageId(messageId);
			messageList.add(message);
		}else if(status == 128 || status == 130 || status == 135) {
			SMSPost message = new SMSPost();
			message.setSelfPost(!(msg_type == 1));
			message.setText("mms://" + Long.toString(messageId));
			message.setTimestamp(timestamp);
			message.setAddress((msg_type == 1)?address:null);
			message.setFolderType(msg_type);
			message.setType(MessageUtil.MESSAGE_TYPE_MMS_NOT_DOWNLOADED);
			message.setMessageId(messageId);
			messageList.add(message);
		}else {
			Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);

			try {
				PduPersister persister = PduPersister.getPduPersister(mContext);
				MultimediaMessagePdu multimedialPDU = (MultimediaMessagePdu) persister.load(uri);
				SlideshowModel slideshow = SlideshowModel.createFromPduBody(mContext, multimedialPDU.getBody());

				// Each slide can add up to four posts, in the order text, image, video, audio, all
				// sharing one messageId.
				for(int i=0; i<slideshow.size(); i++) {
					SlideModel slideModel = slideshow.get(i);

					if(slideModel.hasText()) {
						String text = slideModel.getText().getText();

						SMSPost message = new SMSPost();
						message.setSelfPost(!(msg_type == 1));
						message.setText(text);
						message.setTimestamp(timestamp);
						message.setAddress((msg_type == 1)?address:null);
						message.setFolderType(msg_type);
						message.setType(MessageUtil.MESSAGE_TYPE_MMS);
						message.setMessageId(messageId);
						messageList.add(message);
					}

					if(slideModel.hasImage()) {
						String imagePath = slideModel.getImage().getUri().toString();
						SMSPost message = new SMSPost();
						message.setSelfPost(!(msg_type == 1));
						message.setText(imagePath);
						message.setTimestamp(timestamp);
						message.setAddress((msg_type == 1)?address:null);
						message.setMediaType("p");
						message.setFolderType(msg_type);
						message.setType(MessageUtil.MESSAGE_TYPE_MMS);
						message.setMessageId(messageId);
						messageList.add(message);
					}

					if(slideModel.hasVideo()) {
						String path = slideModel.getVideo().getUri().toString();
						SMSPost message = new SMSPost();
						message.setSelfPost(!(msg_type == 1));
						message.setText(path);
						message.setMediaType("v");
						message.setTimestamp(timestamp);
						message.setAddress((msg_type == 1)?address:null);
						message.setFolderType(msg_type);
						message.setType(MessageUtil.MESSAGE_TYPE_MMS_VIDEO);
						message.setMessageId(messageId);
						messageList.add(message);
					}

					if(slideModel.hasAudio()) {
						String path = slideModel.getAudio().getUri().toString();
						SMSPost message = new SMSPost();
						message.setSelfPost(!(msg_type == 1));
						message.setText(path);
						message.setMediaType("a");
						message.setTimestamp(timestamp);
						message.setAddress((msg_type == 1)?address:null);
						message.setFolderType(msg_type);
						message.setType(MessageUtil.MESSAGE_TYPE_MMS_AUDIO);
						message.setMessageId(messageId);
						messageList.add(message);
					}
				}
			} catch(MmsException e) {
                e.printStackTrace();
            } catch (Exception e) {
				try {
					SMSPost message = new SMSPost();
					message.setSelfPost(false);
					message.setText(mContext.getString(R.string.sms_downloading_mms));
					message.setTimestamp(timestamp);
					message.setAddress(address);
					message.setFolderType(msg_type);
					message.setType(MessageUtil.MESSAGE_TYPE_MMS_UNKNOWN_STATE);
					message.setMessageId(messageId);
					messageList.add(message);
				} catch(Exception e2) {
                    e.printStackTrace();
                }
			}
		}
	}

    /**
     * Sends a separate MMS to each recipient, not one group message. Only the thread id of the
     * last send is returned, or -1 if the list is empty. The phone number is tried first and the
     * email is the fallback.
     */
    public static long sendMMS(BaseApp app, ArrayList<SMSRecipient> recipients, String subject, String message,
                               String mediaPath, AttachmentType attachmentType) {
        long threadId = -1;
        String[] contacts = new String[recipients.size()];
        String contact;
        int x = 0;
        for(SMSRecipient sr : recipients) {
            contact = null;
            Phonenumber.PhoneNumber phoneNumber = sr.getPhoneNumber();
            if(phoneNumber != null)
                contact = PhoneUtils.getPhoneNumberString(phoneNumber, app.getUserPrefs().getAddressBookCountryCode());
            if(contact == null)
                contact = sr.getEmail();

            contacts[x] = contact;
            threadId = sendMMS(app, contact, subject, message, mediaPath, attachmentType);
            x++;
        }
        
        return threadId;
    }
    
	/**
	 * Only the first slide carries the optional attachment plus the text. An attachment that fails
	 * to load is logged and skipped, so the text is still sent. Fails with
	 * IllegalArgumentException if no thread id can be found.
	 */
	public static long sendMMS(Context context, String number, String subject, String message, String mediaPath, AttachmentType attachmentType) {
		PduPersister persister = PduPersister.getPduPersister(context);
		SendReq sendReq = new SendReq();

        // Addresses containing @ are kept as they are. For numbers, spaces and the listed
        // punctuation are removed, so "(555) 123-4567" becomes "5551234567".
        String contact = !number.contains("@") ? number.replaceAll("[()-./|,+]| ", "") : number;
        String[] contacts = new String[] {contact};

		EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(contacts);
		if (encodedNumbers != null) {
			sendReq.setTo(encodedNumbers);
		}
		
		if (!TextUtils.isEmpty(subject)) {
			sendReq.setSubject(new EncodedStringValue(subject));
		}

        // The PDU date is in seconds, not milliseconds.
        sendReq.setDate(System.currentTimeMillis() / 1000);
		
        SlideshowModel slideShow = SlideshowModel.createNew(context);
        SlideModel slide = new SlideModel(slideShow);
        if(mediaPath != null) {
            if(attachmentType == AttachmentType.IMAGE) {
                try {
                    ImageModel imageModel = new ImageModel(context, Uri.parse(mediaPath), slideShow.getLayout().getImageRegion());
                    slide.add(imageModel);
                } catch(MmsException e) {
                    e.printStackTrace();
                } catch(ResolutionException e) {
                    e.printStackTrace();
                }
            }else if(attachmentType == AttachmentType.VIDEO) {
                try {
                    VideoModel videoModel = new VideoModel(context, Uri.parse(mediaPath), slideShow.getLayout().getImageRegion());
                    slide.add(videoModel);
                } catch(MmsException e) {
                    e.printStackTrace();
                } catch(ResolutionException e) {
                    e.printStackTrace();
                }
            }else if(attachmentType == AttachmentType.AUDIO) {
                try {
                    AudioModel audioModel = new AudioModel(context, Uri.parse(mediaPath));
                    slide.add(audioModel);
                } catch(MmsException e) {
                    e.printStackTrace();
                } catch(ResolutionException e) {
                    e.printStackTrace();
                }
            }
        }

        // The text part is added after the attachment, so it follows the media within the slide.
        TextModel textModel = new TextModel(context, "text/plain", "text_0.txt", slideShow.getLayout().getTextRegion());
        textModel.setText(message);
        slide.add(textModel);
        slideShow.add(slide);
		// mmsUri is null if persisting failed, and it is still handed to the sender.
		Uri mmsUri = createDraftMmsMessage(persister, sendReq, slideShow);

		MessageSender sender = new MmsMessageSender(context, mmsUri, slideShow.getCurrentMessageSize());
		
		Long threadId = getOrCreateThreadId(context, contacts);
		try {
			sender.sendMessage(threadId);
		}catch(MmsException e) {
            e.printStackTrace();
        }
		
		return threadId;
	}
	
	public static void downloadMMS(Context context, long messageId) {
		Uri messageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
		downloadMMS(context, messageUri);
	}
	
	/**
	 * The type extra of 1 is the request type read by TransactionService.
	 */
	public static void downloadMMS(Context context, Uri messageUri) {
		Intent intent = new Intent(context, TransactionService.class);
		intent.putExtra("uri", messageUri.toString());
		intent.putExtra("type", 1);

		context.startService(intent);
	}
	
	/**
	 * The body must be set on sendReq before persisting it to the Draft folder. The slideshow is
	 * then synced with the persisted body. Returns null on MmsException.
	 */
	private static Uri createDraftMmsMessage(PduPersister persister, SendReq sendReq, SlideshowModel slideshow) {
		Uri result = null;

		try {
			PduBody pb = slideshow.toPduBody();
			sendReq.setBody(pb);

			result = persister.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI);
			slideshow.sync(pb);
		}catch(MmsException e) {
		}

		return result;
	}

	/**
	 * The threads provider returns the existing thread for this recipient set or creates one.
	 * Email recipients are reduced to the bare addr-spec first. Throws IllegalArgumentException if
	 * no row comes back.
	 */
	public static long getOrCreateThreadId(Context context, String[] recipients) {
		Uri.Builder uriBuilder = Telephony.Threads.THREAD_ID_CONTENT_URI.buildUpon();

		for(String recipient : recipients) {
			if(Telephony.Mms.isEmailAddress(recipient)) {
				recipient = Telephony.Mms.extractAddrSpec(recipient);
			}
			uriBuilder.appendQueryParameter("recipient", recipient);
		}

		Uri uri = uriBuilder.build();

        Log.e("zzz", "thread uri: " + uri);
		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, Telephony.Threads.ID_PROJECTION, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				} else {
					Log.e("MmsUtil", "getOrCreateThreadId returned no rows!");
				}
			} finally {
				cursor.close();
			}
		}

		Log.e("MmsUtil", "getOrCreateThreadId failed with uri " + uri.toString());
		throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
	}

    /**
     * Returns null if the source cannot be read or no frame can be taken. The retriever is always
     * released.
     */
    public static Bitmap createVideoThumbnail(Context context, Uri uri) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // getFrameAtTime() is only available from API level 10
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                bitmap = retriever.getFrameAtTime();
            } else {
                // The older API needs a capture mode set and the data source set again before
                // captureFrame.
                retriever.setMode(2);
                retriever.setDataSource(context, uri);
                bitmap = retriever.captureFrame();
            }
        } catch(RuntimeException e) {
        } finally {
            try {
                retriever.release();
            } catch(RuntimeException e) {
                // Ignore failures while cleaning up.
            }
        }

        return bitmap;
    }
}
