/*
 * Welcome screen shown after sign-up. It greets the user by nickname and chooses its message text
 * by whether the account has an email still waiting for verification. Both buttons return to the
 * home screen on the conversation tab. Learn more opens a web page first.
 */
package com.lorlavel.tplib.view.alias;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.widget.FontableButton;
import com.lorlavel.tplib.widget.FontableTextView;

public class BaseAliasPostRegistrationFragment extends BaseFragment {

    private FontableTextView textviewWelcomeUser;
    private FontableTextView textviewWelcomeMessage_1;
    private FontableTextView textviewWelcomeMessage_2;
    private FontableTextView textViewEmailAddress;
    private FrameLayout frameLayout;
    private FontableButton btnGotIt;
    private FontableButton btnLearnMore;
    private boolean extrasVerifyPhoneExtra;

    private UserPrefs prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the fragment arguments; false when the key is missing.
        extrasVerifyPhoneExtra = getArguments().getBoolean("verify_phone_extra");
        prefs = app.getUserPrefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup aliasView = (ViewGroup) inflater.inflate(R.layout.alias_no_verification,
                container, false);

        textviewWelcomeUser = (FontableTextView) aliasView
                .findViewById(R.id.no_verification_welcome_user_message);
        textviewWelcomeMessage_1 = (FontableTextView) aliasView
                .findViewById(R.id.no_verification_message_1);
        textviewWelcomeMessage_2 = (FontableTextView) aliasView
                .findViewById(R.id.no_verification_message_2);
        textViewEmailAddress = (FontableTextView) aliasView.findViewById(R.id.email_address);
        frameLayout = (FrameLayout) aliasView.findViewById(R.id.empty_frame);
        btnGotIt = (FontableButton) aliasView.findViewById(R.id.got_it_button);
        btnLearnMore = (FontableButton) aliasView.findViewById(R.id.no_verification_learn_more_button);

        // Both buttons return to this home intent, which is flagged so the home screen knows it
        // came from this step.
        final Intent nextIntent = ActivityHelper.getHomeIntent(getActivity(), ActivityHelper.HomeTabTag.CONVO_TAB, null, false, false, false);
        nextIntent.putExtra("verify_phone_extra", true);

        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popToActivity(nextIntent);
            }
        });

        btnLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the learn-more page in a browser, then leaves this screen, so back from
                // the browser lands on the home screen.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(getString(R.string.learn_more_url)));
                startActivity(browserIntent);
                popToActivity(nextIntent);
            }
        });

        textviewWelcomeUser.setText(getString(R.string.welcome_user_message, prefs.getNickname()));
        textviewWelcomeUser.setTypeface(null, Typeface.BOLD);

        // With no email waiting for verification, the frame is hidden and the plain welcome text
        // is used; otherwise the first waiting email is shown in bold between the two lines of
        // text.
        if (prefs.getNonValidatedEmails().isEmpty()) {
            textviewWelcomeMessage_1.setText(getString(R.string.welcome_no_verification_message_1));
            textviewWelcomeMessage_2.setText(R.string.welcome_no_verification_message_2);
            frameLayout.setVisibility(View.GONE);
        }
        else {
            textviewWelcomeMessage_1.setText(getString(R.string.welcome_no_email_verification_message_1));
            textViewEmailAddress.setText(prefs.getNonValidatedEmails().get(0));
            textViewEmailAddress.setTypeface(null, Typeface.BOLD);
            textviewWelcomeMessage_2.setText(R.string.welcome_no_email_verification_message_2);
        }

        return aliasView;
    }
}
