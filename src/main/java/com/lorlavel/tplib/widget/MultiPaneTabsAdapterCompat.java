/*
 * Implements the tab adapter on a ScrollableTabHost and ScrollableTabWidget found in the activity
 * layout, and registers itself for change and reselect events. Each addTab appends a
 * MultiPaneTabInfo and a tab spec in the same order, keeping mTabs aligned with the host's tabs.
 * selectedTab remembers the previous index, so each change reports the old tab as unselected
 * before the new one as selected.
 */
package com.lorlavel.tplib.widget;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorlavel.tplib.R;

public class MultiPaneTabsAdapterCompat extends MultiPaneTabsAdapter
        implements ScrollableTabHost.OnTabChangeListener, ScrollableTabHost.OnTabReselectedListener {

    private final ScrollableTabHost mTabHost;
    private final ScrollableTabWidget mTabWidget;

    private final Resources res;
    private int selectedTab;

    @SuppressLint("NewApi")
    protected MultiPaneTabsAdapterCompat( FragmentActivity activity, ViewPager pager ) {
        super( activity, pager );

        res = activity.getResources();

        // Both views must exist in the activity layout with these ids and be of these custom
        // types, otherwise the cast or setup fails.
        mTabHost = (ScrollableTabHost) activity.findViewById( android.R.id.tabhost );
        mTabWidget = (ScrollableTabWidget) activity.findViewById( android.R.id.tabs );

        mTabHost.setup( mTabWidget );
        mTabHost.setOnTabChangedListener( this );
        mTabHost.setOnTabReselectedListener( this );
        mTabHost.setTabIndicatorResource( R.layout.tab_indicator );

        //turn off dividers
        mTabWidget.setDividerDrawable(null);
        mTabWidget.setTabStripEnabled( false );

        selectedTab = mTabHost.getCurrentTab();
    }

    @Override
    public void addTab( Class<?> listFragment, Bundle listArgs, Class<?> detailsFragment, Bundle detailsArgs, String tag, int tabId, String label, int icon, boolean isSpinner ) {
        ScrollableTabHost.ScrollableTabSpec tabSpec = mTabHost.newTabSpec( tag );
        tabSpec.setIndicator(label, res.getDrawable(icon));
        // The tab content comes from TabsAdapterCompat.DummyTabFactory, keyed by tabId.
        tabSpec.setContent( new TabsAdapterCompat.DummyTabFactory( mContext, tabId ) );

        MultiPaneTabInfo info = new MultiPaneTabInfo( listFragment, listArgs, detailsFragment, detailsArgs, tag, icon, label, isSpinner );
        // The info goes into mTabs before the host receives the tab, so a selection callback fired
        // while the tab is being added can already find the new index in mTabs.
        mTabs.add( info );
        mTabHost.addTab( tabSpec );

        // Runs after mTabHost.addTab because it looks up the new tab's view by index.
        setupSpinner(isSpinner);
    }

    @Override
    public void clearAllTabs() {
        // Both lists are cleared together so their indexes stay aligned.
        mTabHost.clearAllTabs();
        mTabs.clear();
    }

    @Override
    public int getCurrentTabIndex() {
        return mTabHost.mCurrentTab;
    }

    @Override
    public String getCurrentTabTag() {
        return mTabs.get( mTabHost.mCurrentTab ).tag;
    }

    @Override
    public String getTabTagAt( int index ) {
        return mTabs.get( index ).tag;
    }

    @Override
    public int getTabIndexForTag( String tag ) {
        return mTabHost.getTabIndexForTag( tag );
    }

    @Override
    public View getTabViewAt( int index ) {
        return mTabWidget.getChildTabViewAt( index );
    }

    @Override
    public View getCurrentTabView() {
        return mTabHost.getCurrentTabView();
    }

    @Override
    public void setCurrentTab( int index ) {
        mTabHost.setCurrentTab( index );
    }

    @Override
    public void setCurrentTabByTag( String tag ) {
        mTabHost.setCurrentTabByTag( tag );
    }

    @Override
    public void onTabChanged(String tabId) {
        int newPos = mTabHost.getCurrentTab();
        // Order matters: the listener hears about the old index first, then the new one, and only
        // then does selectedTab move on. A switch from tab 0 to tab 2 gives onTabUnselected(0),
        // then onTabSelectionChanged for tab 2.
        onTabUnselected( selectedTab );
        onTabSelectionChanged( newPos );
        selectedTab = newPos;
    }

    @Override
    public void onTabReselected( String tabId ) {
        int newPos = mTabHost.getCurrentTab();
        onTabReselected( newPos );
    }
}
