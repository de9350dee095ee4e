/*
 * Asks the user to rate a finished call from 1 to 5 stars and, for fewer than 5 stars, to pick a
 * problem type from a spinner. The call's direction, number and duration arrive as fragment
 * arguments from newInstance and are read in onCreate. Pressing the rate button stores the score
 * with the chosen problem value through getTextPlusAPI(), records analytics, logs a rating event
 * and cancels the dialog; onCancel then finishes the host activity. Listeners inside
 * onCreateDialog share mRating, callProblemType and mSpinnerSelected with the button handler and
 * the spinner adapter.
 */
package com.lorlavel.tplib.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.util.RtcpStatCollector;

import java.util.HashMap;
import java.util.Map;

public class RatingBarDialogFragment extends DialogFragment {

	private String number;
	private int duration;
	private BaseApp app;
	private boolean incoming;

    /**
     * Problem value sent with the score; starts as the none value and is replaced by the spinner's
     * selection.
     */
    String callProblemType;
    private int mRating;
    /**
     * Labels and their values are parallel arrays indexed by spinner position, so both resources
     * must have the same length.
     */
    String[] callProblemTypes;
    String[] callProblemTypeValues;

    HintedSpinnerAdapter spinnerAdapter;
    /**
     * False until the spinner is first touched; while false, the adapter shows the hint instead of
     * the selected label.
     */
    private boolean mSpinnerSelected;


    public static RatingBarDialogFragment newInstance(boolean incoming, String number, int duration) {

    	RatingBarDialogFragment frag = new RatingBarDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("incoming", incoming);
        args.putString("number", number);
        args.putInt("duration", duration);

        frag.setArguments(args);
        return frag;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        incoming = getArguments().getBoolean("incoming");
        number = getArguments().getString("number");
        duration = getArguments().getInt("duration");

    	callProblemTypes = getResources().getStringArray(R.array.call_problem_type);
    	callProblemTypeValues = getResources().getStringArray(R.array.call_problem_type_values);
        callProblemType = getString(R.string.call_problem_none_value);

        app = BaseApp.getBaseApplication();
        // Default rating before the user moves the bar; the button stays disabled until that
        // happens.
        mRating = 1;
    }


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Green_Dialog);
		dialog.setContentView(R.layout.rating_overlay);
	    final Button button = (Button) dialog.findViewById(R.id.btn_rate_quality);
	    // Enabled by the first rating change, so a score cannot be sent before the user rates.
	    button.setEnabled(false);
	    button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_RATING, String.valueOf(mRating));

	            ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	            boolean surveyComplete = false;
	            
	            // Below 5 stars the spinner's value is sent, and surveyComplete is true only when
	            // it is not the none value; e.g. 3 stars with a chosen problem gives true, 3 stars
	            // with none gives false, and 5 stars always sends none and false.
	            if (mRating < 5) {
	            	surveyComplete = !callProblemType.equals(getString(R.string.call_problem_none_value));
        			app.getTextPlusAPI().storeVoiceQualityScore(mRating, callProblemType, incoming, number, duration, RtcpStatCollector.isWifi(conMan));
	            } else {
        			app.getTextPlusAPI().storeVoiceQualityScore(mRating, getString(R.string.call_problem_none_value), incoming, number, duration, RtcpStatCollector.isWifi(conMan));
	            }
	            
	    		Map<String, String> flurryParams = new HashMap<String,String>();
	    		flurryParams.put("stars", String.valueOf(mRating));
	    		flurryParams.put("surveyComplete", surveyComplete ? "yes" : "no");
	    		if (surveyComplete)
	    			flurryParams.put("surveyResponse", callProblemType);
	    		app.logEvent("CallQualityRatings", flurryParams);
	    		
	    		// Cancelling runs this fragment's onCancel, which finishes the activity.
	    		dialog.cancel();
	        }
	    });

		final TextView problemTitle = (TextView) dialog.findViewById(R.id.problem_title_text);
		final Spinner spinner = (Spinner) dialog.findViewById(R.id.problem_spinner);

		spinnerAdapter = new HintedSpinnerAdapter(getActivity(), R.layout.call_problem_spinner_item,
				android.R.id.text1, callProblemTypes);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				// On finger lift the hint is dropped and the closed spinner redrawn with its real
				// label; returning false lets the spinner still open its dropdown.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mSpinnerSelected = true;
					spinnerAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its initial position 0 when laid out, so
				// callProblemType becomes callProblemTypeValues[0] even without a touch.
				callProblemType = callProblemTypeValues[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.rating_bar);
	    ratingBar.setRating(0);
	    ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The cast drops fractions, e.g. 3.5 becomes 3; a rating under 1 is pushed back to
				// 1, which calls this listener again with 1.
				mRating = (int)rating;
				if (mRating < 1) {
					ratingBar.setRating(1);
					mRating = 1;
				}
				// Only ratings under 5 ask for a problem; INVISIBLE keeps the layout's space so
				// the dialog does not resize.
				if (mRating < 5) {
					spinner.setVisibility(View.VISIBLE);
					problemTitle.setVisibility(View.VISIBLE);

				} else {
					spinner.setVisibility(View.INVISIBLE);
					problemTitle.setVisibility(View.INVISIBLE);
				}

				if (!button.isEnabled())
					button.setEnabled(true);
			}
	    });

	    return dialog;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs for the rate button and for any other cancel, such as the back key.
		getActivity().finish();
	}


	/**
	 * Only getView, the closed spinner's face, is replaced, so the dropdown list still shows the
	 * real labels.
	 */
	private class HintedSpinnerAdapter extends ArrayAdapter<String> {

		private int mResource;
		private int mTextViewResourceId;

		public HintedSpinnerAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
			super(context, resource, textViewResourceId, objects);
			mResource = resource;
			mTextViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mSpinnerSelected)
				return super.getView(position, convertView, parent);

			// Until the spinner has been touched, show the hint text instead of the selection
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, as the spinner attaches the returned view itself.
				convertView = inflater.inflate(mResource, null);
			}

			TextView mTextView = (TextView) convertView.findViewById(mTextViewResourceId);
			mTextView.setText(R.string.call_problem_spinner_hint);
			return convertView;
		}
	}




}
