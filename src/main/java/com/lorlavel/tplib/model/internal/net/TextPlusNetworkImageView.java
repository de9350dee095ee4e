package com.lorlavel.tplib.model.internal.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class TextPlusNetworkImageView extends NetworkImageView {
	int mDefaultImageId;
	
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
		super.setImageUrl(url, imageLoader);
		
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
	public void setImageBitmap(Bitmap bm) {
		if (bm == null && mDefaultImageId != 0) {
			setImageResource(mDefaultImageId);
		} else {
			super.setImageBitmap(bm);
		}
	}
	
}
