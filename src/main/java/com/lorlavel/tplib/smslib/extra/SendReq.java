package com.lorlavel.tplib.smslib.extra;

import android.util.Log;

/**
 * M-Send.req: an outgoing message. A new one is stamped with its type, the MMS version, a
 * multipart content type, the insert-address token as sender (the MMSC fills in the number) and
 * a fresh transaction id.
 */
public class SendReq extends MultimediaMessagePdu {
    private static final String TAG = "SendReq";

    public SendReq() {
        super();
        try {
            setMessageType(PduHeaders.MESSAGE_TYPE_SEND_REQ);
            setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
        } catch (InvalidHeaderValueException e) {
            // both values are fixed and valid
            Log.e(TAG, "Unexpected header value", e);
        }
        mPduHeaders.setTextString(PduComposer.MULTIPART_RELATED.getBytes(), PduHeaders.CONTENT_TYPE);
        setFrom(new EncodedStringValue(PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.getBytes()));
        setTransactionId(("T" + Long.toHexString(System.currentTimeMillis())).getBytes());
    }

    SendReq(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    /**
     * Returns null when no recipient is set.
     */
    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.TO);
    }

    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, PduHeaders.TO);
    }

    public void addTo(EncodedStringValue[] values) {
        for (EncodedStringValue value : values) {
            mPduHeaders.appendEncodedStringValue(value, PduHeaders.TO);
        }
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.TRANSACTION_ID);
    }
}
