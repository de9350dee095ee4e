package com.lorlavel.tplib.smslib.model;

import com.lorlavel.tplib.smslib.layout.LayoutManager;
import com.lorlavel.tplib.smslib.layout.LayoutParameters;

/**
 * The layout of a slideshow: the "Image" region on top and the "Text" region below it.
 */
public class LayoutModel extends Model {
    private final int mWidth;
    private final int mHeight;
    private final RegionModel mImageRegion;
    private final RegionModel mTextRegion;

    LayoutModel() {
        LayoutParameters params = LayoutManager.getInstance().getLayoutParameters();
        mWidth = params.getWidth();
        mHeight = params.getHeight();
        mImageRegion = new RegionModel("Image", 0, 0, mWidth, params.getImageHeight());
        mTextRegion = new RegionModel("Text", 0, params.getImageHeight(), mWidth, params.getTextHeight());
    }

    public int getLayoutWidth() {
        return mWidth;
    }

    public int getLayoutHeight() {
        return mHeight;
    }

    public RegionModel getImageRegion() {
        return mImageRegion;
    }

    public RegionModel getTextRegion() {
        return mTextRegion;
    }
}
