package com.lorlavel.tplib.smslib;

/**
 * Raised when media may not go into an MMS, for example an unsupported content type.
 */
public class ContentRestrictionException extends RuntimeException {

    public ContentRestrictionException(String message) {
        super(message);
    }
}
