package com.lorlavel.tplib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A row of tab indicators that scrolls sideways when the tabs do not fit; the selected tab is
 * kept in view. Used by {@link ScrollableTabHost}.
 */
public class ScrollableTabWidget extends HorizontalScrollView {

	interface OnTabSelectionListener {
		void onTabSelected(int index);
	}

	private final LinearLayout mTabStrip;
	private final Paint mStripPaint = new Paint();
	private boolean mTabStripEnabled = true;
	private int mSelectedTab = -1;
	private OnTabSelectionListener mSelectionListener;

	public ScrollableTabWidget(Context context) {
		this(context, null);
	}

	public ScrollableTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabStrip = new LinearLayout(context);
		mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabStrip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mStripPaint.setColor(0xFF808080);
		setWillNotDraw(false);
	}

	void setOnTabSelectionListener(OnTabSelectionListener listener) {
		mSelectionListener = listener;
	}

	void addTab(View tab) {
		final int index = mTabStrip.getChildCount();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		tab.setFocusable(true);
		tab.setClickable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectionListener != null) {
					mSelectionListener.onTabSelected(index);
				}
			}
		});
		mTabStrip.addView(tab, params);
	}

	void removeAllTabs() {
		mTabStrip.removeAllViews();
		mSelectedTab = -1;
	}

	public int getTabCount() {
		return mTabStrip.getChildCount();
	}

	public View getChildTabViewAt(int index) {
		return mTabStrip.getChildAt(index);
	}

	/**
	 * Marks the tab as selected and scrolls it into view.
	 */
	void setCurrentTab(int index) {
		if (index < 0 || index >= getTabCount()) {
			return;
		}
		if (mSelectedTab >= 0 && mSelectedTab < getTabCount()) {
			getChildTabViewAt(mSelectedTab).setSelected(false);
		}
		mSelectedTab = index;
		final View tab = getChildTabViewAt(index);
		tab.setSelected(true);
		post(new Runnable() {
			@Override
			public void run() {
				int left = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
				smoothScrollTo(Math.max(0, left), 0);
			}
		});
	}

	/**
	 * Sets the drawable drawn between the tabs; null draws none.
	 */
	public void setDividerDrawable(Drawable drawable) {
		mTabStrip.setDividerDrawable(drawable);
		mTabStrip.setShowDividers(drawable != null ? LinearLayout.SHOW_DIVIDER_MIDDLE : LinearLayout.SHOW_DIVIDER_NONE);
	}

	/**
	 * Whether a thin line is drawn along the bottom of the tabs.
	 */
	public void setTabStripEnabled(boolean enabled) {
		mTabStripEnabled = enabled;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTabStripEnabled) {
			int bottom = getHeight();
			canvas.drawRect(getScrollX(), bottom - 2, getScrollX() + getWidth(), bottom, mStripPaint);
		}
	}
}
