package com.lorlavel.tplib.widget;

import android.widget.ListAdapter;

/**
 * A dropdown list anchored to a view, backed by the platform or the compat list popup.
 */
public interface DropdownPopup {
	void setAdapter(ListAdapter adapter);

	void show();

	void dismiss();

	boolean isShowing();

	void setWidth(int width);

	void setPromptText(CharSequence hintText);

	CharSequence getHintText();
}
