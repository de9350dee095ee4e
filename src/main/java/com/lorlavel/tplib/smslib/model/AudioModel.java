package com.lorlavel.tplib.smslib.model;

import android.content.Context;
import android.net.Uri;

import com.lorlavel.tplib.smslib.ContentRestrictionException;
import com.lorlavel.tplib.smslib.extra.MmsException;

/**
 * The sound of a slide.
 */
public class AudioModel extends MediaModel {

    /**
     * @throws MmsException if the sound cannot be read.
     * @throws ContentRestrictionException if its content type is not an audio type.
     */
    public AudioModel(Context context, Uri uri) throws MmsException {
        super(context, null, null, uri, null);
        initFromUri();
        if (mContentType == null || !(mContentType.startsWith("audio/") || "application/ogg".equals(mContentType))) {
            throw new ContentRestrictionException("Unsupported audio content type: " + mContentType);
        }
        initDuration();
    }

    /**
     * A sound part of a stored message.
     */
    AudioModel(Context context, String contentType, String src, Uri uri) {
        super(context, contentType, src, uri, null);
    }
}
