/*
 * Lets the user set a new password typed twice into fields from the settings_change_password
 * layout. Listeners and the 12-character filters are attached in onResume, so they are reapplied
 * on each resume. The button checks validity and then the match locally; a failing check shows an
 * alert and leaves the fields as typed. A passing pair goes to the API with views disabled until
 * the callback pops the activity on success or re-enables them and shows a network error.
 */
package com.lorlavel.tplib.view.settings;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.Validator;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.view.BaseActivity;

public abstract class BaseChangePasswordActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.settings_change_password);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the content view is set in onCreate.
		getActivityHelper().setupSubActivity();
	}

	@Override
	public void onResume() {
		super.onResume();

		final EditText passwordView = (EditText)findViewById(R.id.account_password);
		// Caps each password field at 12 characters; a longer password cannot be entered at all.
		passwordView.getEditableText().setFilters(new InputFilter[]{
			new InputFilter.LengthFilter(12)
		});
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done hides the keyboard and consumes the action; any other action returns false
				// so default handling continues.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					setSoftKeyboardVisible(passwordView, false);
					return true;
				}
				return false;
			}
		});

		final EditText password2View = (EditText)findViewById(R.id.account_password2);
		password2View.getEditableText().setFilters(new InputFilter[]{
			new InputFilter.LengthFilter(12)
		});
		password2View.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					setSoftKeyboardVisible(password2View, false);
					return true;
				}
				return false;
			}
		});

		TextView changePasswordButton = (TextView)findViewById(R.id.change_password_button);
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword(passwordView.getText().toString(), password2View.getText().toString());
			}
		});
	}

	private void changePassword(String password, String password2) {
		// Validity is checked first, so an invalid password reports that error even when the two
		// fields also differ.
		if (!Validator.validPassword(password)) {
			showAlert(R.string.account_password_invalid_title, R.string.account_password_invalid);
		} else if (!password.equals(password2)) {
			showAlert(R.string.account_confirm_password_no_match_title, R.string.account_confirm_password_no_match);
		} else {
			changePassword(password);
		}
	}

	/**
	 * Attempts to change the password.
	 * Just wraps the API call then display an appropriate message.
	 */
	private void changePassword(String password) {
		// Disabled so the button cannot start a second request while one is in flight.
		setViewsEnabled(false);
		getApp().getTextPlusAPI().changePassword(password, new TextPlusAPI.SimpleCallback() {
			@Override
			public void callback(Boolean success) {
				// A null result counts as failure, and the null check keeps the Boolean unboxing
				// from throwing.
				if (success != null && success) {
					showAlertAndPopActivity(R.string.account_password_success_title, R.string.account_password_success);
				} else {
					setViewsEnabled(true);
					showNetworkErrorAlert();
				}
			}
		});
	}
}
