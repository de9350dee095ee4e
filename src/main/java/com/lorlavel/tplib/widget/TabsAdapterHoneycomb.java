/*
 * Drives the tabs through the platform ActionBar in tab navigation mode, the path taken when
 * UIUtils.isHoneycomb() is true. Each tab shows a custom view inflated from
 * actionbar_tab_indicator and carries its string tag, which the tag lookups compare against. The
 * TabListener callbacks turn a selection into a pager move and forward unselection and reselection
 * to the base class, each passing the action bar's selected index at the time of the call.
 */
package com.lorlavel.tplib.widget;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavel.tplib.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabsAdapterHoneycomb extends TabsAdapter
	implements ActionBar.TabListener{
	private final ActionBar mActionBar;
	
	protected TabsAdapterHoneycomb(FragmentActivity activity, ViewPager pager) {
        super(activity, pager);
        mActionBar = activity.getActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

	@Override
	public void addTab(Class<?> clss, Bundle args, String tag, int tabId, String title, int indicatorDrawableId, boolean showSpinnerDrawable) {
		// The icon is set only for a positive resource id and the text only for a non-empty title,
		// so 0 or an empty title keeps the layout's defaults. As in the other adapter, mTabs grows
		// before the bar gets the tab so indices line up, and setupSpinner styles the new last
		// tab.
		TabInfo info = new TabInfo(clss, args, tag, indicatorDrawableId, title, showSpinnerDrawable);
        
        ViewGroup tabIndicator = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.actionbar_tab_indicator, null, false);
        ImageView icon = (ImageView)tabIndicator.findViewById(R.id.icon);
        TextView text = (TextView)tabIndicator.findViewById(R.id.title);
        
        tabIndicator.setId(tabId);
        
        if(indicatorDrawableId > 0) icon.setImageResource(indicatorDrawableId);
        if(!TextUtils.isEmpty(title)) text.setText(title);
        
        ActionBar.Tab tab = mActionBar.newTab();
        tab.setTag(tag);
        tab.setCustomView(tabIndicator);
        tab.setTabListener(this);
        
        mTabs.add(info);
        mActionBar.addTab(tab);
        setupSpinner(showSpinnerDrawable);
        notifyDataSetChanged();
	}
	
	@Override
	public void clearAllTabs() {
		mActionBar.removeAllTabs();
		mTabs.clear();
	}
	
	@Override
	public int getCurrentTabIndex() {
		return mActionBar.getSelectedNavigationIndex();
	}
	
	@Override
	public String getCurrentTabTag() {
		return mTabs.get(mActionBar.getSelectedNavigationIndex()).tag;
	}
	
	@Override
	public String getTabTagAt(int index) {
		return mTabs.get(index).tag;
	}
	
	@Override
	public int getTabIndexForTag(String tag) {
		// Returns the index of the first tab whose tag equals tag, or -1 when none does.
		int count = mActionBar.getNavigationItemCount();
		
		for(int i = 0; i < count; i++){
			if(mActionBar.getTabAt(i).getTag().equals(tag))	return i;
		}
		
		return -1;
	}
	
	@Override
	public View getTabViewAt(int index) {
		// The custom view sits inside the platform's own tab view, so its parent is returned; that
		// parent is what toggleSpinner restyles and where R.id.icon and R.id.badge are looked up.
		return (View)mActionBar.getTabAt(index).getCustomView().getParent();
	}

	@Override
	public View getCurrentTabView() {
		return (View)mActionBar.getSelectedTab().getCustomView().getParent();
	}

	@Override
	public void setCurrentTab(int index) {
		mActionBar.setSelectedNavigationItem(index);
	}

	@Override
	public void setCurrentTabByTag(String tag) {
		// Selects the first tab with a matching tag; an unknown tag leaves the selection as it
		// was.
		for(int i = 0; i < mActionBar.getNavigationItemCount(); i++){
			if(mActionBar.getTabAt(i).getTag().equals(tag)){
				setCurrentTab(i);
				break;
			}
		}
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Moves the pager to the newly selected tab; setCurrentPagerItem skips the move when the
		// pager is already there, as when the selection came from onPageSelected.
		int position = mActionBar.getSelectedNavigationIndex();
		setCurrentPagerItem(position);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		onTabUnselected(mActionBar.getSelectedNavigationIndex());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		onTabReselected(mActionBar.getSelectedNavigationIndex());
	}
}
