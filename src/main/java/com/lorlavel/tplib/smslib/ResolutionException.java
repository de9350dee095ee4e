package com.lorlavel.tplib.smslib;

/**
 * Raised when an image or video is too large in pixels for an MMS.
 */
public class ResolutionException extends ContentRestrictionException {

    public ResolutionException(String message) {
        super(message);
    }
}
