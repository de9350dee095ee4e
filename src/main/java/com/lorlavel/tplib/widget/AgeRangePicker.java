/*
 * Lets the user pick a minimum and maximum age with two number pickers, using the platform
 * NumberPicker on Honeycomb and later and the library NumberPicker otherwise.
 * UIUtils.isHoneycomb() decides, in the constructor and in every accessor, which pair of fields is
 * filled and read, so only one pair is ever non-null. Change listeners on each pair keep the
 * selected minimum no greater than the selected maximum by moving the other picker along.
 * setAgeRange gives both pickers the same bounds, and setCurrent sets the selected values.
 */
package com.lorlavel.tplib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.UIUtils;

import java.util.Formatter;
import java.util.Locale;

/**
 * Widget that lets users pick a min and max age from a list of numbers.
 */
@SuppressLint("NewApi")
public class AgeRangePicker extends LinearLayout {

    /**
     * Zero-pads values to two digits, so 7 shows as "07" and 42 stays "42"; one builder, Formatter
     * and argument array are reused across calls instead of being allocated per value.
     */
    public static final android.widget.NumberPicker.Formatter TWO_DIGIT_FORMATTER =
            new android.widget.NumberPicker.Formatter() {
                final StringBuilder mBuilder = new StringBuilder();
                final Formatter mFmt = new Formatter(mBuilder, Locale.US);
                final Object[] mArgs = new Object[1];

                @Override
                public String format(int value) {
                    mArgs[0] = value;
                    // Clears the previous result; without it the Formatter would append, turning a
                    // second call into something like "0708".
                    mBuilder.delete(0, mBuilder.length());
                    mFmt.format("%02d", mArgs);
                    return mFmt.toString();
                }
    };

    // Age pickers for below honeycomb
    private NumberPicker minAgeCompat;
    private NumberPicker maxAgeCompat;
    
    // Age pickers for honeycomb and above
    private android.widget.NumberPicker minAge;
    private android.widget.NumberPicker maxAge;
    
    public AgeRangePicker(Context context) {
        this(context, null);
    }

    public AgeRangePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgeRangePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot true, so the layout's children become children of this
        // LinearLayout and the findViewById calls below can reach them.
        inflater.inflate(R.layout.age_range_picker, this, true);

        // Both branches look up the same ids, so the view under each id must be of the picker
        // class cast to on the running API level.
        if (UIUtils.isHoneycomb()) {
            minAge = (android.widget.NumberPicker) findViewById(R.id.age_picker_min);
            maxAge = (android.widget.NumberPicker) findViewById(R.id.age_picker_max);
            
            // Holding a picker button steps the value every 100 ms.
            minAge.setOnLongPressUpdateInterval(100);
            maxAge.setOnLongPressUpdateInterval(100);
            
            minAge.setFormatter(TWO_DIGIT_FORMATTER);
            maxAge.setFormatter(TWO_DIGIT_FORMATTER);
            
            minAge
                    .setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(
                                android.widget.NumberPicker picker, int oldVal,
                                int newVal) {
                            // Raising the minimum past the maximum drags the maximum up, e.g. min
                            // moved to 30 while max is 25 sets max to 30.
                            if (newVal > maxAge.getValue()) {
                                maxAge.setValue(newVal);
                            }
                        }
                    });

            maxAge
                    .setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(
                                android.widget.NumberPicker picker, int oldVal,
                                int newVal) {
                            // Mirror rule: lowering the maximum below the minimum pulls the
                            // minimum down to match.
                            if (newVal < minAge.getValue()) {
                                minAge.setValue(newVal);
                            }
                        }
                    });
        }else{
            minAgeCompat = (NumberPicker) findViewById(R.id.age_picker_min);
            maxAgeCompat = (NumberPicker) findViewById(R.id.age_picker_max);
            
            minAgeCompat.setOnChangeListener(new NumberPicker.OnChangedListener() {
                @Override
                public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                    // The library picker's selected value is read through its mCurrent field
                    // directly.
                    if (newVal > maxAgeCompat.mCurrent) {
                        maxAgeCompat.setCurrent(newVal);
                    }
                }
            });
            
            maxAgeCompat.setOnChangeListener(new NumberPicker.OnChangedListener() {
                @Override
                public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                    if (newVal < minAgeCompat.mCurrent) {
                        minAgeCompat.setCurrent(newVal);
                    }
                }
            });
        }
    }

    public void setAgeRange(int min, int max) {
        if (UIUtils.isHoneycomb()) {
            // Both pickers share the same bounds, so either can reach any age in the range; the
            // listeners, not the bounds, keep min no greater than max.
            minAge.setMinValue(min);
            minAge.setMaxValue(max);
            
            maxAge.setMinValue(min);
            maxAge.setMaxValue(max);
        }else{
            minAgeCompat.setRange(min, max);
            maxAgeCompat.setRange(min, max);
        }
    }

    public void setCurrent(int min, int max) {
        if (UIUtils.isHoneycomb()) {
            minAge.setValue(min);
            maxAge.setValue(max);
        }else{
            minAgeCompat.setCurrent(min);
            maxAgeCompat.setCurrent(max);
        }
    }

    public int getMinAge() {
        // Returns the lower bound set by setAgeRange, not the selected value.
        return UIUtils.isHoneycomb() ? minAge.getMinValue() : minAgeCompat.mStart;
    }

    public int getMaxAge() {
        // Returns the upper bound; on the older path it is read from the minimum picker, which was
        // given the same bounds by setAgeRange.
        return UIUtils.isHoneycomb() ? maxAge.getMaxValue() : minAgeCompat.mEnd;
    }

    public int getCurrentMinAge() {
        return UIUtils.isHoneycomb() ? minAge.getValue() : minAgeCompat.mCurrent;
    }

    public int getCurrentMaxAge() {
        return UIUtils.isHoneycomb() ? maxAge.getValue() : maxAgeCompat.mCurrent;
    }

}
