package com.lorlavel.tplib.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A list preference whose dialog keeps open while an entry is picked, so the pick can be tried
 * out (the change listener hears each pick), and saves only on OK: the save listener then decides
 * whether the value is kept.
 */
public class CustomListPreference extends ListPreference {

	public interface OnPreferenceSaveListener {
		/**
		 * Returns whether the value is to be kept.
		 */
		boolean onPreferenceSave(Preference preference, Object value);
	}

	private OnPreferenceSaveListener mSaveListener;
	private Object mDefaultValue;
	private int mClickedIndex = -1;

	public CustomListPreference(Context context) {
		super(context);
	}

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreferenceSaveListener(OnPreferenceSaveListener listener) {
		mSaveListener = listener;
	}

	/**
	 * The dialog opens on this value until a value is saved, then on the saved one.
	 */
	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		mDefaultValue = defaultValue;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		String selected = mDefaultValue != null ? mDefaultValue.toString() : getValue();
		mClickedIndex = findIndexOfValue(selected);
		builder.setSingleChoiceItems(getEntries(), mClickedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mClickedIndex = which;
				callChangeListener(getEntryValues()[which].toString());
			}
		});
		builder.setPositiveButton(android.R.string.ok, this);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && mClickedIndex >= 0 && getEntryValues() != null) {
			String value = getEntryValues()[mClickedIndex].toString();
			if (mSaveListener == null || mSaveListener.onPreferenceSave(this, value)) {
				setValue(value);
				mDefaultValue = null;
			}
		}
	}
}
