/*
 * Drop-down list popup for older platforms that sizes itself to its anchor view and its adapter
 * content. newInstance returns a DropdownPopupHoneycomb when UIUtils.isHoneycomb() is true,
 * otherwise this class styled by the app theme. The adapter is kept from setAdapter and the anchor
 * from the constructor so show() can measure items and compute width and horizontal offset just
 * before displaying. Prompt text is only stored and read back through getHintText.
 */
package com.lorlavel.tplib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.UIUtils;

public class DropdownPopupCompat extends ListPopupWindowCompat implements DropdownPopup {
	
	private ListAdapter mAdapter;
	private View mAnchor;
	private CharSequence mHintText;
	
	public static DropdownPopup newInstance(Context context, View anchorView, AdapterView.OnItemClickListener clickListener) {
		if (UIUtils.isHoneycomb()) {
			return new DropdownPopupHoneycomb(context, anchorView, clickListener);
		}
		else {
			return new DropdownPopupCompat(context, anchorView, clickListener, null, R.attr.listPopupWindowStyle);
		}
	}

	/**
	 * The anchor is kept for the width and offset work in show(); the background drawable is the
	 * light variant when the user's theme equals "light", ignoring case.
	 */
	public DropdownPopupCompat(Context context, View anchorView, AdapterView.OnItemClickListener clickListener, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0, defStyle);
		mAnchor = anchorView;
		setAnchorView(anchorView);
		setModal(true);
		// prompt above the list
		setPromptPosition(0);
		setOnItemClickListener(clickListener);
		if (((BaseApp) BaseApp.getBaseApplication()).getUserPrefs().getTheme().equalsIgnoreCase("light")) {
			setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_dropdown_panel_green_light));
		}
		else {
			setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_dropdown_panel_green));
		}
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Stored so show() can measure item widths; the value is cast to SpinnerAdapter there.
		mAdapter = adapter;
	}
	
	@Override
	public void setWidth(int width) {
		// Width here always means content width, which show() later compares with WRAP_CONTENT and
		// MATCH_PARENT.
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
	
	@Override
	public void show() {
		final int menuWidth;
		
		final int paddingLeft = mAnchor.getPaddingLeft();
		// WRAP_CONTENT takes the wider of the measured items and the anchor's inner width; e.g.
		// anchor 300 with paddings 10 and 10 and items measuring 200 gives max(200, 280) = 280.
		if (getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT) {
			final int anchorWidth = mAnchor.getWidth();
			final int paddingRight = mAnchor.getPaddingRight();
			int contentWidth = measureContentWidth((SpinnerAdapter)mAdapter, getListView(), mAnchor.getBackground());
			menuWidth = Math.max(contentWidth, anchorWidth - paddingLeft - paddingRight);
			setContentWidth(menuWidth);
		} 
		else if (getWidth() == ViewGroup.LayoutParams.MATCH_PARENT) {
			final int anchorWidth = mAnchor.getWidth();
			final int paddingRight = mAnchor.getPaddingRight();
			menuWidth = anchorWidth - paddingLeft - paddingRight;
			setContentWidth(menuWidth);
		}
		else {
			menuWidth = getWidth();
			setContentWidth(menuWidth);
		}
		
		// Shifts the popup left by the anchor background's left padding and right by the anchor's
		// left padding, so e.g. background padding 8 and paddingLeft 10 give an offset of 2.
		Drawable d = mAnchor.getBackground();
		int bgOffset;
		if (d != null) {
			Rect tempRect = new Rect();
			d.getPadding(tempRect);
			bgOffset = -tempRect.left;
		} else {
			bgOffset = 0;
		}
		setHorizontalOffset(bgOffset + paddingLeft);
		// input method not needed
		setInputMethodMode(2);
		
		super.show();
		
		// Single choice mode is applied after super.show() so it acts on the list the popup is
		// displaying.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * Measures the width of the given adapter's content by measuring each
	 * item view individually, up to a fixed number of items.
	 * 
	 * @param adapter
	 *            the adapter to measure
	 * @param parent
	 *            a parent to measure with
	 * @param background
	 *            background to account for in measurements including padding
	 * @return width of content
	 */
	int measureContentWidth(SpinnerAdapter adapter, ViewGroup parent, Drawable background) {
		// A null adapter measures as 0; an empty one returns just the background padding.
		if (adapter == null) {
			return 0;
		}

		int width = 0;

		// pin loop bounds to a max number of list items
		int ITEM_LIMIT = 15;

		View itemView = null;
		int itemType = 0;

		// Unspecified specs let each item report its natural width, unconstrained by the popup.
		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		final int start = 0;
		final int end = Math.min(adapter.getCount(), start + ITEM_LIMIT);
		final int count = end - start;

		for (int i = start; i < end; i++) {
			final int positionType = adapter.getItemViewType(i);
			// The recycled view is dropped whenever the view type changes, so the adapter never
			// receives a convertView of the wrong type.
			if (positionType != itemType) {
				itemType = positionType;
				itemView = null;
			}

			// Only the first 15 items are measured, which caps cost for long adapters but can miss
			// a wider item further down.
			itemView = adapter.getView(i, itemView, parent);
			if (itemView.getLayoutParams() == null) {
				itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			itemView.measure(widthMeasureSpec, heightMeasureSpec);

			width = Math.max(width, itemView.getMeasuredWidth());
		}

		if (background != null) {
			Rect mTempRect = new Rect();
			background.getPadding(mTempRect);
			// Adds the background's left and right padding so the result covers the drawable's
			// insets as well as the widest item.
			width += mTempRect.left + mTempRect.right;
		}

		return width;
	}
}
