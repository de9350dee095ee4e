/*
 * Drives the tabs with the ScrollableTabHost and ScrollableTabWidget found in the activity layout,
 * the path taken when UIUtils.isHoneycomb() is false. Each tab gets an empty placeholder view as
 * content, since the real pages live in the ViewPager. On a tab change it reports the previous tab
 * as unselected, moves the pager, then remembers the new index. Reselection is passed to the base
 * class, which holds it back during a page swipe.
 */
package com.lorlavel.tplib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorlavel.tplib.R;

public class TabsAdapterCompat extends TabsAdapter
	implements ScrollableTabHost.OnTabChangeListener,
		ScrollableTabHost.OnTabReselectedListener{

	private final ScrollableTabHost mTabHost;
	private final ScrollableTabWidget mTabWidget;
	private final Resources res;
	/**
	 * Index of the last selected tab, kept so onTabChanged can report which tab lost the
	 * selection.
	 */
	private int selectedTab;
	
    @SuppressLint("NewApi")
	protected TabsAdapterCompat(FragmentActivity activity, ViewPager pager) {
        super(activity, pager);
        res = activity.getResources();
        mTabHost = (ScrollableTabHost)activity.findViewById(android.R.id.tabhost);
        mTabWidget = (ScrollableTabWidget)activity.findViewById(android.R.id.tabs);
        
        mTabHost.setup(mTabWidget);
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setOnTabReselectedListener(this);
        
        mTabHost.setTabIndicatorResource(R.layout.tab_indicator);

		// No dividers between tabs and no strip under them are drawn.
		mTabWidget.setDividerDrawable(null);

        mTabWidget.setTabStripEnabled(false);
        selectedTab = mTabHost.getCurrentTab();
    }

	@Override
	public void addTab(Class<?> clss, Bundle args, String tag, int tabId, String title, int indicatorDrawableId, boolean showSpinnerDrawable) {
		ScrollableTabHost.ScrollableTabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(title, res.getDrawable(indicatorDrawableId));
        tabSpec.setContent(new DummyTabFactory(mContext, tabId));
        
        TabInfo info = new TabInfo(clss, args, tag, indicatorDrawableId, title, showSpinnerDrawable);
        mTabs.add(info);
        mTabHost.addTab(tabSpec);
        setupSpinner(showSpinnerDrawable);
        notifyDataSetChanged();
	}
	
	@Override
	public void clearAllTabs() {
		mTabHost.clearAllTabs();
		mTabs.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCurrentTabIndex() {
		return mTabHost.mCurrentTab;
	}
	
	@Override
	public String getCurrentTabTag() {
		return mTabs.get(mTabHost.mCurrentTab).tag;
	}
	
	@Override
	public String getTabTagAt(int index) {
		return mTabs.get(index).tag;
	}
	
	@Override
	public int getTabIndexForTag(String tag) {
		return mTabHost.getTabIndexForTag(tag);
	}
	
	@Override
	public View getTabViewAt(int index) {
		return mTabWidget.getChildTabViewAt(index);
	}

	@Override
	public View getCurrentTabView() {
		return mTabHost.getCurrentTabView();
	}

	@Override
	public void setCurrentTab(int index) {
		mTabHost.setCurrentTab(index);
	}
	
	@Override
	public void setCurrentTabByTag(String tag) {
		mTabHost.setCurrentTabByTag(tag);
	}

	@Override
	public void onTabChanged(String tabId) {
		int position = mTabHost.getCurrentTab();
		onTabUnselected(selectedTab);
		setCurrentPagerItem(position);
		selectedTab = position;
	}
	
	@Override
	public void onTabReselected(String tabId) {
		int position = mTabHost.getCurrentTab();
		onTabReselected(position);
	}
	
	/**
	 * Gives each tab a blank view with zero minimum size that carries the tab's id, so the host
	 * has content for every tab without showing anything.
	 */
	public static class DummyTabFactory implements ScrollableTabHost.TabContentFactory {
        private final Context mContext;
        private final int mTabId;

        public DummyTabFactory(Context context, int tabId) {
            mContext = context;
            mTabId = tabId;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setId(mTabId);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
