package com.lorlavel.tplib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.UIUtils;

/**
 * A Button that takes its typeface from the font file named by its customFont attribute.
 */
public class FontableButton extends Button {
	public FontableButton(Context context) {
		super(context);
	}

	public FontableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, R.styleable.FontableTextView_customFont);
	}

	public FontableButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, R.styleable.FontableTextView_customFont);
	}
}
