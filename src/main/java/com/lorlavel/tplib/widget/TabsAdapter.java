/*
 * Base pager adapter that ties a list of tabs to a ViewPager of fragments and keeps both
 * selections in step. Subclasses supply the tab strip and append to mTabs, and getCount and
 * getItem read mTabs, so its order must match the order of tabs in the strip. Swiping a page calls
 * onPageSelected, which selects the matching tab. Picking a tab makes the subclass call
 * setCurrentPagerItem, which moves the pager only when it shows another page, so the two paths
 * don't loop. The selection listener hears of changes, unselections and reselections through this
 * class.
 */
package com.lorlavel.tplib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.UIUtils;

import java.util.ArrayList;

abstract public class TabsAdapter extends FragmentPagerAdapter
	implements ViewPager.OnPageChangeListener {
	protected final Context mContext;
	protected final ViewPager mViewPager;	//may be null if not using ViewPager
	protected final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	/**
	 * Raised only for the span of onPageSelected and read by onTabReselected.
	 */
	private boolean mPageSelected;
	private OnTabSelectionChanged mSelectionChangedListener;
	
	private int tabIndicatorRes;
	private int tabIndicatorSpinnerRes;
	
    /**
     * When a pager is given, the adapter installs itself as both its adapter and its page
     * listener, replacing any listener set before.
     */
    protected TabsAdapter(FragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        mViewPager = pager;
        if (mViewPager != null) {
        	mViewPager.setAdapter(this);
        	mViewPager.setOnPageChangeListener(this);
        }

        int[] attrs = {
        	R.attr.tabIndicator,
        	R.attr.tabIndicatorSpinner
        };

        // Reads the two indicator backgrounds from the activity's theme and falls back to the
        // green drawables when an attribute is unset; the index given to getResourceId is the
        // attribute's position in attrs.
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs);
        tabIndicatorRes = typedArray.getResourceId(0, R.drawable.tab_indicator_ab_green);
        tabIndicatorSpinnerRes = typedArray.getResourceId(1, R.drawable.tab_indicator_ab_spinner_green);
        typedArray.recycle();
    }
    
    /**
     * Picks the action-bar implementation when UIUtils.isHoneycomb() is true and the
     * ScrollableTabHost one otherwise; the latter needs the activity layout to hold
     * android.R.id.tabhost and android.R.id.tabs.
     */
    public static TabsAdapter newInstance(FragmentActivity activity, ViewPager pager) {
        return UIUtils.isHoneycomb() ? new TabsAdapterHoneycomb(activity, pager) : new TabsAdapterCompat(activity, pager);
    }
    
    public abstract void addTab(Class<?> clss, Bundle args, String tag, int tabId, String title, int indicatorDrawableId, boolean showSpinnerDrawable);
    
	public abstract void clearAllTabs();

	public abstract int getCurrentTabIndex();
    
	public abstract String getCurrentTabTag();
    
	public abstract String getTabTagAt(int index);
	
	public abstract int getTabIndexForTag(String tag);
	
	public abstract View getTabViewAt(int index);
    
	public abstract View getCurrentTabView();

	public abstract void setCurrentTab(int index);
    
	public abstract void setCurrentTabByTag(String tag);
	
	/**
	 * Acts only when showSpinner is true and then styles the last tab, so it must run right after
	 * a tab is appended to both mTabs and the tab strip.
	 */
	protected void setupSpinner(boolean showSpinner) {
		if(showSpinner)
			toggleSpinner(mTabs.size() - 1, showSpinner);
	}

	/**
	 * Swaps the tab's background between the spinner and plain indicator drawables read from the
	 * theme; pos must name an existing tab view.
	 */
	public void toggleSpinner(int pos, boolean show) {
		getTabViewAt(pos).setBackgroundResource(show ? tabIndicatorSpinnerRes : tabIndicatorRes);
	}

	public TabInfo getTabInfoAt(int i){
		return mTabs.get(i);
	}
	
	public interface OnTabSelectionChanged {
		public void onTabSelectionChanged(int tabIndex, boolean fromPageSelection);
		public void onTabReselected(int tabIndex);
		public void onTabUnselected(int tabIndex);
	}
	
	/**
	 * With callTabChanged true, the new listener is told of the current tab at once, reported as
	 * not coming from a page swipe.
	 */
	public void setTabSelectionListener(OnTabSelectionChanged listener, boolean callTabChanged){
		mSelectionChangedListener = listener;
		
		if(mSelectionChangedListener != null && callTabChanged)
			mSelectionChangedListener.onTabSelectionChanged(getCurrentTabIndex(), false);
	}
	
	public Fragment getCurrentFragment(){
    	return getFragment(getCurrentTabIndex());
    }
    
    public Fragment getFragment(int i){
    	TabInfo info = mTabs.get(i);
    	return info != null ? info.getFragment() : null;
    }
    
    public void setCurrentTabIcon(int icon) {
        View tab = getCurrentTabView();
        ImageView iv = (ImageView)tab.findViewById(R.id.icon);
        iv.setImageResource(icon);
    }
	
    public void setTabIconAt(int tabIndex, int iconRes){
    	View tab = getTabViewAt(tabIndex);
        ImageView iv = (ImageView)tab.findViewById(R.id.icon);
        iv.setImageResource(iconRes);
    }
    
    /**
     * Counts above 99 show "99+", counts from 1 to 99 show the number, and zero or below hides the
     * badge; for example 150 shows "99+" and 7 shows "7".
     */
    public void setTabBadgeAt(int tabIndex, long unreadCount) {
        View tab = getTabViewAt(tabIndex);
        TextView badgeView = (TextView)tab.findViewById(R.id.badge);
        
        if (unreadCount > 99) {
        	badgeView.setVisibility(View.VISIBLE);
        	badgeView.setText("99+");
        }else if (unreadCount > 0) {
        	badgeView.setVisibility(View.VISIBLE);
        	badgeView.setText(String.valueOf(unreadCount));
        }else {
        	badgeView.setVisibility(View.GONE);
        }
    }
    
    @Override
    public int getCount() {
        return mTabs.size();
    }
    
    @Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	Fragment fragment = (Fragment)super.instantiateItem(container, position);
    	mTabs.get(position).setFragment(fragment);
    	
    	return fragment;
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    	
    }
    
    /**
     * Order matters: the flag goes up before setCurrentTab so a reselection the tab strip fires is
     * not reported, and comes down afterwards so later taps on the current tab are.
     */
    @Override
    public void onPageSelected(int position) {
        mPageSelected = true;
        setCurrentTab(position);
        
        if(mSelectionChangedListener != null)
        	mSelectionChangedListener.onTabSelectionChanged(position, true);
        
        mPageSelected = false;
    }
    
    protected void onTabUnselected(int tabIndex){
    	if(mSelectionChangedListener != null)
    		mSelectionChangedListener.onTabUnselected(tabIndex);
    }
    
    protected void onTabReselected(int tabIndex){
    	//reselection caused by a page change is not reported
    	if(mSelectionChangedListener != null && !mPageSelected)
    		mSelectionChangedListener.onTabReselected(tabIndex);
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {

    }
    
    /**
     * Skips the call when the pager already shows position, which stops a tab change caused by
     * onPageSelected from scrolling the pager again; does nothing without a pager.
     */
    public void setCurrentPagerItem(int position){
    	if(mViewPager != null && mViewPager.getCurrentItem() != position)
			mViewPager.setCurrentItem(position, true);
    }
}
