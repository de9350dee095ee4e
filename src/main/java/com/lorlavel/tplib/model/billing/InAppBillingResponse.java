package com.lorlavel.tplib.model.billing;

/**
 * The outcome of a call to the in-app billing service: the service's response code (0 is success)
 * or one of InAppBillingHelper's own negative codes, with a message that says what happened.
 */
public class InAppBillingResponse {
    private final int response;
    private final String message;

    public InAppBillingResponse(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}
