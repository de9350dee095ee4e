package com.lorlavel.tplib.smslib.model;

import android.content.Context;
import android.net.Uri;

import com.lorlavel.tplib.smslib.extra.MmsException;

/**
 * A video of a slide, shown in the image region.
 */
public class VideoModel extends MediaModel {

    /**
     * @throws MmsException if the video cannot be read.
     */
    public VideoModel(Context context, Uri uri, RegionModel region) throws MmsException {
        super(context, null, null, uri, region);
        initFromUri();
        initDuration();
    }

    /**
     * A video part of a stored message.
     */
    VideoModel(Context context, String contentType, String src, Uri uri, RegionModel region) {
        super(context, contentType, src, uri, region);
    }
}
