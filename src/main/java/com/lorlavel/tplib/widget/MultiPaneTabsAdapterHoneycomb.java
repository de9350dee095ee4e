/*
 * Puts the activity's action bar into tab navigation and mirrors each added tab as an entry in the
 * inherited mTabs list, so an action bar tab index and an mTabs index name the same tab. Lookups
 * by position or tag read either the action bar or mTabs and rely on the two staying in step,
 * which addTab and clearAllTabs keep by changing both together. Tab selection events from the
 * action bar are passed on to the base class's position-based handlers, using the action bar's
 * selected navigation index as the position.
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
public class MultiPaneTabsAdapterHoneycomb extends MultiPaneTabsAdapter implements ActionBar.TabListener {
    private final ActionBar mActionBar;

    protected MultiPaneTabsAdapterHoneycomb(FragmentActivity activity, ViewPager pager) {
        super(activity, pager);
        mActionBar = activity.getActionBar();
        // Action bar tabs are only shown in tab navigation mode, so this must be set before any
        // addTab call.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    @Override
    public void addTab(Class<?> listFragment, Bundle listFragmentBundle, Class<?> detailsFragment, Bundle detailsFragmentBundle, String tag, int viewId, String title, int iconId, boolean showUnread) {
        MultiPaneTabInfo info = new MultiPaneTabInfo(listFragment, listFragmentBundle, detailsFragment, detailsFragmentBundle, tag, iconId, title, showUnread);

        // Inflated with no parent; the action bar later wraps this view in its own tab container,
        // which getTabViewAt and getCurrentTabView return through getParent.
        final ViewGroup tabView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.actionbar_tab_indicator, null, false);
        final ImageView imageView = (ImageView) tabView.findViewById(R.id.icon);
        final TextView textView = (TextView) tabView.findViewById(R.id.title);
        tabView.setId(viewId);

        // An iconId of 0 or less leaves the layout's default image in place, and an empty title
        // leaves the default text.
        if (iconId > 0) {
            imageView.setImageResource(iconId);
        }
        if (!TextUtils.isEmpty(title)) {
            textView.setText(title);
        }

        ActionBar.Tab tab = mActionBar.newTab();
        tab.setTag(tag);
        tab.setCustomView(tabView);
        tab.setTabListener(this);

        // The mTabs entry is added before the action bar tab because adding the first tab selects
        // it at once and calls onTabSelected, so that index already has an entry when the listener
        // runs.
        mTabs.add(info);
        mActionBar.addTab(tab);
        setupSpinner(showUnread);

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
        // Assumes a tab is selected; with none, the action bar reports -1, which is not a valid
        // mTabs index.
        return mTabs.get(mActionBar.getSelectedNavigationIndex()).tag;
    }

    @Override
    public String getTabTagAt(int pos) {
        return mTabs.get(pos).tag;
    }

    @Override
    public int getTabIndexForTag(String tag) {
        // Matches against the tags set in addTab and returns the first matching index, or -1 if no
        // tab has that tag.
        int count = mActionBar.getNavigationItemCount();
        for (int i = 0; i < count; i++) {
            if (mActionBar.getTabAt(i).getTag().equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getTabViewAt(int num) {
        // Returns the action bar's container around the custom view, not the inflated indicator
        // layout itself.
        return (View) mActionBar.getTabAt(num).getCustomView().getParent();
    }

    @Override
    public View getCurrentTabView() {
        return (View) mActionBar.getSelectedTab().getCustomView().getParent();
    }

    @Override
    public void setCurrentTab(int pos) {
        mActionBar.setSelectedNavigationItem(pos);
    }

    @Override
    public void setCurrentTabByTag(String tag) {
        // A tag that matches no tab leaves the current selection unchanged.
        int count = mActionBar.getNavigationItemCount();
        for (int i = 0; i < count; i++) {
            if (mActionBar.getTabAt(i).getTag().equals(tag)) {
                setCurrentTab(i);
                break;
            }
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Each callback passes the action bar's selected index rather than the tab argument's own
        // position.
        onTabSelectionChanged(mActionBar.getSelectedNavigationIndex());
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
