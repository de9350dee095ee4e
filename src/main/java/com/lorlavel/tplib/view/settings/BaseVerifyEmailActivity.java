package com.lorlavel.tplib.view.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.view.BaseActivity;

/**
 * Tells the member that a verification email went to their address, whose link verifies it, and
 * can send it again. Closes with RESULT_OK once the address shows as verified.
 */
public abstract class BaseVerifyEmailActivity extends BaseActivity implements View.OnClickListener {

    private static final String EMAIL_EXTRA = "email";
    private static final String IS_REGISTRATION_EXTRA = "isRegistration";

    private String email;
    private boolean isRegistration;
    private Button resendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.verify_email);

        email = getIntent().getStringExtra(EMAIL_EXTRA);
        isRegistration = getIntent().getBooleanExtra(IS_REGISTRATION_EXTRA, false);

        TextView messageView = (TextView) findViewById(R.id.verify_email_message);
        messageView.setText(getString(R.string.verify_email_message, email));

        resendButton = (Button) findViewById(R.id.verify_email_resend);
        resendButton.setOnClickListener(this);
        findViewById(R.id.verify_email_done).setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The link in the email is opened outside this screen; coming back, a verified address
        // or, during registration, a finished login closes it.
        if (app.getUserPrefs().getValidatedEmails().contains(email)) {
            popActivity(Activity.RESULT_OK);
        } else if (isRegistration && app.getUserPrefs().isLoggedIn()) {
            popActivity();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.verify_email_resend) {
            app.logEvent(isRegistration ? "Signup/VerifyEmail/Resend" : "ContactInfo/VerifyEmail/Resend");
            resendButton.setEnabled(false);
            app.getTextPlusAPI().sendValidation(email, "EMAIL", new TextPlusAPI.DataCallback<TextPlusAPI.SendValidationResult>() {
                @Override
                public void callback(TextPlusAPI.SendValidationResult result) {
                    resendButton.setEnabled(true);
                    if (result == TextPlusAPI.SendValidationResult.SUCCESS) {
                        Toast.makeText(BaseVerifyEmailActivity.this, getString(R.string.verify_email_sent, email), Toast.LENGTH_LONG).show();
                    } else {
                        showAlert(R.string.verify_email_resend_failed_title, R.string.verify_email_resend_failed);
                    }
                }
            });
        } else if (id == R.id.verify_email_done) {
            popActivity();
        }
    }

    /**
     * isRegistration tells that the address is being verified to sign up, before any login.
     */
    public static Intent getIntent(Context context, String email, boolean isRegistration) {
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getVerifyEmailActivityClass());
        intent.putExtra(EMAIL_EXTRA, email);
        intent.putExtra(IS_REGISTRATION_EXTRA, isRegistration);
        return intent;
    }
}
