/*
 * Shows a searchable, alphabetically sectioned list of countries and returns the picked country's
 * region code to the calling activity. onCreate reads the registration flag, onCreateView builds
 * the search field, list, placeholder header and quick-return view, and onActivityCreated then
 * attaches a CountryPickerArrayAdapter built from string-array resources, so it must run after the
 * list exists. Typing in the search field runs the adapter's CountryFilter, which swaps in a new
 * item list. Each scroll goes through the adapter's onScroll into onScrollChanged, which estimates
 * how far the list has scrolled and drives a three-state quick-return machine that slides the
 * search bar and moves the pinned section header. A second path builds rate-table CursorLoaders
 * whose cursors go to a cursor-backed adapter indexed by label.
 */
package com.lorlavel.tplib.view.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.RateCard;
import com.lorlavel.tplib.provider.RatePlan;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.widget.AutoAlphabetArrayIndexer;
import com.lorlavel.tplib.widget.AutoAlphabetIndexer;
import com.lorlavel.tplib.widget.PinnedHeaderListView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as loader callback, item-click listener and pinned-header callback; the adapter field is
 * shared by all of these and cast to whichever adapter type each path expects.
 */
public abstract class BaseCountryPickerFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
        PinnedHeaderListView.Callbacks {

    /**
     * States of the quick-return machine in onScrollChanged: fully following the list, scrolled
     * out of view, or sliding back in while the user scrolls up.
     */
    private static final int STATE_ONSCREEN = 0;
    private static final int STATE_OFFSCREEN = 1;
    private static final int STATE_RETURNING = 2;
    /**
     * Argument key read in onCreate and written by getIntent; a missing key means the
     * non-registration picker.
     */
    private static final String IS_REGISTRATION_EXTRA = "isRegExtra";
    /**
     * Declared but not read by any code here.
     */
    private static final boolean USE_ARRAY = true;

    /**
     * Built once in onActivityCreated and reused when the view is recreated; it is also the list's
     * scroll listener and the search field's filter source.
     */
    private BaseAdapter adapter;
    private PinnedHeaderListView listView;
    private EditText searchView;
    private View quickReturnView;
    private View placeholderView;

    /**
     * Height added per passed section in the scroll-distance estimate of onScrollChanged.
     */
    private int pinnedHeaderViewHeight;
    /**
     * Refreshed on every global layout pass; bounds how far the quick-return view can slide and
     * when it counts as off screen.
     */
    private int quickReturnHeight;
    /**
     * Most negative rawY reached since going off screen, the baseline from which the returning
     * slide is measured.
     */
    private int mMinRawY = 0;
    private int mState = STATE_ONSCREEN;

    private boolean isForRegistration;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle result = new Bundle();
        // List positions include the placeholder header, so the header count is subtracted to
        // reach an adapter row; a click on the header itself gives -1, for which getCountryCode
        // returns null.
        result.putString(Intent.EXTRA_TEXT, ((CountryPickerArrayAdapter)adapter).getCountryCode(position - listView.getHeaderViewsCount()));
        // The region code travels back in the result bundle under Intent.EXTRA_TEXT.
        this.popActivity(result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = this.getArguments();
        // Chooses both the data arrays in onActivityCreated and whether the quick-return machinery
        // is set up in onCreateView.
        isForRegistration = args.getBoolean(IS_REGISTRATION_EXTRA, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.country_picker, container, false);

        quickReturnView = contentView.findViewById(R.id.quick_return_view);

        searchView = (EditText) contentView.findViewById(android.R.id.input);
        // Each keystroke re-runs the adapter's filter with the whole current text; filtering
        // happens off the UI thread and results arrive through publishResults.
        searchView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((Filterable)adapter).getFilter().filter(s);
            }
        });

        listView = (PinnedHeaderListView) contentView.findViewById(android.R.id.list);

        // Inflated in both modes because onScrollChanged reads its height and position even when
        // it is not attached to the list.
        placeholderView = inflater.inflate(R.layout.country_picker_input, listView, false);

        if (!isForRegistration) {
            // Once added, every list position is one higher than the adapter position, which is
            // why the click, scroll and pinned-header code all subtract getHeaderViewsCount().
            listView.addHeaderView(placeholderView);
            // use view behind pinned header to make calculations
            View pinnedHeader = inflater.inflate(R.layout.list_section_divider_solid_alt, listView, false);

            // Read right after inflation, before this view has gone through a layout pass.
            pinnedHeaderViewHeight = pinnedHeader.getHeight();

            listView.setPinnedHeaderView(pinnedHeader);

            // The listener stays registered, so every layout re-syncs the quick-return position
            // and then refreshes quickReturnHeight; the first call therefore runs with the height
            // from the previous pass, zero initially.
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // updates the scroll state and the position of the quick return view
                    onScrollChanged(true);

                    quickReturnHeight = quickReturnView.getHeight();
                }

            });
        }
        else {
            // In registration mode the search bar is hidden and no placeholder or pinned header is
            // installed.
            quickReturnView.setVisibility(View.GONE);
        }

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only built on the first call, so a view recreated for the same fragment instance keeps
        // the current filtered list.
        if (adapter == null) {
            // Registration uses the tptn arrays and passes false, so no section index is built at
            // construction; the general picker gets alphabet sections.
            if (isForRegistration) {
                adapter = new CountryPickerArrayAdapter(getActivity(),
                        getActivity().getResources().getStringArray(R.array.tptn_country_codes),
                        getActivity().getResources().getStringArray(R.array.tptn_country_names),
                        false);
            }
            else {
                adapter = new CountryPickerArrayAdapter(getActivity(),
                        getActivity().getResources().getStringArray(R.array.country_codes),
                        getActivity().getResources().getStringArray(R.array.country_names),
                        true);
            }
        }

        CountryPickerArrayAdapter arrayAdapter = (CountryPickerArrayAdapter) this.adapter;

        listView.setAdapter(arrayAdapter);
        // The adapter doubles as scroll listener; its onScroll updates the pinned header and calls
        // back into onScrollChanged.
        listView.setOnScrollListener(arrayAdapter);

        listView.setOnItemClickListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	// Builds one of four queries over the threaded rates URI, always limited to the user's
    	// tptn country code as origination and sorted by label, termination and prefix; the extra
    	// LIKE argument depends on the constraint's form.
    	CursorLoader retVal;
    	if (args != null) {
    		String constraint = args.getString("constraint");
    		// A leading plus means a dialing-code prefix search: "+44" becomes termCode LIKE
    		// "44%".
    		if (constraint.startsWith("+")) {
    			constraint = constraint.replace("+", "");
    			retVal = new CursorLoader(getActivity(), RatePlan.Rates.CONTENT_URI_THREADED,
                        null, "tpParty=? AND consumptionType=? AND origination=? AND termination!=? AND termCode LIKE ?",
                        new String[] { "O", "C", app.getUserPrefs().getTptnCountryCode(), "ZZ", constraint + "%" }, "label asc, termination asc, termPrefix asc");
    		}
    		else if (TextUtils.isDigitsOnly(constraint)) {
    			retVal = new CursorLoader(getActivity(), RatePlan.Rates.CONTENT_URI_THREADED,
                        null, "tpParty=? AND consumptionType=? AND origination=? AND termination!=? AND termCode LIKE ?",
                        new String[] { "O", "C", app.getUserPrefs().getTptnCountryCode(), "ZZ", "%" + constraint + "%" }, "label asc, termination asc, termPrefix asc");
    		}
    		else {
    			// Text searches the label: "fra" becomes label LIKE "%fra% -%", so the text must
    			// be followed later by " -".
    			retVal = new CursorLoader(getActivity(), RatePlan.Rates.CONTENT_URI_THREADED,
                        null, "tpParty=? AND consumptionType=? AND origination=? AND termination!=? AND label LIKE ?",
                        new String[] { "O", "C", app.getUserPrefs().getTptnCountryCode(), "ZZ", "%" + constraint + "% -%" }, "label asc, termination asc, termPrefix asc");
    		}
    	}
    	else {
	        // Without arguments every row for the origination is loaded.
	        retVal = new CursorLoader(getActivity(), RatePlan.Rates.CONTENT_URI_THREADED,
	                null, "tpParty=? AND consumptionType=? AND origination=? AND termination!=?",
	                new String[] { "O", "C", app.getUserPrefs().getTptnCountryCode(), "ZZ" }, "label asc, termination asc, termPrefix asc");
    	}
        return retVal;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CountryPickerCursorAdapter)adapter).swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CountryPickerCursorAdapter)adapter).swapCursor(null);
    }

    @Override
    public void onScrollChanged() {
        // Called from the pinned-header list's callback; passing false treats it as a user scroll,
        // which hides the keyboard.
        onScrollChanged(false);
    }

    @SuppressLint("NewApi")
    private void onScrollChanged(boolean fromLayout) {
        // Layout-triggered calls only reposition views, so they leave the keyboard alone.
        if (!fromLayout) {
            setSoftKeyboardVisible(searchView, false);
        }

        int rawY;
        int translationY = 0;

        // get the top-most visible list view item
        View item = listView.getChildAt(0);
        SectionIndexer sectionIndexer = (SectionIndexer)adapter;

        // scroll offset of the top-most visible item
        if (item == null) {
            // An empty list counts as unscrolled.
            rawY = 0; //  top of the list view
        } else {
            rawY = -item.getTop();
        }

        // A negative position means the placeholder header itself is the top visible row.
        int position = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount(); //subtracting header since it is not part of sectioning
        int section = sectionIndexer.getSectionForPosition(position);
        int sectionPosition = sectionIndexer.getPositionForSection(section);

        // A row that is not the first of its section sits under a pinned divider, so that divider
        // is counted as well.
        if(position != sectionPosition) {
            section++; //consider the pinned header
        }

        if (position < 0) {
            // With the placeholder on top, rawY is simply its top edge, zero or negative.
            rawY = 0 - rawY; //top of the list view
        }
        else {
            // Assumes every row is getListPreferredItemHeight() tall and every passed section adds
            // one divider, so the result is an estimate, not an exact pixel offset.
            rawY = 0 - (pinnedHeaderViewHeight * section + rawY + listView.getListPreferredItemHeight() * position + placeholderView.getHeight());
        }

        switch (mState) {
            case STATE_OFFSCREEN:
                // While off screen only a further downward scroll lowers the baseline; any upward
                // movement starts the return slide.
                if (rawY <= mMinRawY) {
                    mMinRawY = rawY;
                } else {
                    mState = STATE_RETURNING;
                }
                translationY = rawY;
                // The pinned header sits directly below the placeholder while it is visible and at
                // the top otherwise; Math.max keeps the offset from going negative.
                listView.setPinnedHeaderViewTopOffset(Math.max(0, placeholderView.isShown() ? placeholderView.getTop() + placeholderView.getHeight() : 0));
                break;

            case STATE_ONSCREEN:
                // Once scrolled farther than the quick-return view's height it is fully hidden,
                // and this rawY becomes the baseline.
                if (rawY < -quickReturnHeight) {
                    mState = STATE_OFFSCREEN;
                    mMinRawY = rawY;
                }
                // On screen the view simply moves with the content.
                translationY = rawY;
                listView.setPinnedHeaderViewTopOffset(Math.max(0, placeholderView.isShown() ? placeholderView.getTop() + placeholderView.getHeight() : 0));
                break;

            case STATE_RETURNING:
                // Slides in by the distance scrolled up since the baseline. Example: height 100,
                // baseline -800, rawY -750: translation = 50 - 100 = -50, half visible.
                translationY = (rawY - mMinRawY) - quickReturnHeight;
                if (translationY > 0) {
                    translationY = 0;
                    // When fully shown the baseline follows the scroll, so a later downward scroll
                    // starts hiding it at once instead of first using up slack.
                    mMinRawY = rawY - quickReturnHeight;
                }

                // A positive rawY ends the return and hands control back to the on-screen state.
                if (rawY > 0) {
                    mState = STATE_ONSCREEN;
                    translationY = rawY;
                }

                // Scrolling down far enough during the return hides it again with a fresh
                // baseline.
                if (translationY < -quickReturnHeight) {
                    mState = STATE_OFFSCREEN;
                    mMinRawY = rawY;
                }
                // The pinned header follows the visible bottom of the returning bar: with
                // translation -50 and height 100 it sits at 50.
                listView.setPinnedHeaderViewTopOffset(Math.max(0, quickReturnHeight + translationY));
                break;
        }

        // The view is never pushed below its laid-out position.
        if (translationY > 0) {
            translationY = 0;
        }

        if (UIUtils.isHoneycomb()) {
            quickReturnView.setTranslationY(translationY);
        } else {
            // Before Honeycomb there is no translation property, so the view is shifted by the
            // difference between the target and its current top, which lands it at the same
            // absolute place.
            int translatedY = quickReturnView.getTop() + 0;
            quickReturnView.offsetTopAndBottom(translationY - translatedY);
        }
    }

    /**
     * Cursor-backed variant for rate rows; its section index, pinned header and row binding mirror
     * the array adapter but read labels and codes from the cursor.
     */
    class CountryPickerCursorAdapter extends
            CursorAdapter implements SectionIndexer,
            AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
        private AutoAlphabetIndexer mIndexer;
        private LayoutInflater mLayoutInflater;

        public CountryPickerCursorAdapter(Context context) {
            super(context, null, 0);
            this.mLayoutInflater = LayoutInflater.from(context);
        }

		@Override
		public void changeCursor(Cursor cursor) {
			// Routed to swapCursor so the section index is rebuilt; unlike
			// CursorAdapter.changeCursor, swapCursor does not close the old cursor.
			swapCursor(cursor);
		}

		@SuppressLint("NewApi")
		@Override
        public Cursor swapCursor(Cursor newCursor) {
			// The index is rebuilt before the super call, which notifies observers, so redraws see
			// sections for the new cursor.
			updateIndexer(newCursor);

			return super.swapCursor(newCursor);
        }

        private void updateIndexer(Cursor newCursor) {
            if (newCursor == null) {
            	mIndexer = null;
            }
            else {
            	// Sections come from the "label" column of the new cursor.
            	mIndexer = new AutoAlphabetIndexer(newCursor, newCursor.getColumnIndex("label"));
            }
        }

        //SectionIndexer interface
        @Override
        public int getPositionForSection(int section) {
        	Cursor cursor = getCursor();
        	// Returns -1 while there is no usable cursor (null, closed or not yet moved) or for a
        	// negative section, and otherwise defers to the label index.
        	return (cursor == null || cursor.isBeforeFirst() || cursor.isClosed() || (section < 0) ? -1 : mIndexer.getPositionForSection(section));
        }

        @Override
        public int getSectionForPosition(int position) {
        	Cursor cursor = getCursor();
        	return (cursor == null || cursor.isBeforeFirst() || cursor.isClosed() || (position < 0) ? -1 : mIndexer.getSectionForPosition(position));
        }

        @Override
        public Object[] getSections() {
        	Cursor cursor = getCursor();
        	// Falls back to a single blank section so callers indexing the sections array get a
        	// value.
        	return (cursor == null || cursor.isBeforeFirst() || cursor.isClosed() ? new String[] { " " } : mIndexer.getSections());
        }

        //OnScrollListener interface
        private int previousVisibleItem;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // pinned header
            if (view instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
            }

            // The first visible item staying the same is passed as fromLayout, so the keyboard is
            // hidden only when the top row changes.
            onScrollChanged(firstVisibleItem == previousVisibleItem);
            previousVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        //PinnedHeaderAdapter interface
        @Override
        public int getPinnedHeaderState(int position) {
            // Returns 0 (hidden) with no index, no rows or the placeholder on top, 1 for a normal
            // pinned header, and 2 when the next row starts a new section so the header is pushed
            // up.
            position = position - listView.getHeaderViewsCount(); //subtracting header since it is not part of sectioning!
            if (mIndexer == null || this.getCount() == 0 || position < 0) {
                // no mIndexer yet or section header is not yet loaded: header gone
                return 0;
            }

            final int section = getSectionForPosition(position);
            final int nextSectionPosition = getPositionForSection(section + 1);
            // 2: pushed up by the next section, 1: visible
            return ((nextSectionPosition != -1) && (position == nextSectionPosition - 1) ? 2 : 1);
        }

        @Override
        public void configurePinnedHeader(View view, int position, int alpha) {
            // Shows the title of the section that contains the first visible adapter row; the
            // alpha argument is not used.
            position = position - listView.getHeaderViewsCount(); //subtracting header since it is not part of sectioning!

            final TextView header = (TextView)view;
            final int section = getSectionForPosition(position);
            final Object[] sects = getSections();
            final String title = (String)sects[section];

            header.setText(title);
        }

        private void bindSectionHeader(ViewHolder holder, int position) {
            final int section = getSectionForPosition(position);
            // The label is shown only on the first row of each section; with sections starting at
            // 0 and 4, rows 0 and 4 show it and 1 to 3 hide it.
            if (getPositionForSection(section) == position) {
                String title = (String)getSections()[section];
                holder.label.setText(title);
                holder.label.setVisibility(View.VISIBLE);
            } else {
                holder.label.setVisibility(View.GONE);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The holder has to be tagged before bindView runs, since bindView reads it from
                // the tag; that is why this getView builds and binds by hand.
                convertView = this.newView(mContext, this.getCursor(), parent);
                holder = new ViewHolder();
                holder.label = (TextView)convertView.findViewById(android.R.id.title);
                holder.extension = (TextView)convertView.findViewById(R.id.extension);
                holder.country = (TextView)convertView.findViewById(R.id.country);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            // CursorAdapter.getItem moves the shared cursor to the position and returns it, so
            // bindView reads that row.
            this.bindView(convertView, mContext, (Cursor) this.getItem(position));
            this.bindSectionHeader(holder, position);
            return convertView;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mLayoutInflater.inflate(R.layout.country_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder)view.getTag();

            RateCard rateCard = RateCard.fromCursor(cursor);
            // The country text is derived from the rate label and the prefix from the term code
            // through the prefix_format string.
            holder.country.setText(PhoneUtils.getCountryNameFromLabel(rateCard.getLabel()));
            holder.extension.setText(context.getString(R.string.prefix_format, rateCard.getTermCode()));
        }

        class ViewHolder {
            TextView label;
            TextView extension;
            TextView country;
        }
    }

    /**
     * Country list backed by parallel code and name arrays; mItems holds the rows currently shown
     * (all or filtered), and getCount, getView and section lookups read mItems, not ArrayAdapter's
     * own storage.
     */
    class CountryPickerArrayAdapter extends ArrayAdapter<String> implements
            SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private AutoAlphabetArrayIndexer mIndexer;
        private PhoneNumberUtil phoneNumberUtil;

        private String[] mCountryCodes;
        private String[] mCountryNames;

        /**
         * mItems is replaced by each filter result; mOriginalItems is a snapshot taken on the
         * first filter and used as the search source afterwards.
         */
        private ArrayList<String> mItems;
        private ArrayList<String> mOriginalItems;
        private final Object mLock = new Object();
        private CountryFilter mFilter;

        public CountryPickerArrayAdapter(Context context, String[] countryCodes, String[] countryNames, boolean useIndexer) {
            // The layout id 0 is never used, since getView inflates its own row layout.
            super(context, 0, countryNames);
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);

            phoneNumberUtil = PhoneNumberUtil.getInstance();

            mCountryCodes = countryCodes;
            mCountryNames = countryNames;

            mItems = new ArrayList<String>(mCountryNames.length);
            Collections.addAll(mItems, mCountryNames);

            if (useIndexer) {
                updateIndexer(mItems);
            }
        }

        private void updateIndexer(ArrayList<String> items) {
            if (items == null) {
                mIndexer = null;
            }
            else {
                mIndexer = new AutoAlphabetArrayIndexer(items);
            }
        }

		public String getCountryCode(int position) {
			// Looks up the region code for the shown name in the parallel arrays; out-of-range or
			// empty cases return null.
			return (mItems != null && !mItems.isEmpty() && position >= 0 && mItems.size() > position ? PhoneUtils.getRegionCodeForCountryName(mCountryCodes, mCountryNames, mItems.get(position)) : null);
		}

		@Override
        public void notifyDataSetChanged() {
            // Rebuilt from the current mItems before observers redraw, so section lookups match
            // the filtered rows.
            updateIndexer(mItems);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public int getPositionForSection(int section) {
            // Section lookups return -1 and getSections a single blank title while the list is
            // empty or has no index.
            return (mItems != null && !mItems.isEmpty() && mIndexer != null ? mIndexer.getPositionForSection(section) : -1);
        }

        @Override
        public int getSectionForPosition(int position) {
            return (mItems != null && !mItems.isEmpty() && mIndexer != null ? mIndexer.getSectionForPosition(position) : -1);
        }

        @Override
        public Object[] getSections() {
            return (mItems != null && !mItems.isEmpty() && mIndexer != null ? mIndexer.getSections() : new String[] { " " });
        }


        //OnScrollListener interface
        private int previousVisibleItem;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // pinned header
            if (view instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
            }

            // Same rule as the cursor adapter: only a change of the top row counts as a user
            // scroll that hides the keyboard.
            onScrollChanged(firstVisibleItem == previousVisibleItem);
            previousVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        //PinnedHeaderAdapter interface
        @Override
        public int getPinnedHeaderState(int position) {
            // State 0 hides the header, 1 shows it, 2 lets the next section push it up; positions
            // are shifted past the placeholder first.
            position = position - listView.getHeaderViewsCount(); //subtracting header since it is not part of sectioning!
            if (mIndexer == null || this.getCount() == 0 || position < 0) {
                // no mIndexer yet or section header is not yet loaded: header gone
                return 0;
            }

            final int section = getSectionForPosition(position);
            final int nextSectionPosition = getPositionForSection(section + 1);
            // 2: pushed up by the next section, 1: visible
            return ((nextSectionPosition != -1) && (position == nextSectionPosition - 1) ? 2 : 1);
        }

        @Override
        public void configurePinnedHeader(View view, int position, int alpha) {
            position = position - listView.getHeaderViewsCount(); //subtracting header since it is not part of sectioning!

            final TextView header = (TextView)view;
            // Picks the title of the section containing the first visible adapter row; alpha is
            // ignored.
            final int section = getSectionForPosition(position);
            final Object[] sects = getSections();
            final String title = (String)sects[section];

            header.setText(title);
        }

        private void bindSectionHeader(ViewHolder holder, int position) {
            final int section = getSectionForPosition(position);
            // Only the first row of a section shows the section label.
            if (getPositionForSection(section) == position) {
                String title = (String)getSections()[section];
                holder.label.setText(title);
                holder.label.setVisibility(View.VISIBLE);
            } else {
                holder.label.setVisibility(View.GONE);
            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The view holder is created once per inflated row and reused through the view tag
                // when the row is recycled.
                convertView = newView(parent);
                holder = new ViewHolder();
                holder.label = (TextView)convertView.findViewById(android.R.id.title);
                holder.country = (TextView)convertView.findViewById(R.id.country);
                holder.extension = (TextView)convertView.findViewById(R.id.extension);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            bindView(holder, position);
            bindSectionHeader(holder, position);

            return convertView;
        }



        public View newView(ViewGroup parent) {
            return mLayoutInflater.inflate(R.layout.country_list_item, parent, false);
        }

        public void bindView(ViewHolder holder, int position) {
            String countryName = mItems.get(position);

            holder.country.setText(countryName);
            // The dialing code comes from libphonenumber's getCountryCodeForRegion for the name's
            // region code, for example 33 for "FR", then goes through prefix_format.
            holder.extension.setText(mContext.getString(
                    R.string.prefix_format,
                    phoneNumberUtil.getCountryCodeForRegion(PhoneUtils.getRegionCodeForCountryName(mCountryCodes, mCountryNames, countryName))));
        }

        class ViewHolder {
            TextView label;
            TextView extension;
            TextView country;
        }

        @Override
        public Filter getFilter() {
            // Created lazily and kept, so all keystrokes share one filter.
            if (mFilter == null) {
                mFilter = new CountryFilter();
            }
            return mFilter;
        }

        private class CountryFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // The first run copies the full list, so later searches always start from every
                // country, not from the previous result.
                if (mOriginalItems == null) {
                    synchronized (mLock) {
                        mOriginalItems = new ArrayList<String>(mItems);
                    }
                }

                // An empty query restores a fresh copy of all names.
                if (prefix == null || prefix.length() == 0) {
                    synchronized (mLock) {
                        int length = mCountryNames.length;
                        ArrayList<String> items = new ArrayList<String>(length);
                        Collections.addAll(items, mCountryNames);
                        results.values = items;
                        results.count = length;
                    }
                } else {
                    String prefixString = prefix.toString().toUpperCase();
                    String numberString;
                    // Plus signs are removed so "+4" and "4" search the same way.
                    if (prefixString.startsWith("+")) {
                        prefixString = prefixString.replace("+", "");
                    }

                    ArrayList<String> items = mOriginalItems;
                    int count = items.size();

                    ArrayList<String> newItems = new ArrayList<String>(count);

                    for (int i = 0; i < count; i++) {
                        String item = items.get(i);

                        // Digits match by dialing code prefix: "4" keeps countries with codes such
                        // as 44 or 49, "44" keeps only codes starting with 44.
                        if (TextUtils.isDigitsOnly(prefixString)) {
                            numberString = String.valueOf(phoneNumberUtil.getCountryCodeForRegion(PhoneUtils.getRegionCodeForCountryName(mCountryCodes, mCountryNames, item)));

                            if (numberString.startsWith(prefixString)) {
                                newItems.add(item);
                            }
                        } else {
                            String upItem = item.toUpperCase();

                            // Text first matches the start of the name, ignoring case, using the
                            // default locale's uppercase.
                            if (upItem.startsWith(prefixString)) {
                                newItems.add(item);
                            } else {
                                // compare each word in the value
                                String[] words = item.split(" ");

                                final int wordCount = words.length;

                                // start at index 1
                                for (int k = 1; k < wordCount; k++) {
                                    if (words[k].toUpperCase().startsWith(prefixString)) {
                                        newItems.add(item);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    results.values = newItems;
                    results.count = newItems.size();
                }


                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {
                // Swaps in the result list on the UI thread; a non-empty result rebuilds the index
                // through notifyDataSetChanged, while an empty one only invalidates, leaving the
                // section methods to fall back on their empty-list guards.
                mItems = (ArrayList<String>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    public static Intent getIntent(Context context) {
        // Opens whichever picker activity class the base application supplies, with the
        // registration extra set to false.
        Intent retIntent = new Intent(context, BaseApp.getBaseApplication().getCountryPickerActivityClass());
        retIntent.putExtra(IS_REGISTRATION_EXTRA, false);

        return retIntent;
    }
}
