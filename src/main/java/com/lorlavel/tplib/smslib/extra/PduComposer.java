package com.lorlavel.tplib.smslib.extra;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Turns a SendReq into the bytes of an M-Send.req as the MMS encapsulation format (WAP-209) lays
 * them out: the binary headers, Content-Type last, then the body as a WSP multipart (WAP-230).
 * Part data held only as a Uri is read through the content resolver.
 */
public class PduComposer {
    private static final String TAG = "PduComposer";

    private static final int QUOTE = 0x7F;
    private static final int QUOTED_STRING = 0x22;
    private static final int LENGTH_QUOTE = 0x1F;
    private static final int SHORT_LENGTH_MAX = 30;

    // WSP parameter and part header codes (short-integer form)
    private static final int PARAM_CHARSET = 0x81;
    private static final int PARAM_NAME = 0x85;
    private static final int PARAM_TYPE = 0x89;
    private static final int PARAM_START = 0x8A;

    static final String MULTIPART_RELATED = "application/vnd.wap.multipart.related";

    private final ContentResolver mResolver;
    private final GenericPdu mPdu;

    public PduComposer(Context context, GenericPdu pdu) {
        mResolver = context.getContentResolver();
        mPdu = pdu;
    }

    /**
     * Returns null when the PDU is not a send request, lacks its transaction id or content type,
     * or a part's data cannot be read.
     */
    public byte[] make() {
        if (!(mPdu instanceof SendReq)) {
            return null;
        }
        PduHeaders headers = mPdu.getPduHeaders();
        byte[] transactionId = headers.getTextString(PduHeaders.TRANSACTION_ID);
        byte[] contentType = headers.getTextString(PduHeaders.CONTENT_TYPE);
        if (transactionId == null || contentType == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(PduHeaders.MESSAGE_TYPE);
            out.write(PduHeaders.MESSAGE_TYPE_SEND_REQ);
            out.write(PduHeaders.TRANSACTION_ID);
            appendTextString(out, transactionId);
            out.write(PduHeaders.MMS_VERSION);
            int version = headers.getOctet(PduHeaders.MMS_VERSION);
            appendShortInteger(out, version == 0 ? PduHeaders.CURRENT_MMS_VERSION : version);

            long date = headers.getLongInteger(PduHeaders.DATE);
            if (date != -1) {
                out.write(PduHeaders.DATE);
                appendLongInteger(out, date);
            }

            out.write(PduHeaders.FROM);
            EncodedStringValue from = headers.getEncodedStringValue(PduHeaders.FROM);
            if (from == null || PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.equals(from.getString())) {
                appendValueLength(out, 1);
                out.write(PduHeaders.FROM_INSERT_ADDRESS_TOKEN);
            } else {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                value.write(PduHeaders.FROM_ADDRESS_PRESENT_TOKEN);
                appendEncodedString(value, toAddress(from));
                appendValueLength(out, value.size());
                value.writeTo(out);
            }

            int[] addressFields = { PduHeaders.TO, PduHeaders.CC, PduHeaders.BCC };
            for (int field : addressFields) {
                EncodedStringValue[] addresses = headers.getEncodedStringValues(field);
                if (addresses != null) {
                    for (EncodedStringValue address : addresses) {
                        out.write(field);
                        appendEncodedString(out, toAddress(address));
                    }
                }
            }

            EncodedStringValue subject = headers.getEncodedStringValue(PduHeaders.SUBJECT);
            if (subject != null) {
                out.write(PduHeaders.SUBJECT);
                appendEncodedString(out, subject);
            }

            PduBody body = ((SendReq) mPdu).getBody();
            out.write(PduHeaders.CONTENT_TYPE);
            appendMessageContentType(out, new String(contentType), body);
            appendBody(out, body);
        } catch (IOException e) {
            Log.e(TAG, "Cannot compose the PDU", e);
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Content-Type of the whole message; a related multipart names its first part as Start and
     * that part's type as Type.
     */
    private void appendMessageContentType(ByteArrayOutputStream out, String contentType, PduBody body) throws IOException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        appendMediaType(value, contentType);
        if (MULTIPART_RELATED.equals(contentType) && body != null && body.getPartsNum() > 0) {
            PduPart first = body.getPart(0);
            if (first.getContentId() != null) {
                value.write(PARAM_START);
                appendTextString(value, first.getContentId());
            }
            value.write(PARAM_TYPE);
            appendTextString(value, first.getContentType());
        }
        appendValueLength(out, value.size());
        value.writeTo(out);
    }

    private void appendBody(ByteArrayOutputStream out, PduBody body) throws IOException {
        int count = body == null ? 0 : body.getPartsNum();
        appendUintvar(out, count);
        for (int i = 0; i < count; i++) {
            PduPart part = body.getPart(i);
            ByteArrayOutputStream partHeaders = new ByteArrayOutputStream();

            ByteArrayOutputStream type = new ByteArrayOutputStream();
            appendMediaType(type, new String(part.getContentType()));
            byte[] name = part.getName() != null ? part.getName() : part.getContentLocation();
            if (name != null) {
                type.write(PARAM_NAME);
                appendTextString(type, name);
            }
            if (part.getCharset() != 0) {
                type.write(PARAM_CHARSET);
                appendIntegerValue(type, part.getCharset());
            }
            appendValueLength(partHeaders, type.size());
            type.writeTo(partHeaders);

            if (part.getContentLocation() != null) {
                partHeaders.write(PduParser.HEADER_CONTENT_LOCATION);
                appendTextString(partHeaders, part.getContentLocation());
            }
            if (part.getContentId() != null) {
                partHeaders.write(PduParser.HEADER_CONTENT_ID);
                partHeaders.write(QUOTED_STRING);
                partHeaders.write(part.getContentId());
                partHeaders.write(0);
            }

            byte[] data = part.getData();
            if (data == null) {
                data = PduPersister.readAll(mResolver, part.getDataUri());
            }
            appendUintvar(out, partHeaders.size());
            appendUintvar(out, data.length);
            partHeaders.writeTo(out);
            out.write(data);
        }
    }

    /**
     * Phone numbers are sent as "number/TYPE=PLMN"; email addresses stay as they are.
     */
    private static EncodedStringValue toAddress(EncodedStringValue address) {
        String value = address.getString();
        if (value.contains("@") || value.contains("/TYPE=")) {
            return address;
        }
        return new EncodedStringValue(address.getCharacterSet(), (value + "/TYPE=PLMN").getBytes());
    }

    /**
     * A well-known media type goes as its short-integer code, any other as text.
     */
    private static void appendMediaType(ByteArrayOutputStream out, String contentType) throws IOException {
        int code = Arrays.asList(PduParser.CONTENT_TYPES).indexOf(contentType);
        if (code >= 0) {
            appendShortInteger(out, code);
        } else {
            appendTextString(out, contentType.getBytes());
        }
    }

    private static void appendEncodedString(ByteArrayOutputStream out, EncodedStringValue value) throws IOException {
        if (value.getCharacterSet() == CharacterSets.ANY_CHARSET) {
            appendTextString(out, value.getTextString());
            return;
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        appendIntegerValue(encoded, value.getCharacterSet());
        appendTextString(encoded, value.getTextString());
        appendValueLength(out, encoded.size());
        encoded.writeTo(out);
    }

    /**
     * Text-string: NUL-terminated, with a Quote octet in front when the text starts at 0x80 or
     * above.
     */
    private static void appendTextString(ByteArrayOutputStream out, byte[] text) throws IOException {
        if (text.length > 0 && (text[0] & 0xFF) > 0x7F) {
            out.write(QUOTE);
        }
        out.write(text);
        out.write(0);
    }

    private static void appendShortInteger(ByteArrayOutputStream out, int value) {
        out.write(value | 0x80);
    }

    private static void appendLongInteger(ByteArrayOutputStream out, long value) {
        int size = 1;
        while (size < 8 && (value >>> (size * 8)) != 0) {
            size++;
        }
        out.write(size);
        for (int i = size - 1; i >= 0; i--) {
            out.write((int) (value >>> (i * 8)) & 0xFF);
        }
    }

    private static void appendIntegerValue(ByteArrayOutputStream out, int value) {
        if (value < 0x80) {
            appendShortInteger(out, value);
        } else {
            appendLongInteger(out, value);
        }
    }

    private static void appendValueLength(ByteArrayOutputStream out, int length) {
        if (length <= SHORT_LENGTH_MAX) {
            out.write(length);
        } else {
            out.write(LENGTH_QUOTE);
            appendUintvar(out, length);
        }
    }

    /**
     * Seven bits per octet, most significant first, the top bit set on all but the last.
     */
    private static void appendUintvar(ByteArrayOutputStream out, long value) {
        int shift = 0;
        while ((value >>> (shift + 7)) != 0) {
            shift += 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write((int) ((value >>> shift) & 0x7F) | 0x80);
        }
        out.write((int) (value & 0x7F));
    }
}
