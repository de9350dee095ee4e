package com.lorlavel.tplib.smslib.extra;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The ordered parts of a multipart message body.
 */
public class PduBody {
    private final ArrayList<PduPart> mParts = new ArrayList<PduPart>();

    public boolean addPart(PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        return mParts.add(part);
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }

    public int getPartsNum() {
        return mParts.size();
    }

    /**
     * Returns the first part whose Content-Location is the given name, or null.
     */
    public PduPart getPartByContentLocation(String contentLocation) {
        byte[] location = contentLocation.getBytes();
        for (PduPart part : mParts) {
            if (Arrays.equals(location, part.getContentLocation())) {
                return part;
            }
        }
        return null;
    }
}
