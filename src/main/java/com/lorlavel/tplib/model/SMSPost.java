/*
 * Turns a row of a combined SMS/MMS message cursor into one chat bubble entry. fromCursor picks
 * the reader by the transport_type column: smsFromCursor copies body, address and time directly,
 * while mmsFromCursor derives a state from the status column and, for a downloaded message, picks
 * one media item to show through text and mediaType. MMS content comes from the bubble adapter's
 * slides when an adapter is passed, and otherwise from message parts loaded from the MMS provider.
 * Outgoing posts carry the user's own address in place of the row's.
 */
package com.lorlavel.tplib.model;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.smslib.extra.MmsException;
import com.lorlavel.tplib.smslib.extra.MultimediaMessagePdu;
import com.lorlavel.tplib.smslib.extra.PduPersister;
import com.lorlavel.tplib.smslib.extra.Telephony;
import com.lorlavel.tplib.smslib.model.SlideModel;
import com.lorlavel.tplib.smslib.model.SlideshowModel;
import com.lorlavel.tplib.smslib.transaction.SmsTransaction;
import com.lorlavel.tplib.smslib.util.MessageUtil;
import com.lorlavel.tplib.widget.BubbleAdapter;

public class SMSPost {
    private String type;
    private long messageId;
    private long folderType;
    private String mediaType;
    private String address;
    private boolean selfPost;
    private String text;
    private Bitmap preview;
    private long timestamp;

    /**
     * Returns null when the cursor has no transport_type column; any value other than the SMS
     * type, including null, is read as MMS.
     */
    public static SMSPost fromCursor(BaseApp app, Cursor c, BubbleAdapter bubbleAdapter, String address, int slidePosition) {
        int iType = c.getColumnIndex("transport_type");
        if (iType < 0)
            return null;
        String type = c.getString(iType);
        return (MessageUtil.MESSAGE_TYPE_SMS.equals(type) ? smsFromCursor(app, c) : mmsFromCursor(app, c, bubbleAdapter, address, slidePosition));
    }

    /**
     * Each column is optional, and a missing one leaves its field at the default: with no type
     * column, for example, selfPost stays false and the address is then read from the row.
     */
    public static SMSPost smsFromCursor(BaseApp app, Cursor c) {

        if (c == null)
            return null;

        int iId = c.getColumnIndex("_id");
        int iAddr = c.getColumnIndex("address");
        int iTs = c.getColumnIndex(app.getUserPrefs().hasSortIndex() ?
                "sort_index" : "date");
        int iBody = c.getColumnIndex("body");
        int iBox = c.getColumnIndex("type");

        SMSPost post = new SMSPost();
        post.type = MessageUtil.MESSAGE_TYPE_SMS;
        if(iBox >= 0) {
            // 1 is the inbox; anything else was sent by the user
            post.selfPost = c.getInt(iBox) != 1;
            // folderType keeps the raw box number, while selfPost only records whether it differs
            // from 1.
            post.folderType = c.getInt(iBox);

            if (post.selfPost)
                post.address = app.getSMSContacts().getSelf().getAddress();
        }
        if(iBody >= 0)
            post.text = c.getString(iBody);
        if(iTs >= 0)
            post.timestamp = c.getLong(iTs);
        // Own posts keep the self address set above; only posts from others take the row's address
        // column.
        if(!post.selfPost && iAddr >= 0)
            post.address = c.getString(iAddr);
        if (iId >= 0)
            post.messageId = c.getLong(iId);

        return post;
    }

    /**
     * address is the thread's counterpart and is used unless the box column marks the post as the
     * user's own. slidePosition selects which part to show, and its meaning differs between the
     * adapter path and the loading path.
     */
    public static SMSPost mmsFromCursor(BaseApp app, Cursor c, BubbleAdapter bubbleAdapter, String address, int slidePosition) {

        if (c == null)
            return null;

        int iId = c.getColumnIndex("_id");
        int iTs = c.getColumnIndex(app.getUserPrefs().hasSortIndex() ?
                "sort_index" : "date");
        int iBox = c.getColumnIndex("msg_box");
        int iSt = c.getColumnIndex("st");

        SMSPost post = new SMSPost();
        post.type = MessageUtil.MESSAGE_TYPE_MMS;
        post.address = address;
        if (iBox >= 0) {
            post.selfPost = c.getInt(iBox) != 1;
            post.folderType = c.getInt(iBox);

            if (post.selfPost)
                post.address = app.getSMSContacts().getSelf().getAddress();
        }
        // MMS dates are stored in seconds unless the sort index is used
        if (iTs >= 0)
            post.timestamp = app.getUserPrefs().hasSortIndex() ?
                    c.getLong(iTs) : (c.getLong(iTs)*1000);
        if (iId >= 0)
            post.messageId = c.getLong(iId);

        // Bit 0x4 is cleared before comparing, so a status of 133, for example, becomes 129 and is
        // handled like 129.
        int status = c.getInt(iSt);
        status &= ~0x4;
        // A message in this state shows the downloading text; the three values below mark it as
        // not downloaded and leave text null.
        if(status == 129) {
            post.text = app.getString(R.string.sms_downloading_mms);
            post.type = SmsTransaction.MESSAGE_TYPE_MMS_DOWNLOADING;
        } else if(status == 128 ||
                status == 130 ||
                status == 135 ) {
            post.type = SmsTransaction.MESSAGE_TYPE_MMS_NOT_DOWNLOADED;
        } else if (bubbleAdapter != null) {
            // Here slidePosition is a slide index; of that slide, only the first kind found in the
            // order image, video, audio, text is used.
            SlideModel slide = bubbleAdapter.getSlide(post.messageId, slidePosition);
            if (slide == null) {
                // A slide missing from the adapter is shown as not downloaded.
                post.type = SmsTransaction.MESSAGE_TYPE_MMS_NOT_DOWNLOADED;
            } else {
                if (slide.hasImage()) {
                    // Media items are given as their content URI string in text, with mediaType
                    // "p", "v" or "a"; plain text leaves mediaType null.
                    post.setText(slide.getImage().getUri().toString());
                    post.setMediaType("p");
                } else if (slide.hasVideo()) {
                    post.setText(slide.getVideo().getUri().toString());
                    post.setMediaType("v");
                } else if (slide.hasAudio()) {
                    post.setText(slide.getAudio().getUri().toString());
                    post.setMediaType("a");
                } else if (slide.hasText()) {
                    post.setText(slide.getText().getText());
                }
            }
        } else {
            // Without an adapter, the PDU is loaded from the MMS provider by message id and parsed
            // into a slideshow on every call.
            try {
                Uri mmsUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, post.messageId);
                final PduPersister p = PduPersister.getPduPersister(app);
                MultimediaMessagePdu msg = (MultimediaMessagePdu)p.load(mmsUri);
                SlideshowModel slideshow = SlideshowModel.createFromPduBody(app, msg.getBody());
                // Here slidePosition counts media items across all slides, where each image,
                // video, audio and non-empty text is one item. For slides [image+text, audio] and
                // slidePosition 2, the image is 0, the text is 1 and the audio is 2, so the audio
                // is returned.
                int count = 0;
                final int size = slideshow.size();
                for (int i = 0; i < size; i++) {
                    SlideModel slide = slideshow.get(i);
                    if (slide.hasImage()) {
                        if (slidePosition == count) {
                            post.setText(slide.getImage().getUri().toString());
                            post.setMediaType("p");
                            return post;
                        }
                        count++;
                    }
                    if (slide.hasVideo()) {
                        if (slidePosition == count) {
                            post.setText(slide.getVideo().getUri().toString());
                            post.setMediaType("v");
                            return post;
                        }
                        count++;
                    }
                    if (slide.hasAudio()) {
                        if (slidePosition == count) {
                            post.setText(slide.getAudio().getUri().toString());
                            post.setMediaType("a");
                            return post;
                        }
                        count++;
                    }
                    if (slide.hasText() && !"".equals(slide.getText().getText())) {
                        if (slidePosition == count) {
                            post.setText(slide.getText().getText());
                            return post;
                        }
                        count++;
                    }
                }
            } catch (MmsException e) {
                // A load failure is only logged; the post is still returned with its header fields
                // set but no text.
                e.printStackTrace();
            }
        }

        // In the loading path, a slidePosition beyond the last item ends here with text and
        // mediaType still null.
        return post;
    }

    public String getType() {
        return type;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getFolderType() {
        return folderType;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getAddress() {
        return address;
    }

    public boolean isSelfPost() {
        return selfPost;
    }

    public String getText() {
        return text;
    }

    public Bitmap getPreview() {
        return preview;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMessageId(long id) {
        this.messageId = id;
    }

    public void setFolderType(long folderType) {
        this.folderType = folderType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSelfPost(boolean selfPost) {
        this.selfPost = selfPost;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPreview(Bitmap preview) {
        this.preview = preview;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
