/*
 * Wraps AgeRangePicker in an alert dialog with Set and Cancel buttons and reports the chosen range
 * through OnAgeRangeSetListener. The constructor sets the allowed bounds, updateAgeRange sets the
 * selected values, and only the positive button is routed to onClick, which reads the picker's
 * current values. Bounds and selected values are both saved and are reapplied in that order on
 * restore.
 */
package com.lorlavel.tplib.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lorlavel.tplib.R;

public class AgeRangePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    
    private static final String MIN_AGE = "minAge";
    private static final String MAX_AGE = "maxAge";
    private static final String CURRENT_MIN = "currentMin";
    private static final String CURRENT_MAX = "currentMax";
    
    private final AgeRangePicker mAgeRangePicker;
    private final OnAgeRangeSetListener mCallBack;

    /**
     * The callback interface used to indicate the user is done filling in
     * the age range (they clicked on the 'Set' button).
     */
    public interface OnAgeRangeSetListener {
        /**
         * @param view The view associated with this listener.
         * @param minAge The selected min age.
         * @param maxAge The selected max age.
         */
        void onAgeRangeSet(AgeRangePicker view, int minAge, int maxAge);
    }
    
    /**
     * @param context Parent.
     * @param callBack How parent is notified.
     * @param minAge The initial min age.
     * @param maxAge The initial max age.
     */
    public AgeRangePickerDialog(Context context, OnAgeRangeSetListener callBack, int minAge, int maxAge) {
        super(context);
        mCallBack = callBack;

        Context themeContext = getContext();
        setButton(BUTTON_POSITIVE, themeContext.getText(R.string.settings_picker_set), this);
        // Cancel has no listener, so it just closes the dialog without notifying the callback.
        setButton(BUTTON_NEGATIVE, themeContext.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        // Resource id 0 leaves the title without an icon.
        setIcon(0);
        setTitle(R.string.people_search_age_title);
        setMessage(themeContext.getString(R.string.people_search_age_message));
        LayoutInflater inflater = (LayoutInflater) themeContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.age_range_picker_dialog, null);
        setView(view);
        // The dialog layout must contain an AgeRangePicker under the agePicker id, or later calls
        // fail.
        mAgeRangePicker = (AgeRangePicker) view.findViewById(R.id.agePicker);
        // Only the bounds are set here; the selected values stay at the pickers' defaults until
        // updateAgeRange is called.
        mAgeRangePicker.setAgeRange(minAge, maxAge);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no listener, pressing Set only closes the dialog.
        if (mCallBack != null) {
            // Removing focus lets a value still being edited in a picker's text field be taken in
            // before it is read.
            mAgeRangePicker.clearFocus();
            mCallBack.onAgeRangeSet(mAgeRangePicker, mAgeRangePicker.getCurrentMinAge(),
                    mAgeRangePicker.getCurrentMaxAge());
        }
    }

    public void updateAgeRange(int minAge, int maxAge) {
        mAgeRangePicker.setCurrent(minAge, maxAge);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(MIN_AGE, mAgeRangePicker.getMinAge());
        state.putInt(MAX_AGE, mAgeRangePicker.getMaxAge());
        state.putInt(CURRENT_MIN, mAgeRangePicker.getCurrentMinAge());
        state.putInt(CURRENT_MAX, mAgeRangePicker.getCurrentMaxAge());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 for any key missing from the bundle.
        int minAge = savedInstanceState.getInt(MIN_AGE);
        int maxAge = savedInstanceState.getInt(MAX_AGE);
        int currentMin = savedInstanceState.getInt(CURRENT_MIN);
        int currentMax = savedInstanceState.getInt(CURRENT_MAX);
        // Bounds are restored before the selected values because platform pickers clamp a value to
        // their current bounds, which would otherwise still be the constructor's.
        mAgeRangePicker.setAgeRange(minAge, maxAge);
        mAgeRangePicker.setCurrent(currentMin, currentMax);
    }
}
