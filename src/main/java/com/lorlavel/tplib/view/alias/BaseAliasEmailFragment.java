/*
 * Lets the user enter an email address, pre-filled from the first Google account on the device,
 * and registers it as an email alias through TextPlusAPI. The isRegistration flag is read from the
 * arguments in onCreate and shapes the rest of the screen. It decides which buttons are shown and
 * whether the server is asked to send a verification email. It also decides where success leads:
 * the profile registration screen, or a sent dialog whose dismissal opens the verify-email
 * activity. The selected country code lives in termination, which is set in onCreateView and again
 * when the country picker returns, and is saved to user prefs on success. Dialogs are built by id
 * in onCreateDialog and raised with showDialog.
 */
package com.lorlavel.tplib.view.alias;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.billing.BaseCountryPickerFragment;
import com.lorlavel.tplib.view.settings.BaseProfileRegistrationFragment;
import com.lorlavel.tplib.view.settings.BaseVerifyEmailActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for the country picker, username and verify buttons, telling them
 * apart by view id in onClick.
 */
public abstract class BaseAliasEmailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Extra key written by getIntent; onCreate reads the same key from the fragment arguments and
     * falls back to false when it is absent.
     */
    private static final String IS_REGISTRATION_EXTRA = "isRegistration";

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; any other
     * id falls through to the superclass.
     */
    private static final int EMAIL_SENT_DIALOG = 0;
    private static final int INVALID_EMAIL_DIALOG = 1;
    private static final int IN_USE_EMAIL_DIALOG = 2;
    private static final int UNABLE_TO_RESET_PASSWORD_DIALOG = 3;

    /**
     * Matches the country picker's result in onActivityResult.
     */
    private static final int COUNTRY_PICKER_REQUEST_CODE = 123;

    private EditText emailEditText;
    /**
     * Parsed form of the last submitted address, set in createAlias before the request and read
     * later by the sent dialog and the success branch.
     */
    private EmailAddress emailAddress;

    private boolean isRegistration;

    private Button countryPickerButton;

    /**
     * Region code of the chosen country, never empty after setCountry; passed to the username and
     * number screens and saved to prefs on success.
     */
    private String termination;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case EMAIL_SENT_DIALOG:
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.verification_email_sent_title)
                        .setMessage(getString(R.string.verification_email_sent_message, Objects.toString(emailAddress)))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Cancelling instead of dismissing makes the cancel listener below run
                            // for both the OK button and a back press, so the verify screen is
                            // opened in one place.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                // Hands the submitted address and the registration flag to the
                                // verify-email activity.
                                Intent intent = BaseVerifyEmailActivity.getIntent(getActivity(), emailAddress.toString(), isRegistration);
                                setActivity(intent);
                            }
                        })
                        .create();
                break;
            case INVALID_EMAIL_DIALOG:
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.account_email_invalid_title)
                        .setMessage(R.string.account_email_invalid)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;
            case IN_USE_EMAIL_DIALOG:
                if (isRegistration) {
                    app.logEvent("Signup/SendEmailVerification/EmailInUse");
                } else {
                    app.logEvent("EmailAddressInUse");
                }
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.account_email_in_use_title)
                        .setMessage(R.string.email_in_use_message)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;
            case UNABLE_TO_RESET_PASSWORD_DIALOG:
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.unable_to_reset_password)
                        .setMessage(R.string.alias_username_unable_to_reset_password)
                        .setPositiveButton(R.string.enter_email_now_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only records the choice; the button then closes the dialog and
                                // leaves the user here to type an address.
                                Map<String, String> flurryParams = new HashMap<String, String>();
                                flurryParams.put("Options", "EnterEmail");
                                app.logEvent("Signup/Username/EmailCheck", flurryParams);
                            }
                        })
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Map<String, String> flurryParams = new HashMap<String, String>();
                                flurryParams.put("Options", "OK");
                                app.logEvent("Signup/Username/EmailCheck", flurryParams);

                                // After logging, moves to the username screen, carrying the
                                // currently selected country.
                                setActivity(BaseAliasUsernameFragment.getIntent(getActivity(), termination));
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case EMAIL_SENT_DIALOG:
                ((AlertDialog) dialog).setMessage(getString(R.string.verification_email_sent_message, Objects.toString(emailAddress)));
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.alias_menu_items, menu);

        // The shared alias menu is inflated without its next item, so submission goes through the
        // verify button only.
        menu.removeItem(R.id.menu_next);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            // With no arguments at all the flag keeps its default of false, which selects the
            // add-address mode.
            isRegistration = extras.getBoolean(IS_REGISTRATION_EXTRA, false);
        }

        setTitle(isRegistration ? R.string.sign_up : R.string.add_email_address);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.alias_email, container, false);

        countryPickerButton = (Button) root.findViewById(R.id.country_picker);
        countryPickerButton.setOnClickListener(this);

        emailEditText = (EditText) root.findViewById(R.id.email_address_field);

        Button usernameButton = (Button) root.findViewById(R.id.username_button);
        // The username button and country picker are only used during registration; outside it
        // both are hidden, and only the verify button stays active.
        if (isRegistration) {
            usernameButton.setOnClickListener(this);
        } else {
            countryPickerButton.setVisibility(View.GONE);
            usernameButton.setVisibility(View.GONE);
        }

        Button verifyButton = (Button) root.findViewById(R.id.verify_button);
        verifyButton.setOnClickListener(this);

        // put the user's account email in the text field
        String email = scrapeEmail();
        // The address counts as already aliased if it appears in either the validated or the
        // non-validated email list.
        boolean isAlreadyAliased = app.getUserPrefs().getValidatedEmails().contains(email) ||
                app.getUserPrefs().getNonValidatedEmails().contains(email);
        // except when the email is already aliased outside of registration
        if (!TextUtils.isEmpty(email) && (isRegistration || !isAlreadyAliased)) {
            emailEditText.setText(email);
            emailEditText.setSelection(email.length());
        }

        // Starts from the saved address book country; an empty value falls back to the United
        // States code inside setCountry.
        setCountry(app.getUserPrefs().getAddressBookCountryCode());

        return root;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.country_picker) {
            // The picked country comes back through onActivityResult under
            // COUNTRY_PICKER_REQUEST_CODE.
            pushActivity(BaseCountryPickerFragment.getIntent(getActivity()), COUNTRY_PICKER_REQUEST_CODE);
        } else if (id == R.id.username_button) {
            app.logEvent("Signup/SendEmailVerification/NoEmail");
            setSoftKeyboardVisible(emailEditText, false);
            // Opens the number screen with true and the current country.
            Intent newIntent = BaseAliasNumberFragment.getIntent(app.getApplicationContext(), true, termination);
            pushActivity(newIntent);
        } else if (id == R.id.verify_button) {
            // An empty field is rejected here without a server call; non-empty text is still
            // checked by EmailAddress.parse in createAlias.
            if (emailEditText.length() == 0){
                showDialog(INVALID_EMAIL_DIALOG);
            } else {
                // Registration asks the server not to send a verification email, while the
                // add-address mode asks it to, matching the sent dialog shown on success in that
                // mode.
                final boolean sendVerification;
                if (isRegistration) {
                    sendVerification = false;

                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("Country", PhoneUtils.getCountryNameForRegionCode(getActivity(), termination));
                    app.logEvent("Signup/SendEmailVerification", flurryParams);
                } else {
                    sendVerification = true;

                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("Selected", "Next");
                    app.logEvent("ContactInfo/AddEmailAddress/SendEmailVerification", flurryParams);
                }
                createAlias(emailEditText.getText().toString(), sendVerification);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case COUNTRY_PICKER_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked code arrives as EXTRA_TEXT; missing extras keep the previous
                    // country, and extras without that key yield null, which setCountry turns into
                    // the United States code.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String termination = extras.getString(Intent.EXTRA_TEXT);
                        setCountry(termination);
                    }
                }
                break;
        }
    }

    private void setCountry(String termination) {
        // Any null or empty code, from prefs or the picker, is replaced so termination is always
        // usable.
        if (TextUtils.isEmpty(termination)) {
            termination = getString(R.string.country_code_united_states);
        }

        this.termination = termination;
        // The button shows the country name for the code, not the code itself.
        countryPickerButton.setText(PhoneUtils.getCountryNameForRegionCode(getActivity(), termination));
    }

    private String scrapeEmail() {
        AccountManager am = (AccountManager) getActivity().getSystemService(Context.ACCOUNT_SERVICE);
        Account account = getAccount(am);

        if (account == null) {
            return null;
        } else {
            return account.name;
        }
    }

    private Account getAccount(AccountManager accountManager) {
        // Only Google-type accounts are considered, and the first one returned is used; with none
        // the method returns null and no email is pre-filled.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }

    private void createAlias(String alias, final boolean sendVerification) {
        // Null or empty input is ignored silently; onClick already screens out empty text.
        if (alias != null && alias.length() > 0) {
            // Views stay disabled until the address fails to parse or the server callback runs.
            setViewsEnabled(false);

            emailAddress = EmailAddress.parse(alias);
            if (emailAddress == null) {
                showDialog(INVALID_EMAIL_DIALOG);
                setViewsEnabled(true);
            } else {
                // Sends the raw text as typed, not the parsed EmailAddress, with alias type
                // "EMAIL".
                app.getTextPlusAPI().createAlias(alias, "EMAIL", sendVerification,
                        new TextPlusAPI.DataCallback<TextPlusAPI.CreateAliasResult>() {

                    @Override
                    public void callback(TextPlusAPI.CreateAliasResult result) {
                        // The callback can arrive after the fragment is detached; returning early
                        // avoids using a missing activity, and the views are then left disabled.
                        if (!isAdded()) {
                            return;
                        }
                        setViewsEnabled(true);
                        switch (result) {
                            case SUCCESS:
                                // Stores the country during registration, or when no address book
                                // country was ever set; otherwise an existing choice is kept.
                                if (isRegistration || !app.getUserPrefs().hasSetAddressBookCountryCode()) {
                                    app.getUserPrefs().edit().setAddressBookCountryCode(termination).setHasAddressBookCountryCode(true).commit();
                                }
                                if (isRegistration) {
                                    // Registration continues to profile registration with the
                                    // parsed address, also saves the country as the tptn country
                                    // code, and then slides right into the new screen.
                                    Intent intent = BaseProfileRegistrationFragment.getIntent(getActivity(), app, emailAddress.toString(), "EMAIL", null);
                                    app.getUserPrefs().edit().setTptnCountryCode(termination).commit();
                                    popToActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                                } else {
                                    showDialog(EMAIL_SENT_DIALOG);
                                }
                                break;
                            case MALFORMED_EMAIL:
                                showDialog(INVALID_EMAIL_DIALOG);
                                break;
                            // An address owned by another user and a duplicate alias both lead to
                            // the same in-use dialog.
                            case ALIAS_BELONGS_TO_OTHER:
                                showDialog(IN_USE_EMAIL_DIALOG);
                                break;
                            case DUPLICATE_ALIAS:
                                showDialog(IN_USE_EMAIL_DIALOG);
                                break;
                            // Any other result, including failures, shows the generic network
                            // error alert.
                            default:
                                showNetworkErrorAlert();
                        }
                    }
                });
            }
        }
    }

    /**
     * The activity class comes from the base application, and the registration flag is the only
     * extra set.
     */
    public static Intent getIntent(Context context, boolean registration) {
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getAliasEmailActivityClass());
        intent.putExtra(IS_REGISTRATION_EXTRA, registration);
        return intent;
    }

}
