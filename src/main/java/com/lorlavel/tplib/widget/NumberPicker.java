package com.lorlavel.tplib.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorlavel.tplib.R;

/**
 * Picks a whole number in a range with a decrement button, an editable field and an increment
 * button; the compat counterpart of the platform picker before Honeycomb.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	int mStart;
	int mEnd;
	int mCurrent;

	private final EditText mText;
	private OnChangedListener mListener;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		Button increment = new Button(context);
		increment.setText(R.string.number_picker_increment);
		increment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCurrent(mCurrent + 1);
			}
		});

		mText = new EditText(context);
		mText.setGravity(Gravity.CENTER);
		mText.setInputType(InputType.TYPE_CLASS_NUMBER);
		mText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					commitText();
				}
			}
		});

		Button decrement = new Button(context);
		decrement.setText(R.string.number_picker_decrement);
		decrement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCurrent(mCurrent - 1);
			}
		});

		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(increment, params);
		addView(mText, params);
		addView(decrement, params);
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the bounds, both inclusive, and moves the value to the lower one.
	 */
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		mCurrent = start;
		updateView();
	}

	public void setCurrent(int current) {
		mCurrent = current;
		updateView();
	}

	@Override
	public void clearFocus() {
		commitText();
		super.clearFocus();
	}

	/**
	 * Moves to the value, wrapping around at the ends of the range, and tells the listener.
	 */
	private void changeCurrent(int current) {
		if (current > mEnd) {
			current = mStart;
		} else if (current < mStart) {
			current = mEnd;
		}
		int old = mCurrent;
		mCurrent = current;
		updateView();
		if (mListener != null && old != current) {
			mListener.onChanged(this, old, current);
		}
	}

	private void commitText() {
		try {
			int value = Integer.parseInt(mText.getText().toString().trim());
			if (value >= mStart && value <= mEnd) {
				changeCurrent(value);
				return;
			}
		} catch (NumberFormatException e) {
			// falls back to the current value
		}
		updateView();
	}

	private void updateView() {
		mText.setText(String.valueOf(mCurrent));
		mText.setSelection(mText.getText().length());
	}
}
