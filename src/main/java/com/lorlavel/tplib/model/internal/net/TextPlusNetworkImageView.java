/*
 * Shows a Volley network image, falls back to the default image for empty URLs or null bitmaps,
 * and reports results to an optional ImageLoader.ImageListener. The default and error resource
 * ids, the last URL and the loader are copied here as they are set, so the bitmap and resource
 * overrides can compare against them. A success callback fires only after setImageUrl has supplied
 * a loader.
 */
package com.lorlavel.tplib.model.internal.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class TextPlusNetworkImageView extends NetworkImageView {
	int mDefaultImageId;
	int mErrorImageId;
	private String mUrl;
	private ImageLoader mImageLoader;
	private ImageLoader.ImageListener mImageListener;
	
	public TextPlusNetworkImageView(Context context) {
		this(context, null);
	}
	
	public TextPlusNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TextPlusNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		mUrl = url;
		mImageLoader = imageLoader;
		super.setImageUrl(url, imageLoader);
		
		// After the base call, an empty URL always ends with the default image shown when one is
		// set.
		if (TextUtils.isEmpty(url) && mDefaultImageId != 0) {
			setImageResource(mDefaultImageId);
		}
	}
	
	@Override
	public void setDefaultImageResId(int defaultImage) {
		super.setDefaultImageResId(defaultImage);
		mDefaultImageId = defaultImage;
	}
	
	@Override
	public void setErrorImageResId(int errorImage) {
		super.setErrorImageResId(errorImage);
		mErrorImageId = errorImage;
	}

	/**
	 * Tells the listener when the loaded image is set, or when the error image is set because
	 * loading failed.
	 */
	public void setImageListener(ImageLoader.ImageListener listener) {
		mImageListener = listener;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm == null && mDefaultImageId != 0) {
			setImageResource(mDefaultImageId);
		} else {
			super.setImageBitmap(bm);
			if (bm != null && mImageListener != null && mImageLoader != null) {
				// The container exists only to hand the bitmap and URL to the listener;
				// isImmediate is always reported as false.
				mImageListener.onResponse(mImageLoader.new ImageContainer(bm, mUrl, null, null), false);
			}
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// If the default and error ids are the same, showing the default image also reports an
		// error.
		if (resId != 0 && resId == mErrorImageId && mImageListener != null) {
			mImageListener.onErrorResponse(new VolleyError());
		}
	}
	
}
