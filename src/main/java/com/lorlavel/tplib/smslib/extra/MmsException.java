package com.lorlavel.tplib.smslib.extra;

/**
 * Raised when an MMS cannot be built, stored, read or sent.
 */
public class MmsException extends Exception {

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }
}
