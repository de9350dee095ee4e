/*
 * Auto-complete text field that applies a custom font from its XML attributes.
 */
package com.lorlavel.tplib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.UIUtils;

public class FontableAutoCompleteTextView extends AutoCompleteTextView {
	public FontableAutoCompleteTextView(Context context) {
		// No attributes are available here, so no custom font is applied.
		super(context);
	}

	public FontableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the font from the FontableTextView styleable attributes shared with the other
		// fontable widgets.
		UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
	}

	public FontableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
	}
}
