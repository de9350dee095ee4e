package com.lorlavel.tplib.smslib.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lorlavel.tplib.smslib.extra.MmsException;
import com.lorlavel.tplib.util.BitmapUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * A picture of a slide, shown in the image region.
 */
public class ImageModel extends MediaModel {

    /**
     * @throws MmsException if the picture cannot be read or decoded.
     */
    public ImageModel(Context context, Uri uri, RegionModel region) throws MmsException {
        super(context, null, null, uri, region);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new MmsException("Cannot open " + uri);
            }
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            throw new MmsException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // bounds are read
                }
            }
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new MmsException("Cannot decode the image " + uri);
        }
        mContentType = context.getContentResolver().getType(uri);
        if (mContentType == null) {
            mContentType = options.outMimeType;
        }
        initFromUri();
    }

    /**
     * A picture part of a stored message.
     */
    ImageModel(Context context, String contentType, String src, Uri uri, RegionModel region) {
        super(context, contentType, src, uri, region);
    }

    /**
     * The picture scaled down to fit its region; null if it cannot be decoded.
     */
    public Bitmap getBitmap() {
        return BitmapUtil.getBitmapFromUri(mContext, mUri, mRegion.getWidth(), mRegion.getHeight(), Long.MAX_VALUE);
    }
}
