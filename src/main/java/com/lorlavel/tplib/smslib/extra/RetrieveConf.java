package com.lorlavel.tplib.smslib.extra;

/**
 * M-Retrieve.conf: a downloaded incoming message.
 */
public class RetrieveConf extends MultimediaMessagePdu {

    RetrieveConf(PduHeaders headers, PduBody body) {
        super(headers, body);
    }
}
