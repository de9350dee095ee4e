/*
 * Shows a call-rating dialog as soon as the fragment is created, filled from the incoming, number
 * and duration arguments. getIntent builds an intent for the app's rating activity class carrying
 * those three values under the same keys.
 */
package com.lorlavel.tplib.view.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.widget.RatingBarDialogFragment;

public class BaseCallRatingFragment extends BaseFragment {

	private static final String INTENT_INCOMING = "incoming";
	private static final String INTENT_NUMBER = "number";
	private static final String INTENT_DURATION = "duration";

	private static final String RATING_BAR_DIALOG = "rating_bar_dialog";

	private boolean incoming;
	private String number;
	private int duration;

	@Override
	protected DialogFragment onCreateDialog(String key) {
		// Only the rating key yields a dialog; any other key returns null.
		if (key.equals(RATING_BAR_DIALOG)) {
			return RatingBarDialogFragment.newInstance(incoming, number, duration);
		}

		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() must not be null here, and its keys match the extras that getIntent
		// writes.
		Bundle extras = getArguments();
		incoming = extras.getBoolean(INTENT_INCOMING);
		number = extras.getString(INTENT_NUMBER);
		duration = extras.getInt(INTENT_DURATION);

		showDialog(RATING_BAR_DIALOG);
	}

	public static Intent getIntent(Context context, boolean incoming, String number, int duration) {
		Intent intent = new Intent(context, BaseApp.getBaseApplication().getCallRatingActivityClass());
		intent.putExtra(INTENT_INCOMING, incoming);
		intent.putExtra(INTENT_NUMBER, number);
		intent.putExtra(INTENT_DURATION, duration);

		return intent;
	}
}
