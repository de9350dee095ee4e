package com.lorlavel.tplib.smslib.extra;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores PDUs in the phone's MMS tables and reads them back: the header row in the pdu table, the
 * addresses under content://mms/ID/addr and the body parts under content://mms/ID/part. Header
 * texts are kept as ISO-8859-1 strings so that their bytes come back unchanged.
 */
public class PduPersister {

    private static final int[] TEXT_FIELDS = {
            PduHeaders.TRANSACTION_ID, PduHeaders.MESSAGE_ID, PduHeaders.CONTENT_LOCATION,
            PduHeaders.CONTENT_TYPE
    };
    private static final String[] TEXT_COLUMNS = {
            Telephony.Mms.TRANSACTION_ID, Telephony.Mms.MESSAGE_ID, Telephony.Mms.CONTENT_LOCATION,
            Telephony.Mms.CONTENT_TYPE
    };
    private static final int[] OCTET_FIELDS = {
            PduHeaders.MESSAGE_TYPE, PduHeaders.MMS_VERSION, PduHeaders.RESPONSE_STATUS
    };
    private static final String[] OCTET_COLUMNS = {
            Telephony.Mms.MESSAGE_TYPE, Telephony.Mms.MMS_VERSION, Telephony.Mms.RESPONSE_STATUS
    };
    private static final int[] LONG_FIELDS = { PduHeaders.DATE, PduHeaders.MESSAGE_SIZE };
    private static final String[] LONG_COLUMNS = { Telephony.Mms.DATE, Telephony.Mms.MESSAGE_SIZE };
    private static final int[] ADDRESS_FIELDS = { PduHeaders.FROM, PduHeaders.TO, PduHeaders.CC, PduHeaders.BCC };

    private static final String ADDR_ADDRESS = "address";
    private static final String ADDR_CHARSET = "charset";
    private static final String ADDR_TYPE = "type";
    private static final String PART_CONTENT_TYPE = "ct";
    private static final String PART_CHARSET = "chset";
    private static final String PART_NAME = "name";
    private static final String PART_CONTENT_LOCATION = "cl";
    private static final String PART_CONTENT_ID = "cid";
    private static final String PART_TEXT = "text";

    private static PduPersister sPersister;

    private final Context mContext;
    private final ContentResolver mResolver;

    private PduPersister(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    public static synchronized PduPersister getPduPersister(Context context) {
        if (sPersister == null) {
            sPersister = new PduPersister(context.getApplicationContext());
        }
        return sPersister;
    }

    /**
     * Stores the PDU in the box that the Uri names (e.g. Telephony.Mms.Outbox.CONTENT_URI), in the
     * thread of its recipients (of its sender for the inbox), and returns the new message's Uri.
     * Each stored part gets its part Uri as data Uri.
     */
    public Uri persist(GenericPdu pdu, Uri uri) throws MmsException {
        int msgBox = getMessageBox(uri);
        PduHeaders headers = pdu.getPduHeaders();
        ContentValues values = new ContentValues();
        for (int i = 0; i < TEXT_FIELDS.length; i++) {
            byte[] text = headers.getTextString(TEXT_FIELDS[i]);
            if (text != null) {
                values.put(TEXT_COLUMNS[i], toIsoString(text));
            }
        }
        for (int i = 0; i < OCTET_FIELDS.length; i++) {
            int octet = headers.getOctet(OCTET_FIELDS[i]);
            if (octet != 0) {
                values.put(OCTET_COLUMNS[i], octet);
            }
        }
        for (int i = 0; i < LONG_FIELDS.length; i++) {
            long value = headers.getLongInteger(LONG_FIELDS[i]);
            if (value != -1) {
                values.put(LONG_COLUMNS[i], value);
            }
        }
        if (!values.containsKey(Telephony.Mms.DATE)) {
            values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000);
        }
        EncodedStringValue subject = headers.getEncodedStringValue(PduHeaders.SUBJECT);
        if (subject != null) {
            values.put(Telephony.Mms.SUBJECT, toIsoString(subject.getTextString()));
            values.put(Telephony.Mms.SUBJECT_CHARSET, subject.getCharacterSet());
        }
        values.put(Telephony.Mms.MESSAGE_BOX, msgBox);

        Set<String> recipients = new HashSet<String>();
        int[] threadFields = msgBox == Telephony.Mms.MESSAGE_BOX_INBOX
                ? new int[] { PduHeaders.FROM } : new int[] { PduHeaders.TO, PduHeaders.CC };
        for (int field : threadFields) {
            for (EncodedStringValue address : getAddresses(headers, field)) {
                String recipient = address.getString();
                if (!PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.equals(recipient)) {
                    recipients.add(recipient);
                }
            }
        }
        if (!recipients.isEmpty()) {
            values.put(Telephony.Mms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(mContext, recipients));
        }

        Uri res = SqliteWrapper.insert(mContext, mResolver, uri, values);
        if (res == null) {
            throw new MmsException("persist() failed: return null.");
        }
        long msgId = ContentUris.parseId(res);

        Uri addrUri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, msgId + "/addr");
        for (int field : ADDRESS_FIELDS) {
            for (EncodedStringValue address : getAddresses(headers, field)) {
                ContentValues addr = new ContentValues(3);
                addr.put(ADDR_ADDRESS, toIsoString(address.getTextString()));
                addr.put(ADDR_CHARSET, address.getCharacterSet());
                addr.put(ADDR_TYPE, field);
                SqliteWrapper.insert(mContext, mResolver, addrUri, addr);
            }
        }

        if (pdu instanceof MultimediaMessagePdu) {
            PduBody body = ((MultimediaMessagePdu) pdu).getBody();
            if (body != null) {
                for (int i = 0; i < body.getPartsNum(); i++) {
                    persistPart(body.getPart(i), msgId);
                }
            }
        }
        return ContentUris.withAppendedId(uri, msgId);
    }

    /**
     * Makes the stored parts of the message match the body: parts of the body not yet stored
     * with it are stored, and stored parts the body no longer has are deleted.
     */
    public void updateParts(Uri uri, PduBody body) throws MmsException {
        long msgId = ContentUris.parseId(uri);
        List<Long> stored = new ArrayList<Long>();
        Cursor c = SqliteWrapper.query(mContext, mResolver, getPartsUri(msgId),
                new String[] { BaseColumns._ID }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    stored.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            Uri dataUri = part.getDataUri();
            Long partId = null;
            if (dataUri != null && dataUri.toString().startsWith(Telephony.Mms.CONTENT_URI + "/part/")) {
                partId = ContentUris.parseId(dataUri);
            }
            if (partId == null || !stored.remove(partId)) {
                persistPart(part, msgId);
            }
        }
        for (Long partId : stored) {
            SqliteWrapper.delete(mContext, mResolver, getPartUri(partId), null, null);
        }
    }

    /**
     * Moves the message into the box that the target Uri names and returns its Uri there.
     */
    public Uri move(Uri from, Uri to) throws MmsException {
        long msgId = ContentUris.parseId(from);
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.MESSAGE_BOX, getMessageBox(to));
        SqliteWrapper.update(mContext, mResolver, from, values, null, null);
        return ContentUris.withAppendedId(to, msgId);
    }

    /**
     * Reads a stored message back as the PDU type it was stored as: a SendReq, a RetrieveConf
     * (both with their parts, whose data Uris point at the part table) or a NotificationInd.
     */
    public GenericPdu load(Uri uri) throws MmsException {
        PduHeaders headers = new PduHeaders();
        long msgId;
        Cursor c = SqliteWrapper.query(mContext, mResolver, uri, null, null, null, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            throw new MmsException("Bad uri: " + uri);
        }
        try {
            msgId = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
            for (int i = 0; i < TEXT_FIELDS.length; i++) {
                String text = getString(c, TEXT_COLUMNS[i]);
                if (text != null) {
                    headers.setTextString(getBytes(text), TEXT_FIELDS[i]);
                }
            }
            for (int i = 0; i < OCTET_FIELDS.length; i++) {
                String octet = getString(c, OCTET_COLUMNS[i]);
                if (octet != null) {
                    headers.setOctet(Integer.parseInt(octet), OCTET_FIELDS[i]);
                }
            }
            for (int i = 0; i < LONG_FIELDS.length; i++) {
                String value = getString(c, LONG_COLUMNS[i]);
                if (value != null) {
                    headers.setLongInteger(Long.parseLong(value), LONG_FIELDS[i]);
                }
            }
            String subject = getString(c, Telephony.Mms.SUBJECT);
            if (subject != null) {
                String charset = getString(c, Telephony.Mms.SUBJECT_CHARSET);
                headers.setEncodedStringValue(new EncodedStringValue(
                        charset == null ? CharacterSets.ANY_CHARSET : Integer.parseInt(charset),
                        getBytes(subject)), PduHeaders.SUBJECT);
            }
        } finally {
            c.close();
        }

        c = SqliteWrapper.query(mContext, mResolver,
                Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, msgId + "/addr"),
                new String[] { ADDR_ADDRESS, ADDR_CHARSET, ADDR_TYPE }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String address = c.getString(0);
                    if (address == null) {
                        continue;
                    }
                    EncodedStringValue value = new EncodedStringValue(c.getInt(1), getBytes(address));
                    int type = c.getInt(2);
                    if (type == PduHeaders.FROM) {
                        headers.setEncodedStringValue(value, type);
                    } else if (type == PduHeaders.TO || type == PduHeaders.CC || type == PduHeaders.BCC) {
                        headers.appendEncodedStringValue(value, type);
                    }
                }
            } finally {
                c.close();
            }
        }

        int type = headers.getOctet(PduHeaders.MESSAGE_TYPE);
        switch (type) {
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                return new NotificationInd(headers);
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                return new SendReq(headers, loadParts(msgId));
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                return new RetrieveConf(headers, loadParts(msgId));
            default:
                throw new MmsException("Unsupported PDU type: " + type);
        }
    }

    private PduBody loadParts(long msgId) {
        PduBody body = new PduBody();
        Cursor c = SqliteWrapper.query(mContext, mResolver, getPartsUri(msgId),
                new String[] { BaseColumns._ID, PART_CONTENT_TYPE, PART_CHARSET, PART_NAME,
                        PART_CONTENT_LOCATION, PART_CONTENT_ID, PART_TEXT }, null, null, null);
        if (c == null) {
            return body;
        }
        try {
            while (c.moveToNext()) {
                PduPart part = new PduPart();
                part.setDataUri(getPartUri(c.getLong(0)));
                if (c.getString(1) != null) {
                    part.setContentType(getBytes(c.getString(1)));
                }
                part.setCharset(c.getInt(2));
                if (c.getString(3) != null) {
                    part.setName(getBytes(c.getString(3)));
                }
                if (c.getString(4) != null) {
                    part.setContentLocation(getBytes(c.getString(4)));
                }
                if (c.getString(5) != null) {
                    part.setContentId(getBytes(c.getString(5)));
                }
                // text parts keep their text in the table, as decoded text
                if (c.getString(6) != null) {
                    part.setCharset(CharacterSets.UTF_8);
                    part.setData(getBytes(c.getString(6), "utf-8"));
                }
                body.addPart(part);
            }
        } finally {
            c.close();
        }
        return body;
    }

    /**
     * Text and SMIL parts are stored as text in the part row; any other part's data is written
     * to the part's own file through its Uri.
     */
    private void persistPart(PduPart part, long msgId) throws MmsException {
        if (part.getContentType() == null) {
            throw new MmsException("MIME type of the part must be set.");
        }
        String contentType = toIsoString(part.getContentType());
        boolean isText = contentType.startsWith("text/") || "application/smil".equals(contentType);
        ContentValues values = new ContentValues(7);
        values.put(PART_CONTENT_TYPE, contentType);
        if (part.getCharset() != 0) {
            values.put(PART_CHARSET, part.getCharset());
        }
        if (part.getName() != null) {
            values.put(PART_NAME, toIsoString(part.getName()));
        }
        if (part.getContentLocation() != null) {
            values.put(PART_CONTENT_LOCATION, toIsoString(part.getContentLocation()));
        }
        if (part.getContentId() != null) {
            values.put(PART_CONTENT_ID, toIsoString(part.getContentId()));
        }
        byte[] data = part.getData();
        try {
            if (isText) {
                if (data == null) {
                    data = readAll(mResolver, part.getDataUri());
                }
                values.put(PART_TEXT, new EncodedStringValue(part.getCharset(), data).getString());
            }
            Uri partUri = SqliteWrapper.insert(mContext, mResolver, getPartsUri(msgId), values);
            if (partUri == null) {
                throw new MmsException("Failed to persist part, return null.");
            }
            if (!isText) {
                if (data == null) {
                    data = readAll(mResolver, part.getDataUri());
                }
                OutputStream out = mResolver.openOutputStream(partUri);
                if (out == null) {
                    throw new MmsException("Cannot write part data to " + partUri);
                }
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            part.setDataUri(partUri);
        } catch (IOException e) {
            throw new MmsException(e);
        }
    }

    static byte[] readAll(ContentResolver resolver, Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("Part has neither data nor a data Uri");
        }
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                data.write(buffer, 0, read);
            }
            return data.toByteArray();
        } finally {
            in.close();
        }
    }

    private static int getMessageBox(Uri uri) throws MmsException {
        String box = uri.getLastPathSegment();
        if ("inbox".equals(box)) {
            return Telephony.Mms.MESSAGE_BOX_INBOX;
        } else if ("sent".equals(box)) {
            return Telephony.Mms.MESSAGE_BOX_SENT;
        } else if ("drafts".equals(box)) {
            return Telephony.Mms.MESSAGE_BOX_DRAFTS;
        } else if ("outbox".equals(box)) {
            return Telephony.Mms.MESSAGE_BOX_OUTBOX;
        }
        throw new MmsException("Bad destination, must be one of content://mms/inbox, sent, drafts, outbox: " + uri);
    }

    private static EncodedStringValue[] getAddresses(PduHeaders headers, int field) {
        if (field == PduHeaders.FROM) {
            EncodedStringValue from = headers.getEncodedStringValue(field);
            return from == null ? new EncodedStringValue[0] : new EncodedStringValue[] { from };
        }
        EncodedStringValue[] addresses = headers.getEncodedStringValues(field);
        return addresses == null ? new EncodedStringValue[0] : addresses;
    }

    private static Uri getPartsUri(long msgId) {
        return Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, msgId + "/part");
    }

    private static Uri getPartUri(long partId) {
        return Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, "part/" + partId);
    }

    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? null : c.getString(index);
    }

    /**
     * The bytes as an ISO-8859-1 string (one char per byte); null gives "".
     */
    public static String toIsoString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        try {
            return new String(bytes, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The reverse of toIsoString.
     */
    public static byte[] getBytes(String data) {
        return getBytes(data, "iso-8859-1");
    }

    static byte[] getBytes(String data, String charset) {
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
