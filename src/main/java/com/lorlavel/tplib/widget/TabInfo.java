/*
 * Holds what a TabsAdapter keeps for one tab: the fragment class and argument Bundle used to build
 * its page, the tag and label shown on the tab, whether the spinner indicator is drawn, and the
 * fragment last attached to that page. Class, args, tag and icon are fixed at construction.
 */
package com.lorlavel.tplib.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class TabInfo {
	protected final String tag;
    protected final Class<?> clss;
    protected final Bundle args;
    protected final int iconRes;
    protected CharSequence text;
    protected boolean spinner;
    private Fragment fragment;
    
    TabInfo(Class<?> _class, Bundle _args, String _tag, int _iconRes, CharSequence _text, boolean spinner) {
		clss = _class;
        args = _args;
        tag = _tag;
        iconRes = _iconRes;
        text = _text;
        this.spinner = spinner;
    }
    
    public String getTag() {
        return tag;
    }

    public int getIconRes() {
        return iconRes;
    }

    public CharSequence getText() {
        return text;
    }
    
    public void setSpinner(boolean spinner) {
    	this.spinner = spinner;
    }

    public boolean getSpinner() {
    	return spinner;
    }
    
    public Class<?> getClss() {
    	return clss;
    }
    
    public Bundle getArgs() {
    	return args;
    }

    /**
     * TabsAdapter.instantiateItem sets this each time the pager creates or reuses the page, so it
     * stays null until then.
     */
    public void setFragment(Fragment fragment) {
    	this.fragment = fragment;
    }
    
    public Fragment getFragment() {
    	return fragment;
    }
}
