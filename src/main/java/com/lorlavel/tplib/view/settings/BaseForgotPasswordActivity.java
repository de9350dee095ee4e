/*
 * Lets a user request a password reset by username, email or phone number. onResume wires the edit
 * field and send button: both the editor action and the button call forgotPassword, and a text
 * watcher enables the button only while the field has text. forgotPassword normalizes input that
 * parses as a phone number, disables the views while the request runs, and maps each
 * ForgotPasswordResult to an analytics event and an alert; only success also closes the screen.
 */
package com.lorlavel.tplib.view.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.google.i18n.phonenumbers.Phonenumber;

public abstract class BaseForgotPasswordActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_forgot_password);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActivityHelper().setupSubActivity();
	}

	@Override
	public void onResume() {
		super.onResume();

		final EditText editTextView = (EditText) findViewById(R.id.edit_text_view);
		editTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only editor action id 6 submits; the keyboard is hidden before the request
				// starts.
				if (actionId == 6) {
					setSoftKeyboardVisible(editTextView, false);
					forgotPassword(editTextView.getText().toString());
					handled = true;
				}

				return handled;
			}
		});

		final Button send_passwordBtn = (Button) findViewById(R.id.account_forgot_password_button);
		send_passwordBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                app.logEvent("ForgotPassword/Tapped");
				forgotPassword(editTextView.getText().toString());
			}
		});

		// The watcher only reacts to edits, so it does not set the button's enabled state before
		// the first change.
		editTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				send_passwordBtn.setEnabled(!TextUtils.isEmpty(editable.toString()));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isDisplay = super.onCreateOptionsMenu(menu);

		// Remove share item from the options menu
		menu.removeItem(R.id.menu_share);
		return isDisplay;
	}

	/**
	 * Empty input shows the instructions alert without sending a request; that case is reachable
	 * from the editor action, which does not check for text.
	 */
	private void forgotPassword(String lookup) {
		if (lookup.length() == 0) {
			showAlert(R.string.account_forgot_password_user_not_found_title, R.string.account_forgot_password_instructions);
		} else {
			// try parsing as phone number first, use result if successful
			final Phonenumber.PhoneNumber number = PhoneUtils.parsePhoneNumber(lookup, app.getUserPrefs().getAddressBookCountryCode());
			if (number != null) {
				lookup = PhoneUtils.getPhoneNumberString(number, app.getUserPrefs().getAddressBookCountryCode());
			}

			// final copy for use in the callback below
			final String usernameOrEmail = lookup;

			// Views stay disabled until the callback runs, and they are re-enabled before any
			// alert is shown.
			setViewsEnabled(false);

			getApp().getTextPlusAPI().forgotPassword(lookup, new TextPlusAPI.DataCallback<TextPlusAPI.ForgotPasswordResult>() {
				public void callback(TextPlusAPI.ForgotPasswordResult result) {
					setViewsEnabled(true);

					switch (result) {
						case SUCCESS:
							if (number != null) {
                                app.logEvent("ForgotPassword/Success/Phone");
								showAlertAndPopActivity(R.string.account_forgot_password_confirmation_title, R.string.account_forgot_password_confirmation_number);
							} else if (usernameOrEmail.contains("@")) {
                                app.logEvent("ForgotPassword/Success/Email");
								showAlertAndPopActivity(R.string.account_forgot_password_confirmation_title, R.string.account_forgot_password_confirmation_email);
							} else {
                                app.logEvent("ForgotPassword/Success/Username");
								showAlertAndPopActivity(R.string.account_forgot_password_confirmation_title, R.string.account_forgot_password_confirmation_username);
							}
							break;
						case USER_NOT_FOUND:
                            app.logEvent("ForgotPassword/Failure/UserNotFound");
							showAlert(R.string.account_forgot_password_user_not_found_title, R.string.account_forgot_password_user_not_found);
							break;
						case USER_HAS_NO_EMAIL:
                            app.logEvent("ForgotPassword/Failure/UserHasNoEmail");
							showAlert(R.string.account_forgot_password_user_has_no_email_title, R.string.account_forgot_password_user_has_no_email);
							break;
						// Every other result value is reported as a network error.
						default:
                            app.logEvent("ForgotPassword/Failure/NetworkError");
							showNetworkErrorAlert();
							break;
					}
				}
			});
		}
	}
}
