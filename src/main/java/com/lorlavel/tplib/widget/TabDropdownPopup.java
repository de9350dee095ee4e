/*
 * Offers one dropdown popup whose real implementation is DropdownPopupHoneycomb on Honeycomb and
 * later or DropdownPopupCompat otherwise, chosen in the constructor. Only the chosen field is
 * created, and every forwarding method repeats the UIUtils.isHoneycomb() test so it calls that
 * one. The adapter given to the popup is also kept here so getSelectedItemPosition can ask
 * adapters that track a checked row. The file also defines the row item types and three
 * ArrayAdapter subclasses that draw rows: an icon with upper-cased text, and a check mark with a
 * font change for the checked phone number or string.
 */
package com.lorlavel.tplib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.UIUtils;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;

@SuppressLint("NewApi")
public class TabDropdownPopup implements DropdownPopup {

    DropdownPopupHoneycomb popupHoneycomb;
    DropdownPopupCompat popupCompat;
    /**
     * Last adapter passed to setAdapter; null until then.
     */
    ListAdapter adapter;

    public TabDropdownPopup(Context context, View anchor, AdapterView.OnItemClickListener listener) {

        if (UIUtils.isHoneycomb()) {
            popupHoneycomb = new DropdownPopupHoneycomb(context, anchor, listener);
        }
        else {
            popupCompat = new DropdownPopupCompat(context, anchor, listener, null, R.attr.listPopupWindowStyle);
        }
    }

    public TabDropdownPopup(Context context, View anchor, List<DropdownItem> items, AdapterView.OnItemClickListener listener) {
        this(context, anchor, listener);
        // Wraps the items in a DropdownAdapter, so rows show an optional icon and upper-cased
        // text.
        DropdownAdapter adapter = new DropdownAdapter(context, items);
        setAdapter(adapter);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Stored before being handed on, so getAdapter and getSelectedItemPosition see the same
        // adapter the popup shows.
        this.adapter = adapter;
        if (UIUtils.isHoneycomb()) {
            popupHoneycomb.setAdapter(adapter);
        } else {
            popupCompat.setAdapter(adapter);
        }
    }

    public void setOnItemClikcListener(AdapterView.OnItemClickListener listener) {
        if (UIUtils.isHoneycomb()) {
            popupHoneycomb.setOnItemClickListener(listener);
        } else {
            popupCompat.setOnItemClickListener(listener);
        }
    }

    public int getSelectedItemPosition() {
        // Adapters without a checked position report INVALID_POSITION.
        if (adapter instanceof CheckDropdownAdapter) {
            return ((CheckDropdownAdapter)adapter).getCheckedPosition();
        }
        if (adapter instanceof PhoneNumberAdapter) {
            return ((PhoneNumberAdapter)adapter).getCheckedPosition();
        }
        return AdapterView.INVALID_POSITION;
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void show() {
        if (UIUtils.isHoneycomb()) {
            popupHoneycomb.show();
        } else {
            popupCompat.show();
        }
    }

    @Override
    public void dismiss() {
        if (UIUtils.isHoneycomb()) {
            popupHoneycomb.dismiss();
        } else {
            popupCompat.dismiss();
        }
    }

    @Override
    public boolean isShowing() {
        return UIUtils.isHoneycomb() ? popupHoneycomb.isShowing() : popupCompat.isShowing();
    }

    @Override
    public void setWidth(int width) {
        if (UIUtils.isHoneycomb()) {
            popupHoneycomb.setWidth(width);
        } else {
            popupCompat.setWidth(width);
        }
    }

    @Override
    public void setPromptText(CharSequence hintText) {
        if (UIUtils.isHoneycomb()) {
            popupHoneycomb.setPromptText(hintText);
        } else {
            popupCompat.setPromptText(hintText);
        }
    }

    @Override
    public CharSequence getHintText() {
        return UIUtils.isHoneycomb() ? popupHoneycomb.getHintText() : popupCompat.getHintText();
    }

    /**
     * An iconRes of 0 or less means the row has no icon.
     */
    public static class DropdownItem {
        protected int iconRes;
        protected String text;

        public DropdownItem(int iconRes, String text) {
            this.iconRes = iconRes;
            this.text = text;
        }
    }

    static class DropdownAdapter extends ArrayAdapter<DropdownItem> {

        LayoutInflater mLayoutInflater;

        public DropdownAdapter(Context context, List<DropdownItem> objects) {
            // Resource 0 is passed because getView inflates its own layout and never uses the base
            // class's.
            super(context, 0, objects);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            final DropdownItem item = getItem(position);

            // A new row gets a holder stored in its tag; a recycled row reuses it, so findViewById
            // runs once per row view.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.dropdown_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both branches set the icon, so a recycled row never keeps the previous item's image.
            if (item.iconRes > 0) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.iconRes);
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.icon.setImageResource(0);
            }
            // Upper-cased in the default locale; item text must not be null.
            holder.text.setText(item.text.toUpperCase());

            return convertView;
        }

        static class ViewHolder {
            ImageView icon;
            TextView text;
        }
    }

    /**
     * Pairs the display string with its parsed phone number.
     */
    public static class PhoneNumberAdapterItem {
        private Phonenumber.PhoneNumber phoneNumber;
        private String value;

        public PhoneNumberAdapterItem(String value, Phonenumber.PhoneNumber item) {
            phoneNumber = item;
            this.value = value;
        }

        public Phonenumber.PhoneNumber getPhoneNumber() {
            return phoneNumber;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares only the parsed numbers, so two items with the same number but
            // different strings are equal; this item's number and value must both be non-null for
            // a true result.
            return o != null && phoneNumber != null && value != null && o instanceof PhoneNumberAdapterItem &&
                    phoneNumber.equals(((PhoneNumberAdapterItem) o).phoneNumber);
        }

        @Override
        public int hashCode() {
            // Sums both fields' hash codes; both must be non-null.
            return phoneNumber.hashCode() + value.hashCode();
        }
    }

    public static class PhoneNumberAdapter extends ArrayAdapter<PhoneNumberAdapterItem> {

        /**
         * Defaults to 0, so the first row shows as checked until setChecked is called.
         */
        private int checkedPosition;
        private LayoutInflater mLayoutInflater;

        public PhoneNumberAdapter(Context context, List<PhoneNumberAdapterItem> objects) {
            super(context, 0, objects);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.check_dropdown_item, parent, false);

                holder = new ViewHolder();
                holder.check = (ImageView) convertView.findViewById(R.id.check);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both branches set the check and the font, so a recycled row is always reset to its
            // own state.
            if (position == checkedPosition) {
                holder.check.setVisibility(View.VISIBLE);
                UIUtils.setCustomFont(holder.text, getContext(), "Roboto-Medium.ttf");
            } else {
                holder.check.setVisibility(View.GONE);
                UIUtils.setCustomFont(holder.text, getContext(), "Roboto-Regular.ttf");
            }

            holder.text.setText(getItem(position).getValue());
            return convertView;
        }

        /**
         * Redraws every row so the check moves; a position matching no row leaves all rows
         * unchecked.
         */
        public void setChecked(int position) {
            this.checkedPosition = position;
            notifyDataSetChanged();
        }

        public int getCheckedPosition() {
            return checkedPosition;
        }

        static class ViewHolder {
            ImageView check;
            TextView text;
        }
    }

    public static class CheckDropdownAdapter extends ArrayAdapter<String> {

        /**
         * Holds a row position, not an item; defaults to 0, so the first row starts checked.
         */
        private int checkedObject;
        LayoutInflater mLayoutInflater;

        public CheckDropdownAdapter(Context context, List<String> objects) {
            super(context, 0, objects);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            final String item = getItem(position);

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.check_dropdown_item, parent, false);

                holder = new ViewHolder();
                holder.check = (ImageView) convertView.findViewById(R.id.check);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Same checked-row rule as PhoneNumberAdapter: the check and medium font for the
            // checked position, regular font for the rest.
            if (position == checkedObject) {
                holder.check.setVisibility(View.VISIBLE);
                UIUtils.setCustomFont(holder.text, getContext(), "Roboto-Medium.ttf");
            } else {
                holder.check.setVisibility(View.GONE);
                UIUtils.setCustomFont(holder.text, getContext(), "Roboto-Regular.ttf");
            }

            holder.text.setText(item);
            return convertView;
        }

        public void setChecked(int checkedObject) {
            this.checkedObject = checkedObject;
            notifyDataSetChanged();
        }

        public int getCheckedPosition() {
            return checkedObject;
        }

        static class ViewHolder {
            ImageView check;
            TextView text;
        }
    }

}
