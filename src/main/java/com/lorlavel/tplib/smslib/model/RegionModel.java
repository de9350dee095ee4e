package com.lorlavel.tplib.smslib.model;

/**
 * A named rectangle of the slide layout in which a medium is shown.
 */
public class RegionModel extends Model {
    private final String mRegionId;
    private final int mLeft;
    private final int mTop;
    private final int mWidth;
    private final int mHeight;

    public RegionModel(String regionId, int left, int top, int width, int height) {
        mRegionId = regionId;
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
