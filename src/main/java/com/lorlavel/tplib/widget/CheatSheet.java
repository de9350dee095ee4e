package com.lorlavel.tplib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Shows a toast tooltip near a view on long press, positioned above it, or below it when the view
 * is too close to the top.
 */
public class CheatSheet {
    /**
     * Toast height is only estimated; converted to pixels by screen density, e.g. 48 dips at
     * density 2.0 is 96 px.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    /**
     * Sets up a cheat sheet (tooltip) for the given view. Uses the view's
     * content description as the text to display.
     * 
     * @param view
     *            a view
     */
    public static void setup(final View view) {
    	view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showCheatSheet(v, v.getContentDescription());
			}
    	});
    }

    /**
     * Sets up a cheat sheet (tooltip) for the given view, using the given
     * string resource.
     * 
     * @param view
     *            a view
     * @param resId
     *            a string resource to display
     */
    public static void setup(final View view, final int resId) {
    	view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showCheatSheet(v, v.getContext().getString(resId));
			}
    	});
    }

    /**
     * Sets up a cheat sheet (tooltip) for the given view, using the given text.
     * 
     * @param view
     *            a view
     * @param text
     *            the text to display
     */
    public static void setup(final View view, final CharSequence text) {
    	view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return showCheatSheet(v, text);
			}
    	});
    }

    /**
     * Removes any cheat sheet (tooltip) for the given view.
     */
    public static void remove(View view) {
        view.setOnLongClickListener(null);
    }

    private static boolean showCheatSheet(View view, CharSequence text) {
        // Returns false for null or empty text, so the long press is not consumed and other
        // handling can run.
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        final int[] screenPos = new int[2]; // origin is device display
        final Rect displayFrame = new Rect(); // includes decorations (e.g.
                                              // status bar)
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();
        // Horizontal offset below is relative to the screen centre: a view centred at x=300 on a
        // 1080 px screen gives an offset of -240.
        final int viewCenterX = screenPos[0] + viewWidth / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources()
                .getDisplayMetrics().density);

        Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // Too little room above the view for the estimated toast, so it goes below instead.
        boolean showBelow = screenPos[1] < estimatedToastHeight;
        if (showBelow) {
            // Show below
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, viewCenterX - screenWidth
                    / 2, screenPos[1] - displayFrame.top + viewHeight);
        } else {
            // Show above
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, viewCenterX - screenWidth
                    / 2, displayFrame.bottom - screenPos[1]);
        }

        cheatSheet.show();
        return true;
    }
}
