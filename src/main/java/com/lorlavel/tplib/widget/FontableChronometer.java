/*
 * Chronometer that applies a custom font from its XML attributes.
 */
package com.lorlavel.tplib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.UIUtils;

public class FontableChronometer extends Chronometer {
	public FontableChronometer(Context context) {
		// With no attributes to read, this constructor leaves the default typeface.
		super(context);
	}

	public FontableChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Uses the same FontableTextView attribute set as the other fontable widgets.
		UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
	}

	public FontableChronometer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
	}
}
