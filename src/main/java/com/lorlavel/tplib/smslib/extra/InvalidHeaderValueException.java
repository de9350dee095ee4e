package com.lorlavel.tplib.smslib.extra;

/**
 * Raised when a PDU header is given a value it cannot hold.
 */
public class InvalidHeaderValueException extends MmsException {

    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
