package com.lorlavel.tplib.data;

import java.util.Date;

/**
 * One message shown as a page of the quick reply popup: the convo or SMS thread it belongs to,
 * its sender and its text or media.
 */
public class PopupData {

    private final String id;
    private final String type;
    private final String memberId;
    private final String address;
    private final String name;
    private final Date date;
    private final String message;
    private final String mediaType;
    private final String mediaUrl;
    private final String avatarURL;

    private PopupData(String id, String type, String memberId, String address, String name, Date date,
                      String message, String mediaType, String mediaUrl, String avatarURL) {
        this.id = id;
        this.type = type;
        this.memberId = memberId;
        this.address = address;
        this.name = name;
        this.date = date;
        this.message = message;
        this.mediaType = mediaType;
        this.mediaUrl = mediaUrl;
        this.avatarURL = avatarURL;
    }

    /**
     * id is the convo id (or SMS thread), type the convo type or SMS/MMS message type.
     */
    public static PopupData item(String id, String type, String memberId, String address, String name, Date date,
                                 String message, String mediaType, String mediaUrl, String avatarURL) {
        return new PopupData(id, type, memberId, address, name, date, message, mediaType, mediaUrl, avatarURL);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getAvatarURL() {
        return avatarURL;
    }
}
