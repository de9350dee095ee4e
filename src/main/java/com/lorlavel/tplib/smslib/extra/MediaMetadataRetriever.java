package com.lorlavel.tplib.smslib.extra;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * The platform's MediaMetadataRetriever with the calls of its early API form: current retrievers
 * need no capture mode, a captured frame is the frame at time 0 (or the nearest key frame), and
 * release reports failures as a RuntimeException as it used to.
 */
public class MediaMetadataRetriever extends android.media.MediaMetadataRetriever {

    public void setMode(int mode) {
    }

    public Bitmap captureFrame() {
        return getFrameAtTime();
    }

    @Override
    public void release() {
        try {
            super.release();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
