package com.lorlavel.tplib.smslib.extra;

/**
 * M-Notification.ind: the MMSC's notice, pushed over WAP, that a message waits for download at
 * its content location.
 */
public class NotificationInd extends GenericPdu {

    NotificationInd(PduHeaders headers) {
        super(headers);
    }

    public byte[] getContentLocation() {
        return mPduHeaders.getTextString(PduHeaders.CONTENT_LOCATION);
    }
}
