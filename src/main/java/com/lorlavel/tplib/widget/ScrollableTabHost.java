package com.lorlavel.tplib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavel.tplib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab host over a {@link ScrollableTabWidget}: tabs are added as specs with an indicator and a
 * content factory, one tab is current, and listeners hear of changes and reselections. Content
 * views go into the android.R.id.tabcontent frame when the layout has one.
 */
public class ScrollableTabHost extends FrameLayout implements ScrollableTabWidget.OnTabSelectionListener {

	public interface OnTabChangeListener {
		void onTabChanged(String tabId);
	}

	public interface OnTabReselectedListener {
		void onTabReselected(String tabId);
	}

	public interface TabContentFactory {
		View createTabContent(String tag);
	}

	private ScrollableTabWidget mTabWidget;
	private FrameLayout mTabContent;
	private final List<ScrollableTabSpec> mTabSpecs = new ArrayList<ScrollableTabSpec>(2);
	private final List<View> mContentViews = new ArrayList<View>(2);
	private OnTabChangeListener mOnTabChangeListener;
	private OnTabReselectedListener mOnTabReselectedListener;
	private int mTabIndicatorResource;

	/** Index of the current tab, -1 before any tab is added. */
	int mCurrentTab = -1;

	public ScrollableTabHost(Context context) {
		super(context);
	}

	public ScrollableTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(ScrollableTabWidget tabWidget) {
		mTabWidget = tabWidget;
		mTabWidget.setOnTabSelectionListener(this);
		View content = findViewById(android.R.id.tabcontent);
		mTabContent = content instanceof FrameLayout ? (FrameLayout) content : null;
	}

	public void setOnTabChangedListener(OnTabChangeListener listener) {
		mOnTabChangeListener = listener;
	}

	public void setOnTabReselectedListener(OnTabReselectedListener listener) {
		mOnTabReselectedListener = listener;
	}

	/**
	 * The layout of the tab indicators added after this call; it may hold R.id.title and
	 * R.id.icon.
	 */
	public void setTabIndicatorResource(int layoutResId) {
		mTabIndicatorResource = layoutResId;
	}

	public ScrollableTabSpec newTabSpec(String tag) {
		return new ScrollableTabSpec(tag);
	}

	public void addTab(ScrollableTabSpec tabSpec) {
		mTabWidget.addTab(tabSpec.createIndicatorView());
		mTabSpecs.add(tabSpec);

		View content = tabSpec.mContentFactory != null ? tabSpec.mContentFactory.createTabContent(tabSpec.mTag) : null;
		mContentViews.add(content);
		if (content != null && mTabContent != null) {
			content.setVisibility(GONE);
			mTabContent.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// The first tab becomes current as it is added.
		if (mCurrentTab == -1) {
			setCurrentTab(0);
		}
	}

	public void clearAllTabs() {
		mTabWidget.removeAllTabs();
		if (mTabContent != null) {
			for (View content : mContentViews) {
				if (content != null) {
					mTabContent.removeView(content);
				}
			}
		}
		mContentViews.clear();
		mTabSpecs.clear();
		mCurrentTab = -1;
	}

	public int getCurrentTab() {
		return mCurrentTab;
	}

	public View getCurrentTabView() {
		return mCurrentTab >= 0 && mCurrentTab < mTabSpecs.size() ? mTabWidget.getChildTabViewAt(mCurrentTab) : null;
	}

	/**
	 * Returns -1 when no tab has the tag.
	 */
	public int getTabIndexForTag(String tag) {
		for (int i = 0; i < mTabSpecs.size(); i++) {
			if (mTabSpecs.get(i).mTag.equals(tag)) {
				return i;
			}
		}
		return -1;
	}

	public void setCurrentTabByTag(String tag) {
		int index = getTabIndexForTag(tag);
		if (index >= 0) {
			setCurrentTab(index);
		}
	}

	/**
	 * Makes the tab current and tells the change listener; choosing the current tab again tells
	 * the reselect listener instead.
	 */
	public void setCurrentTab(int index) {
		if (index < 0 || index >= mTabSpecs.size()) {
			return;
		}
		if (index == mCurrentTab) {
			if (mOnTabReselectedListener != null) {
				mOnTabReselectedListener.onTabReselected(mTabSpecs.get(index).mTag);
			}
			return;
		}

		if (mCurrentTab >= 0 && mCurrentTab < mContentViews.size() && mContentViews.get(mCurrentTab) != null) {
			mContentViews.get(mCurrentTab).setVisibility(GONE);
		}
		mCurrentTab = index;
		mTabWidget.setCurrentTab(index);
		if (mContentViews.get(index) != null) {
			mContentViews.get(index).setVisibility(VISIBLE);
		}

		if (mOnTabChangeListener != null) {
			mOnTabChangeListener.onTabChanged(mTabSpecs.get(index).mTag);
		}
	}

	@Override
	public void onTabSelected(int index) {
		setCurrentTab(index);
	}

	/**
	 * One tab: its tag, indicator and content.
	 */
	public class ScrollableTabSpec {
		private final String mTag;
		private CharSequence mLabel;
		private Drawable mIcon;
		private TabContentFactory mContentFactory;

		private ScrollableTabSpec(String tag) {
			mTag = tag;
		}

		public ScrollableTabSpec setIndicator(CharSequence label, Drawable icon) {
			mLabel = label;
			mIcon = icon;
			return this;
		}

		public ScrollableTabSpec setContent(TabContentFactory contentFactory) {
			mContentFactory = contentFactory;
			return this;
		}

		View createIndicatorView() {
			if (mTabIndicatorResource != 0) {
				View indicator = LayoutInflater.from(getContext()).inflate(mTabIndicatorResource, (ViewGroup) mTabWidget.getChildAt(0), false);
				View title = indicator.findViewById(R.id.title);
				if (title instanceof TextView) {
					((TextView) title).setText(mLabel);
				}
				View icon = indicator.findViewById(R.id.icon);
				if (icon instanceof ImageView) {
					((ImageView) icon).setImageDrawable(mIcon);
				}
				return indicator;
			}
			TextView indicator = new TextView(getContext());
			indicator.setText(mLabel);
			indicator.setGravity(android.view.Gravity.CENTER);
			indicator.setCompoundDrawablesWithIntrinsicBounds(null, mIcon, null, null);
			return indicator;
		}
	}
}
