package com.lorlavel.tplib.smslib.extra;

import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Reads the PDUs that come back from the MMSC or over WAP push: M-Send.conf, M-Notification.ind
 * and M-Retrieve.conf (with its multipart body), and the M-Send.req that PduComposer makes. Headers this app does not use are skipped by the
 * generic WSP value rules.
 */
public class PduParser {
    private static final String TAG = "PduParser";

    /**
     * WSP well-known content types (WAP-230, table 40), indexed by their short-integer code.
     */
    static final String[] CONTENT_TYPES = {
            "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml",
            "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
            "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data",
            "multipart/byterantes", "multipart/alternative", "application/*",
            "application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
            "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc",
            "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
            "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
            "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
            "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp",
            "application/vnd.wap.multipart.*", "application/vnd.wap.multipart.mixed",
            "application/vnd.wap.multipart.form-data", "application/vnd.wap.multipart.byteranges",
            "application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
            "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
            "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
            "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc",
            "text/vnd.wap.co", "application/vnd.wap.coc", "application/vnd.wap.multipart.related"
    };

    // WSP parameter codes (without the short-integer bit), WSP 1.1 and 1.4 forms
    private static final int PARAM_CHARSET = 0x01;
    private static final int PARAM_NAME = 0x05;
    private static final int PARAM_NAME_1_4 = 0x17;
    // WSP part header codes (short-integer form)
    static final int HEADER_CONTENT_LOCATION = 0x8E;
    static final int HEADER_CONTENT_ID = 0xC0;

    private final byte[] mData;
    private int mPos;

    public PduParser(byte[] pduDataStream) {
        mData = pduDataStream;
    }

    /**
     * Returns null for a PDU type not listed above, or for bytes that end too early.
     */
    public GenericPdu parse() {
        try {
            PduHeaders headers = new PduHeaders();
            parseHeaders(headers);
            int type = headers.getOctet(PduHeaders.MESSAGE_TYPE);
            switch (type) {
                case PduHeaders.MESSAGE_TYPE_SEND_CONF:
                    return new SendConf(headers);
                case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                    return new NotificationInd(headers);
                case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                    byte[] contentType = headers.getTextString(PduHeaders.CONTENT_TYPE);
                    PduBody body = new PduBody();
                    if (contentType != null && new String(contentType).contains("multipart")) {
                        parseParts(body);
                    }
                    if (type == PduHeaders.MESSAGE_TYPE_SEND_REQ) {
                        return new SendReq(headers, body);
                    }
                    return new RetrieveConf(headers, body);
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Malformed PDU", e);
            return null;
        } catch (InvalidHeaderValueException e) {
            Log.e(TAG, "Malformed PDU", e);
            return null;
        }
    }

    /**
     * Reads headers up to the end of the data, or up to and including Content-Type, after which
     * the body starts.
     */
    private void parseHeaders(PduHeaders headers) throws InvalidHeaderValueException {
        while (mPos < mData.length) {
            int field = read();
            if (field < 0x80) {
                // application header: token text name and text value
                mPos--;
                parseText();
                parseText();
                continue;
            }
            switch (field) {
                case PduHeaders.MESSAGE_TYPE:
                case PduHeaders.RESPONSE_STATUS:
                    headers.setOctet(read(), field);
                    break;
                case PduHeaders.MMS_VERSION:
                    headers.setOctet(read() & 0x7F, field);
                    break;
                case PduHeaders.TRANSACTION_ID:
                case PduHeaders.MESSAGE_ID:
                case PduHeaders.CONTENT_LOCATION:
                    headers.setTextString(parseText(), field);
                    break;
                case PduHeaders.DATE:
                case PduHeaders.MESSAGE_SIZE:
                    headers.setLongInteger(parseLongInteger(), field);
                    break;
                case PduHeaders.SUBJECT:
                    headers.setEncodedStringValue(parseEncodedString(), field);
                    break;
                case PduHeaders.TO:
                case PduHeaders.CC:
                case PduHeaders.BCC:
                    headers.appendEncodedStringValue(parseAddress(), field);
                    break;
                case PduHeaders.FROM:
                    int end = parseValueLength();
                    end += mPos;
                    if (read() == PduHeaders.FROM_ADDRESS_PRESENT_TOKEN) {
                        headers.setEncodedStringValue(parseAddress(), field);
                    } else {
                        headers.setEncodedStringValue(new EncodedStringValue(
                                PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.getBytes()), field);
                    }
                    mPos = end;
                    break;
                case PduHeaders.CONTENT_TYPE:
                    headers.setTextString(parseContentType(null).getBytes(), field);
                    return;
                default:
                    skipValue();
                    break;
            }
        }
    }

    private void parseParts(PduBody body) {
        long count = parseUintvar();
        for (long i = 0; i < count; i++) {
            int headersLength = (int) parseUintvar();
            int dataLength = (int) parseUintvar();
            int headersEnd = mPos + headersLength;

            PduPart part = new PduPart();
            part.setContentType(parseContentType(part).getBytes());
            while (mPos < headersEnd) {
                int header = read();
                if (header == HEADER_CONTENT_LOCATION) {
                    part.setContentLocation(parseText());
                } else if (header == HEADER_CONTENT_ID) {
                    part.setContentId(parseText());
                } else if (header >= 0x80) {
                    skipValue();
                } else {
                    mPos--;
                    parseText();
                    parseText();
                }
            }
            mPos = headersEnd;

            if (headersLength < 0 || dataLength < 0 || dataLength > mData.length - mPos) {
                throw new IndexOutOfBoundsException("Part data exceeds PDU length");
            }
            byte[] data = new byte[dataLength];
            System.arraycopy(mData, mPos, data, 0, dataLength);
            mPos += dataLength;
            part.setData(data);
            body.addPart(part);
        }
    }

    /**
     * Reads a Content-type-value. For a part, the charset and name parameters go into it; other
     * parameters are skipped.
     */
    private String parseContentType(PduPart part) {
        int first = peek();
        if (first > 0x1F) {
            return parseMediaType();
        }
        int end = parseValueLength();
        end += mPos;
        String type = parseMediaType();
        while (mPos < end) {
            int param = read();
            if (param < 0x80) {
                // untyped parameter: token text name, then its value
                mPos--;
                parseText();
                skipValue();
                continue;
            }
            int code = param & 0x7F;
            if (code == PARAM_CHARSET && (peek() >= 0x80 || peek() <= 0x1F)) {
                int charset = (int) parseIntegerValue();
                if (part != null) {
                    part.setCharset(charset);
                }
            } else if (code == PARAM_NAME || code == PARAM_NAME_1_4) {
                byte[] name = parseText();
                if (part != null) {
                    part.setName(name);
                }
            } else {
                skipValue();
            }
        }
        mPos = end;
        return type;
    }

    private String parseMediaType() {
        if (peek() >= 0x80) {
            int code = read() & 0x7F;
            return code < CONTENT_TYPES.length ? CONTENT_TYPES[code] : "application/octet-stream";
        }
        return new String(parseText());
    }

    /**
     * Encoded-string-value: plain text, or a length, a charset and the text.
     */
    private EncodedStringValue parseEncodedString() {
        if (peek() > 0x1F) {
            return new EncodedStringValue(parseText());
        }
        int end = parseValueLength();
        end += mPos;
        int charset = (int) parseIntegerValue();
        byte[] text = parseText();
        mPos = end;
        return new EncodedStringValue(charset, text);
    }

    /**
     * An address without its "/TYPE=..." suffix, e.g. "+15551234/TYPE=PLMN" gives "+15551234".
     */
    private EncodedStringValue parseAddress() {
        EncodedStringValue value = parseEncodedString();
        String address = PduPersister.toIsoString(value.getTextString());
        int end = address.indexOf('/');
        return end > 0 ? new EncodedStringValue(value.getCharacterSet(), PduPersister.getBytes(address.substring(0, end))) : value;
    }

    /**
     * Text-string or quoted-string, without its leading Quote octet and its terminating NUL.
     */
    private byte[] parseText() {
        if (peek() == 0x7F || peek() == 0x22) {
            mPos++;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int c;
        while ((c = read()) != 0) {
            text.write(c);
        }
        return text.toByteArray();
    }

    private long parseLongInteger() {
        int size = read();
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | read();
        }
        return value;
    }

    private long parseIntegerValue() {
        return peek() >= 0x80 ? read() & 0x7F : parseLongInteger();
    }

    private int parseValueLength() {
        int first = read();
        int length = first < 0x1F ? first : (int) parseUintvar();
        if (length < 0 || length > mData.length - mPos) {
            throw new IndexOutOfBoundsException("Value length exceeds PDU length");
        }
        return length;
    }

    private long parseUintvar() {
        long value = 0;
        int octet;
        do {
            octet = read();
            value = (value << 7) | (octet & 0x7F);
        } while ((octet & 0x80) != 0);
        return value;
    }

    /**
     * Skips one value by its first octet: a length-prefixed value, a text or a single octet.
     */
    private void skipValue() {
        int first = peek();
        if (first <= 0x1F) {
            int length = parseValueLength();
            mPos += length;
        } else if (first < 0x80) {
            parseText();
        } else {
            mPos++;
        }
    }

    private int peek() {
        return mData[mPos] & 0xFF;
    }

    private int read() {
        return mData[mPos++] & 0xFF;
    }
}
