/*
 * Turns a Cursor into list rows of four kinds: SMS threads, conversations, call log entries and
 * voicemails. getItemViewType picks the kind for each row from the columns the cursor has. getView
 * inflates a layout for that kind and attaches a holder, then bindView hands off to a bind method
 * that fills in the name, message, avatar, badge and attachment icon. Contact names, handles and
 * unread counts are also fetched asynchronously, and each callback writes to the view only while
 * holder.tag still matches its row. Three small access-ordered caches are cleared whenever the
 * cursor is swapped or the data changes, and swapCursor keeps the ListView's checked row in line
 * with the stored selection id and source Uri.
 */
package com.lorlavel.tplib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.Contacts;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.Group;
import com.lorlavel.tplib.model.Post;
import com.lorlavel.tplib.model.SMSGroup;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.smslib.util.SmsRecipientCache;
import com.lorlavel.tplib.util.DebugOptions;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.util.voice.CallLogUtils;
import com.lorlavel.tplib.util.voice.VoiceUtils;
import com.lorlavel.tplib.view.convo.BaseConvoListFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the support CursorAdapter but overrides getView so it can choose among three layouts
 * itself; newView only supplies the layout shared by SMS and conversation rows.
 */
public class TableAdapter extends CursorAdapter {

    /**
     * View type ids returned by getItemViewType; they must stay within 0 to TYPE_MAX_COUNT - 1
     * because the ListView keeps its recycled views in bins indexed by these values.
     */
    private static final int TYPE_SMS = 0;
    private static final int TYPE_CONVO = 1;
    private static final int TYPE_CALL = 2;
    private static final int TYPE_VOICEMAIL = 3;
    /**
     * Derived from the last id, so a type added after TYPE_VOICEMAIL must also move this count or
     * getViewTypeCount will be too small.
     */
    private static final int TYPE_MAX_COUNT = TYPE_VOICEMAIL + 1;
    /**
     * Adapter position of the selected row, not counting list headers; the header count is added
     * back whenever the ListView is called.
     */
    private int selectionPosition = 0;
    /**
     * Key built by getSelectionId for the selected row: the row key followed by the text of
     * selectedUri, or "null" when that Uri is unset, e.g. "42null" for thread 42 before any Uri is
     * known. An empty string means nothing has been selected yet.
     */
    private String selectionId = "";
    /**
     * Uri of the data set that was current when the selection was last made; the two-argument
     * swapCursor compares the incoming Uri with it to tell whether the list now shows a different
     * kind of data.
     */
    private Uri selectedUri;
    /**
     * Uri from the most recent two-argument swapCursor; setSelected copies it into selectedUri.
     */
    private Uri currentUri;

    /**
     * Display category of a conversation row, set in bindConvoView from the group's type and its
     * member and pending counts.
     */
    enum ConvoType {
        INVITE, GROUP, SOLO, EMPTY
    }

    /**
     * Fields shared by every row holder. type decides which bind method bindView calls, and tag
     * holds the row's current identity so a late async callback can tell that the view has since
     * been recycled for another row.
     */
    static class BaseViewHolder {
        int position;
        int type;
        Object tag;
        TextView badge;
        TextView badge2;
        NetworkImageView avatar;
    }

    /**
     * Holder for both SMS and conversation rows, which share the convo_table_cell layout.
     */
    static class ViewHolder extends BaseViewHolder {
        TextView name;
        TextView message;
        TextView timestamp;
        ImageView attachment;
    }

    /**
     * Holder for call_table_cell rows; rightFrame carries the row position as its tag for the
     * shared click listener.
     */
    static class CallViewHolder extends BaseViewHolder {
        TextView name;
        TextView message;
        TextView duration;
        View rightFrame;
        TextView timestamp;
    }

    /**
     * Holder for voicemail_table_cell rows; audioPlayer and audioController are linked in
     * bindVoicemailView, and voicemailUrl is the raw cursor value before the scheme and query
     * string are added.
     */
    static class VoicemailViewHolder extends BaseViewHolder {
        TextView name;
        ImageView pauseButton;
        ImageView voicemailIcon;
        ImageView speakerButton;
        TextView timestamp;
        AudioPlayer audioPlayer;
        MediaController audioController;
        LinearLayout rightFrame;
        TextView currentTime;
        TextView totalTime;
        String voicemailUrl;
    }

    /**
     * Only used to set checked state; every position passed to it is offset by
     * getHeaderViewsCount.
     */
    private ListView listView;
    private LayoutInflater mLayoutInflater;

    private PhoneNumberUtil phoneNumberUtil;

    /**
     * Parsed SMSGroup per thread id, reused across rebinds of the same row until the next cursor
     * swap or data change.
     */
    private LinkedHashMap<Long, SMSGroup> smsGroupCache;
    private LinkedHashMap<String, Group> groupCache;
    /**
     * Unread counts per SMS thread id, filled in by the async callback in getCachedUnreadSms.
     */
    private LinkedHashMap<Long, Long> unreadCache;
    private SmsRecipientCache recipientCache;

    private View.OnClickListener mOnClickListener;

    /**
     * Every voicemail AudioPlayer created in getView is appended here for the owner to reach. Only
     * the full constructor supplies this list; the shorter ones pass null, so they suit cursors
     * that have no voicemail rows.
     */
    private List<AudioPlayer> mVoiceNotes;
    private AudioPlayer.AudioPlayerListener mAudioPlayerListener;
    /**
     * Uri of a voicemail to resume once its row is bound; set back to null after playback starts,
     * so later rebinds of that row do not restart it.
     */
    private Uri voiceNoteToPlay;
    /**
     * Offset handed to seekTo when voiceNoteToPlay is resumed.
     */
    private int voiceNotePosition;
    /**
     * When true, the resumed voicemail plays on the walkie-talkie stream instead of the voice-call
     * stream.
     */
    private boolean speakerOn;

    /**
     * Drawable ids resolved from theme attributes in the constructor, with built-in drawables as
     * fallbacks.
     */
    private int iconAttachmentPhoto;
    private int iconAttachmentNative;
    private int iconAttachmentWalkieTalkie;

    private BaseApp app;

    /**
     * Same as the next constructor, with no click listener.
     */
    public TableAdapter(Context context, BaseApp app, ListView listView) {
        this(context, app, null, listView);
    }

    /**
     * Same as the full constructor, with no voice note list, no voicemail to resume, position 0
     * and speaker off.
     */
    public TableAdapter(Context context, BaseApp app, View.OnClickListener onClickListener,
                        ListView listView) {
        this(context, app, onClickListener, listView, null, null, 0,
            false, null);
    }

    public TableAdapter(Context context, BaseApp app, View.OnClickListener onClickListener,
                        ListView listView, List<AudioPlayer> voiceNotes, Uri voiceNoteToPlay,
                        int voiceNotePosition, boolean speakerOn, AudioPlayer.AudioPlayerListener audioPlayerListener) {
        // Starts with no cursor. Flags 0 means the adapter neither requeries automatically nor
        // registers a content observer, so new data arrives only through swapCursor.
        super(context, null, 0);

        this.app = app;

        phoneNumberUtil = PhoneNumberUtil.getInstance();

        mLayoutInflater = LayoutInflater.from(context);
        mOnClickListener = onClickListener;

        mAudioPlayerListener = audioPlayerListener;
        this.listView = listView;
        mVoiceNotes = voiceNotes;
        this.voiceNoteToPlay = voiceNoteToPlay;
        this.voiceNotePosition = voiceNotePosition;
        this.speakerOn = speakerOn;

        // accessOrder true makes each get move its entry to the end. removeEldestEntry then drops
        // the head as soon as a put brings the size to 51, so at most the 50 most recently used
        // groups stay.
        smsGroupCache = new LinkedHashMap<Long, SMSGroup>(0, 1.0f, true) {
            private static final long serialVersionUID = -3959036340327292962L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, SMSGroup> eldest) {
                return size() > 50;
            }
        };

        // Same 50-entry limit and access-ordered eviction, keyed by conversation id.
        groupCache = new LinkedHashMap<String, Group>(0, 1.0f, true) {
            private static final long serialVersionUID = -3959036340327292962L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Group> eldest) {
                return size() > 50;
            }
        };

        // Same 50-entry limit for unread counts per thread.
        unreadCache = new LinkedHashMap<Long, Long>(0, 1.0f, true) {
            private static final long serialVersionUID = -7330436631636364404L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Long> eldest) {
                return size() > 50;
            }
        };

        recipientCache = new SmsRecipientCache(context);

        // The order of this array fixes the indexes read below: 0 native, 1 photo, 2
        // walkie-talkie.
        int[] attrs = new int[]{R.attr.iconAttachmentNative,
            R.attr.iconAttachmentPhoto, R.attr.iconAttachmentWalkieTalkie};
        // Resolves the attributes against the context's theme; getResourceId falls back to the
        // given drawable when the theme does not define one.
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        iconAttachmentNative = typedArray.getResourceId(0, R.drawable.ic_attachment_native);
        iconAttachmentPhoto = typedArray.getResourceId(1, R.drawable.ic_attachment_photo);
        iconAttachmentWalkieTalkie = typedArray.getResourceId(2, R.drawable.ic_attachment_walkie_talkie);
        // The ids were copied into int fields before recycle, so they stay valid after the array
        // goes back to the pool.
        typedArray.recycle();
    }

    /**
     * Moves the single shared cursor to position and returns it, so the result stays valid only
     * until the next call that moves the cursor; with no cursor it returns null.
     */
    @Override
    public Cursor getItem(int position) {
        Cursor cursor = getCursor();
        if (cursor != null) {
            cursor.moveToPosition(position);
        }
        return cursor;
    }

    /**
     * The kind is taken from the columns present: a memberCount column means the conversation
     * query, a snippet column means SMS threads, and anything else is read as a call log whose
     * type column separates voicemail from calls. This moves the shared cursor, and it needs a
     * non-null cursor.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getItem(position);
        int type;
        if (cursor.getColumnIndex("memberCount") >= 0) {
            type = TYPE_CONVO;
        } else if (cursor.getColumnIndex("snippet") >= 0) {
            type = TYPE_SMS;
        } else {
            // call log type 7 marks a voicemail entry
            if (cursor.getInt(cursor.getColumnIndex("type")) == 7) {
                type = TYPE_VOICEMAIL;
            } else {
                type = TYPE_CALL;
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Builds the selection key for a row from its conversation id, SMS thread _id or caller
     * number, followed by the text of selectedUri. Returns an empty string when there is no cursor
     * or the cursor is too short, e.g. position 5 on a 3-row cursor; the swapCursor methods treat
     * that as nothing to keep.
     */
    private String getSelectionId(int position) {
        Cursor c = getItem(position);
        String id;
        if (c != null && c.getCount() > position) {
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_CONVO:
                    // Parses the whole row into a Group just to read its conversation id; this
                    // does not go through groupCache.
                    id = Group.fromCursor(c).getConvoId() + selectedUri;
                    break;
                case TYPE_SMS:
                    id = Long.toString(c.getLong(c.getColumnIndex("_id"))) + selectedUri;
                    break;
                case TYPE_CALL:
                case TYPE_VOICEMAIL:
                    // Calls and voicemails are both keyed by number, so two log entries from the
                    // same number produce the same id.
                    id = c.getString(c.getColumnIndex("number")) + selectedUri;
                    break;
                default:
                    id = "";
            }
        }else {
            id = "";
        }
        return id;
    }

    /**
     * Checks the row in the ListView, remembers its position and id, then records the current Uri
     * as the selected one.
     */
    public void setSelected(int position) {
        listView.setItemChecked(listView.getHeaderViewsCount() + position, true);
        selectionPosition = position;
        // Computed before selectedUri is replaced, so the id carries the Uri that was selected
        // before this call.
        selectionId = getSelectionId(position);
        selectedUri = currentUri;
    }

    /**
     * Inflates the layout for the row's view type and builds its holder only for a new view; a
     * recycled view keeps its holder and only has its position updated. This depends on the
     * ListView passing back a convertView of the same type, which getItemViewType and
     * getViewTypeCount make possible.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_SMS:
            case TYPE_CONVO:
                if (convertView == null) {
                    // SMS and conversation rows go through newView, which inflates
                    // convo_table_cell.
                    convertView = newView(mContext, getItem(position), parent);
                    ViewHolder holder;
                    holder = new ViewHolder();
                    holder.type = type;
                    holder.position = position;
                    holder.badge = (TextView) convertView.findViewById(R.id.badge);
                    holder.badge2 = (TextView) convertView.findViewById(R.id.badge2);

                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    // The small placeholder is shown while an avatar loads and also when the load
                    // fails.
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);

                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.message = (TextView) convertView.findViewById(R.id.message);
                    holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
                    holder.attachment = (ImageView) convertView.findViewById(R.id.attachment);
                    convertView.setTag(holder);
                } else {
                    ViewHolder holder = (ViewHolder) convertView.getTag();
                    // Position is updated so that setSelected and the rightFrame tags point at the
                    // row this view now shows.
                    holder.position = position;
                }
                break;
            case TYPE_CALL:
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.call_table_cell, parent, false);
                    CallViewHolder holder;
                    holder = new CallViewHolder();
                    holder.type = type;
                    holder.position = position;
                    holder.badge = (TextView) convertView.findViewById(R.id.badge);
                    holder.badge2 = (TextView) convertView.findViewById(R.id.badge2);

                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);

                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.message = (TextView) convertView.findViewById(R.id.message);
                    holder.duration = (TextView) convertView.findViewById(R.id.duration);
                    holder.rightFrame = convertView.findViewById(R.id.right_frame);
                    holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
                    convertView.setTag(holder);
                } else {
                    CallViewHolder holder = (CallViewHolder) convertView.getTag();
                    holder.position = position;
                }
                break;
            case TYPE_VOICEMAIL:
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.voicemail_table_cell, parent, false);
                    final VoicemailViewHolder holder;
                    holder = new VoicemailViewHolder();
                    holder.type = type;
                    holder.position = position;
                    holder.badge = (TextView) convertView.findViewById(R.id.badge);
                    holder.badge2 = (TextView) convertView.findViewById(R.id.badge2);

                    holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
                    holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
                    holder.avatar.setErrorImageResId(R.drawable.placeholder_small);

                    holder.name = (TextView) convertView.findViewById(R.id.name);

                    holder.audioPlayer = (AudioPlayer) convertView.findViewById(R.id.audio_player);
                    // The owner's listener is attached first; the row's own listener below only
                    // toggles the speaker button.
                    holder.audioPlayer.addAudioPlayerListener(mAudioPlayerListener);
                    holder.audioController = (MediaController) convertView.findViewById(R.id.audio_controller);
                    holder.pauseButton = ((ImageView) holder.audioController.findViewById(R.id.pause));
                    holder.currentTime = ((TextView) holder.audioController.findViewById(R.id.time_current));
                    holder.totalTime = ((TextView) holder.audioController.findViewById(R.id.time));
                    holder.voicemailIcon = (ImageView) convertView.findViewById(R.id.voicemail_icon);
                    holder.speakerButton = (ImageView) convertView.findViewById(R.id.speaker_button);
                    holder.rightFrame = (LinearLayout) convertView.findViewById(R.id.right_frame);
                    holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);

                    // Shows the speaker toggle only while audio plays and only on phones; stop,
                    // completion and error hide it again, while pause leaves it as it is.
                    holder.audioPlayer.addAudioPlayerListener(new AudioPlayer.AudioPlayerListener() {
                        @Override
                        public void onAudioStart(Uri uri) {
                            if (!UIUtils.isTablet(app)) {
                                holder.speakerButton.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAudioPause(Uri uri) {
                            //Do nothing
                        }

                        @Override
                        public void onAudioStop(Uri uri) {
                            if (!UIUtils.isTablet(app)) {
                                holder.speakerButton.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAudioComplete(Uri uri) {
                            if (!UIUtils.isTablet(app)) {
                                holder.speakerButton.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAudioError(Uri uri) {
                            if (!UIUtils.isTablet(app)) {
                                holder.speakerButton.setVisibility(View.GONE);
                            }
                        }
                    });
                    // Only newly created players are added, so each player appears in the list
                    // once however often its view is recycled.
                    mVoiceNotes.add(holder.audioPlayer);
                    convertView.setTag(holder);
                } else {
                    VoicemailViewHolder holder = (VoicemailViewHolder) convertView.getTag();
                    holder.position = position;
                }
                break;
        }
        // getItem moves the cursor back to position, since the calls above may have left it
        // elsewhere.
        bindView(convertView, mContext, getItem(position));
        return convertView;
    }

    /**
     * Used only by getView for SMS and conversation rows; the call and voicemail layouts are
     * inflated directly in getView.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.convo_table_cell, parent, false);
    }

    /**
     * Dispatches on the type stored in the holder rather than on the cursor, so the holder built
     * in getView decides which binder runs. The bind is timed by the debug benchmark helpers.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long startTime = DebugOptions.startBenchmark();

        BaseViewHolder holder = (BaseViewHolder) view.getTag();
        switch (holder.type) {
            case TYPE_SMS:
                bindSmsView((ViewHolder) holder, cursor);
                break;
            case TYPE_CONVO:
                bindConvoView((ViewHolder) holder, cursor);
                break;
            case TYPE_CALL:
                bindCallView((CallViewHolder) holder, cursor);
                break;
            case TYPE_VOICEMAIL:
                bindVoicemailView((VoicemailViewHolder) holder, cursor);
                break;
        }

        DebugOptions.endBenchmark(startTime, "TableAdapter bindView type: " + holder.type);
    }

    /**
     * Empties the caches before notifying, so rows that rebind read their groups and unread counts
     * from the current cursor again.
     */
    @Override
    public void notifyDataSetChanged() {
        smsGroupCache.clear();
        groupCache.clear();
        unreadCache.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Swaps in new data and tracks which source Uri it came from. After the swap it rebuilds the
     * id at the stored position and compares it with the stored id. A different Uri only unchecks
     * the row; with the same Uri, an empty stored id selects row 0, a changed id unchecks the row,
     * and a matching id checks the same row again. newUri must not be null, since equals is called
     * on it.
     */
    public Cursor swapCursor(Cursor newCursor, Uri newUri) {
        smsGroupCache.clear();
        groupCache.clear();
        unreadCache.clear();
        Cursor c = super.swapCursor(newCursor);

        // check for movement and change state
        String newSelectionId = getSelectionId(selectionPosition);
        // initialize the selected uri if none is set yet
        if (selectedUri == null) {
            // The first call adopts the incoming Uri, so it does not count as a change of data
            // type.
            selectedUri = newUri;
        }
        // store the current uri
        currentUri = newUri;

        // check if the data set has changed at the same position
        boolean selectionPositionChanged = !(selectionId.equals(newSelectionId));

        // check if the uri is different
        boolean dataTypeChanged = !(newUri.equals(selectedUri));

        // if the data type has changed then clear the selection
        if (dataTypeChanged) {
            // Only unchecks the row. selectionId and selectionPosition are kept, so a later swap
            // that returns to selectedUri with the same row at that position checks it again.
            listView.setItemChecked(listView.getHeaderViewsCount() + selectionPosition, false);
        } else {
            // Example: thread 7 is selected at position 2 under Uri A. If a new cursor for Uri A
            // has thread 9 at position 2, the ids differ and row 2 is unchecked; if it still has
            // thread 7 there, setSelected(2) checks it again.
            if (selectionId.equals("")) {
                // nothing selected yet select first item
                setSelected(0);
            } else if (selectionPositionChanged) {
                // data set changed at the selected position, so clear the selection
                listView.setItemChecked(listView.getHeaderViewsCount() + selectionPosition, false);
            } else {
                // data set hasn't changed here so reset the checked state
                setSelected(selectionPosition);
            }
        }
        return c;
    }

    /**
     * Single-argument swap with no Uri tracking. It selects row 0 when either id is empty, which
     * happens when nothing was stored yet or when the new cursor is null or shorter than the
     * stored position. Otherwise it unchecks or re-checks the row as the Uri-aware version does.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        smsGroupCache.clear();
        groupCache.clear();
        unreadCache.clear();
        Cursor c = super.swapCursor(newCursor);

        // check for movement and change state
        String newSelectionId = getSelectionId(selectionPosition);
        // check if the data set has changed at the same position
        boolean selectionPositionChanged = !(selectionId.equals(newSelectionId));
        // Example: stored position 4 and a new cursor with 3 rows give an empty new id, so row 0
        // becomes selected.
        if (newSelectionId.equals("") || selectionId.equals("")) {
            setSelected(0);
        } else if (selectionPositionChanged) {
            // data set changed at the selected position, so clear the selection
            listView.setItemChecked(listView.getHeaderViewsCount() + selectionPosition, false);
        } else {
            // data set hasn't changed here so reset the checked state
            setSelected(selectionPosition);
        }
        
        return c;
    }

    /**
     * Method returns an cache SMSGroup view for given a threadId
     *
     * @param cursor   - If this is null and entry isn't found in the cache, null will be returned
     */
    private SMSGroup getCachedSmsGroup(long threadId, Cursor cursor) {
        SMSGroup group = smsGroupCache.get(threadId);
        if (group == null && cursor != null) {
            // On a miss the group is built from the cursor's current row, so the caller must have
            // the cursor on the row for this threadId.
            group = new SMSGroup(app, recipientCache, cursor);
            smsGroupCache.put(threadId, group);
        }

        return group;
    }

    /**
     * Method returns an cache Group view for given a convoId
     *
     * @param cursor  - If this is null and the entry isn't found in the cache, null will be returned
     */
    private Group getCachedGroup(String convoId, Cursor cursor) {
        Group group = groupCache.get(convoId);
        if (group == null && cursor != null) {
            // On a miss the group is parsed from the cursor's current row, which must be the row
            // for convoId.
            group = Group.fromCursor(cursor);
            groupCache.put(convoId, group);
        }

        return group;
    }

    /**
     * Returns the cached count, or 0 on a miss while it starts an async lookup. The lookup stores
     * the result and passes it to callback, so a badge first shows nothing and updates when the
     * count arrives. Each bind before the first reply starts another lookup.
     */
    private long getCachedUnreadSms(final Long threadId, final TextPlusAPI.DataCallback<Long> callback) {
        Long unread = unreadCache.get(threadId);
        if (unread == null) {
            app.getTextPlusAPI().getSmsThreadUnreadCount(threadId, new TextPlusAPI.DataCallback<Long>() {
                @Override
                public void callback(Long data) {
                    unreadCache.put(threadId, data);
                    callback.callback(data);
                }
            });
        }

        return unread == null ? 0 : unread;
    }

    private int getCachedUnreadCalls(String number) {
        return 0;
    }

    /**
     * Binds an SMS thread row. The thread _id keys the group cache and the unread lookup, and the
     * group goes into holder.tag so contact and count callbacks apply only while the view still
     * shows that group. Contacts known right away are applied at once; otherwise the addresses
     * show until a callback supplies names and an avatar.
     */
    private void bindSmsView(final ViewHolder holder, Cursor cursor) {

        long threadId = cursor.getLong(cursor.getColumnIndex("_id"));
        // Checks this row again when the stored selection id equals the bare thread id.
        if (selectionId.equals(Long.toString(threadId))) {
            setSelected(holder.position);
        }

        final SMSGroup group = getCachedSmsGroup(threadId, cursor);
        holder.tag = group;

        // Tablets in portrait hide the avatar. This must happen before updateBadgeWithCount, which
        // picks badge or badge2 from the avatar's visibility.
        if (UIUtils.isTablet(app) && UIUtils.isPortrait(mContext)) {
            holder.avatar.setVisibility(View.GONE);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
        }

        // Shows the cached count now, which is 0 on a miss, and redraws the badge when the async
        // count arrives, provided the row still holds this group.
        updateBadgeWithCount(holder, getCachedUnreadSms(threadId, new TextPlusAPI.DataCallback<Long>() {
            @Override
            public void callback(Long data) {
                if (data != null && group.equals(holder.tag)) {
                    updateBadgeWithCount(holder, data);
                }
            }
        }));

        // The avatar view carries the group as its tag when it is passed to mOnClickListener.
        holder.avatar.setTag(group);
        holder.avatar.setOnClickListener(mOnClickListener);
        // The returned list is used below; the callback repeats the name and avatar update when
        // results arrive, guarded by holder.tag.
        List<SMSContacts.SMSContact> contacts = app.getSMSContacts().getSMSContactsForPhoneOrEmail(group.getAddresses(),
            new TextPlusAPI.DataCallback<List<SMSContacts.SMSContact>>() {

                @Override
                public void callback(List<SMSContacts.SMSContact> data) {
                    if (data != null && group.equals(holder.tag) && data != null && !data.isEmpty()) {
                        String contactNames = SMSContacts.getContactNames(data);
                        holder.name.setText(!TextUtils.isEmpty(contactNames) ? contactNames : group.getAddresses());
                        SMSContacts.SMSContact contact = data.get(0);
                        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
                            holder.avatar.setImageUrl(Objects.toString(
                                BaseContacts.getContactImageUri(app, null, contact.getId(),
                                    contact.getAvatarURL(), false)), app.getImageLoader());
                        }
                    }
                }
            });
        // Only the first contact supplies the avatar, while getContactNames builds the name text
        // from the whole list.
        SMSContacts.SMSContact contact = (contacts != null && !contacts.isEmpty()) ? contacts.get(0) : null;
        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            holder.avatar.setImageUrl(Objects.toString(
                BaseContacts.getContactImageUri(app, null, contact.getId(),
                    contact.getAvatarURL(),  false)), app.getImageLoader());
        } else {
            // A null URL makes the view fall back to the default placeholder set in getView.
            holder.avatar.setImageUrl(null, app.getImageLoader());

        }
        String contactNames = SMSContacts.getContactNames(contacts);
        // Falls back to the raw addresses when no contact name is available.
        holder.name.setText(!TextUtils.isEmpty(contactNames) ? contactNames : group.getAddresses());
        holder.message.setText(group.getMessage());
        holder.timestamp.setText(group.getLastPost());
        // Any SMS attachment uses the native icon; resource 0 clears the icon left by a recycled
        // row.
        if (group.isAttachment()) {
            holder.attachment.setImageResource(iconAttachmentNative);
        } else {
            holder.attachment.setImageResource(0);
        }
    }

    /**
     * Binds a conversation row. The convoId keys the group cache, and the post text is scanned for
     * a media URL that picks the attachment icon and is cut out of the shown text. The row is then
     * classed as invite, empty, solo or group, and its name, message and badge are set for that
     * class. Async contact and handle lookups update the view only while holder.tag still equals
     * this group.
     */
    private void bindConvoView(final ViewHolder holder, Cursor cursor) {

        String convoId = cursor.getString(cursor.getColumnIndex("convoId"));
        if (selectionId.equals(convoId)) {
            setSelected(holder.position);
        }

        final Group group = getCachedGroup(convoId, cursor);
        holder.tag = group;

        String post = group.getMessage();

        // Show generic blocked message if necessary
        if (app.getTextPlusAPI().isMemberBlocked(group.getMemberId())) {
            // The blocked text replaces the real post, so the media scan below runs on the
            // replacement text instead.
            post = BaseConvoListFragment.BLOCKED_STRING;
        }

        if (post != null) {
            // Determine the attachement type from the found url
            int mediaPos = Post.getMediaPos(post, app.getPictureMessageURL(), false);
            if (mediaPos >= 0) {
                int firstSpace = Post.getMediaSpace(post, mediaPos);
                // When firstSpace is positive and inside the post, the URL runs from mediaPos
                // through index firstSpace inclusive; otherwise it runs to the end. Example:
                // mediaPos 3 and firstSpace 10 in a 20-character post give substring(3, 11).
                String url = firstSpace > 0 && post.length() > firstSpace ? post.substring(mediaPos, firstSpace + 1) : post.substring(mediaPos);
                // Prefixing a scheme lets Uri parse the host, so the first path segment can be
                // read as the media type letter.
                Uri uri = Uri.parse(String.format("http://%1$s", url));
                List<String> pathSegments = uri == null ? null : uri.getPathSegments();
                String type = null;
                if (pathSegments != null && !pathSegments.isEmpty()) {
                    type = pathSegments.get(0);
                }
                if (!TextUtils.isEmpty(type)) {
                    // strip only when there is a url segment
                    // removing this check will always strip whatever the url is
                    post = post.replace(url, "");
                }

                // The first path segment picks the icon: c for photo, a for walkie-talkie, v for
                // native; any other value clears it.
                if ("c".equals(type)) {
                    holder.attachment.setImageResource(iconAttachmentPhoto);
                } else if ("a".equals(type)) {
                    holder.attachment.setImageResource(iconAttachmentWalkieTalkie);
                } else if ("v".equals(type)) {
                    holder.attachment.setImageResource(iconAttachmentNative);
                } else {
                    holder.attachment.setImageResource(0);
                }
            } else {
                holder.attachment.setImageResource(0);
            }
        } else {
            holder.attachment.setImageResource(0);
        }

        // Rules, in order: type "n" is an invite; otherwise, with no pending members, 1 member is
        // empty and 2 is solo; everything else is a group. Example: 2 members with 1 pending is
        // classed as a group.
        final ConvoType convoType;
        if ("n".equals(group.getType())) {
            // invite
            convoType = ConvoType.INVITE;
        } else if (group.getMemberCount() == 1 && group.getPendingCount() == 0) {
            // empty
            convoType = ConvoType.EMPTY;
        } else if (group.getMemberCount() == 2 && group.getPendingCount() == 0) {
            // solo
            convoType = ConvoType.SOLO;
        } else {
            // group
            convoType = ConvoType.GROUP;
        }

        // Builds a member from the group's fields so the contact book can match it; only solo rows
        // add the handle, parsed as a phone number with the server address-book country code.
        final LorlavelMember member = new LorlavelMember(group.getMemberId());
        member.setUsername(Username.parseFromServer(group.getUsername()));
        member.setNickname(group.getNickname());
        member.setAvatarURL(group.getAvatarURL());
        if (convoType == ConvoType.SOLO) {
            member.setPhone(PhoneUtils.parsePhoneNumber(phoneNumberUtil, group.getHandle(), app.getUserPrefs().getServerAddressBookCountryCode()));
        }

        // The contact returned now sets the avatar straight away; the callback can replace the
        // avatar later, and also the name for solo rows.
        Contacts.Contact contact = app.getContacts().getContact(member, new TextPlusAPI.DataCallback<Contacts.Contact>() {
            @Override
            public void callback(Contacts.Contact data) {
                if (group.equals(holder.tag) && data != null && !Contacts.NULL_CONTACT.equals(data)) {
                    if (convoType == ConvoType.SOLO) {
                        holder.name.setText(data.name);
                    }
                    holder.avatar.setImageUrl(Objects.toString(
                                    BaseContacts.getContactImageUri(app, data.memberId, data.id,
                                            group.getAvatarURL(), false)),
                            app.getImageLoader());
                }

            }
        });

        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            holder.avatar.setImageUrl(Objects.toString(
                            BaseContacts.getContactImageUri(app, contact.memberId, contact.id,
                                    group.getAvatarURL(), false)),
                    app.getImageLoader());
        } else {
            holder.avatar.setImageUrl(null, app.getImageLoader());
        }

        String fromHandle = null;
        // Captures the post after any media URL is removed, for use inside the callbacks below.
        final String finalPost = post;

        // Determine valid group or solo handle
        String groupHandle = null;
        // Group rows format their handle list through the contact book; other rows use the
        // contact's name when there is one, or else the member's display handle.
        if (convoType == ConvoType.GROUP) {
            groupHandle = app.getContacts().formatListOfHandles(group.getHandle(), new TextPlusAPI.DataCallback<String>() {
                @Override
                public void callback(String data) {
                    // update the handle
                    if (convoType == ConvoType.GROUP && group.getMemberCount() > 1) {
                        // Appends the member count, e.g. " (3)" for three members, matching the
                        // suffix added to the synchronous handle below.
                        data += String.format(" (%1$d)", group.getMemberCount());
                    }
                    if (group.equals(holder.tag) && data != null) {
                        String dispName = null;
                        switch (convoType) {
                            case INVITE:
                                break;
                            case GROUP:
                                dispName = data;
                                break;
                            case EMPTY:
                                holder.message.setText(data + ": " + finalPost);
                                break;
                            case SOLO:
                                break;
                        }
                        if (dispName != null) {
                            holder.name.setText(dispName);
                        }
                    }
                }
            });
        } else {
            if (contact != null && !Contacts.NULL_CONTACT.equals(contact)
                && !TextUtils.isEmpty(contact.name)) {
                groupHandle = contact.name;
            } else {
                groupHandle = member.getListDisplayHandle(app, false);
            }
        }

        // Example: handle text "a, b" with 3 members becomes "a, b (3)".
        if (convoType == ConvoType.GROUP && group.getMemberCount() > 1) {
            groupHandle += String.format(" (%1$d)", group.getMemberCount());
        }

        // Set text depending on the convo type.
        // name is the handle of the convo or person.
        String name = groupHandle;
        // name starts as groupHandle; invite and empty rows replace it with fixed strings.
        switch (convoType) {
            case INVITE:
                name = BaseConvoListFragment.INVITE_STRING;
                // The returned text is used for the message further down; the callback rewrites
                // the message when it fires, if the row still shows this group.
                fromHandle = app.getContacts().formatListOfHandles(group.getFrom(), new TextPlusAPI.DataCallback<String>() {
                    @Override
                    public void callback(String data) {
                        if (group.equals(holder.tag) && data != null) {
                            holder.message.setText(mContext.getString(R.string.convo_from) + " " + data);
                        }
                    }
                });
                break;
            case EMPTY:
                name = BaseConvoListFragment.INACTIVE_STRING;
                break;
            case GROUP:
                name = groupHandle;
                fromHandle = app.getContacts().formatListOfHandles(group.getFrom(), new TextPlusAPI.DataCallback<String>() {
                    @Override
                    public void callback(String data) {
                        if (group.equals(holder.tag) && data != null) {
                            holder.message.setText(data + ": " + finalPost);
                        }
                    }
                });
                break;
            case SOLO:
                name = groupHandle;
                break;
        }
        holder.name.setText(name);
        holder.timestamp.setText(group.getLastPost());

        // Avatar visibility is set before the badge calls below, because they choose the badge
        // view from it.
        if (UIUtils.isTablet(app) && UIUtils.isPortrait(mContext)) {
            holder.avatar.setVisibility(View.GONE);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
        }
        // Invites get the invitation icon in place of a count, while the other classes show the
        // post count. For group and empty rows the message is prefixed with the sender or handle.
        switch (convoType) {
            case INVITE:
                updateBadgeWithInvite(holder);
                holder.message.setText(mContext.getString(R.string.convo_from) + " " + fromHandle);
                break;
            case GROUP:
                updateBadgeWithCount(holder, group.getPostCount());
                holder.message.setText(fromHandle + ": " + post);
                break;
            case SOLO:
                updateBadgeWithCount(holder, group.getPostCount());
                holder.message.setText(post);
                break;
            case EMPTY:
                updateBadgeWithCount(holder, group.getPostCount());
                // groupHandle is null here only if getListDisplayHandle returned null, and then
                // the plain post is shown.
                if (groupHandle != null) {
                    holder.message.setText(groupHandle + ": " + post);
                } else {
                    holder.message.setText(post);
                }
                break;
        }
    }

    /**
     * Binds a non-voicemail call log row. Contacts are looked up by number for callers who are not
     * textplus users, or through LorlavelMember when a memberid exists. Stale callbacks are dropped
     * by comparing holder.tag with the number.
     */
    public void bindCallView(final CallViewHolder holder, Cursor cursor) {
        final String number = cursor.getString(cursor.getColumnIndex("number"));
        // Set before the lookups start, so their callbacks can compare against it.
        holder.tag = number;
        // Matches only while the list still shows the Uri under which the selection was made.
        if (selectionId.equals(number) && selectedUri.equals(currentUri)) {
            setSelected(holder.position);
        }

        String memberId = cursor.getString(cursor.getColumnIndex("memberid"));
        if (TextUtils.isEmpty(memberId)) {
            //not textplus user
            SMSContacts.SMSContact contact = app.getSMSContacts().getSMSContactForPhoneOrEmail(number, new TextPlusAPI.DataCallback<SMSContacts.SMSContact>() {
                @Override
                public void callback(SMSContacts.SMSContact data) {
                    if (number.equals(holder.tag) && data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.name.setText(data.getName());
                        holder.avatar.setTag(data);

                        holder.avatar.setImageUrl(Objects.toString(
                                BaseContacts.getContactImageUri(app, null, data.getId(),
                                    data.getAvatarURL(), false)),
                                app.getImageLoader());
                    }
                }
            });

            // Falls back to the raw number and the placeholder avatar when no contact is known
            // yet.
            if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
                holder.name.setText(contact.getName());
                holder.avatar.setImageUrl(Objects.toString(
                                BaseContacts.getContactImageUri(app, null,  contact.getId(),
                                    contact.getAvatarURL(), false)),
                        app.getImageLoader());
            } else {
                holder.name.setText(number);
                holder.avatar.setImageUrl(null, app.getImageLoader());
            }
        } else {
            LorlavelMember member = new LorlavelMember(memberId);
            member.setUsername(Username.parseFromServer(cursor.getString(cursor.getColumnIndex("username"))));
            member.setNickname(cursor.getString(cursor.getColumnIndex("name")));
            // The number is parsed with the address-book country code as its default region before
            // the contact lookup.
            member.setTptn(PhoneUtils.parsePhoneNumber(phoneNumberUtil, number, app.getUserPrefs().getAddressBookCountryCode()));
            final String avatarUrl = cursor.getString(cursor.getColumnIndex("avatarUrl"));
            member.setAvatarURL(avatarUrl);
            Contacts.Contact contact = app.getContacts().getContact(member, new TextPlusAPI.DataCallback<Contacts.Contact>() {
                @Override
                public void callback(Contacts.Contact data) {
                    if (number.equals(holder.tag) && data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.name.setText(data.name);
                        holder.avatar.setImageUrl(Objects.toString(
                                        BaseContacts.getContactImageUri(app, 
                                                data.memberId, data.id,
                                                avatarUrl, false)),
                                app.getImageLoader());
                    }
                }
            });

            if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
                holder.name.setText(contact.name);
                holder.avatar.setImageUrl(Objects.toString(
                                BaseContacts.getContactImageUri(app, contact.memberId, contact.id,
                                        avatarUrl, false)),
                        app.getImageLoader());
            } else {
                // With no matching contact, the name comes from the member's username or nickname
                // through getListDisplayHandle.
                holder.name.setText(member.getListDisplayHandle(app, false));

                holder.avatar.setImageUrl(null, app.getImageLoader());
            }
        }

        // date feeds the short relative time below; duration is shown only for incoming and
        // outgoing calls.
        long date = cursor.getLong(cursor.getColumnIndex("date"));
        long duration = cursor.getLong(cursor.getColumnIndex("duration"));

        int callType = cursor.getInt(cursor.getColumnIndex("type"));

        holder.timestamp.setText(new TimeInterval(date).toShortFormat());

        // Set before updateBadgeWithCount, which chooses its badge view from the avatar's
        // visibility.
        if (UIUtils.isTablet(app) && UIUtils.isPortrait(mContext)) {
            holder.avatar.setVisibility(View.GONE);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
        }

        updateBadgeWithCount(holder, getCachedUnreadCalls(number));


        // Type 1 is styled as incoming and 2 as outgoing; every other value gets the missed-call
        // style.
        switch (callType) {
            case 1:
                // incoming
                if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
                    holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_incoming_call_light, 0, 0, 0);
                    holder.message.setTextColor(mContext.getResources().getColor(R.color.call_log_bubble_text_light));
                } else {
                    holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_incoming_call, 0, 0, 0);
                    holder.message.setTextColor(mContext.getResources().getColor(R.color.background_green_light));
                }
                holder.message.setText(mContext
                        .getString(R.string.incoming_call).toUpperCase());
                // An empty formatted duration hides the field, and the text is cleared as well so
                // a recycled row shows no old value.
                String durationString = CallLogUtils.formatCallDuration(duration); 
                if (!TextUtils.isEmpty(durationString)) {
                    holder.duration.setVisibility(View.VISIBLE);
                    holder.duration.setText(durationString);
                } else {
                    holder.duration.setVisibility(View.GONE);
                    holder.duration.setText("");
                }
                break;
            case 2:
                // outgoing
                if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
                    holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing_call_light, 0, 0, 0);
                    holder.message.setTextColor(mContext.getResources().getColor(R.color.call_log_bubble_text_light));
                } else {
                    holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing_call, 0, 0, 0);
                    holder.message.setTextColor(mContext.getResources().getColor(R.color.background_green_light));
                }
                holder.message.setText(mContext
                        .getString(R.string.outgoing_call).toUpperCase());
                durationString = CallLogUtils.formatCallDuration(duration); 
                if (!TextUtils.isEmpty(durationString)) {
                    holder.duration.setVisibility(View.VISIBLE);
                    holder.duration.setText(durationString);
                } else {
                    holder.duration.setVisibility(View.GONE);
                    holder.duration.setText("");
                }                
                break;
            default:
                // FIXME - colors and drawables in code need to be changed
                // this create a bug where this will continue to show even in night mode
                holder.message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_missed_call, 0, 0, 0);
                holder.message.setTextColor(mContext.getResources().getColor(R.color.call_red));
                holder.message.setText(mContext
                        .getString(R.string.missed_call).toUpperCase());
                holder.duration.setVisibility(View.GONE);
                holder.duration.setText("");
                break;
        }

        // The row position is the tag, so the shared click listener can find the tapped entry.
        holder.rightFrame.setTag(holder.position);
        holder.rightFrame.setOnClickListener(mOnClickListener);
    }

    /**
     * Binds a voicemail row. Name and avatar are resolved as for call rows, and the played flag
     * picks plain or blue play and voicemail icons. The audio player is reset only when the row's
     * voicemail Uri differs from the one it already holds, so a rebind of the same entry keeps its
     * playback. A pending resume request starts playback when its Uri is bound.
     */
    public void bindVoicemailView(final VoicemailViewHolder holder, Cursor cursor) {
        final String number = cursor.getString(cursor.getColumnIndex("number"));
        holder.tag = number;

        // Matches only while the list still shows the Uri under which the selection was made.
        if (selectionId.equals(number) && selectedUri.equals(currentUri)) {
            setSelected(holder.position);
        }

        String memberId = cursor.getString(cursor.getColumnIndex("memberid"));
        if (TextUtils.isEmpty(memberId))

        {
            //not textplus user
            SMSContacts.SMSContact contact = app.getSMSContacts().getSMSContactForPhoneOrEmail(number, new TextPlusAPI.DataCallback<SMSContacts.SMSContact>() {
                @Override
                public void callback(SMSContacts.SMSContact data) {
                    if (number.equals(holder.tag) && data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.name.setText(data.getName());
                        holder.avatar.setTag(data);

                        holder.avatar.setImageUrl(Objects.toString(
                                BaseContacts.getContactImageUri(app, null,  data.getId(),
                                    data.getAvatarURL(), false)),
                                app.getImageLoader());
                    }
                }
            });

            // Falls back to the raw number and the placeholder avatar when no contact is known
            // yet.
            if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
                holder.name.setText(contact.getName());
                holder.avatar.setImageUrl(Objects.toString(
                                BaseContacts.getContactImageUri(app, null, contact.getId(),
                                    contact.getAvatarURL(), false)),
                        app.getImageLoader());
            } else {
                holder.name.setText(number);
                holder.avatar.setImageUrl(null, app.getImageLoader());
            }
        } else {
            LorlavelMember member = new LorlavelMember(memberId);
            member.setUsername(Username.parseFromServer(cursor.getString(cursor.getColumnIndex("username"))));
            member.setNickname(cursor.getString(cursor.getColumnIndex("name")));
            // The number is parsed with the address-book country code before the contact lookup.
            member.setTptn(PhoneUtils.parsePhoneNumber(phoneNumberUtil, number, app.getUserPrefs().getAddressBookCountryCode()));
            final String avatarUrl = cursor.getString(cursor.getColumnIndex("avatarUrl"));
            member.setAvatarURL(avatarUrl);
            Contacts.Contact contact = app.getContacts().getContact(member, new TextPlusAPI.DataCallback<Contacts.Contact>() {
                @Override
                public void callback(Contacts.Contact data) {
                    if (number.equals(holder.tag) && data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.name.setText(data.name);
                            holder.avatar.setImageUrl(Objects.toString(
                                BaseContacts.getContactImageUri(app, data.memberId, data.id, 
                                    avatarUrl, false)), 
                                app.getImageLoader());
                    }
                }
            });

            if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
                holder.name.setText(contact.name);
                holder.avatar.setImageUrl(Objects.toString(
                                BaseContacts.getContactImageUri(app, contact.memberId, contact.id,
                                        avatarUrl, false)),
                        app.getImageLoader());
            } else {
                holder.name.setText(member.getListDisplayHandle(app, false));

                holder.avatar.setImageUrl(null, app.getImageLoader());
            }

        }

        // Set after the avatar contact lookup but before the visibility change below, so the badge
        // view is chosen from the avatar state left by the previous bind.
        updateBadgeWithCount(holder, getCachedUnreadCalls(number));
        long date = cursor.getLong(cursor.getColumnIndex("date"));
        holder.timestamp.setText(new TimeInterval(date).toShortFormat());

        if (UIUtils.isTablet(app) && UIUtils.isPortrait(mContext)) {
            holder.avatar.setVisibility(View.GONE);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
        }

        // An isVmPlayed value of 1 means the voicemail was played; unplayed ones get the blue
        // icons.
        boolean vmPlayed = (cursor.getInt(cursor.getColumnIndex("isVmPlayed")) == 1);
        if (vmPlayed) {
            holder.pauseButton.setBackgroundResource(R.drawable.btn_play);
            holder.voicemailIcon.setImageResource(R.drawable.ic_voicemail);
        } else {
            holder.pauseButton.setBackgroundResource(R.drawable.btn_play_blue);
            holder.voicemailIcon.setImageResource(R.drawable.ic_voicemail_blue);
        }

        holder.voicemailUrl = cursor.getString(cursor.getColumnIndex("vmUrl"));
        // The stored URL has no scheme, so https is added along with the user's token, device id,
        // encoded device name and manufacturer as query parameters. A null URL parses to an empty
        // Uri.
        Uri uri = Uri.parse(holder.voicemailUrl == null ? "" : String.format("https://%1$s?token=%2$s&udid=%3$s&dev=%4$s&mfg=%5$s", holder.voicemailUrl, app.getUserPrefs().getToken(), app.getUserPrefs().getDeviceId(), Uri.encode(app.getUserPrefs().getDeviceName()), Uri.encode(app.getManufacturer())));
        // Skipped when unchanged, so a player already holding this voicemail is not reset during a
        // rebind.
        if (!uri.equals(holder.audioPlayer.getAudioUri())) {
            holder.audioPlayer.setMediaController(holder.audioController);
            holder.audioPlayer.setAudioUri(uri);
            // New audio starts on the voice-call stream, which the speaker button below treats as
            // speaker off.
            holder.audioPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            holder.audioPlayer.seekTo(0);
            holder.audioController.setMediaPlayer(holder.audioPlayer);
            holder.audioController.setProgress();
            holder.speakerButton.setVisibility(View.GONE);

            // Resumes the voicemail the owner asked to replay, at the saved position and on the
            // walkie-talkie stream when speakerOn is true. Clearing voiceNoteToPlay makes this
            // happen only once.
            if (voiceNoteToPlay != null && uri.equals(voiceNoteToPlay)) {
                holder.audioPlayer.seekTo(voiceNotePosition);
                if (speakerOn) {
                    holder.audioPlayer.setAudioStreamType(VoiceUtils.getWalkieTalkieStream(app));
                }
                holder.audioPlayer.start();
                voiceNoteToPlay = null;
            }
        }

        // The icon follows the player's current stream, so a row playing on the walkie-talkie
        // stream shows the active icon after a rebind.
        if (holder.audioPlayer.getAudioStreamType() == AudioManager.STREAM_VOICE_CALL) {
            holder.speakerButton.setImageResource(R.drawable.btn_speaker);
        } else {
            holder.speakerButton.setImageResource(R.drawable.btn_speaker_active);
        }
        // Switches between the voice-call stream and the walkie-talkie stream; a new listener
        // replaces the old one on every bind.
        holder.speakerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (holder.audioPlayer.getAudioStreamType() == AudioManager.STREAM_VOICE_CALL) {
                    holder.audioPlayer.setAudioStreamType(VoiceUtils.getWalkieTalkieStream(app));
                    holder.speakerButton.setImageResource(R.drawable.btn_speaker_active);
                } else {
                    holder.audioPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    holder.speakerButton.setImageResource(R.drawable.btn_speaker);
                }
            }
        });

        // The row position is the tag, so the shared click listener can find the tapped voicemail.
        holder.rightFrame.setTag(holder.position);
        holder.rightFrame.setOnClickListener(mOnClickListener);
    }

    /**
     * Uses badge when the avatar is visible and badge2 otherwise, hiding the other one. A count
     * above 99 shows as "99+", so 150 gives "99+" and 7 gives "7", while 0 or less hides the
     * badge. In SMS and conversation rows without an avatar, the attachment icon is hidden while a
     * count shows and shown again when there is none.
     */
    private void updateBadgeWithCount(BaseViewHolder holder, long count) {
        boolean avatarVisible = holder.avatar.getVisibility() == View.VISIBLE;
        TextView badge = null;
        if (avatarVisible) {
            badge = holder.badge;
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge2.setVisibility(View.GONE);
        } else {
            badge = holder.badge2;
            holder.badge.setVisibility(View.GONE);
            holder.badge2.setVisibility(View.VISIBLE);
        }

        if (count > 0) {
            String countStr = count > 99 ? "99+" : Long.toString(count);
            badge.setText(countStr);
            badge.setVisibility(View.VISIBLE);
            // Clears the padding and icon that updateBadgeWithInvite may have left on a recycled
            // view.
            badge.setPadding(0, 0, 0, 0);
            badge.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            if (!avatarVisible && holder instanceof ViewHolder) {
                ((ViewHolder) holder).attachment.setVisibility(View.GONE);
            }
        } else {
            badge.setVisibility(View.GONE);

            if (!avatarVisible && holder instanceof ViewHolder) {
                ((ViewHolder) holder).attachment.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns the chosen badge into an invitation icon with no text. The left padding is 6 scaled by
     * app.getUIScale() and truncated to an int, e.g. 12 at scale 2.
     */
    private void updateBadgeWithInvite(ViewHolder holder) {
        // Use the badge next to the avatar when it is shown, otherwise the second badge
        boolean avatarVisible = holder.avatar.getVisibility() == View.VISIBLE;
        TextView badge = null;
        if (avatarVisible) {
            badge = holder.badge;
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge2.setVisibility(View.GONE);
        } else {
            badge = holder.badge2;
            holder.badge.setVisibility(View.GONE);
            holder.badge2.setVisibility(View.VISIBLE);
        }
        badge.setText(null);
        badge.setVisibility(View.VISIBLE);
        badge.setPadding((int) (6 * app.getUIScale()), 0, 0, 0);
        badge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_invitation, 0, 0, 0);
    }

    @SuppressWarnings("unused")
    private String formatPeopleCounts(Context context, int memberCount, int pendingMemberCount) {
        String peopleDetails;
        if (memberCount == 1) {
            String pendingStr = context.getString(R.string.convo_pending_no_members);
            peopleDetails = pendingMemberCount + " " + pendingStr;
        } else {
            if (pendingMemberCount == 0) {
                String memberStr = context.getString(memberCount == 0 || memberCount > 1 ? R.string.convo_members : R.string.convo_member);
                peopleDetails = memberCount + " " + memberStr;
            } else {
                String memberStr = context.getString(memberCount == 0 || memberCount > 1 ? R.string.convo_members : R.string.convo_member);
                String pendingStr = context.getString(R.string.convo_pending_no_members);
                peopleDetails = memberCount + " " + memberStr + " (" + pendingMemberCount + " " + pendingStr + ")";
            }
        }
        return peopleDetails;
    }
}
