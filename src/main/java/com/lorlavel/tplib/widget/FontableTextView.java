package com.lorlavel.tplib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.UIUtils;

/**
 * A TextView that takes its typeface from the font file named by its customFont attribute.
 */
public class FontableTextView extends TextView {
	public FontableTextView(Context context) {
		super(context);
	}

	public FontableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, R.styleable.FontableTextView_customFont);
	}

	public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, R.styleable.FontableTextView_customFont);
	}
}
