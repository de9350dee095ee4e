package com.lorlavel.tplib.view.help;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.social.EmailUtils;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseFragment;

/**
 * Sends a support request: the member writes the problem and it goes out by email with the
 * member's account, app and device details appended.
 */
public abstract class BaseContactSupportFragment extends BaseFragment implements View.OnClickListener {

    private EditText messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.contact_support, container, false);
        messageView = (EditText) root.findViewById(R.id.contact_support_message);
        root.findViewById(R.id.contact_support_send).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        String message = messageView.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            messageView.setError(getString(R.string.contact_support_enter_message));
            messageView.requestFocus();
            return;
        }

        Intent intent = EmailUtils.getEmailIntent(getString(R.string.contact_support_email),
                getString(R.string.contact_support_subject, app.getVersionName()),
                message + "\n\n" + getMemberDetails());
        if (BaseApp.isIntentSupported(intent)) {
            app.logEvent("ContactSupport/Send");
            startActivity(intent);
        } else {
            app.logEvent("ContactSupport/NoEmailApp");
            showAlert(R.string.contact_support_no_email_title, R.string.contact_support_no_email);
        }
    }

    private String getMemberDetails() {
        UserPrefs prefs = app.getUserPrefs();
        return getString(R.string.contact_support_details,
                Objects.toString(prefs.getUsername()),
                Objects.toString(prefs.getMemberId()),
                prefs.getTptnPhoneNumber() != null
                        ? PhoneUtils.formatPhoneNumber(prefs.getTptnPhoneNumber(), prefs.getTptnCountryCode()) : "",
                Objects.toString(prefs.getEmailAddress()),
                app.getVersionName(),
                app.getManufacturer() + " " + Build.MODEL,
                Build.VERSION.RELEASE,
                app.getOperatorName(),
                app.getCountryCode());
    }
}
