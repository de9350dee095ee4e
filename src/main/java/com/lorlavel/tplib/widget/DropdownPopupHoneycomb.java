/*
 * Drop-down list popup built on the platform ListPopupWindow, anchored, modal and calling the
 * given listener on item clicks. show() disables the input method and turns on single choice, and
 * swallows a BadTokenException, so showing against an invalid window token does nothing rather
 * than throwing. Prompt text is only stored and returned by getHintText.
 */
package com.lorlavel.tplib.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DropdownPopupHoneycomb extends ListPopupWindow implements DropdownPopup {
	
	private CharSequence mHintText;

	public DropdownPopupHoneycomb(Context context, View anchorView, AdapterView.OnItemClickListener clickListener) {
		super(context);
		setAnchorView(anchorView);
		setModal(true);
		setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
		setOnItemClickListener(clickListener);
	}
	
	@Override
	public void show() {
		setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
		try {
		super.show();
		// The list view is checked for null before single choice mode is set.
		if (getListView() != null) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		} catch (WindowManager.BadTokenException e) {}
	}

	@Override
	public void setWidth(int width) {
		// Maps width to content width so callers set the list width rather than the outer window
		// width.
		setContentWidth(width);
	}
	
	@Override
	public CharSequence getHintText() {
		return mHintText;
	}
	
	@Override
	public void setPromptText(CharSequence hintText) {
		mHintText = hintText;
	}
}
