/*
 * Feeds a conversation ListView from one Cursor whose rows can be app posts, SMS or MMS messages,
 * or call-log entries, and picks a bubble layout for each list row. One cursor row may span
 * several list rows: setupIndexer records in mediaIndex how many extra rows each media message
 * needs, and getCount and getItem use that map to turn list positions back into cursor rows.
 * getItem must run before any view type or post lookup for a position, because it moves the shared
 * cursor and sets mediaOffset, which getItemViewType and getSmsPost then read. getView inflates or
 * recycles a holder for each view type, and bindView hands it to a bind method that fills it from
 * posts cached by list position.
 */
package com.lorlavel.tplib.widget;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.Contacts;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.Post;
import com.lorlavel.tplib.model.SMSPost;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.internal.net.TextPlusNetworkImageView;
import com.lorlavel.tplib.model.internal.net.TextPlusRequest;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.smslib.extra.GenericPdu;
import com.lorlavel.tplib.smslib.extra.MmsException;
import com.lorlavel.tplib.smslib.extra.MultimediaMessagePdu;
import com.lorlavel.tplib.smslib.extra.PduPersister;
import com.lorlavel.tplib.smslib.extra.Telephony;
import com.lorlavel.tplib.smslib.model.MediaModel;
import com.lorlavel.tplib.smslib.model.SlideModel;
import com.lorlavel.tplib.smslib.model.SlideshowModel;
import com.lorlavel.tplib.smslib.transaction.SmsTransaction;
import com.lorlavel.tplib.smslib.util.MessageUtil;
import com.lorlavel.tplib.smslib.util.MmsUtil;
import com.lorlavel.tplib.util.DebugOptions;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.voice.VoiceUtils;
import com.lorlavel.tplib.view.convo.BaseConvoPostsFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BubbleAdapter extends CursorAdapter implements
        SectionIndexer {

    private static final boolean USE_DATE_SECTIONS = false;

    /**
     * View type ids, one per bubble layout; each _ALT variant is chosen when the row belongs to
     * the local user. ListView needs every value returned by getItemViewType to lie between 0 and
     * getViewTypeCount() - 1, so these ids stay contiguous from 0.
     */
    public static final int TYPE_TP_TEXT = 0;
    public static final int TYPE_TP_TEXT_ALT = 1;
    public static final int TYPE_TP_IMAGE = 2;
    public static final int TYPE_TP_IMAGE_ALT = 3;
    public static final int TYPE_TP_VIDEO = 4;
    public static final int TYPE_TP_VIDEO_ALT = 5;
    public static final int TYPE_TP_AUDIO = 6;
    public static final int TYPE_TP_AUDIO_ALT = 7;
    public static final int TYPE_SMS_TEXT = 8;
    public static final int TYPE_SMS_TEXT_ALT = 9;
    public static final int TYPE_MMS_TEXT = 10;
    public static final int TYPE_MMS_TEXT_ALT = 11;
    public static final int TYPE_MMS_IMAGE = 12;
    public static final int TYPE_MMS_IMAGE_ALT = 13;
    public static final int TYPE_MMS_VIDEO = 14;
    public static final int TYPE_MMS_VIDEO_ALT = 15;
    public static final int TYPE_MMS_AUDIO = 16;
    public static final int TYPE_MMS_AUDIO_ALT = 17;
    public static final int TYPE_CALL_INCOMING = 18;
    public static final int TYPE_CALL_OUTGOING = 19;
    public static final int TYPE_CALL_MISSED = 20;
    public static final int TYPE_ALERT = 21;
    /**
     * Equals 22, the number of view types; a new type must stay below this value, or this constant
     * must be moved so it stays one past the largest id.
     */
    public static final int TYPE_MAX_COUNT = TYPE_ALERT + 1;

    private LayoutInflater mLayoutInflater = null;

    private BaseApp app;
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * List owned by the caller; every AudioPlayer inflated for an audio bubble is appended here
     * and never removed by this class, so the caller can reach every player the list has created.
     */
    private List<AudioPlayer> mVoiceNotes;
    /**
     * Text searched for inside each audio URI as it is bound; the first bubble whose URI contains
     * it starts playing, and the field is then set to null so this happens only once. Null turns
     * the feature off.
     */
    private String voiceNoteToPlay;
    /**
     * Handed unchanged to the SMSPost MMS and generic factories when posts are built.
     */
    private String mmsAddress;
    /**
     * Shared by every bubble: each clickable view gets its post (or contact) as its tag, so one
     * listener can tell which row was touched.
     */
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;
    private AudioPlayer.AudioPlayerListener mAudioPlayerListener;
    private boolean isCommunity;

    /**
     * Maps the list position of a media message's first row to the number of extra list rows that
     * follow it. setupIndexer inserts keys in increasing order, and getItem depends on that order
     * when it walks the map.
     */
    private Map<Integer, Integer> mediaIndex;
    /**
     * Posts already parsed, keyed by list position. The map is access-ordered and holds at most 50
     * entries, so the least recently read post is dropped when a 51st is added. It is cleared
     * whenever the index is rebuilt.
     */
    private LinkedHashMap<Integer, Post> postIndex;
    /**
     * The same 50-entry, access-ordered cache for SMS and MMS posts. Because the keys are list
     * positions, each slide row of one MMS gets its own SMSPost.
     */
    private LinkedHashMap<Integer, SMSPost> smsPostIndex;
    /**
     * Flattened slide lists keyed by MMS message id, capped at 50 like the post caches. Unlike
     * them it is keyed by id rather than position, and setupIndexer does not clear it, so slides
     * survive a cursor swap.
     */
    private LinkedHashMap<Long, List<SlideModel>> slideIndex;
    private Map<Integer, Integer> sectionIndexToPosition;
    private List<String> sectionIndex;

    /**
     * Offset of the current list row within its message's group: 0 for the first row, 1 for the
     * next, and so on. Every getItem call writes it, and getItemViewType and getSmsPost read it
     * afterwards, so it only holds for the position most recently passed to getItem.
     */
    private int mediaOffset;

    /**
     * Same as the full constructor, but with no voice note to start automatically.
     */
    public BubbleAdapter(Context context, BaseApp app, List<AudioPlayer> voiceNotes, String address, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, AudioPlayer.AudioPlayerListener audioPlayerListener, boolean isCommunity) {
        this(context, app, voiceNotes, null, address, onClickListener, onLongClickListener, audioPlayerListener, isCommunity);
    }

    public BubbleAdapter(Context context, BaseApp app, List<AudioPlayer> voiceNotes, String voiceNoteToPlay, String address, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, AudioPlayer.AudioPlayerListener audioPlayerListener, boolean isCommunity) {
        // Starts with no cursor and flags 0, so CursorAdapter registers no content observer. Data
        // reaches the adapter only through swapCursor or notifyDataSetChanged, and both rebuild
        // the media index.
        super(context, null, 0);
        this.app = app;
        this.phoneNumberUtil = PhoneNumberUtil.getInstance();
        this.mVoiceNotes = voiceNotes;
        this.voiceNoteToPlay = voiceNoteToPlay;
        this.mmsAddress = address;
        this.mOnClickListener = onClickListener;
        this.mOnLongClickListener = onLongClickListener;
        this.mAudioPlayerListener = audioPlayerListener;
        this.isCommunity = isCommunity;

        mLayoutInflater = LayoutInflater.from(context);
        mediaIndex = new LinkedHashMap<Integer, Integer>();
        // Initial capacity 0, load factor 1 and accessOrder true make iteration follow last
        // access, so removeEldestEntry drops the least recently used entry once the size passes
        // 50.
        postIndex = new LinkedHashMap<Integer, Post>(0, 1, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Post> eldest) {
                return size() > 50;
            }

            // The anonymous subclass inherits Serializable from LinkedHashMap, which asks for this
            // id; all three maps share the same value.
            private static final long serialVersionUID = -1864730383900170034L;
        };
        smsPostIndex = new LinkedHashMap<Integer, SMSPost>(0, 1, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, SMSPost> eldest) {
                return size() > 50;
            }

            private static final long serialVersionUID = -1864730383900170034L;
        };
        slideIndex = new LinkedHashMap<Long, List<SlideModel>>(0, 1, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, List<SlideModel>> eldest) {
                return size() > 50;
            }

            private static final long serialVersionUID = -1864730383900170034L;
        };

        mediaOffset = 0;
    }

    /**
     * Rebuilds the media index from the current cursor before ListView is told to refresh, so
     * getCount already includes the extra media rows when the list asks for it.
     */
    @Override
    public void notifyDataSetChanged() {
        setupIndexer(getCursor());
        super.notifyDataSetChanged();
    }

    /**
     * The index is built from the incoming cursor before the swap, so the counts match the new
     * data when the list re-queries. A null cursor leaves the old index in place, but getCount
     * then returns 0 because the base count is 0.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        setupIndexer(newCursor);
        return super.swapCursor(newCursor);
    }

    /**
     * Walks every cursor row once, tracking the list position at which each row will start, and
     * records in mediaIndex every row that needs extra list rows. The post caches are cleared
     * because their position keys no longer match; the slide lists are kept. The walk leaves the
     * cursor moved, which does no harm because getItem always repositions it.
     */
    private void setupIndexer(Cursor cursor) {
        if (cursor != null) {
            mediaIndex.clear();
            postIndex.clear();
            smsPostIndex.clear();

            // List position of the current row's first list row; it runs ahead of the cursor
            // position by the sum of all extra rows seen so far.
            int position = 0;

            if (cursor.moveToFirst()) {
                do {
                    boolean isMms = false;
                    String transportType;

                    // Only message rows carry this column; rows without it, such as app posts and
                    // call-log rows, are never treated as MMS.
                    int transportTypeIndex = cursor.getColumnIndex("transport_type");
                    if (transportTypeIndex >= 0) {
                        transportType = cursor.getString(transportTypeIndex);
                        isMms = MessageUtil.MESSAGE_TYPE_MMS.equals(transportType);
                    }

                    if (isMms) {
                        long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
                        int status = cursor.getInt(cursor.getColumnIndex("st"));
                        // Clears the 4 bit of the status before comparing, so a status with that
                        // bit set is tested as if it were clear. getItemViewType applies the same
                        // mask, so both agree on which messages are split.
                        status &= ~4;
                        // An MMS with any of these four masked statuses stays a single list row,
                        // which matches the plain text bubble that getItemViewType gives it.
                        if (status != 129 && status != 128 && status != 130 && status != 135) {
                            List<SlideModel> slides = getSlides(messageId);
                            int count = 0;
                            if (slides != null && !slides.isEmpty()) {
                                // A message with n slides fills n list rows, so n - 1 of them are
                                // extra; a message with no slides still gets an entry with 0 extra
                                // rows. Example: 3 slides at list position 5 store 5 -> 2, and the
                                // next message starts at list position 8.
                                count = slides.size() - 1;
                            }
                            mediaIndex.put(position, count);
                            position += count;
                        }
                    } else {
                        int messageIndex = cursor.getColumnIndex("message");
                        if (messageIndex >= 0) {
                            String message = cursor.getString(messageIndex);
                            // A non-MMS message gets exactly one extra row when it contains a
                            // picture link and also a space or a newline, meaning there is other
                            // text to show beside the media. A message that is only the link stays
                            // a single row.
                            if (message != null && Post.getMediaPos(message, app.getPictureMessageURL(), false) >= 0 && (message.contains(" ") || message.contains("\n"))) {
                                mediaIndex.put(position, 1);
                                position++;
                            }
                        }
                    }

                    // Counts the row itself, after any extra rows were added above.
                    position++;
                } while (cursor.moveToNext());
            }
        }
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Returning false makes ListView ask isEnabled for each row, and isEnabled answers true for
     * all of them.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Turns a list position into a cursor row by subtracting the extra media rows that come before
     * it, moves the shared cursor there, returns it, and sets mediaOffset for the row. Example
     * with mediaIndex {1 -> 2}: position 3 gives offset 2 and cursor row 1, the third slide;
     * position 4 gives offset 0 and cursor row 2.
     */
    @Override
    public Cursor getItem(int position) {
        getSectionForPosition(position);

        // Map the list position to a cursor row, skipping the extra media rows
        mediaOffset = 0;
        // Extra rows lying before this position. Each group adds at most the offset, so a position
        // inside a group subtracts only the group rows that come before it.
        int mediaCount = 0;
        // Iterates in insertion order, which is ascending list position, and stops at the first
        // group that starts at or after the position.
        for (int index : mediaIndex.keySet()) {
            if (position > index) {
                int count = mediaIndex.get(index);
                mediaOffset = position - index;
                mediaCount += Math.min(count, mediaOffset);
                // The position lies beyond this group's rows, so it is not part of the group; the
                // offset is reset and the scan moves on to later groups.
                if (mediaOffset > count) {
                    mediaOffset = 0;
                }
            } else if (position == index) {
                mediaOffset = 0;
                break;
            } else {
                break;
            }
        }
        position -= mediaCount;
        getCursor().moveToPosition(position);
        // Positions past the data, such as a stale position after the data shrank, fall back to
        // the last row instead of leaving the cursor after the end.
        if (getCursor().isAfterLast()) {
            getCursor().moveToLast();
        }

        return getCursor();
    }

    /**
     * Cursor rows plus every extra media row. Returns 0 when the cursor is empty or missing, even
     * if mediaIndex still holds entries.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (super.getCount() > 0) {
            for (int c : mediaIndex.values()) {
                count += c;
            }
            count += super.getCount();
        }
        return count;
    }

    /**
     * Decides the row kind from the columns the cursor has: a myPost column means an app post, a
     * transport_type column means SMS or MMS, and neither means a call-log row. It calls getItem
     * first, so the cursor and mediaOffset refer to this position while the columns are read.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_TP_TEXT;
        Cursor data = getItem(position);
        int myPostIndex = data.getColumnIndex("myPost");
        if (myPostIndex >= 0) {
            String mediaType = null;
            String t = data.getString(data.getColumnIndex("type"));
            // A type value of n marks an alert row, which has its own layout whoever the sender
            // is.
            if ("n".equals(t)) {
                type = TYPE_ALERT;
            } else {
                int mediaTypeIndex = data.getColumnIndex("mediaType");
                if (mediaTypeIndex >= 0) {
                    mediaType = data.getString(mediaTypeIndex);
                }
                boolean isMyPost = (data.getInt(myPostIndex) == 1);
                // Only the first row of a post shows its media; the extra row that setupIndexer
                // added shows the remaining text as a plain bubble.
                if (mediaOffset == 0) {
                    if ("p".equals(mediaType)) {
                        type = (isMyPost ? TYPE_TP_IMAGE_ALT : TYPE_TP_IMAGE);
                    } else if ("v".equals(mediaType)) {
                        type = (isMyPost ? TYPE_TP_VIDEO_ALT : TYPE_TP_VIDEO);
                    } else if ("a".equals(mediaType)) {
                        type = (isMyPost ? TYPE_TP_AUDIO_ALT : TYPE_TP_AUDIO);
                    } else {
                        type = (isMyPost ? TYPE_TP_TEXT_ALT : TYPE_TP_TEXT);
                    }
                } else {
                    type = (isMyPost ? TYPE_TP_TEXT_ALT : TYPE_TP_TEXT);
                }
            }
		} else {
            int typeIndex = data.getColumnIndex("transport_type");
            if (typeIndex >= 0) {
                String transportType = data.getString(typeIndex);
                if (MessageUtil.MESSAGE_TYPE_MMS.equals(transportType)) {
                    // A msg_box of 1 counts as received; every other box value is shown as sent by
                    // the local user.
                    boolean isMyPost = (data.getInt(data.getColumnIndex("msg_box")) != 1);
                    int status = data.getInt(data.getColumnIndex("st"));
                    status &= ~4;
                    // Uses the same mask and the same four statuses as setupIndexer, so messages
                    // that were not split show as one text bubble.
                    if (status == 129) {
                        type = (isMyPost ? TYPE_MMS_TEXT_ALT : TYPE_MMS_TEXT);
                    } else if (status == 128 || status == 130 || status == 135) {
                        type = (isMyPost ? TYPE_MMS_TEXT_ALT : TYPE_MMS_TEXT);
                    } else {
                        // Picks the media kind from the slide at this row's offset. Image is
                        // tested before video, audio and text, and a missing slide (a null list or
                        // an offset past its end) falls back to text.
                        long messageId = data.getLong(data.getColumnIndex("_id"));
                        SlideModel slide = getSlide(messageId, mediaOffset);
                        if (slide == null) {
                            type = (isMyPost ? TYPE_MMS_TEXT_ALT : TYPE_MMS_TEXT);
                        } else if (slide.hasImage()) {
                            type = (isMyPost ? TYPE_MMS_IMAGE_ALT : TYPE_MMS_IMAGE);
                        } else if (slide.hasVideo()) {
                            type = (isMyPost ? TYPE_MMS_VIDEO_ALT : TYPE_MMS_VIDEO);
                        } else if (slide.hasAudio()) {
                            type = (isMyPost ? TYPE_MMS_AUDIO_ALT : TYPE_MMS_AUDIO);
                        } else if (slide.hasText()) {
                            type = (isMyPost ? TYPE_MMS_TEXT_ALT : TYPE_MMS_TEXT);
                        } else {
                            type = (isMyPost ? TYPE_MMS_TEXT_ALT : TYPE_MMS_TEXT);
                        }
                    }
                } else {
                    // For SMS rows, type 1 is treated as received and any other value as sent.
                    int folderType = data.getInt(data.getColumnIndex("type"));
                    boolean isMyPost = (folderType != 1);
                    type = (isMyPost ? TYPE_SMS_TEXT_ALT : TYPE_SMS_TEXT);
                }
            } else {
                // Call-log rows: type 1 is incoming, type 2 is outgoing, and any other value is
                // shown as missed.
                int folderType = data.getInt(data.getColumnIndex("type"));

                switch (folderType) {
                    case 1:
                        type = TYPE_CALL_INCOMING;
                        break;
                    case 2:
                        type = TYPE_CALL_OUTGOING;
                        break;
                    default:
                        type = TYPE_CALL_MISSED;
                        break;
                }
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Builds or recycles the view for one row. The view type is computed first, which also
     * positions the cursor. ListView only hands back a convertView created for the same type, so
     * the tag can be cast to the holder class that type uses. Each branch stores the position on
     * the holder before binding, because the bind methods key the post caches by it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_TP_TEXT: {
                BubbleViewHolder holder;
                // First use of this view: inflate it, look up the child views once, and keep them
                // in the holder stored as the view's tag.
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.convo_bubble_tick, parent, false);
                    holder = new BubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.download = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    convertView.setTag(holder);
                } else {
                    holder = (BubbleViewHolder) convertView.getTag();
                }
                holder.position = position;
                // getItem is called again so the cursor and mediaOffset are set for this position
                // right before binding.
                bindView(convertView, mContext, getItem(position));
                break;
            }
            case TYPE_TP_TEXT_ALT: {
                BubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.convo_bubble_tick_alt, parent, false);
                    holder = new BubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.download = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    convertView.setTag(holder);
                } else {
                    holder = (BubbleViewHolder) convertView.getTag();
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            // App image bubbles and received MMS image bubbles share the same image layout and
            // holder setup.
            case TYPE_TP_IMAGE:
                //Fallthrough
            case TYPE_MMS_IMAGE: {
                ImageBubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.convo_bubble_image, parent, false);
                    holder = new ImageBubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.bubble = convertView.findViewById(R.id.bubble);
                    holder.imgPost = (TextPlusNetworkImageView) convertView.findViewById(R.id.imagepost);
                    holder.imgPost.setErrorImageResId(R.drawable.picloading_removed);
                    // The listener reads holder fields only when it fires, so it sees progressBar
                    // even though that field is assigned a few lines below.
                    holder.imgPost.setImageListener(new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley reports a cache miss with an immediate call that carries a
                            // null bitmap. The spinner stays for that call and is hidden once a
                            // bitmap arrives or any later reply comes in.
                            if (response.getBitmap() != null || !isImmediate) {
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });
                    holder.imgPlay = (ImageView) convertView.findViewById(R.id.play);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    convertView.setTag(holder);
                    // Sizing is done once per new view; recycled views keep these layout params.
                    setImageDimensions(holder);
                } else {
                    holder = (ImageBubbleViewHolder) convertView.getTag();
                    // A recycled image view goes back to its loading state and loses the previous
                    // post's click handlers before binding.
                    resetImage(holder);
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            case TYPE_TP_IMAGE_ALT: {
                ImageBubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.convo_bubble_image_alt, parent, false);
                    holder = new ImageBubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.bubble = convertView.findViewById(R.id.bubble);
                    holder.imgPost = (TextPlusNetworkImageView) convertView.findViewById(R.id.imagepost);
                    holder.imgPost.setErrorImageResId(R.drawable.picloading_removed);
                    holder.imgPost.setImageListener(new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null || !isImmediate) {
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });
                    holder.imgPlay = (ImageView) convertView.findViewById(R.id.play);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    convertView.setTag(holder);
                    setImageDimensions(holder);
                } else {
                    holder = (ImageBubbleViewHolder) convertView.getTag();
                    resetImage(holder);
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            // Video bubbles and received MMS audio bubbles reuse the image layout, and the
            // thumbnail area acts as the play target.
            case TYPE_TP_VIDEO:
            case TYPE_MMS_VIDEO:
                //Fallthrough
            case TYPE_MMS_AUDIO: {
                ImageBubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.convo_bubble_image, parent, false);
                    holder = new ImageBubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.bubble = convertView.findViewById(R.id.bubble);
                    holder.imgPost = (TextPlusNetworkImageView) convertView.findViewById(R.id.imagepost);
                    holder.imgPost.setErrorImageResId(R.drawable.picloading_removed);
                    holder.imgPost.setImageListener(new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Here a loaded thumbnail also reveals the play icon, and a failed
                            // load hides it.
                            if (response.getBitmap() != null || !isImmediate) {
                                holder.progressBar.setVisibility(View.GONE);
                                holder.imgPlay.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.imgPlay.setVisibility(View.GONE);
                        }
                    });
                    holder.imgPlay = (ImageView) convertView.findViewById(R.id.play);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    convertView.setTag(holder);
                    setImageDimensions(holder);
                } else {
                    holder = (ImageBubbleViewHolder) convertView.getTag();
                    resetImage(holder);
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            case TYPE_TP_VIDEO_ALT: {
                ImageBubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.convo_bubble_image_alt, parent, false);
                    holder = new ImageBubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.bubble = convertView.findViewById(R.id.bubble);
                    holder.imgPost = (TextPlusNetworkImageView) convertView.findViewById(R.id.imagepost);
                    holder.imgPost.setErrorImageResId(R.drawable.picloading_removed);
                    holder.imgPost.setImageListener(new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null || !isImmediate) {
                                holder.progressBar.setVisibility(View.GONE);
                                holder.imgPlay.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.imgPlay.setVisibility(View.GONE);
                        }
                    });
                    holder.imgPlay = (ImageView) convertView.findViewById(R.id.play);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    convertView.setTag(holder);
                    setImageDimensions(holder);
                } else {
                    holder = (ImageBubbleViewHolder) convertView.getTag();
                    resetImage(holder);
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            // Audio bubbles for the user's own posts.
            case TYPE_TP_AUDIO_ALT: {
                AudioBubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.convo_bubble_audio_alt, parent, false);
                    holder = new AudioBubbleViewHolder();
                    holder.type = type;
                    holder.imageUrl = null;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
                    // The caller's listener is attached once per created player; recycled players
                    // keep it.
                    holder.audioPlayer = (AudioPlayer) convertView.findViewById(R.id.audio_player);
                    holder.audioPlayer.addAudioPlayerListener(mAudioPlayerListener);
                    holder.audioController = (MediaController) convertView.findViewById(R.id.audio_controller);
                    holder.currentTime = (TextView) holder.audioController.findViewById(R.id.time_current);
                    holder.totalTime = (TextView) holder.audioController.findViewById(R.id.time);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    // Each new player is appended to the caller's list.
                    mVoiceNotes.add(holder.audioPlayer);
                    convertView.setTag(holder);
                } else {
                    holder = (AudioBubbleViewHolder) convertView.getTag();
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            case TYPE_TP_AUDIO: {
                AudioBubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.convo_bubble_audio, parent, false);
                    holder = new AudioBubbleViewHolder();
                    holder.type = type;
                    holder.imageUrl = null;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
                    holder.audioPlayer = (AudioPlayer) convertView.findViewById(R.id.audio_player);
                    holder.audioPlayer.addAudioPlayerListener(mAudioPlayerListener);
                    holder.audioController = (MediaController) convertView.findViewById(R.id.audio_controller);
                    holder.currentTime = (TextView) holder.audioController.findViewById(R.id.time_current);
                    holder.totalTime = (TextView) holder.audioController.findViewById(R.id.time);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    // Only this variant sets the stream type when the view is created.
                    // bindAudioView sets it again whenever it loads a new URI, so both variants
                    // end up on the same stream.
                    holder.audioPlayer.setAudioStreamType(VoiceUtils.getWalkieTalkieStream(app));
                    mVoiceNotes.add(holder.audioPlayer);
                    convertView.setTag(holder);
                } else {
                    holder = (AudioBubbleViewHolder) convertView.getTag();
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            // Received SMS and MMS text share the layout used for app text bubbles.
            case TYPE_SMS_TEXT:
                //Fallthrough
            case TYPE_MMS_TEXT: {
                BubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.convo_bubble_tick, parent, false);
                    holder = new BubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.download = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    convertView.setTag(holder);
                } else {
                    holder = (BubbleViewHolder) convertView.getTag();
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            // Sent SMS and MMS text use their own alt layout, which differs from the app post alt
            // layout.
            case TYPE_SMS_TEXT_ALT:
                //Fallthrough
            case TYPE_MMS_TEXT_ALT: {
                BubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.sms_bubble_tick_alt, parent, false);
                    holder = new BubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.download = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    convertView.setTag(holder);
                } else {
                    holder = (BubbleViewHolder) convertView.getTag();
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            // Sent MMS images use their own alt image layout.
            case TYPE_MMS_IMAGE_ALT: {
                ImageBubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.sms_bubble_image_alt, parent, false);
                    holder = new ImageBubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.bubble = convertView.findViewById(R.id.bubble);
                    holder.imgPost = (TextPlusNetworkImageView) convertView.findViewById(R.id.imagepost);
                    holder.imgPost.setErrorImageResId(R.drawable.picloading_removed);
                    holder.imgPost.setImageListener(new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null || !isImmediate) {
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });
                    holder.imgPlay = (ImageView) convertView.findViewById(R.id.play);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    convertView.setTag(holder);
                    setImageDimensions(holder);
                } else {
                    holder = (ImageBubbleViewHolder) convertView.getTag();
                    resetImage(holder);
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            // Sent MMS video and audio share the sent MMS image layout and show the play icon once
            // the thumbnail loads.
            case TYPE_MMS_VIDEO_ALT:
                //Fallthrough
            case TYPE_MMS_AUDIO_ALT: {
                ImageBubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.sms_bubble_image_alt, parent, false);
                    holder = new ImageBubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.bubble = convertView.findViewById(R.id.bubble);
                    holder.imgPost = (TextPlusNetworkImageView) convertView.findViewById(R.id.imagepost);
                    holder.imgPost.setErrorImageResId(R.drawable.picloading_removed);
                    holder.imgPost.setImageListener(new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null || !isImmediate) {
                                holder.progressBar.setVisibility(View.GONE);
                                holder.imgPlay.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.imgPlay.setVisibility(View.GONE);
                        }
                    });
                    holder.imgPlay = (ImageView) convertView.findViewById(R.id.play);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                    holder.date = (TextView) convertView.findViewById(R.id.date);
                    convertView.setTag(holder);
                    setImageDimensions(holder);
                } else {
                    holder = (ImageBubbleViewHolder) convertView.getTag();
                    resetImage(holder);
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            // Incoming and missed calls use the text bubble layout; this holder does not look up a
            // date view.
            case TYPE_CALL_INCOMING:
                //Fallthrough
            case TYPE_CALL_MISSED: {
                BubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.convo_bubble_tick, parent, false);
                    holder = new BubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.download = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    convertView.setTag(holder);
                } else {
                    holder = (BubbleViewHolder) convertView.getTag();
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            // Alert rows use a separate layout and holder, with a title and one line of text.
            case TYPE_ALERT: {
                AlertBubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(
                            R.layout.convo_bubble_alert, parent, false);
                    holder = new AlertBubbleViewHolder();
                    holder.type = type;
                    holder.layout = (FrameLayout) convertView.findViewById(R.id.convo_bubble_layout);
                    holder.title = (TextView) convertView.findViewById(R.id.convo_bubble_alert_title);
                    holder.text = (TextView) convertView.findViewById(R.id.convo_bubble_alert_text);
                    convertView.setTag(holder);
                } else {
                    holder = (AlertBubbleViewHolder) convertView.getTag();
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
            // Any type without its own case, including TYPE_CALL_OUTGOING, gets the app alt text
            // layout and a BubbleViewHolder.
            default: {
                BubbleViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.convo_bubble_tick_alt, parent, false);
                    holder = new BubbleViewHolder();
                    holder.type = type;
                    holder.error = false;
                    holder.download = false;
                    holder.layout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
                    holder.bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    convertView.setTag(holder);
                } else {
                    holder = (BubbleViewHolder) convertView.getTag();
                }
                holder.position = position;
                bindView(convertView, mContext, getItem(position));
                break;
            }
        }
        return convertView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.convo_table_cell, parent, false);
    }

    /**
     * Dispatches on the view type stored in the holder when it was created. That type matches the
     * row's current type because views are only recycled within a type. The cursor must already
     * sit on the row, which getView ensures by passing getItem(position).
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Times the bind and reports the time under the holder type.
        long time1 = DebugOptions.startBenchmark();

        ViewHolder holder = (ViewHolder) view.getTag();
        switch (holder.type) {
            case TYPE_TP_TEXT:
                //Fall through
            case TYPE_TP_TEXT_ALT:
                bindTpTextView((BubbleViewHolder) holder, cursor);
                break;
            case TYPE_TP_IMAGE:
                //Fall through
            case TYPE_TP_IMAGE_ALT:
                bindImageView((ImageBubbleViewHolder) holder, cursor);
                break;
            case TYPE_TP_VIDEO:
                //Fall through
            case TYPE_TP_VIDEO_ALT:
                bindVideoView((ImageBubbleViewHolder) holder, cursor);
                break;
            case TYPE_TP_AUDIO:
                //Fall through
            case TYPE_TP_AUDIO_ALT:
                bindAudioView((AudioBubbleViewHolder) holder, cursor);
                break;
            case TYPE_SMS_TEXT:
                //Fall through
            case TYPE_SMS_TEXT_ALT:
                bindSmsView((BubbleViewHolder) holder, cursor);
                break;
            case TYPE_MMS_TEXT:
                //Fall through
            case TYPE_MMS_TEXT_ALT:
                bindMmsTextView((BubbleViewHolder) holder, cursor);
                break;
            case TYPE_MMS_IMAGE:
                //Fall through
            case TYPE_MMS_IMAGE_ALT:
                //Fall through
            case TYPE_MMS_VIDEO:
                //Fall through
            case TYPE_MMS_VIDEO_ALT:
                //Fall through
            case TYPE_MMS_AUDIO:
                //Fall through
            case TYPE_MMS_AUDIO_ALT:
                bindMmsMediaView((ImageBubbleViewHolder) holder, cursor);
                break;
            case TYPE_CALL_INCOMING:
                //Fall through
            case TYPE_CALL_OUTGOING:
                //Fall through
            case TYPE_CALL_MISSED:
                bindCallLogView((BubbleViewHolder) holder, cursor);
                break;
            case TYPE_ALERT:
                bindAlertView((AlertBubbleViewHolder) holder, cursor);
                break;
        }

        DebugOptions.endBenchmark(time1, "BubbleAdapter bindView type: " + holder.type);
    }

    /**
     * On the first request for a position, parses the post at the cursor's current row and caches
     * it under that list position; on a cache hit the cursor is not read at all. The cache is
     * emptied whenever the index is rebuilt.
     */
    public Post getPost(int position, Cursor cursor) {
        Post post = postIndex.get(position);
        if (post == null) {
            post = Post.fromCursor(app, phoneNumberUtil, cursor);
            postIndex.put(position, post);
        }
        return post;
    }

    /**
     * Chooses the parser from the type string: SMS, MMS, or a generic one for anything else. The
     * MMS and generic paths receive this adapter and the current mediaOffset, so this must run
     * right after getItem for the same position. The result is cached under the list position.
     */
    public SMSPost getSmsPost(int position, Cursor cursor, String type) {
        SMSPost post = smsPostIndex.get(position);
        if (post == null) {
            if (MessageUtil.MESSAGE_TYPE_SMS.equals(type)) {
                post = SMSPost.smsFromCursor(app, cursor);
            } else if (MessageUtil.MESSAGE_TYPE_MMS.equals(type)) {
                post = SMSPost.mmsFromCursor(app, cursor, this, mmsAddress, mediaOffset);
            } else {
                post = SMSPost.fromCursor(app, cursor, this, mmsAddress, mediaOffset);
            }
            smsPostIndex.put(position, post);
        }
        return post;
    }

    /**
     * Returns the slide at the given index of the flattened list, or null when the list cannot be
     * loaded or the index is past its end.
     */
    public SlideModel getSlide(long messageId, int slide) {
        List<SlideModel> slides = getSlides(messageId);
        return slides != null && slide < slides.size() ? slides.get(slide) : null;
    }

    /**
     * Asked on every text and audio bind; a blocked sender's text is replaced and their audio link
     * is dropped.
     */
    public boolean getBlocked(String memberId) {
        return app.getTextPlusAPI().isMemberBlocked(memberId);
    }

    /**
     * Loads an MMS from the content provider and flattens it so that each media part is its own
     * slide, then caches the result by message id. Example: a message whose first slide has an
     * image and text and whose second slide has audio yields three entries (image, text, audio),
     * and setupIndexer then gives it two extra rows.
     */
    public List<SlideModel> getSlides(long messageId) {
        List<SlideModel> slides = slideIndex.get(messageId);
        if (slides == null) {
            try {
                slides = new ArrayList<SlideModel>();
                Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
                PduPersister persister = PduPersister.getPduPersister(mContext);
                GenericPdu pdu = persister.load(uri);
                if (pdu instanceof MultimediaMessagePdu) {
                    MultimediaMessagePdu msg = (MultimediaMessagePdu) pdu;
                    SlideshowModel slideshow = SlideshowModel.createFromPduBody(mContext, msg.getBody());
                    int count = slideshow.size();
                    // Within one slide the parts are added in a fixed order (image, video, audio,
                    // text), whatever their order in the message.
                    for (int i = 0; i < count; i++) {
                        SlideModel slide = slideshow.get(i);
                        if (slide.hasImage()) {
                            ArrayList<MediaModel> medias = new ArrayList<MediaModel>();
                            medias.add(slide.getImage());
                            // Each part is wrapped in a new single-media SlideModel with the fixed
                            // value 5000.
                            slides.add(new SlideModel(5000, medias));
                        }
                        if (slide.hasVideo()) {
                            ArrayList<MediaModel> medias = new ArrayList<MediaModel>();
                            medias.add(slide.getVideo());
                            slides.add(new SlideModel(5000, medias));
                        }
                        if (slide.hasAudio()) {
                            ArrayList<MediaModel> medias = new ArrayList<MediaModel>();
                            medias.add(slide.getAudio());
                            slides.add(new SlideModel(5000, medias));
                        }
                        if (slide.hasText()) {
                            ArrayList<MediaModel> medias = new ArrayList<MediaModel>();
                            medias.add(slide.getText());
                            slides.add(new SlideModel(5000, medias));
                        }
                    }
                } else {
                    // A PDU that is not multimedia gives null and is not cached, so it is loaded
                    // again on the next request.
                    return null;
                }
                slideIndex.put(messageId, slides);
            } catch (MmsException e) {
                e.printStackTrace();
            }
        }
        return slides;
    }

    /**
     * Binds a text bubble for an app post. The sender's name and avatar come from the contacts
     * store, falling back to the member's display handle, and any media link is cut out of the
     * message so only the surrounding text is shown.
     */
    private void bindTpTextView(BubbleViewHolder holder, Cursor cursor) {
        final Post post = getPost(holder.position, cursor);
        // Marks which post this holder now shows. The contact callback compares against it, so a
        // late answer for a row that has since been recycled is ignored.
        holder.tag = post;
        LorlavelMember member = new LorlavelMember(post.getMemberId());
        member.setUsername(post.getFromUsername());
        member.setNickname(post.getFromNickname());
        member.setPhone(post.getFromPhoneNumber());
        member.setAvatarURL(post.getAvatarURL());
        // The returned contact is applied at once; the callback applies the same update if an
        // answer comes later.
        Contacts.Contact contact = app.getContacts().getContact(member, new TextPlusAPI.DataCallback<Contacts.Contact>() {
            @Override
            public void callback(Contacts.Contact data) {
                if (post.equals(holder.tag)) {
                    if (data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.name.setText(data.name);
                        holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, data.memberId, data.id, data.avatarUrl, false)), app.getImageLoader());
                    }
                }
            }
        });
        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            holder.name.setText(contact.name);
            holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, contact.memberId, contact.id, contact.avatarUrl, false)), app.getImageLoader());
        } else {
            // Without a contact, the handle built from the post's own fields is shown, and a null
            // URL leaves the placeholder avatar.
            holder.name.setText(member.getListDisplayHandle(app, false));
            holder.avatar.setImageUrl(null, app.getImageLoader());
        }
        // The avatar carries the post so the shared click listener knows whose avatar was tapped.
        holder.avatar.setTag(post);
        holder.avatar.setOnClickListener(mOnClickListener);

        String text = post.getMessage();
        // Only posts with a media type have a link to strip; on the extra row of a split post,
        // this leaves just the caption.
        if (!Objects.isNullOrEmpty(post.getMediaType())) {
            // The label in front of a picture link is removed first, so the link position is
            // measured in the text without it.
            if (text.startsWith("Picture message link:\n")) {
                text = text.replaceAll("Picture message link:\n", "");
            }
            int start = Post.getMediaPos(text, app.getPictureMessageURL(), false);
            // When no link is found, the link is treated as starting at 0.
            if (start < 0) { start = 0; }
            int end = Post.getMediaSpace(text, start);
            // A positive end marks where the link ends. A link after other text is removed whether
            // or not it has an end, but a link at the start is removed only when end is positive,
            // so text that is nothing but a link stays as it is.
            if (start > 0) {
                String media;
                if (end > 0) {
                    media = text.substring(start, end);
                } else {
                    media = text.substring(start);
                }
                text = text.replace(media, "").trim();
            } else if (end > 0) {
                String media = text.substring(start, end);
                text = text.replace(media, "").trim();
            }
        }
        // Auto-linking is turned off so that links come only from the explicit Linkify passes
        // below, which run once per bind.
        holder.text.setAutoLinkMask(0);
        holder.text.setText(getBlocked(post.getMemberId()) ? BaseConvoPostsFragment.BLOCKED_STRING : text);
        Linkify.addLinks(holder.text, Linkify.ALL);
        // Also turns words in the tp scheme, written in either case and followed by letters,
        // digits or slashes, into links.
        Pattern wikiWordMatcher = Pattern.compile("\\b[Tt][Pp]://[A-Za-z0-9/]+");
        String wikiViewURL = "tp://";
        // The filter hands back the whole matched text, so the link target is exactly what was
        // matched.
        Linkify.addLinks(holder.text, wikiWordMatcher, wikiViewURL, null, new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                url = match.group();
                return url;
            }
        });
        // Every message bubble shows the post timestamp in TimeInterval's full format.
        holder.date.setText(new TimeInterval(post.getTimestamp()).toFullFormat());
    }

    /**
     * Sets the preview area to the app's preview width at a 4:3 aspect ratio; a size of 320 gives
     * a 320 by 240 box. Integer division rounds the height down.
     */
    private void setImageDimensions(ImageBubbleViewHolder holder) {
        int size = Post.getImagePreviewSize(app);
        int width = size;
        int height = width * 3 / 4;
        ViewGroup.LayoutParams layoutParams = holder.imgPost.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
    }

    /**
     * Puts a recycled image bubble back into its loading look: empty background, spinner shown,
     * play icon hidden and no click handlers, so nothing from the earlier post carries over to the
     * new one.
     */
    private void resetImage(ImageBubbleViewHolder holder) {
        holder.imgPost.setBackgroundResource(R.drawable.pic_empty);
        holder.imgPost.setOnClickListener(null);
        holder.imgPost.setOnLongClickListener(null);
        holder.imgPlay.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Binds an app image bubble. It does the reverse of the text bubble's stripping: only the link
     * is kept, and it becomes the image URI.
     */
    private void bindImageView(ImageBubbleViewHolder holder, Cursor cursor) {
        final Post post = getPost(holder.position, cursor);
        holder.tag = post;
        LorlavelMember member = new LorlavelMember(post.getMemberId());
        member.setUsername(post.getFromUsername());
        member.setNickname(post.getFromNickname());
        member.setPhone(post.getFromPhoneNumber());
        member.setAvatarURL(post.getAvatarURL());
        Contacts.Contact contact = app.getContacts().getContact(member, new TextPlusAPI.DataCallback<Contacts.Contact>() {
            @Override
            public void callback(Contacts.Contact data) {
                if (post.equals(holder.tag)) {
                    if (data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.name.setText(data.name);
                        holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, data.memberId, data.id, data.avatarUrl, false)), app.getImageLoader());
                    }
                }
            }
        });
        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            holder.name.setText(contact.name);
            holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, contact.memberId, contact.id, contact.avatarUrl, false)), app.getImageLoader());
        } else {
            holder.name.setText(member.getListDisplayHandle(app, false));
            holder.avatar.setImageUrl(null, app.getImageLoader());
        }
        holder.avatar.setTag(post);
        holder.avatar.setOnClickListener(mOnClickListener);

        String text = post.getMessage();
        if (text.startsWith("Picture message link:\n")) {
            text = text.replaceAll("Picture message link:\n", "");
        }
        int start = Post.getMediaPos(text, app.getPictureMessageURL(), false);
        if (start < 0) { start = 0; }
        int end = Post.getMediaSpace(text, start);
        // Cuts the link out of the text, from its start to end when end is positive and to the end
        // of the text otherwise. When the link starts at 0 and end is not positive, the whole text
        // is used.
        if (start > 0) {
            if (end > 0) {
                text = text.substring(start, end);
            } else {
                text = text.substring(start);
            }
        } else {
            if (end > 0) {
                text = text.substring(start, end);
            }
        }
        // The extracted link and the sender id are passed to TextPlusRequest to build the image
        // URI, which is loaded through the app's image loader.
        Uri imageUri = TextPlusRequest.getImageUri(app, post.getMemberId(), text, false);

        holder.imgPost.setImageUrl(Objects.toString(imageUri), app.getImageLoader());
        holder.imgPost.setTag(post);
        holder.imgPost.setOnClickListener(mOnClickListener);
        // Long-press is attached only to posts from others; on recycled views resetImage has
        // already cleared it.
        if (!post.isMyPost()) {
            holder.imgPost.setOnLongClickListener(mOnLongClickListener);
        }
        holder.date.setText(new TimeInterval(post.getTimestamp()).toFullFormat());
    }

    /**
     * Binds an app voice note bubble: it extracts the audio link the same way the image bubble
     * does, turns it into a playable URI, and reloads the player only when that URI changes.
     */
    private void bindAudioView(AudioBubbleViewHolder holder, Cursor cursor) {
        final Post post = getPost(holder.position, cursor);
        holder.tag = post;
        LorlavelMember member = new LorlavelMember(post.getMemberId());
        member.setUsername(post.getFromUsername());
        member.setNickname(post.getFromNickname());
        member.setPhone(post.getFromPhoneNumber());
        member.setAvatarURL(post.getAvatarURL());
        Contacts.Contact contact = app.getContacts().getContact(member, new TextPlusAPI.DataCallback<Contacts.Contact>() {
            @Override
            public void callback(Contacts.Contact data) {
                if (post.equals(holder.tag)) {
                    if (data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.name.setText(data.name);
                        holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, data.memberId, data.id, data.avatarUrl, false)), app.getImageLoader());
                    }
                }
            }
        });
        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            holder.name.setText(contact.name);
            holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, contact.memberId, contact.id, contact.avatarUrl, false)), app.getImageLoader());
        } else {
            holder.name.setText(member.getListDisplayHandle(app, false));
            holder.avatar.setImageUrl(null, app.getImageLoader());
        }
        holder.avatar.setTag(post);
        holder.avatar.setOnClickListener(mOnClickListener);

        String text = post.getMessage();
        if (text.startsWith("Picture message link:\n")) {
            text = text.replaceAll("Picture message link:\n", "");
        }
        int start = Post.getMediaPos(text, app.getPictureMessageURL(), false);
        if (start < 0) { start = 0; }
        int end = Post.getMediaSpace(text, start);
        if (start > 0) {
            if (end > 0) {
                text = text.substring(start, end);
            } else {
                text = text.substring(start);
            }
        } else {
            if (end > 0) {
                text = text.substring(start, end);
            }
        }
        // A blocked sender's audio is dropped: imageUrl then stays null and the URI becomes
        // Uri.EMPTY.
        holder.imageUrl = getBlocked(post.getMemberId()) ? null : text;

        Uri audioUri = holder.imageUrl == null ? Uri.EMPTY : Uri.parse(holder.imageUrl);
        // Links that are not content URIs become an http URI with the user's token, the device id,
        // and the URI-encoded device name and manufacturer as query parameters.
        if (holder.imageUrl != null && !holder.imageUrl.startsWith("content://")) {
            audioUri = Uri.parse(String.format("http://%1$s?token=%2$s&udid=%3$s&dev=%4$s&mfg=%5$s", holder.imageUrl, app.getUserPrefs().getToken(), app.getUserPrefs().getDeviceId(), Uri.encode(app.getUserPrefs().getDeviceName()), Uri.encode(app.getManufacturer())));
        }
        // Skipping equal URIs leaves a recycled player that already holds this note in its current
        // playback state, instead of seeking it back to 0.
        if (!audioUri.equals(holder.audioPlayer.getAudioUri())) {
            holder.audioPlayer.setMediaController(holder.audioController);
            holder.audioPlayer.setAudioUri(audioUri);
            holder.audioPlayer.setAudioStreamType(VoiceUtils.getWalkieTalkieStream(app));
            holder.audioPlayer.seekTo(0);
            holder.audioController.setMediaPlayer(holder.audioPlayer);
            holder.audioController.setProgress();
            // Starts the requested voice note once, matched by a substring of the URI, then clears
            // the request.
            if (voiceNoteToPlay != null && audioUri.toString().contains(voiceNoteToPlay)) {
                holder.audioPlayer.start();
                voiceNoteToPlay = null;
            }
        }
        // The time labels use one fixed color for the user's own notes and another for everyone
        // else's.
        if (post.isMyPost()) {
            holder.currentTime.setTextColor(0xFF666F41);
            holder.totalTime.setTextColor(0xFF666F41);
        } else {
            holder.currentTime.setTextColor(0x80000000);
            holder.totalTime.setTextColor(0x80000000);
        }
        holder.date.setText(new TimeInterval(post.getTimestamp()).toFullFormat());
    }

    /**
     * Binds an app video bubble from the post's thumbnail URL; the play icon carries the post as
     * its tag for the click listener.
     */
    private void bindVideoView(ImageBubbleViewHolder holder, Cursor cursor) {
        final Post post = getPost(holder.position, cursor);
        holder.tag = post;
        LorlavelMember member = new LorlavelMember(post.getMemberId());
        member.setUsername(post.getFromUsername());
        member.setNickname(post.getFromNickname());
        member.setPhone(post.getFromPhoneNumber());
        member.setAvatarURL(post.getAvatarURL());
        Contacts.Contact contact = app.getContacts().getContact(member, new TextPlusAPI.DataCallback<Contacts.Contact>() {
            @Override
            public void callback(Contacts.Contact data) {
                if (post.equals(holder.tag)) {
                    if (data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.name.setText(data.name);
                        holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, data.memberId, data.id, data.avatarUrl, false)), app.getImageLoader());
                    }
                }
            }
        });
        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            holder.name.setText(contact.name);
            holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, contact.memberId, contact.id, contact.avatarUrl, false)), app.getImageLoader());
        } else {
            holder.name.setText(member.getListDisplayHandle(app, false));
            holder.avatar.setImageUrl(null, app.getImageLoader());
        }
        holder.avatar.setTag(post);
        holder.avatar.setOnClickListener(mOnClickListener);

        String imageUrl = post.getThumbnailUrl();
        Uri imageUri = TextPlusRequest.getThumbnailUri(app, post.getMemberId(), imageUrl);
        holder.imgPost.setImageUrl(Objects.toString(imageUri), app.getImageLoader());

        holder.imgPost.setTag(post);
        holder.imgPost.setOnClickListener(mOnClickListener);
        if (!post.isMyPost()) {
            holder.imgPost.setOnLongClickListener(mOnLongClickListener);
        }
        holder.imgPlay.setTag(post);
        holder.date.setText(new TimeInterval(post.getTimestamp()).toFullFormat());
    }

    /**
     * Binds an SMS bubble: the sender comes from the self contact or an address lookup, the text
     * is linked, and an error icon is toggled by the message folder.
     */
    public void bindSmsView(BubbleViewHolder holder, Cursor cursor) {
        final SMSPost post = getSmsPost(holder.position, cursor, MessageUtil.MESSAGE_TYPE_SMS);
        holder.tag = post;
        // Only folder type 5 sets the error state.
        boolean error = (post.getFolderType() == 5L);
        // For the user's own messages the self contact is used directly, with no lookup or
        // callback.
        SMSContacts.SMSContact contact = (post.isSelfPost()
                ? app.getSMSContacts().getSelf()
                : app.getSMSContacts().getSMSContactForPhoneOrEmail(post.getAddress(), new TextPlusAPI.DataCallback<SMSContacts.SMSContact>() {
            @Override
            public void callback(SMSContacts.SMSContact data) {
                if (post.equals(holder.tag)) {
                    if (data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.name.setText(data.getName());
                        // A late contact answer replaces the avatar's tag with the contact, while
                        // the immediate path below tags the avatar with the post.
                        holder.avatar.setTag(data);
                        holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, null, data.getId(), data.getAvatarURL(), false)), app.getImageLoader());
                    }
                }
            }
        }));
        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            holder.name.setText(contact.getName());
            holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, null, contact.getId(), contact.getAvatarURL(), false)), app.getImageLoader());
        } else {
            // Senders with no contact are shown by their raw address.
            holder.name.setText(post.getAddress());
            holder.avatar.setImageUrl(null, app.getImageLoader());
        }
        holder.avatar.setTag(post);
        holder.avatar.setOnClickListener(mOnClickListener);

        holder.text.setAutoLinkMask(0);
        holder.text.setText(post.getText());
        Linkify.addLinks(holder.text, Linkify.ALL);
        Pattern wikiWordMatcher = Pattern.compile("\\b[Tt][Pp]://[A-Za-z0-9/]+");
        String wikiViewURL = "tp://";
        Linkify.addLinks(holder.text, wikiWordMatcher, wikiViewURL, null, new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                url = match.group();
                return url;
            }
        });
        // The bubble carries the shared cursor itself as its tag, not a copy of the row.
        holder.bubble.setTag(cursor);
        // holder.error records whether an error icon sits at index 0 of the layout. The icon is
        // added or removed only when the state changes, so a recycled view never gets a second
        // icon.
        if (holder.error && !error) {
            holder.error = false;
            holder.layout.removeViewAt(0);
        } else if (!holder.error && error) {
            holder.error = true;
            ImageView errorIcon = new ImageView(app);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, (int) (5 * app.getUIScale()), 0);
            errorIcon.setImageResource(R.drawable.msg_error_icon);
            errorIcon.setAdjustViewBounds(true);
            errorIcon.setLayoutParams(layoutParams);
            errorIcon.setTag(post);
            errorIcon.setOnClickListener(mOnClickListener);
            holder.layout.addView(errorIcon, 0);
        }
        holder.date.setText(new TimeInterval(post.getTimestamp()).toFullFormat());
    }

    /**
     * Binds an MMS text bubble. It also handles messages not yet downloaded, showing a download
     * button in place of the text.
     */
    public void bindMmsTextView(BubbleViewHolder holder, Cursor cursor) {
        final SMSPost post = getSmsPost(holder.position, cursor, MessageUtil.MESSAGE_TYPE_MMS);
        holder.tag = post;
        boolean error = (post.getFolderType() == 5L);
        // True when the post's type equals SmsTransaction.MESSAGE_TYPE_MMS_NOT_DOWNLOADED.
        boolean download = (post.getType() == SmsTransaction.MESSAGE_TYPE_MMS_NOT_DOWNLOADED);
        SMSContacts.SMSContact contact = (post.isSelfPost()
                ? app.getSMSContacts().getSelf()
                : app.getSMSContacts().getSMSContactForPhoneOrEmail(post.getAddress(), new TextPlusAPI.DataCallback<SMSContacts.SMSContact>() {
            @Override
            public void callback(SMSContacts.SMSContact data) {
                if (post.equals(holder.tag)) {
                    if (data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.name.setText(data.getName());
                        holder.avatar.setTag(data);
                        holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, null, data.getId(), data.getAvatarURL(), false)), app.getImageLoader());
                    }
                }
            }
        }));
        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            holder.name.setText(contact.getName());
            holder.avatar.setImageUrl(Objects.toString(
                    BaseContacts.getContactImageUri(app, null, contact.getId(), contact.getAvatarURL(), false)), app.getImageLoader());
        } else {
            holder.name.setText(post.getAddress());
            holder.avatar.setImageUrl(null, app.getImageLoader());
        }
        holder.avatar.setTag(post);
        holder.avatar.setOnClickListener(mOnClickListener);

        holder.text.setAutoLinkMask(0);
        holder.text.setText(post.getText());
        Linkify.addLinks(holder.text, Linkify.ALL);
        Pattern wikiWordMatcher = Pattern.compile("\\b[Tt][Pp]://[A-Za-z0-9/]+");
        String wikiViewURL = "tp://";
        Linkify.addLinks(holder.text, wikiWordMatcher, wikiViewURL, null, new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                url = match.group();
                return url;
            }
        });
        holder.bubble.setTag(cursor);

        // holder.download records whether the download button is the bubble's last child. This
        // branch removes the button and restores the text and a bubble weight of 1.
        if (holder.download && !download) {
            holder.text.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams) holder.bubble.getLayoutParams();
            bubbleParams.weight = 1;
            holder.bubble.setLayoutParams(bubbleParams);
            holder.bubble.removeViewAt(holder.bubble.getChildCount() - 1);
            holder.download = false;
        } else if (!holder.download && download) {
            holder.text.setVisibility(View.GONE);
            Button downloadButton = new Button(app);
            downloadButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            downloadButton.setText(R.string.sms_download_mms);
            LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams) holder.bubble.getLayoutParams();
            bubbleParams.weight = 0;
            holder.bubble.setLayoutParams(bubbleParams);
            holder.bubble.addView(downloadButton);
            holder.download = true;
            // A tap shows the downloading label, disables the button so it cannot be tapped again,
            // and asks MmsUtil to download the message by its id.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof Button) {
                        Button button = (Button) v;
                        button.setText(R.string.sms_downloading_mms);
                        button.setEnabled(false);
                        MmsUtil.downloadMMS(app, post.getMessageId());
                    }
                }
            });
        } else if (holder.download && download) {
            View downloadButton = holder.bubble.getChildAt(holder.bubble.getChildCount() - 1);
            if (downloadButton instanceof Button) {
                Button button = (Button) downloadButton;
                button.setText(R.string.sms_download_mms);
                button.setEnabled(true);
            }
        }

        // The same error icon toggle as in bindSmsView.
        if (holder.error && !error) {
            holder.error = false;
            holder.layout.removeViewAt(0);
        } else if (!holder.error && error) {
            holder.error = true;
            ImageView errorIcon = new ImageView(app);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, (int) (5 * app.getUIScale()), 0);
            errorIcon.setImageResource(R.drawable.msg_error_icon);
            errorIcon.setAdjustViewBounds(true);
            errorIcon.setLayoutParams(layoutParams);
            errorIcon.setTag(post);
            errorIcon.setOnClickListener(mOnClickListener);
            holder.layout.addView(errorIcon, 0);
        }
        holder.date.setText(new TimeInterval(post.getTimestamp()).toFullFormat());
    }

    /**
     * Binds one slide row of an MMS. The post is built with this row's mediaOffset, and its media
     * type picks the display: a thumbnail for video, only a play icon for audio, and an image
     * otherwise.
     */
    private void bindMmsMediaView(ImageBubbleViewHolder holder, Cursor cursor) {
        final SMSPost post = getSmsPost(holder.position, cursor, MessageUtil.MESSAGE_TYPE_MMS);
        holder.tag = post;
        boolean error = (post.getFolderType() == 5L);
        SMSContacts.SMSContact contact = (post.isSelfPost()
                ? app.getSMSContacts().getSelf()
                : app.getSMSContacts().getSMSContactForPhoneOrEmail(post.getAddress(), new TextPlusAPI.DataCallback<SMSContacts.SMSContact>() {
            @Override
            public void callback(SMSContacts.SMSContact data) {
                if (post.equals(holder.tag)) {
                    if (data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.name.setText(data.getName());
                        holder.avatar.setTag(data);
                        holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, null, data.getId(), data.getAvatarURL(), false)), app.getImageLoader());
                    }
                }
            }
        }));
        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            holder.name.setText(contact.getName());
            holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, null, contact.getId(), contact.getAvatarURL(), false)), app.getImageLoader());
        } else {
            holder.name.setText(post.getAddress());
            holder.avatar.setImageUrl(null, app.getImageLoader());
        }
        holder.avatar.setTag(post);
        holder.avatar.setOnClickListener(mOnClickListener);

        holder.bubble.setTag(cursor);

        if (holder.error && !error) {
            holder.error = false;
            holder.layout.removeViewAt(0);
        } else if (!holder.error && error) {
            holder.error = true;
            ImageView errorIcon = new ImageView(app);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, (int) (5 * app.getUIScale()), 0);
            errorIcon.setImageResource(R.drawable.msg_error_icon);
            errorIcon.setAdjustViewBounds(true);
            errorIcon.setLayoutParams(layoutParams);
            errorIcon.setTag(post);
            errorIcon.setOnClickListener(mOnClickListener);
            holder.layout.addView(errorIcon, 0);
        }

        // For video, the post text is passed to TextPlusRequest as the thumbnail source, with no
        // member id.
        if ("v".equals(post.getMediaType())) {
            String imageUrl = post.getText();
            Uri imageUri = TextPlusRequest.getThumbnailUri(app, null, imageUrl);
            holder.imgPost.setImageUrl(Objects.toString(imageUri), app.getImageLoader());

            holder.imgPost.setTag(post);
            holder.imgPost.setOnClickListener(mOnClickListener);
            holder.imgPlay.setTag(post);
        } else if ("a".equals(post.getMediaType())) {
            holder.imgPost.setImageBitmap(null);
            holder.imgPost.setOnClickListener(mOnClickListener);
            holder.imgPost.setTag(post);
            holder.progressBar.setVisibility(View.GONE);
            holder.imgPlay.setVisibility(View.VISIBLE);
            holder.imgPlay.setOnClickListener(mOnClickListener);
            holder.imgPlay.setTag(post);
        } else {
            String imageUrl = post.getText();
            Uri imageUri = TextPlusRequest.getImageUri(app, null, imageUrl, false);
            holder.imgPost.setImageUrl(Objects.toString(imageUri), app.getImageLoader());
            holder.imgPost.setTag(post);
            holder.imgPost.setOnClickListener(mOnClickListener);
        }
        holder.date.setText(new TimeInterval(post.getTimestamp()).toFullFormat());
    }

    /**
     * Binds a call-log row by showing the number column as the name; the text view gets the same
     * link passes as the message bubbles.
     */
    public void bindCallLogView(BubbleViewHolder holder, Cursor cursor) {
        String phone = cursor.getString(cursor.getColumnIndex("number"));
        holder.text.setAutoLinkMask(0);
        Linkify.addLinks(holder.text, Linkify.ALL);
        Pattern wikiWordMatcher = Pattern.compile("\\b[Tt][Pp]://[A-Za-z0-9/]+");
        String wikiViewURL = "tp://";
        Linkify.addLinks(holder.text, wikiWordMatcher, wikiViewURL, null, new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                url = match.group();
                return url;
            }
        });
        holder.name.setText(phone);
        holder.name.setText(phone);
    }

    /**
     * Builds an alert's title from the post message, replacing the recipient's phone number in
     * every written form with the name the contacts store gives it, and shows the inviter as a
     * second line.
     */
    private void bindAlertView(AlertBubbleViewHolder holder, Cursor cursor) {
        final Post post = getPost(holder.position, cursor);

        String text = post.getMessage();
        if (text != null) {
            Phonenumber.PhoneNumber phone = post.getToPhoneNumber();
            if (phone != null) {
                // The number formatted for the address book country code saved in user prefs; this
                // is also the text handed to the contacts store.
                String phone1 = PhoneUtils.formatPhoneNumber(phoneNumberUtil, phone, app.getUserPrefs().getServerAddressBookCountryCode());
                String displayHandle = app.getContacts().formatListOfHandles(phone1, null);
                String phone2 = PhoneUtils.getNationalNumber(phoneNumberUtil, phone);
                // Replacements run from the widest form to the bare number: first a space and
                // parentheses, then parentheses, then the number alone. They run first for the
                // national form and then for the formatted one, so the wider forms are replaced
                // before the bare number could split them.
                text = text.replace(" (" + phone2 + ")", displayHandle);
                text = text.replace("(" + phone2 + ")", displayHandle).replace(phone2, displayHandle);
                phone2 = phone1;
                text = text.replace(" (" + phone2 + ")", displayHandle);
                text = text.replace("(" + phone2 + ")", displayHandle).replace(phone2, displayHandle).trim();

                // A message that starts with has left after the replacements and the trim gets the
                // handle in front, so a text of exactly has left becomes the handle followed by
                // has left.
                if (text.startsWith("has left")) {
                    text = displayHandle + " " + text;
                }
            }
        }
        setAlertText(holder.title, text);
        // The second line always names the post's sender as the inviter.
        setAlertText(holder.text, String.format("(invited by %1$s)", post.getFromDisplayHandle(app, false, false)));
    }

    /**
     * Hides the field for null or empty text and shows it otherwise, so an alert without text
     * takes no space.
     */
    private void setAlertText(TextView textField, String text) {
        if (Objects.isNullOrEmpty(text)) {
            textField.setVisibility(View.GONE);
        } else {
            textField.setVisibility(View.VISIBLE);
            textField.setText(text);
        }
    }

    /**
     * Base for all holders. It keeps the view type fixed at creation, which bindView uses to pick
     * the bind method, and the list position of the last bind, which is the cache key for posts.
     */
    static abstract class ViewHolder {
        int type;
        int position;
    }

    /**
     * Holder for text bubbles of every kind: app posts, SMS, MMS text and call-log rows.
     */
    static class BubbleViewHolder extends ViewHolder {
        TextView name;
        TextView text;
        TextView date;
        LinearLayout bubble;
        LinearLayout layout;
        NetworkImageView avatar;
        /**
         * True while an error icon is inserted at index 0 of layout.
         */
        boolean error;
        /**
         * True while a download button is the last child of bubble.
         */
        boolean download;
        /**
         * The post most recently bound; async contact callbacks compare against it.
         */
        Object tag;
    }

    /**
     * Holder for image, video and media MMS bubbles; the image listener and resetImage toggle
     * imgPlay and progressBar.
     */
    static class ImageBubbleViewHolder extends ViewHolder {
        TextView name;
        TextPlusNetworkImageView imgPost;
        NetworkImageView avatar;
        TextView date;
        LinearLayout layout;
        View bubble;
        ImageView imgPlay;
        ProgressBar progressBar;
        boolean error;
        Object tag;
    }

    /**
     * Holder for app voice note bubbles; the player and its controller stay paired for the life of
     * the view.
     */
    static class AudioBubbleViewHolder extends ViewHolder {
        TextView name;
        AudioPlayer audioPlayer;
        MediaController audioController;
        TextView currentTime;
        TextView totalTime;
        TextView date;
        LinearLayout bubble;
        LinearLayout layout;
        NetworkImageView avatar;
        Object tag;
        /**
         * The extracted audio link of the bound post, or null when the sender is blocked.
         */
        String imageUrl;
    }

    /**
     * Holder for alert rows: title shows the rewritten message and text shows the inviter line.
     */
    static class AlertBubbleViewHolder extends ViewHolder {
        TextView title;
        TextView text;
        FrameLayout layout;
    }
}
