/*
 * Models one group post, built from a server result map or from a database row, and written back
 * through getContentValues. Phone numbers live in memory as parsed libphonenumber objects but are
 * stored as strings. Both directions use the user's server address book country code, so reading
 * and writing stay consistent. getFromDisplayHandle picks the sender label and may fill in the
 * nickname as it goes. The static helpers find a media link's position and end inside message
 * text, and size image previews to the device screen.
 */
package com.lorlavel.tplib.model;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.util.BitmapUtil;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.UIUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Map;

public class Post {
    private String type;
    private String message;
    private String avatarURL;
    private Phonenumber.PhoneNumber fromPhoneNumber;
    private String fromNickname;
    private Phonenumber.PhoneNumber toPhoneNumber;
    private boolean myPost;
    private String memberId;
    private String mediaType;
    private String thumbnailUrl;

    /**
     * For posts built from the server this holds the ordinal of ChatLog.PostStatus.FETCHED. For
     * rows from the database it holds whatever integer was stored.
     */
    private int status;
    private int ordinal;

    private long timestamp;
    private Username fromUsername;

    private String created;

    /**
     * Passes null for the app as well. This is allowed only because a null map skips every use of
     * the app, and it leaves status and ordinal at 0, not the server defaults.
     */
    public Post() {
        this(null, null, null);
    }

    /**
     * The app and phoneUtil arguments are used only when postMap is non-null, but then both are
     * required for phone parsing.
     */
    public Post(BaseApp app, PhoneNumberUtil phoneUtil, Map<String, Object> postMap) {
        if (postMap != null) {
            type = RemoteResult.valueForKey(postMap, "type");
            message = RemoteResult.valueForKey(postMap, "message");
            avatarURL = RemoteResult.valueForKey(postMap, "avatarURL");

            String fromHandle = RemoteResult.valueForKey(postMap, "username");
            // The sender handle is the "username" value, or "fromHandle" when that is empty. It
            // feeds both the phone fallback and fromUsername below.
            if (Objects.isNullOrEmpty(fromHandle)) fromHandle = RemoteResult.valueForKey(postMap, "fromHandle");

            fromPhoneNumber = PhoneUtils.parsePhoneNumber(phoneUtil,
                    RemoteResult.valueForKey(postMap, "fromPhoneNumber"),
                    app.getUserPrefs().getServerAddressBookCountryCode());
            // When there is no usable "fromPhoneNumber", the handle itself is tried as a phone
            // number. A sender known only by number still gets a fromPhoneNumber this way.
            if (fromPhoneNumber == null) {
                fromPhoneNumber = PhoneUtils.parsePhoneNumber(phoneUtil,
                        fromHandle,
                        app.getUserPrefs().getServerAddressBookCountryCode());
            }

            fromUsername = Username.parseFromServer(
                    fromHandle);

            fromNickname = RemoteResult.valueForKey(postMap, "fromNickName");
            Phonenumber.PhoneNumber phone = PhoneUtils.parsePhoneNumber(phoneUtil,
                    fromNickname,
                    app.getUserPrefs().getServerAddressBookCountryCode());
            // a nickname that is a valid phone number is dropped and used as the sender's number if none is known
            if (phone != null && phoneUtil.isValidNumber(phone)) {
                fromNickname = null;
                if (fromPhoneNumber == null) {
                    fromPhoneNumber = phone;
                }
            }

            // The recipient number is parsed from the "toHandle" key. No username is kept for the
            // recipient.
            toPhoneNumber = PhoneUtils.parsePhoneNumber(phoneUtil,
                    RemoteResult.valueForKey(postMap, "toHandle"),
                    app.getUserPrefs().getServerAddressBookCountryCode());

            myPost = RemoteResult.boolValueForKey(postMap, "myPost");
            memberId = RemoteResult.valueForKey(postMap, "memberId");
            mediaType = RemoteResult.valueForKey(postMap, "mediaType");
            thumbnailUrl = RemoteResult.valueForKey(postMap, "thumbnailUrl");
            // The server's "created" value becomes the timestamp, and setTimestamp also builds the
            // full-format created string from it.
            setTimestamp(RemoteResult.longValueForKey(postMap, "created"));

            status = ChatLog.PostStatus.FETCHED.ordinal();
            // -1 sets posts built from a server map apart from stored rows, which carry the
            // ordinal saved with them.
            ordinal = -1;
        }
    }

    /**
     * Returns null only for a null cursor. A column that the cursor lacks leaves that field at the
     * no-argument constructor's defaults.
     */
    public static Post fromCursor(BaseApp app, PhoneNumberUtil phoneUtil, Cursor cursor) {
        Post post = null;
        if (cursor != null) {
            int type = cursor.getColumnIndex("type");
            int date = cursor.getColumnIndex("date");
            int message = cursor.getColumnIndex("message");
            int mediaType = cursor.getColumnIndex("mediaType");
            int thumbnailUrl = cursor.getColumnIndex("thumbnailUrl");
            int memberId = cursor.getColumnIndex("memberId");
            int username = cursor.getColumnIndex("username");
            int nickname = cursor.getColumnIndex("nickname");
            int fromPhoneNumber = cursor.getColumnIndex("fromPhoneNumber");
            int toPhoneNumber = cursor.getColumnIndex("toPhoneNumber");
            int avatar = cursor.getColumnIndex("avatarURL");
            int mine = cursor.getColumnIndex("myPost");
            int status = cursor.getColumnIndex("status");
            int ordinal = cursor.getColumnIndex("ordinal");
            post = new Post();
            if (type >= 0) post.type = cursor.getString(type);
            if (date >= 0) post.setTimestamp(cursor.getLong(date));
            if (message >= 0) post.message = cursor.getString(message);
            if (mediaType >= 0) post.mediaType = cursor.getString(mediaType);
            if (thumbnailUrl >= 0) post.thumbnailUrl = cursor.getString(thumbnailUrl);
            if (memberId >= 0) post.memberId = cursor.getString(memberId);
            // The stored username string goes back through the same Username.parseFromServer used
            // for server handles. This is how a value written by getContentValues is read back.
            if (username >= 0) post.fromUsername = Username.parseFromServer(cursor.getString(username));
            if (nickname >= 0) post.fromNickname = cursor.getString(nickname);
            if (fromPhoneNumber >= 0)
                post.fromPhoneNumber = PhoneUtils.parsePhoneNumber(phoneUtil,
                        cursor.getString(fromPhoneNumber),
                        app.getUserPrefs().getServerAddressBookCountryCode());
            if (toPhoneNumber >= 0)
                post.toPhoneNumber = PhoneUtils.parsePhoneNumber(phoneUtil,
                    cursor.getString(toPhoneNumber),
                    app.getUserPrefs().getServerAddressBookCountryCode());
            if (avatar >= 0) post.avatarURL = cursor.getString(avatar);
            // myPost is written as 1 or 0 by getContentValues, so only 1 reads back as true.
            if (mine >= 0) post.myPost = cursor.getInt(mine) == 1;
            if (status >= 0) post.status = cursor.getInt(status);
            if (ordinal >= 0) post.ordinal = cursor.getInt(ordinal);
        }
        return post;
    }

    /**
     * Unlike Group, the flags and counters myPost, status and ordinal are always written, so
     * saving always overwrites them. Null text fields are left out.
     */
    public ContentValues getContentValues(BaseApp app) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        ContentValues values = new ContentValues();
        if (this.type != null) values.put("type", this.type);
        values.put("date", this.timestamp);
        if (this.message != null) values.put("message", this.message);
        if (this.mediaType != null) values.put("mediaType", this.mediaType);
        if (this.thumbnailUrl != null) values.put("thumbnailUrl", this.thumbnailUrl);
        if (this.memberId != null) values.put("memberId", this.memberId);
        if (this.fromUsername != null) values.put("username", Objects.toString(this.fromUsername));
        if (this.fromNickname != null) values.put("nickname", this.fromNickname);
        // The number is turned into a string with the same country code that fromCursor later uses
        // to parse it, so it round-trips.
        if (this.fromPhoneNumber != null)
            values.put("fromPhoneNumber",
                    PhoneUtils.getPhoneNumberString(phoneUtil, this.fromPhoneNumber,
                            app.getUserPrefs().getServerAddressBookCountryCode()));
        if (this.toPhoneNumber != null)
            values.put("toPhoneNumber",
                    PhoneUtils.getPhoneNumberString(phoneUtil, this.toPhoneNumber,
                            app.getUserPrefs().getServerAddressBookCountryCode()));
        if (this.avatarURL != null) values.put("avatarURL", this.avatarURL);
        values.put("myPost", this.myPost ? 1 : 0);
        values.put("status", this.status);
        values.put("ordinal", this.ordinal);
        return values;
    }

    /**
     * This getter has a side effect: when a phone number is known but the nickname is empty, the
     * contact name found for that number is saved into fromNickname. Later calls and a later
     * getContentValues will then see it.
     */
    public String getFromDisplayHandle(BaseApp app, boolean isRegistered, boolean isCommunity) {
        if (this.fromPhoneNumber != null && Objects.isNullOrEmpty(this.fromNickname))
            this.fromNickname = app.getContacts().getContactNameForPhone(this.fromPhoneNumber, null);

        // fallback from nickname to username then to phone number
        return this.fromNickname != null && this.fromNickname.length() > 0 ?
                isRegistered && this.fromUsername != null && !this.fromUsername.isGuest() ?
                    this.fromNickname + " (" + this.fromUsername.getUsername() + ")" : this.fromNickname :
                isRegistered && this.fromUsername != null && !this.fromUsername.isGuest() ?
                    this.fromUsername.getUsername() :
                            this.fromPhoneNumber != null ?
                                PhoneUtils.formatPhoneNumber(this.fromPhoneNumber,
                                        app.getUserPrefs().getServerAddressBookCountryCode(),
                                        isCommunity) :
                                "New member";
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public Phonenumber.PhoneNumber getToPhoneNumber() {
        return toPhoneNumber;
    }

    public Username getFromUsername() {
        return fromUsername;
    }

    public Phonenumber.PhoneNumber getFromPhoneNumber() {
        return fromPhoneNumber;
    }

    public String getFromNickname() {
        return fromNickname;
    }

    public String getCreated() {
        return created;
    }

    public boolean isMyPost() {
        return myPost;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getStatus() {
        return status;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public void setFromUsername(Username fromUsername) {
        this.fromUsername = fromUsername;
    }

    public void setFromPhoneNumber(Phonenumber.PhoneNumber fromPhoneNumber) {
        this.fromPhoneNumber = fromPhoneNumber;
    }

    public void setFromNickname(String fromNickname) {
        this.fromNickname = fromNickname;
    }

    public void setMyPost(boolean myPost) {
        this.myPost = myPost;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        created = new TimeInterval(timestamp).toFullFormat();
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public static int getMediaPos(String content, String body, boolean isLegacy) {
        int mediaPos = -1;
        if (content.contains("content://")) {
            mediaPos = content.indexOf("content://");
        } else if (content.contains("file://")) {
            mediaPos = content.indexOf("file://");
        } else if (isLegacy && content.contains("mms://")) {
            mediaPos = content.indexOf("mms://");
        } else if (body != null) {
            mediaPos = content.indexOf(body);
        }
        return mediaPos;
    }

    public static int getMediaSpace(String content, int pos) {
        int space = content.indexOf("\n", pos);
        int temp = content.indexOf(" ", pos);
        // A missing newline (space < 0) also makes the space index the answer, even when that is
        // -1 as well.
        if (temp > 0 && temp < space || space < 0) {
            space = temp;
        }
        return space;
    }
    /**
     * Bases the width on the shorter screen side so the preview fits in either orientation.
     * Tablets use 60% of it, then the bubble image spacing is taken off. For example, a 1080x1920
     * phone with 40 px spacing gives 1080 - 40 = 1040.
     */
    public static int getImagePreviewSize(BaseApp app) {
        int deviceWidth = app.getDeviceWidth();
        int deviceHeight = app.getDeviceHeight();

        if (deviceWidth > deviceHeight) {
            deviceWidth = deviceHeight;
        }

        int previewWidth = deviceWidth;
        if (UIUtils.isTablet(app)) {
            previewWidth = (int) (previewWidth * 0.6);
        }

        Resources r = app.getResources();
        int px = r.getDimensionPixelSize(R.dimen.bubble_image_spacing);

        return previewWidth - px;
    }
    /**
     * The width is always getImagePreviewSize. Only the height depends on the image's shape.
     */
    public static Bitmap getImagePreview(BaseApp app, Bitmap image) {
        if (image == null)
            return null;

        int previewSize = getImagePreviewSize(app);
        int newHeight;
        double aspectRatio = (double) image.getWidth() / image.getHeight();

        // An image at least as wide as 4:3 keeps its own proportions. For example, 1600x900 at
        // width 1040 gets height 1040*900/1600 = 585. Narrower, square or portrait images get a
        // fixed 4:3 box instead: height (int)(1040/(4/3)) = 780, after cropBitmap is given the 4/3
        // ratio.
        if (!(aspectRatio < 4d / 3d)) {
            newHeight = (previewSize * image.getHeight()) / image.getWidth();
        } else {
            newHeight = (int) (previewSize / (4d / 3d));
            image = BitmapUtil.cropBitmap(image, 4d / 3d);
        }

        image = BitmapUtil.scale(image, previewSize, newHeight);
        return image;
    }
}
