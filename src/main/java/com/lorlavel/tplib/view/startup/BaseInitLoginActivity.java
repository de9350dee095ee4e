package com.lorlavel.tplib.view.startup;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Logs a member in with a username, email or phone number and a password, then goes home. An
 * empty field or a refused login is told on screen and the person stays here.
 */
public abstract class BaseInitLoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText loginView;
    private EditText passwordView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.init_login);

        loginView = (EditText) findViewById(R.id.login_username);
        passwordView = (EditText) findViewById(R.id.login_password);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.login_forgot_password).setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_button) {
            login();
        } else if (id == R.id.login_forgot_password) {
            app.logEvent("Login/ForgotPassword");
            pushActivity(app.getForgotPasswordActivityClass());
        }
    }

    private void login() {
        String login = loginView.getText().toString().trim();
        String password = passwordView.getText().toString();

        if (TextUtils.isEmpty(login)) {
            loginView.setError(getString(R.string.login_enter_username));
            loginView.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.login_enter_password));
            passwordView.requestFocus();
        } else {
            // A phone number is sent in the same form as the forgot password lookup
            Phonenumber.PhoneNumber number = PhoneUtils.parsePhoneNumber(login, app.getUserPrefs().getAddressBookCountryCode());
            if (number != null) {
                login = PhoneUtils.getPhoneNumberString(number, app.getUserPrefs().getAddressBookCountryCode());
            }

            setSoftKeyboardVisible(passwordView, false);
            final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.login_logging_in), true, false);
            app.getTextPlusAPI().login(login, password, new TextPlusAPI.SimpleCallback() {
                @Override
                public void callback(Boolean success) {
                    dialog.dismiss();
                    if (success != null && success) {
                        app.logEvent("Login/Success");
                        popToActivity(ActivityHelper.getHomeIntent(BaseInitLoginActivity.this, false));
                    } else if (!app.isNetworkConnected()) {
                        showNetworkErrorAlert();
                    } else {
                        app.logEvent("Login/Failure");
                        passwordView.getText().clear();
                        showAlert(R.string.login_failed_title, R.string.login_failed_message);
                    }
                }
            });
        }
    }
}
