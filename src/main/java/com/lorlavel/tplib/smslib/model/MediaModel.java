package com.lorlavel.tplib.smslib.model;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.lorlavel.tplib.smslib.extra.MediaMetadataRetriever;
import com.lorlavel.tplib.smslib.extra.MmsException;

import java.io.IOException;
import java.io.InputStream;

/**
 * One medium of a slide: its content type, its file name in the message (src), where its data
 * is (Uri), its size in bytes and, for timed media, its duration in milliseconds.
 */
public abstract class MediaModel extends Model {
    protected final Context mContext;
    protected String mContentType;
    protected String mSrc;
    protected Uri mUri;
    protected int mSize;
    protected int mDuration;
    protected final RegionModel mRegion;

    protected MediaModel(Context context, String contentType, String src, Uri uri, RegionModel region) {
        mContext = context;
        mContentType = contentType;
        mSrc = src;
        mUri = uri;
        mRegion = region;
    }

    /**
     * Fills in the content type, the size and the src name from the data behind mUri.
     *
     * @throws MmsException if the data cannot be read.
     */
    protected void initFromUri() throws MmsException {
        if (mContentType == null) {
            mContentType = mContext.getContentResolver().getType(mUri);
        }
        if (mContentType == null) {
            mContentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(mUri.toString()));
        }
        if (mContentType == null) {
            mContentType = "application/octet-stream";
        }
        InputStream in = null;
        try {
            in = mContext.getContentResolver().openInputStream(mUri);
            if (in == null) {
                throw new MmsException("Cannot open " + mUri);
            }
            byte[] buffer = new byte[8192];
            int read;
            mSize = 0;
            while ((read = in.read(buffer)) != -1) {
                mSize += read;
            }
        } catch (IOException e) {
            throw new MmsException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }
        mSrc = mUri.getLastPathSegment();
        if (mSrc == null) {
            mSrc = "media";
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mContentType);
        if (!mSrc.contains(".") && extension != null) {
            mSrc = mSrc + "." + extension;
        }
    }

    /**
     * Reads the duration from the media's metadata; media without one keep 0.
     */
    protected void initDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mContext, mUri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                mDuration = Integer.parseInt(duration);
            }
        } catch (RuntimeException e) {
            // no duration: it stays 0
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException e) {
                // released anyway
            }
        }
    }

    public String getContentType() {
        return mContentType;
    }

    public String getSrc() {
        return mSrc;
    }

    public Uri getUri() {
        return mUri;
    }

    void setUri(Uri uri) {
        mUri = uri;
    }

    public RegionModel getRegion() {
        return mRegion;
    }

    public int getMediaSize() {
        return mSize;
    }

    public int getDuration() {
        return mDuration;
    }

    public boolean isText() {
        return this instanceof TextModel;
    }

    public boolean isImage() {
        return this instanceof ImageModel;
    }

    public boolean isVideo() {
        return this instanceof VideoModel;
    }

    public boolean isAudio() {
        return this instanceof AudioModel;
    }
}
