package com.lorlavel.tplib.smslib.extra;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The header fields of one MMS PDU, keyed by their field codes from the MMS encapsulation
 * specification (WAP-209), with the header values this app reads or writes.
 */
public class PduHeaders {
    // Header field codes
    public static final int BCC = 0x81;
    public static final int CC = 0x82;
    public static final int CONTENT_LOCATION = 0x83;
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int FROM = 0x89;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int RESPONSE_STATUS = 0x92;
    public static final int SUBJECT = 0x96;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;

    // X-Mms-Message-Type values
    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;

    // X-Mms-Response-Status value
    public static final int RESPONSE_STATUS_OK = 0x80;

    // From tokens
    public static final int FROM_ADDRESS_PRESENT_TOKEN = 0x80;
    public static final int FROM_INSERT_ADDRESS_TOKEN = 0x81;
    public static final String FROM_INSERT_ADDRESS_TOKEN_STR = "insert-address-token";

    // X-Mms-MMS-Version 1.2: major version in the high nibble, minor in the low one
    public static final int CURRENT_MMS_VERSION = 0x12;

    private final HashMap<Integer, Object> mHeaderMap = new HashMap<Integer, Object>();

    /**
     * Returns 0 when the field is not set.
     */
    public int getOctet(int field) {
        Integer octet = (Integer) mHeaderMap.get(field);
        return octet == null ? 0 : octet;
    }

    /**
     * @throws InvalidHeaderValueException if the value does not fit in one octet.
     */
    public void setOctet(int value, int field) throws InvalidHeaderValueException {
        if (value < 0 || value > 0xFF) {
            throw new InvalidHeaderValueException("Invalid octet value " + value + " for field " + field);
        }
        mHeaderMap.put(field, value);
    }

    public byte[] getTextString(int field) {
        return (byte[]) mHeaderMap.get(field);
    }

    public void setTextString(byte[] value, int field) {
        if (value == null) {
            throw new NullPointerException();
        }
        mHeaderMap.put(field, value);
    }

    public EncodedStringValue getEncodedStringValue(int field) {
        return (EncodedStringValue) mHeaderMap.get(field);
    }

    public void setEncodedStringValue(EncodedStringValue value, int field) {
        if (value == null) {
            throw new NullPointerException();
        }
        mHeaderMap.put(field, value);
    }

    /**
     * For the fields that may repeat (To, Cc, Bcc). Returns null when the field is not set.
     */
    @SuppressWarnings("unchecked")
    public EncodedStringValue[] getEncodedStringValues(int field) {
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        return list == null ? null : list.toArray(new EncodedStringValue[list.size()]);
    }

    @SuppressWarnings("unchecked")
    public void appendEncodedStringValue(EncodedStringValue value, int field) {
        if (value == null) {
            throw new NullPointerException();
        }
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        if (list == null) {
            list = new ArrayList<EncodedStringValue>();
            mHeaderMap.put(field, list);
        }
        list.add(value);
    }

    public void setEncodedStringValues(EncodedStringValue[] values, int field) {
        mHeaderMap.remove(field);
        for (EncodedStringValue value : values) {
            appendEncodedStringValue(value, field);
        }
    }

    /**
     * Returns -1 when the field is not set.
     */
    public long getLongInteger(int field) {
        Long value = (Long) mHeaderMap.get(field);
        return value == null ? -1 : value;
    }

    public void setLongInteger(long value, int field) {
        mHeaderMap.put(field, value);
    }
}
