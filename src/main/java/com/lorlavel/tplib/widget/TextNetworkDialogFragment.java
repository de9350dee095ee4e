/*
 * Dialog that lets the user choose between two messaging options, each backed by an Intent passed
 * in the arguments Bundle so it survives recreation. Tapping an option cancels the dialog, saves
 * that choice in UserPrefs as the default text network when the checkbox is ticked, and then
 * launches the option's Intent. Because both taps go through cancel, onCancel runs for them as
 * well as for a back press or outside tap, and with popActivity set it finishes the host activity.
 */
package com.lorlavel.tplib.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.view.BaseActivity;

public class TextNetworkDialogFragment extends DialogFragment {
	private static final String TEXTPLUS_INTENT_ARGUMENT = "textPlusIntent";
	private static final String SMS_INTENT_ARGUMENT = "smsIntent";
	private static final String POP_ACTIVITY_ARGUMENT = "popActivity";
	
	private Intent textPlusIntent;
	private Intent smsIntent;
	private boolean popActivity;
	private BaseApp app;
	
	/**
	 * Leaves popActivity false, so cancelling keeps the host activity open.
	 */
	public static TextNetworkDialogFragment newInstance(Intent textPlusIntent, Intent smsIntent){
		return newInstance(textPlusIntent, smsIntent, false);
	}
	
	public static TextNetworkDialogFragment newInstance(Intent textPlusIntent, Intent smsIntent, boolean popActivity) {
		TextNetworkDialogFragment fragment = new TextNetworkDialogFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(TEXTPLUS_INTENT_ARGUMENT, textPlusIntent);
		args.putParcelable(SMS_INTENT_ARGUMENT, smsIntent);
		args.putBoolean(POP_ACTIVITY_ARGUMENT, popActivity);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		textPlusIntent = (Intent)args.getParcelable(TEXTPLUS_INTENT_ARGUMENT);
		smsIntent = (Intent)args.getParcelable(SMS_INTENT_ARGUMENT);
		popActivity = args.getBoolean(POP_ACTIVITY_ARGUMENT);
		// The click handlers and the operator label built in onCreateDialog both rely on app being
		// set here.
		app = BaseApp.getBaseApplication();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Green_Dialog);
		dialog.setContentView(R.layout.text_network_dialog);
		dialog.setCancelable(true);
		
		final CheckBox defaultCheckBox = (CheckBox)dialog.findViewById(R.id.text_network_checkbox);
		View textPlus = dialog.findViewById(R.id.text_network_tp);
		textPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				
				if(defaultCheckBox.isChecked()){
					// The preference is committed before the Intent is launched.
					app.getUserPrefs().edit().setDefaultTextNetwork(UserPrefs.TextNetwork.TEXTPLUS).commit();
				}
				
				// A BaseActivity host launches through its own pushActivity; any other host uses
				// the fragment's startActivity.
				if(getActivity() instanceof BaseActivity)
					((BaseActivity)getActivity()).pushActivity(textPlusIntent);
				else
					startActivity(textPlusIntent);
			}
		});
		
		View sms = dialog.findViewById(R.id.text_network_sms);
		sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				
				if(defaultCheckBox.isChecked()){
					app.getUserPrefs().edit().setDefaultTextNetwork(UserPrefs.TextNetwork.SMS).commit();
				}
				
				if(getActivity() instanceof BaseActivity)
					((BaseActivity)getActivity()).pushActivity(smsIntent);
				else
					startActivity(smsIntent);
			}
		});
		
		TextView smsOperator = (TextView)dialog.findViewById(R.id.text_network_sms_operator);
		// Puts the operator name from BaseApp into the format placeholder of the
		// text_network_native string.
		smsOperator.setText(String.format(getString(R.string.text_network_native), app.getOperatorName()));
		
		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if(popActivity)
			getActivity().finish();
		
		super.onCancel(dialog);
	}
}
