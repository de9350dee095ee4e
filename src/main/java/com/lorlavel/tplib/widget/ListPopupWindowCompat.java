package com.lorlavel.tplib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListPopupWindow;

/**
 * The list popup that the compat dropdown stands on, styled from a theme attribute.
 */
public class ListPopupWindowCompat extends ListPopupWindow {

	/**
	 * @param defStyleRes a style to fall back on, or 0
	 * @param defStyleAttr the theme attribute that names the popup's style
	 */
	public ListPopupWindowCompat(Context context, AttributeSet attrs, int defStyleRes, int defStyleAttr) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
