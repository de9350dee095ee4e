package com.lorlavel.tplib.smslib.layout;

/**
 * Size of the slide area in pixels (portrait), split into an image region on top and a text
 * region below it.
 */
public class LayoutParameters {
    private final int mWidth;
    private final int mHeight;

    LayoutParameters(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * The upper two thirds of the slide.
     */
    public int getImageHeight() {
        return mHeight * 2 / 3;
    }

    public int getTextHeight() {
        return mHeight - getImageHeight();
    }
}
