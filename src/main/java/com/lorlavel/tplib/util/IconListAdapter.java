package com.lorlavel.tplib.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavel.tplib.R;

import java.util.List;

/**
 * Rows of an icon and a title, e.g. for a dialog that offers ways to add an attachment.
 */
public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconListItem> {

    private final LayoutInflater mInflater;

    public IconListAdapter(Context context, List<IconListItem> items) {
        super(context, R.layout.icon_list_item, items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.icon_list_item, parent, false);
        IconListItem item = getItem(position);
        ((TextView) view.findViewById(R.id.text1)).setText(item.getTitle());
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(item.getResource());
        return view;
    }

    /**
     * A row's title and icon.
     */
    public static class IconListItem {
        private final String mTitle;
        private final int mResource;

        public IconListItem(String title, int resource) {
            mTitle = title;
            mResource = resource;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getResource() {
            return mResource;
        }
    }
}
