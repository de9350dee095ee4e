package com.lorlavel.tplib.smslib.extra;

import android.net.Uri;

/**
 * One body part: its content type and naming headers, and its data, held either as bytes or as
 * the Uri it can be read from.
 */
public class PduPart {
    private int mCharset;
    private byte[] mContentType;
    private byte[] mName;
    private byte[] mContentLocation;
    private byte[] mContentId;
    private byte[] mData;
    private Uri mDataUri;

    /**
     * Returns 0 (any character set) when not set.
     */
    public int getCharset() {
        return mCharset;
    }

    public void setCharset(int charset) {
        mCharset = charset;
    }

    public byte[] getContentType() {
        return mContentType;
    }

    public void setContentType(byte[] contentType) {
        mContentType = contentType;
    }

    public byte[] getName() {
        return mName;
    }

    public void setName(byte[] name) {
        mName = name;
    }

    public byte[] getContentLocation() {
        return mContentLocation;
    }

    public void setContentLocation(byte[] contentLocation) {
        mContentLocation = contentLocation;
    }

    /**
     * The Content-ID with its angle brackets, e.g. "<image>".
     */
    public byte[] getContentId() {
        return mContentId;
    }

    public void setContentId(byte[] contentId) {
        mContentId = contentId;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public Uri getDataUri() {
        return mDataUri;
    }

    public void setDataUri(Uri dataUri) {
        mDataUri = dataUri;
    }
}
