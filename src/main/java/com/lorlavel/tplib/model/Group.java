/*
 * Holds one group conversation entry and fills it from one of two sources: a server result map
 * through the map constructor, or a database row through fromCursor. getContentValues writes the
 * same column names that fromCursor reads, so a saved group can be read back. The two differences
 * are that isOwner is written only when true, and the display string lastPost is not stored. The
 * date is the one value set through setTimestamp, which keeps the raw timestamp and the formatted
 * lastPost in step. The other fields are plain getters and setters.
 */
package com.lorlavel.tplib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.model.internal.net.RemoteResult;

import java.util.Map;

public class Group {
    private String type;
    /**
     * Marked transient so it is left out of serialization. It is rebuilt only by setTimestamp, so
     * it stays null on a Group that never had a timestamp set, such as one made with the
     * no-argument constructor.
     */
    private transient String lastPost; // timestamp in short format
    private String from;
    private String handle;
    private String message;
    private int memberCount;
    private int pendingCount;
    private int postCount;
    private String convoId;
    private String memberId;
    private boolean isOwner;
    private String avatarURL;

    private long timestamp;
    private String nickname;
    private String username;

    /**
     * Passing null skips every map lookup, so all fields keep their Java defaults: null strings,
     * zero counts, false owner flag and a null lastPost.
     */
    public Group() {
        this(null);
    }

    public Group(Map<String, Object> groupMap) {
        if (groupMap != null) {
            // The type comes from the server's "status" key, not a "type" key. It must be read
            // first because the memberId lookup below depends on it.
            type = RemoteResult.valueForKey(groupMap, "status");
            from = RemoteResult.valueForKey(groupMap, "from");
            handle = RemoteResult.valueForKey(groupMap, "handle");
            message = RemoteResult.valueForKey(groupMap, "message");
            memberCount = RemoteResult.intValueForKey(groupMap, "memberCount");
            pendingCount = RemoteResult.intValueForKey(groupMap, "pendingMemberCount");
            postCount = RemoteResult.intValueForKey(groupMap, "postCount");
            convoId = RemoteResult.valueForKey(groupMap, "cid");
            // For an entry of type "n" the id is taken from "invitorMemberId"; for any other type,
            // including null, it is taken from "memberId".
            memberId = RemoteResult.valueForKey(groupMap, type != null && type.equals("n") ? "invitorMemberId" : "memberId");
            isOwner = RemoteResult.boolValueForKey(groupMap, "isOwner");
            avatarURL = RemoteResult.valueForKey(groupMap, "avatarURL");
            nickname = RemoteResult.valueForKey(groupMap, "nickname");
            // A missing or empty nickname falls back to the handle value, so nickname and handle
            // can end up holding the same text.
            if (TextUtils.isEmpty(nickname)) nickname = RemoteResult.valueForKey(groupMap, "handle");
            username = RemoteResult.valueForKey(groupMap, "username");
            // The server may spell this key "username" or "userName"; the second spelling is tried
            // only when the first gives an empty value.
            if (TextUtils.isEmpty(username)) username = RemoteResult.valueForKey(groupMap, "userName");
            // Routed through setTimestamp, not a plain field write, so lastPost is formatted from
            // the same "date" value.
            setTimestamp(RemoteResult.longValueForKey(groupMap, "date"));
        }
    }

    /**
     * Returns null only for a null cursor. The caller must already have moved the cursor onto a
     * row, because the reads below use its current position.
     */
    public static Group fromCursor(Cursor cursor) {
        Group group = null;
        if (cursor != null) {
            int type = cursor.getColumnIndex("type");
            int convoId = cursor.getColumnIndex("convoId");
            int date = cursor.getColumnIndex("date");
            int from = cursor.getColumnIndex("from_field");
            int handle = cursor.getColumnIndex("handle");
            int message = cursor.getColumnIndex("message");
            int memberCount = cursor.getColumnIndex("memberCount");
            int pendingCount = cursor.getColumnIndex("pendingCount");
            int postCount = cursor.getColumnIndex("postCount");
            int memberId = cursor.getColumnIndex("memberId");
            int username = cursor.getColumnIndex("username");
            int nickname = cursor.getColumnIndex("nickname");
            int avatarURL = cursor.getColumnIndex("avatarURL");
            int isOwner = cursor.getColumnIndex("isOwner");
            group = new Group();
            // getColumnIndex returns -1 for a column the cursor does not have. That field then
            // keeps its default, so a query that selects only some columns still gives a partly
            // filled Group.
            if (type >= 0) group.type = cursor.getString(type);
            if (convoId >= 0) group.convoId = cursor.getString(convoId);
            if (date >= 0) group.setTimestamp(cursor.getLong(date));
            if (from >= 0) group.from = cursor.getString(from);
            if (handle >= 0) group.handle = cursor.getString(handle);
            if (message >= 0) group.message = cursor.getString(message);
            if (memberCount >= 0) group.memberCount = cursor.getInt(memberCount);
            if (pendingCount >= 0) group.pendingCount = cursor.getInt(pendingCount);
            if (postCount >= 0) group.postCount = cursor.getInt(postCount);
            if (memberId >= 0) group.memberId = cursor.getString(memberId);
            if (username >= 0) group.username = cursor.getString(username);
            if (nickname >= 0) group.nickname = cursor.getString(nickname);
            if (avatarURL >= 0) group.avatarURL = cursor.getString(avatarURL);
            // Only a stored 1 counts as owner; any other number, and an absent column, give false.
            if (isOwner >= 0) group.isOwner = cursor.getInt(isOwner) == 1;
        }
        return group;
    }

    /**
     * Null strings are left out of the map, so a partial update leaves those columns unchanged.
     * The counts are always written, even when 0.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (this.type != null) values.put("type", this.type);
        if (this.convoId != null) values.put("convoId", this.convoId);
        // The timestamp is always stored under "date", which is the column fromCursor passes back
        // into setTimestamp.
        values.put("date", this.timestamp);
        if (this.from != null) values.put("from_field", this.from);
        if (this.handle != null) values.put("handle", this.handle);
        if (this.message != null) values.put("message", this.message);
        values.put("memberCount", this.memberCount);
        values.put("pendingCount", this.pendingCount);
        values.put("postCount", this.postCount);
        if (this.memberId != null) values.put("memberId", this.memberId);
        if (this.username != null) values.put("username", this.username);
        if (this.nickname != null) values.put("nickname", this.nickname);
        if (this.avatarURL != null) values.put("avatarURL", this.avatarURL);
        // A false owner flag adds no entry at all. Saving a non-owner group therefore does not
        // clear an isOwner column that was earlier stored as true.
        if (this.isOwner) values.put("isOwner", this.isOwner);
        return values;
    }

    public String getType() {
        return type;
    }

    public String getLastPost() {
        return lastPost;
    }

    public String getFrom() {
        return from;
    }

    public String getHandle() {
        return handle;
    }

    public String getMessage() {
        return message;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public int getPostCount() {
        return postCount;
    }

    public String getConvoId() {
        return convoId;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void setPostCount(int postCount) {
        this.postCount = postCount;
    }

    public void setConvoId(String convoId) {
        this.convoId = convoId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Each timestamp change also rebuilds the short display text, so getLastPost always matches
     * getTimestamp after any call here.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        lastPost = new TimeInterval(timestamp).toShortFormat();
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
