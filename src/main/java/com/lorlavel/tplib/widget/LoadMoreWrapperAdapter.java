/*
 * Wraps a ListAdapter and puts a caller-supplied load-more view at position 0, ahead of every
 * wrapped row. Each position above zero is passed to the wrapped adapter minus one, so with three
 * wrapped items getCount is 4 and position 2 reads wrapped item 1. Exceptions from the wrapped
 * adapter are logged and replaced by a neutral value: false, null, -1, the header/footer view type
 * or the empty view. Data-set observers go straight to the wrapped adapter, so its change
 * notifications refresh the list.
 */
package com.lorlavel.tplib.widget;

import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class LoadMoreWrapperAdapter implements WrapperListAdapter {
    private static final String TAG = "LoadMoreWrapperAdapter";

    private View mLoadMoreView;
    private View mEmptyView;

    private final ListAdapter mAdapter;

    public LoadMoreWrapperAdapter( ListAdapter adapter ) {
        mAdapter = adapter;
    }

    /**
     * Must be set before the list asks for row 0, since isEnabled(0), areAllItemsEnabled and
     * getView(0) use this view directly.
     */
    public void setLoadMoreView( View loadMoreView ) {
        mLoadMoreView = loadMoreView;
    }

    public void setEmptyView( View emptyView ) {
        // getView returns this only when a wrapped getView throws, or when a position above zero
        // is requested with no wrapped adapter.
        mEmptyView = emptyView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return ( mAdapter == null || ( mLoadMoreView.isEnabled() && mAdapter.areAllItemsEnabled() ) );

    }

    @Override
    public boolean isEnabled(int position) {
        if ( position == 0 ) {
            return mLoadMoreView.isEnabled();
        }

        if ( mAdapter != null ) {
            try {
                return mAdapter.isEnabled( position - 1 );
            } catch ( Exception e ) {
                Log.e( TAG, "Error", e );
            }
        }

        return false;
    }

    @Override
    public int getCount() {
        // With no wrapped adapter the list still has one row, the load-more view.
        return ( ( mAdapter == null ) ? 1 : ( mAdapter.getCount() + 1 ) );
    }

    @Override
    public Object getItem(int position) {
        if ( position <= 0 || mAdapter == null ) {
            return null;
        }

        try {
            return mAdapter.getItem( position - 1 );
        } catch ( Exception e ) {
            Log.e( TAG, "Error", e );
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        if ( position <= 0 || mAdapter == null ) {
            return -1;
        }

        try {
            return mAdapter.getItemId(position - 1);
        } catch ( Exception e ) {
            Log.e( TAG, "Error", e );
        }

        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        if ( position <= 0 || mAdapter == null ) {
            // Row 0 reports the header/footer type, which the list keeps out of its view
            // recycling, so the load-more view is never offered as convertView to the wrapped
            // adapter.
            return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
        }

        try {
            return mAdapter.getItemViewType(position - 1);
        } catch ( Exception e ) {
            Log.e( TAG, "Error", e );
        }

        return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if ( position == 0 ) {
            return mLoadMoreView;
        }

        if ( mAdapter != null ) {
            try {
                return mAdapter.getView( position - 1, convertView, parent );
            } catch ( Exception e ) {
                Log.e( TAG, "Error", e );
            }
        }

        return mEmptyView;
    }

    @Override
    public int getViewTypeCount() {
        // The load-more row adds no type of its own, because its type is the header/footer
        // constant and falls outside the counted range.
        return ( ( mAdapter == null ) ? 1 : mAdapter.getViewTypeCount() );
    }

    @Override
    public boolean hasStableIds() {
        return ( mAdapter != null && mAdapter.hasStableIds() );
    }

    @Override
    public boolean isEmpty() {
        // Ignores the load-more row: the list counts as empty when the wrapped adapter is missing
        // or empty, even though getCount is at least 1.
        return ( mAdapter == null ) || mAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if ( mAdapter != null ) {
            mAdapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if ( mAdapter != null ) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }
}
