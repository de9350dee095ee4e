package com.lorlavel.tplib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that keeps the header of the section at its top pinned over the rows, pushed up by the
 * next section's header as it arrives. The adapter says how the header stands for a row.
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * Told the list scrolled.
	 */
	public interface Callbacks {
		void onScrollChanged();
	}

	public interface PinnedHeaderAdapter {
		/** No header for the row. */
		int PINNED_HEADER_GONE = 0;
		/** The header sits at the top. */
		int PINNED_HEADER_VISIBLE = 1;
		/** The row ends its section, so the header is pushed up by the next one. */
		int PINNED_HEADER_PUSHED_UP = 2;

		int getPinnedHeaderState(int position);

		/**
		 * Fills the header for the row's section; alpha runs from 0 to 255.
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	private static final int MAX_ALPHA = 255;

	private PinnedHeaderAdapter mAdapter;
	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;
	private int mHeaderTopOffset;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		mHeaderViewVisible = false;
		// The header is drawn over the rows, so the list must not fade its top edge.
		if (mHeaderView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	/**
	 * Moves the pinned header down by the given pixels, e.g. below a bar over the list.
	 */
	public void setPinnedHeaderViewTopOffset(int offset) {
		if (offset != mHeaderTopOffset) {
			mHeaderTopOffset = offset;
			configureHeaderView(getFirstVisiblePosition());
			invalidate();
		}
	}

	/**
	 * The theme's preferred list row height in pixels.
	 */
	public int getListPreferredItemHeight() {
		TypedArray a = getContext().obtainStyledAttributes(new int[] { android.R.attr.listPreferredItemHeight });
		int height = a.getDimensionPixelSize(0, 0);
		a.recycle();
		return height;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, mHeaderTopOffset, mHeaderViewWidth, mHeaderTopOffset + mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Places and fills the pinned header for the first visible row.
	 */
	public void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null) {
			return;
		}

		int state = mAdapter.getPinnedHeaderState(position);
		switch (state) {
			case PinnedHeaderAdapter.PINNED_HEADER_GONE:
				mHeaderViewVisible = false;
				break;

			case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
				mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
				placeHeader(mHeaderTopOffset);
				mHeaderViewVisible = true;
				break;

			case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
				View firstView = getChildAt(0);
				int y = mHeaderTopOffset;
				int alpha = MAX_ALPHA;
				if (firstView != null) {
					int bottom = firstView.getBottom();
					int headerHeight = mHeaderView.getHeight();
					if (headerHeight > 0 && bottom < mHeaderTopOffset + headerHeight) {
						y = bottom - headerHeight;
						alpha = MAX_ALPHA * Math.max(0, headerHeight + y - mHeaderTopOffset) / headerHeight;
					}
				}
				mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
				placeHeader(y);
				mHeaderViewVisible = true;
				break;
		}
	}

	private void placeHeader(int top) {
		if (mHeaderView.getTop() != top) {
			mHeaderView.layout(0, top, mHeaderViewWidth, top + mHeaderViewHeight);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
