/*
 * Shows one alert with the user's formatted TPTN number and closes the activity when that alert
 * goes away. onCreate requests the managed dialog and onCreateDialog builds it. Every way out of
 * the dialog (OK, Share or back) ends in a cancel, and the cancel listener calls popActivity.
 */
package com.lorlavel.tplib.view.tptn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseActivity;

/**
 * Display a dialog box showing the user's TPTN number.
 */
public abstract class BaseTptnDialogActivity extends BaseActivity {
	
	private static final int DIALOG_TPTN = 1;

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_TPTN: {
			OnClickListener clickListener = new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both buttons call cancel rather than dismiss, so the OnCancelListener below
					// fires and pops the activity. Share first starts the share intent, then the
					// activity is popped the same way as for OK.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						dialog.cancel();
						
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			        	startActivity(ActivityHelper.getTextPlusShareIntent(BaseTptnDialogActivity.this));
			        	dialog.cancel();

					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			// The number and country code come from the stored user preferences and are formatted
			// together for display.
			builder.setMessage(getString(R.string.your_tptn_is, PhoneUtils.formatPhoneNumber(app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode())));
	        builder.setPositiveButton(R.string.dialog_ok, clickListener);
	        builder.setNegativeButton(R.string.dialog_share, clickListener);
	        builder.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					popActivity();
				}
			});
	        dialog = builder.create();
			
			break;
		}
		
		default:
			// Any other id is passed on to BaseActivity's handling.
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	protected void onCreate(Bundle savedInstanceState) {
		getActivityHelper().setHasTitle(false);
		super.onCreate(savedInstanceState);
		// After a recreation the managed dialog is restored, so it is shown only on the first onCreate.
		if (savedInstanceState == null) {
			showDialog(DIALOG_TPTN);
		}
	}	
}
