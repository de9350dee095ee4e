/*
 * Single-choice dialog for picking an area from areaNames, titled with areaLabel, whose result
 * goes to a TptnAreaDialogListener: the fragment given to newInstance if it implements it,
 * otherwise the host activity. Continue starts disabled until an item is chosen. Every outcome is
 * reported from onDismiss: canceled set by onCancel gives a negative click, no selection gives a
 * cancel, and otherwise the chosen index is logged and sent. Dismissals that follow the view being
 * destroyed report nothing.
 */
package com.lorlavel.tplib.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;

import java.util.HashMap;
import java.util.Map;

public class TptnAreaDialogFragment extends DialogFragment {
	private static final String AREA_LABEL_ARGUMENT = "areaLabel";
	private static final String AREA_NAMES_ARGUMENT = "areaNames";
	private static final String FRAGMENT_ARGUMENT = "fragment";
	
	/**
	 * Restored through the FragmentManager so the reference survives recreation; null when
	 * newInstance got no fragment.
	 */
	private Fragment mFragment;
	private String areaLabel;
	private String[] areaNames;
	/**
	 * -1 means nothing chosen; it is also the checked item handed to setSingleChoiceItems, where
	 * -1 checks no row.
	 */
	private int selectedArea;
	private boolean canceled;
	private boolean viewDestroyed;
	
	public interface TptnAreaDialogListener{
		void onTptnAreaPositiveClick(int index);
		void onTptnAreaNegativeClick();
		void onTptnAreaCancel();
	}
	
	public static TptnAreaDialogFragment newInstance(Fragment fragment, String areaLabel, String[] areaNames) {
		TptnAreaDialogFragment regionFragment = new TptnAreaDialogFragment();
		Bundle args = new Bundle();
		// putFragment needs the fragment to be attached to that manager.
		if(fragment != null)
			fragment.getFragmentManager().putFragment(args, FRAGMENT_ARGUMENT, fragment);
		args.putString(AREA_LABEL_ARGUMENT, areaLabel);
		args.putStringArray(AREA_NAMES_ARGUMENT, areaNames);
		regionFragment.setArguments(args);
		
		return regionFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mFragment = getFragmentManager().getFragment(args, "fragment");
		areaLabel = args.getString(AREA_LABEL_ARGUMENT);
		areaNames = args.getStringArray(AREA_NAMES_ARGUMENT);
		selectedArea = -1;
		canceled = false;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(String.format(getString(R.string.closest_town), areaLabel));
		
		builder.setSingleChoiceItems(areaNames, selectedArea, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				// Enables Continue on the first choice; getDialog returns the AlertDialog built
				// below.
				selectedArea = which;
				
				((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
			}
		});
		
		// A null listener still dismisses the dialog on click, so Continue reaches onDismiss with
		// selectedArea set and canceled false.
		builder.setPositiveButton(R.string.btn_continue, null);
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel rather than dismiss, so onCancel sets canceled and onDismiss reports a
				// negative click.
				dialog.cancel();
			}
		});
		
		AlertDialog dialog = builder.create();
		// The buttons exist only once the dialog has been created, which show() does, so Continue
		// can be disabled right after.
		dialog.show();
		
		if(selectedArea < 0){
			dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
		}
		
		return dialog;
	}
	
	@Override
	public void onDestroyView() {
		// The dismissal that follows only takes the dialog down with its screen; it is not a choice
		// made by the user.
		viewDestroyed = true;
		super.onDestroyView();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (viewDestroyed)
			return;
		
		if(canceled){
			if(mFragment instanceof TptnAreaDialogListener)
				((TptnAreaDialogListener)mFragment).onTptnAreaNegativeClick();
			else if(getActivity() instanceof TptnAreaDialogListener)
				((TptnAreaDialogListener)getActivity()).onTptnAreaNegativeClick();
		}else if(selectedArea < 0){
			if(mFragment instanceof TptnAreaDialogListener)
				((TptnAreaDialogListener)mFragment).onTptnAreaCancel();
			else if(getActivity() instanceof TptnAreaDialogListener)
				((TptnAreaDialogListener)getActivity()).onTptnAreaCancel();
		}else{
			// The analytics event records the chosen name, for example areaNames[2] for index 2,
			// before the listener receives that index.
			if(mFragment instanceof TptnAreaDialogListener){
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("Area Code", areaNames[selectedArea]);
                BaseApp.getBaseApplication().logEvent("Account/GetNewNumberAreaCode", flurryParams);
				
				((TptnAreaDialogListener)mFragment).onTptnAreaPositiveClick(selectedArea);
			}else if(getActivity() instanceof TptnAreaDialogListener){
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("Area Code", areaNames[selectedArea]);
                BaseApp.getBaseApplication().logEvent("Account/GetNewNumberAreaCode", flurryParams);
				
				((TptnAreaDialogListener)getActivity()).onTptnAreaPositiveClick(selectedArea);
			}
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		canceled = true;
	}
}
