package com.lorlavel.tplib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as wide as the workspace, swiped between with a finger; a swipe
 * settles on the nearest page (or the next one on a fling) and the listener hears of the change.
 */
public class Workspace extends ViewGroup {

	public interface OnScreenChangeListener {
		void onScreenChanging(View newScreen, int newScreenIndex);

		void onScreenChanged(View newScreen, int newScreenIndex);
	}

	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private OnScreenChangeListener mListener;
	private int mCurrentScreen;
	private int mNextScreen = -1;
	private float mLastMotionX;
	private boolean mDragging;

	public Workspace(Context context) {
		this(context, null);
	}

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * @param notifyImmediately tell the listener of the current page at once
	 */
	public void setOnScreenChangeListener(OnScreenChangeListener listener, boolean notifyImmediately) {
		mListener = listener;
		if (mListener != null && notifyImmediately && getChildCount() > 0) {
			mListener.onScreenChanged(getChildAt(mCurrentScreen), mCurrentScreen);
		}
	}

	/**
	 * Scrolls to the page.
	 */
	public void setCurrentScreen(int screen) {
		snapToScreen(screen);
	}

	/**
	 * Shows the page at once, without scrolling.
	 */
	public void setCurrentScreenNow(int screen) {
		if (getChildCount() == 0) {
			return;
		}
		mScroller.forceFinished(true);
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		mNextScreen = -1;
		scrollTo(mCurrentScreen * getWidth(), 0);
		notifyChanged();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public void removeViewAt(int index) {
		super.removeViewAt(index);
		if (mCurrentScreen >= getChildCount() && getChildCount() > 0) {
			mCurrentScreen = getChildCount() - 1;
			scrollTo(mCurrentScreen * getWidth(), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = ev.getX();
				mDragging = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
					mDragging = true;
					mLastMotionX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				mLastMotionX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
					mDragging = true;
				}
				if (mDragging) {
					int delta = (int) (mLastMotionX - ev.getX());
					mLastMotionX = ev.getX();
					int max = Math.max(0, (getChildCount() - 1) * getWidth());
					scrollTo(Math.max(0, Math.min(max, getScrollX() + delta)), 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					mVelocityTracker.computeCurrentVelocity(1000);
					int velocity = (int) mVelocityTracker.getXVelocity();
					if (velocity > SNAP_VELOCITY && mCurrentScreen > 0) {
						snapToScreen(mCurrentScreen - 1);
					} else if (velocity < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
						snapToScreen(mCurrentScreen + 1);
					} else {
						snapToScreen(getWidth() > 0 ? (getScrollX() + getWidth() / 2) / getWidth() : mCurrentScreen);
					}
				}
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					snapToScreen(mCurrentScreen);
				}
				endDrag();
				break;
		}
		return true;
	}

	private void endDrag() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void snapToScreen(int screen) {
		if (getChildCount() == 0) {
			return;
		}
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		if (getWidth() == 0) {
			// Not laid out yet: the page is shown when layout comes.
			mCurrentScreen = screen;
			notifyChanged();
			return;
		}
		mNextScreen = screen;
		if (mListener != null && screen != mCurrentScreen) {
			mListener.onScreenChanging(getChildAt(screen), screen);
		}
		int delta = screen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(600, Math.abs(delta) * 2));
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != -1) {
			boolean changed = mNextScreen != mCurrentScreen;
			mCurrentScreen = mNextScreen;
			mNextScreen = -1;
			if (changed) {
				notifyChanged();
			}
		}
	}

	private void notifyChanged() {
		if (mListener != null && mCurrentScreen < getChildCount()) {
			mListener.onScreenChanged(getChildAt(mCurrentScreen), mCurrentScreen);
		}
	}
}
