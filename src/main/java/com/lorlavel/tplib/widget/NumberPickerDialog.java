/*
 * Shows an alert dialog with a Set and a Cancel button around a number picker that lets the user
 * choose a value between a minimum and maximum. On Honeycomb and later it drives the platform
 * NumberPicker, otherwise the package's own NumberPicker, both found under R.id.numberPicker. The
 * constructor fills only the field for the current branch, and every other method repeats the same
 * UIUtils.isHoneycomb() test so it touches only that field. Pressing Set passes the picker and its
 * value to the callback, and the range and current value survive a state save and restore through
 * the bundle.
 */
package com.lorlavel.tplib.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.UIUtils;

public class NumberPickerDialog extends AlertDialog implements OnClickListener {

    public interface OnNumberSetListener {
        void onNumberSet(View numberPicker, int number);
    }

    private final OnNumberSetListener mCallBack;

    /**
     * Set only on Honeycomb and later; null otherwise.
     */
    private android.widget.NumberPicker mNumberPicker;
    /**
     * Set only below Honeycomb; null otherwise.
     */
    private NumberPicker mNumberPickerCompat;

    /**
     * Bundle keys for the picker's range and value in onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String CURRENT = "current";


    @SuppressLint("NewApi")
	public NumberPickerDialog(Context context, OnNumberSetListener callBack, int min, int max) {
        super(context);
        mCallBack = callBack;

        Context context2 = getContext();
        // This dialog is the Set button's listener, so onClick only runs for the positive button.
        setButton(DialogInterface.BUTTON_POSITIVE, context2.getText(R.string.settings_picker_set), this);
        // The cast picks the OnClickListener overload, since a bare null would match both it and
        // the Message overload; with no listener, Cancel only dismisses.
        setButton(DialogInterface.BUTTON_NEGATIVE, context2.getText(android.R.string.cancel), (OnClickListener) null);
        setIcon(0);

        LayoutInflater inflater = (LayoutInflater) context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both picker classes must be reachable under the same id in this layout for the two
        // branches below to work.
        View view = inflater.inflate(R.layout.number_picker_dialog, null);
        setView(view);

         if (UIUtils.isHoneycomb()) {

            mNumberPicker = (android.widget.NumberPicker) view.findViewById(R.id.numberPicker);

            mNumberPicker.setMinValue(min);
            mNumberPicker.setMaxValue(max);
         }
        else {

            mNumberPickerCompat = (NumberPicker) view.findViewById(R.id.numberPicker);
            mNumberPickerCompat.setRange(min, max);
        }

    }

    @SuppressLint("NewApi")
	@Override
    public void onClick(DialogInterface dialog, int which) {
        if (mCallBack != null) {

        	if (UIUtils.isHoneycomb()) {

                // Clearing focus first ends any text edit in the picker before its value is read.
                mNumberPicker.clearFocus();
                mCallBack.onNumberSet(mNumberPicker, mNumberPicker.getValue());
        	}
        	else {

                mNumberPickerCompat.clearFocus();
                // The compat picker's value is read straight from its mCurrent field.
                mCallBack.onNumberSet(mNumberPickerCompat, mNumberPickerCompat.mCurrent);
        	}
        }
    }

    public View getNumberPicker() {
        if (UIUtils.isHoneycomb())
    		return mNumberPicker;
    	else
    		return mNumberPickerCompat;
    }

    @SuppressLint("NewApi")
	public void setValue(int value) {

        if (UIUtils.isHoneycomb())
        	mNumberPicker.setValue(value);
        else
        	mNumberPickerCompat.setCurrent(value);
    }
    
    @SuppressLint("NewApi")
	@Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();

        if (UIUtils.isHoneycomb()) {
            state.putInt(MIN, mNumberPicker.getMinValue());
            state.putInt(MAX, mNumberPicker.getMaxValue());
            state.putInt(CURRENT, mNumberPicker.getValue());
        }
        else {
            state.putInt(MIN, mNumberPickerCompat.mStart);
            state.putInt(MAX,  mNumberPickerCompat.mEnd);
            state.putInt(CURRENT, mNumberPickerCompat.mCurrent);        	
        }

        return state;
    }

    @SuppressLint("NewApi")
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Missing keys read as 0.
        int min = savedInstanceState.getInt(MIN);
        int max = savedInstanceState.getInt(MAX);
        int current = savedInstanceState.getInt(CURRENT);

        if (UIUtils.isHoneycomb()) {
            // Range is restored before the value, so the platform picker clamps the value into the
            // restored range.
            mNumberPicker.setMinValue(min);
            mNumberPicker.setMaxValue(max);
            mNumberPicker.setValue(current);
        }
        else {
            mNumberPickerCompat.setRange(min, max);
            mNumberPickerCompat.setCurrent(current);        	
        }
    }
    

}
