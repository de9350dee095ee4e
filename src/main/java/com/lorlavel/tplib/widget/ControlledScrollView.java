/*
 * Scroll view that ignores touch input while mScrollingEnabled is false, which is its starting
 * value, and otherwise behaves like a normal ScrollView.
 */
package com.lorlavel.tplib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ControlledScrollView extends ScrollView {

    /**
     * Checked on every touch event; false blocks both scrolling and interception.
     */
    private boolean mScrollingEnabled = false;
    private static final String TAG = "ControlledScrollView";

    public ControlledScrollView(Context context) {
        super(context);
    }

    public ControlledScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlledScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false for ACTION_DOWN declines the gesture, so the view receives none of its
        // later move or up events and cannot scroll.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !mScrollingEnabled) {
            return mScrollingEnabled;
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // When disabled it never intercepts, leaving all touches to the child views.
        if (mScrollingEnabled) {
            return super.onInterceptTouchEvent(motionEvent);
        } else {
            return mScrollingEnabled;
        }
    }
}
