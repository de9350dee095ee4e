package com.lorlavel.tplib.smslib.model;

import android.content.Context;

import com.lorlavel.tplib.smslib.extra.EncodedStringValue;

/**
 * The text of a slide, shown in the text region.
 */
public class TextModel extends MediaModel {
    private String mText = "";

    public TextModel(Context context, String contentType, String src, RegionModel region) {
        super(context, contentType, src, null, region);
    }

    /**
     * A text part of a stored message, decoded by its character set.
     */
    TextModel(Context context, String contentType, String src, int charset, byte[] data, RegionModel region) {
        this(context, contentType, src, region);
        setText(data == null ? "" : new EncodedStringValue(charset, data).getString());
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        mSize = new EncodedStringValue(mText).getTextString().length;
    }
}
