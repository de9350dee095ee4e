/*
 * Base for tab controllers whose tabs each carry a MultiPaneTabInfo, with newInstance choosing the
 * subclass. mTabs is kept parallel to the tab views, so index i in mTabs describes the view that
 * getTabViewAt(i) returns; subclasses append to it in addTab. Tab changes that a subclass detects
 * go through the protected onTab methods to the single registered OnTabSelectionChanged listener.
 * Badges, icons and the spinner background are applied directly to the tab views by index.
 */
package com.lorlavel.tplib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.UIUtils;

import java.util.ArrayList;

public abstract class MultiPaneTabsAdapter {

    protected final Context mContext;
    protected final ArrayList<MultiPaneTabInfo> mTabs = new ArrayList<MultiPaneTabInfo>();

    private int tabIndicatorRes;
    private int tabIndicatorSpinnerRes;

    protected MultiPaneTabsAdapter( FragmentActivity activity, ViewPager pager ) {
        mContext = activity;

        // Reads two drawable ids from the activity theme, falling back to the green indicators
        // when the theme does not define them; the TypedArray is recycled right after.
        int[] attrs = new int[] { R.attr.tabIndicator, R.attr.tabIndicatorSpinner };
        TypedArray a = mContext.obtainStyledAttributes( attrs );
        tabIndicatorRes = a.getResourceId( 0, R.drawable.tab_indicator_ab_green );
        tabIndicatorSpinnerRes = a.getResourceId( 1, R.drawable.tab_indicator_ab_spinner_green );
        a.recycle();
    }

    public static MultiPaneTabsAdapter newInstance( FragmentActivity activity, ViewPager pager ) {
        // The compat adapter is used when UIUtils.isHoneycomb() is false or when the layout
        // already holds a view with android.R.id.tabs; the Honeycomb adapter is created only
        // otherwise.
        if ((!UIUtils.isHoneycomb()) || activity.findViewById(android.R.id.tabs) != null) {
            // Compatibility implementation
            return new MultiPaneTabsAdapterCompat( activity, pager );
        } else {
            // Native implementation
            return new MultiPaneTabsAdapterHoneycomb( activity, pager );
        }
    }

    /**
     * Called right after a tab is appended, so size - 1 is the index of the tab just added.
     */
    protected void setupSpinner(boolean isSpinner) {
        if (isSpinner) {
            int size = mTabs.size();
            toggleSpinner(size - 1, isSpinner);
        }
    }

    public void toggleSpinner(int index, boolean isSpinner) {
        getTabViewAt(index).setBackgroundResource(isSpinner ? tabIndicatorSpinnerRes : tabIndicatorRes);
    }

    public TabInfo getTabInfoAt( int index ) {
        return mTabs.get(index);
    }

    /*
     * Tab selection listener
     */
    public interface OnTabSelectionChanged {
        void onTabReselected(int tabIndex);
        void onTabUnselected(int tabIndex);
        void onTabSelectionChanged(MultiPaneTabInfo tabInfo, boolean clicked);
    }

    private OnTabSelectionChanged  mSelectionChangedListener;

    /**
     * With triggerOnAdd the listener is told at once about the current tab, with clicked false;
     * this needs at least one tab so the current index is valid in mTabs.
     */
    public void setTabSelectionListener( OnTabSelectionChanged listener, boolean triggerOnAdd ) {
        mSelectionChangedListener = listener;
        if(mSelectionChangedListener != null && triggerOnAdd) {
            TabInfo info = mTabs.get(getCurrentTabIndex());
            mSelectionChangedListener.onTabSelectionChanged( (MultiPaneTabInfo)info, false);
        }
    }

    public void setTabIconAt( int index, int iconRes ) {
        View iconView = getTabViewAt(index);
        ImageView icon = (ImageView) iconView.findViewById( R.id.icon );
        icon.setImageResource( iconRes );
    }

    public void setTabBadgeAt( int index, long count ) {
        View isBadgeView = getTabViewAt(index);
        TextView badge = (TextView) isBadgeView.findViewById(R.id.badge);

        // For example, 150 shows "99+", 7 shows "7", and 0 or any negative count hides the badge.
        if ( count > 99 ) {
            badge.setVisibility( View.VISIBLE );
            badge.setText( "99+" );
        } else if ( count > 0 ) {
            badge.setVisibility( View.VISIBLE );
            badge.setText( String.valueOf( count ) );
        } else {
            badge.setVisibility( View.GONE );
        }
    }

    /**
     * clicked is true here, which separates these reports from the initial one sent by
     * setTabSelectionListener with false.
     */
    protected void onTabSelectionChanged( int tabIndex ) {
        if (mSelectionChangedListener != null) {
            mSelectionChangedListener.onTabSelectionChanged(mTabs.get(tabIndex), true);
        }
    }

    protected void onTabUnselected( int tabIndex ) {
        if (mSelectionChangedListener != null) {
            mSelectionChangedListener.onTabUnselected(tabIndex);
        }
    }

    protected void onTabReselected( int tabIndex ) {
        if (mSelectionChangedListener != null) {
            mSelectionChangedListener.onTabReselected( tabIndex );
        }
    }

    public int getCount() {
        return mTabs.size();
    }

    public abstract void addTab( Class<?> listFragment, Bundle listArgs, Class<?> detailsFragment, Bundle detailsArgs, String tag, int tabId, String label, int icon, boolean isSpinner );

    public abstract void clearAllTabs();

    public abstract int getCurrentTabIndex();

    public abstract String getCurrentTabTag();

    public abstract String getTabTagAt( int index );

    public abstract int getTabIndexForTag( String tag );

    public abstract View getTabViewAt( int index );

    public abstract View getCurrentTabView();

    public abstract void setCurrentTab( int index );

    public abstract void setCurrentTabByTag( String tag );
}
