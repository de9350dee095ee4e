package com.lorlavel.tplib.exceptions;

/**
 * A call to the in-app billing service failed; the message carries the response code.
 */
public class InAppBillingException extends Exception {

    public InAppBillingException(int response, String message) {
        super(message + " (response " + response + ")");
    }
}
