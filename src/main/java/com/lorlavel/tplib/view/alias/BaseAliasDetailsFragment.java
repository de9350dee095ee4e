/*
 * Shows one phone or email alias with its verification state and lets the user remove it, resend
 * its verification, enter an SMS code, or re-check an email that was verified elsewhere. onCreate
 * reads the alias from the arguments. For a phone alias it may also read a token that triggers
 * validation at once. onCreateView binds the widgets and calls setupViews, which picks the visible
 * buttons from the alias and the saved validated lists. Clicks go through onClick to deleteAlias,
 * resendVerificationCode or a pushed activity. Server callbacks arrive later, check isAdded, and
 * then either close the screen with popActivity or show an error dialog.
 */
package com.lorlavel.tplib.view.alias;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.Alias;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.settings.BaseVerifyEmailActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the click listener itself so setupViews can register this fragment on all four
 * buttons, and onClick tells them apart by view id.
 */
public class BaseAliasDetailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Keys shared by getIntent, which writes them as intent extras, and onCreate, which reads them
     * from the fragment arguments; both sides must use the same strings.
     */
    private static final String ALIAS_EXTRA = "alias";
    private static final String VERIFICATION_TOKEN_EXTRA = "vt";

    /**
     * Request code for the SMS-code and email verification screens; onActivityResult reacts only
     * to results carrying this code.
     */
    private static final int ALIASING_REQUEST_CODE = 100;

    /**
     * Ids passed to showDialog and dismissDialog and resolved in onCreateDialog; each must be
     * distinct, and an id with no case below is left to the superclass.
     */
    private static final int VERIFY_TEXT_PLUS_NUMBER_ERROR_1_DIALOG = 0;
    private static final int VERIFY_TEXT_PLUS_NUMBER_ERROR_2_DIALOG = 1;
    private static final int VERIFY_PROGRESS_DIALOG = 2;
    private static final int REMOVE_ALIAS_CONFIRM_DIALOG = 3;
    private static final int RESEND_VERIFICATION_DIALOG = 4;
    private static final int RESEND_PROGRESS_DIALOG = 5;
    private static final int UNABLE_TO_DELETE_ALIAS_DIALOG = 6;
    private static final int DELETE_ALIAS_PROGRESS_DIALOG = 7;
    private static final int UNABLE_TO_RESEND_VERIFICATION_DIALOG = 8;

    /**
     * The alias being shown; set in onCreate and changed in place when phone validation succeeds,
     * so setupViews can redraw from it.
     */
    private Alias alias;

    private TextView aliasTextView;
    private TextView verificationStatus;
    private TextView aliasTitle;

    private Button removeAliasButton;
    private Button enterCodeButton;
    private Button resendVerficiationButton;
    private Button verifiedOnComputerButton;

    /**
     * Builds each dialog from its id. Titles and messages take the phone strings when alias.type
     * equals PHONE and the email strings otherwise, so any other type reads as email. Every case
     * but the last reads alias, so onCreate must have set it before showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Indeterminate and not cancelable, so the back key cannot close it.
            case VERIFY_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.verifying_phone_number));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                break;
            }
            case REMOVE_ALIAS_CONFIRM_DIALOG: {
                // setup remove alias confirmation dialog
                AlertDialog.Builder removeAliasConfirmDialogBuilder =
                        new AlertDialog.Builder(getActivity());
                removeAliasConfirmDialogBuilder.setTitle(alias.type.equals("PHONE") ? R.string.remove_phone_number_title : R.string.remove_email_address_title);
                removeAliasConfirmDialogBuilder.setMessage(alias.type.equals("PHONE") ? R.string.remove_phone_number_confirm_message : R.string.remove_email_address_confirm_message);
                removeAliasConfirmDialogBuilder.setCancelable(true);
                // OK logs the removal with the value Yes and then starts the delete; dismiss runs
                // first, so the confirm dialog is gone before deleteAlias shows its progress
                // dialog.
                removeAliasConfirmDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        // Here EMAIL is the tested value, so a type that is neither is logged as
                        // phone, while the titles above would show email text for it.
                        flurryParams.put("EMAIL".equals(alias.type) ? "RemoveEmail" : "RemovePhone",
                                "Yes");
                        app.logEvent("EMAIL".equals(alias.type) ? "ContactInfo/EmailAddressTapped/RemoveEmailAddress" :
                                "ContactInfo/PhoneNumberTapped/RemovePhoneNumber", flurryParams);
                        dialog.dismiss();
                        deleteAlias();
                    }
                });
                // Cancel calls cancel rather than dismiss so the cancel listener below runs and
                // logs No; a back press reaches the same listener because the dialog is
                // cancelable.
                removeAliasConfirmDialogBuilder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                removeAliasConfirmDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        flurryParams.put("EMAIL".equals(alias.type) ? "RemoveEmail" : "RemovePhone",
                                "No");
                        app.logEvent("EMAIL".equals(alias.type) ? "ContactInfo/EmailAddressTapped/RemoveEmailAddress" :
                                "ContactInfo/PhoneNumberTapped/RemovePhoneNumber", flurryParams);
                    }
                });
                dialog = removeAliasConfirmDialogBuilder.create();
                break;
            }
            case RESEND_VERIFICATION_DIALOG: {
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(alias.type.equals("PHONE") ? R.string.remove_phone_number_title : R.string.remove_email_address_title)
                        .setMessage(alias.type.equals("PHONE") ? R.string.remove_phone_number_error_message : R.string.remove_email_address_error_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                break;
            }
            // Cancelable, unlike the delete progress dialog, so the user can back out while the
            // send is pending; the send callback still runs and calls dismissDialog.
            case RESEND_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                dialog = progressDialog;
                progressDialog.setMessage(alias.type.equals("PHONE") ? getString(R.string.sending_sms) : getString(R.string.sending_email));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                break;
            }
            case UNABLE_TO_DELETE_ALIAS_DIALOG: {
                // setup alias removal error dialog
                AlertDialog.Builder unableToDeleteAliasDialogBuilder = new AlertDialog.Builder(getActivity());
                unableToDeleteAliasDialogBuilder.setTitle(alias.type.equals("PHONE") ? R.string.remove_phone_number_title : R.string.remove_email_address_title);
                unableToDeleteAliasDialogBuilder.setMessage(alias.type.equals("PHONE") ? R.string.remove_phone_number_error_message : R.string.remove_email_address_error_message);
                unableToDeleteAliasDialogBuilder.setCancelable(true);
                unableToDeleteAliasDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dialog = unableToDeleteAliasDialogBuilder.create();
                break;
            }
            // Not cancelable: it stays up until the deleteAlias callback dismisses it.
            case DELETE_ALIAS_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                dialog = progressDialog;
                progressDialog.setMessage(alias.type.equals("PHONE") ? getString(R.string.removing_phone_number) : getString(R.string.removing_email_address));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                break;
            }
            // A null listener still lets OK close the dialog, since alert buttons dismiss by
            // default.
            case UNABLE_TO_RESEND_VERIFICATION_DIALOG: {
                dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.unable_to_resend_verification)
                        .setPositiveButton(android.R.string.ok, null).create();
                break;
            }
            default: {
                // Ids not handled here are left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get alias from arguments
        Bundle bundle = getArguments();
        // Arguments carrying an alias are expected, because the setTitle call below reads
        // alias.type whether or not this branch runs.
        if (bundle != null) {
            alias = bundle.getParcelable(ALIAS_EXTRA);

            // Verify alias if verification token set. This only applies to phone.
            String verificationToken = bundle.getString(VERIFICATION_TOKEN_EXTRA);
            // Validation starts only for a non-empty token on a PHONE alias. TextUtils.isEmpty
            // counts null as empty, and null is what the one-argument getIntent stores.
            if (!TextUtils.isEmpty(verificationToken) && "PHONE".equals(alias.type)) {
                // Made with ProgressDialog.show instead of showDialog, so it is kept in a local
                // and closed directly in the callback; the last true makes it cancelable.
                final ProgressDialog progressDialog =
                        ProgressDialog.show(getActivity(),
                                null,
                                getString(R.string.verifying_phone_number), true, true);
                app.getTextPlusAPI().validateAlias(alias.alias, alias.type, verificationToken,
                        new TextPlusAPI.DataCallback<TextPlusAPI.ValidateResult>() {
                    @Override
                    public void callback(TextPlusAPI.ValidateResult data) {
                        // The callback can arrive after the fragment is detached, and isAdded
                        // stops it from touching views, resources or dialogs then.
                        if (isAdded()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }

                            // Only SUCCESS marks the alias verified; any other result leaves
                            // isVerified unchanged and shows the failure alert.
                            if (data == TextPlusAPI.ValidateResult.SUCCESS) {
                                // update verification status display
                                alias.isVerified = true;
                                // Redrawing after the flag flips switches the status text to
                                // verified and hides the enter-code and resend buttons.
                                setupViews();
                            } else {
                                showAlert(R.string.verify_fail_title, R.string.verify_fail);
                            }
                        }
                    }
                });
            }
        }

        // The title follows the same PHONE test, so any other type gets the email title.
        setTitle(alias.type.equals("PHONE") ? R.string.phone_number : R.string.email);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each widget is bound before setupViews runs, since setupViews writes to all of them.
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.alias_details, container, false);

        aliasTitle = (TextView) root.findViewById(R.id.alias_title);
        aliasTextView = (TextView) root.findViewById(R.id.alias);
        verificationStatus = (TextView) root.findViewById(R.id.verification_status);
        removeAliasButton = (Button) root.findViewById(R.id.remove_alias_button);
        enterCodeButton = (Button) root.findViewById(R.id.enter_code_button);
        resendVerficiationButton = (Button) root.findViewById(R.id.resend_button);
        verifiedOnComputerButton = (Button) root.findViewById(R.id.verified_button);
        setupViews();

        return root;
    }

    @Override
    public void onClick(View view) {
        // Each button goes its own way. Remove asks for confirmation, enter code opens the SMS
        // screen, and resend logs an event and sends a code. The verified button re-checks whether
        // the email is now validated.
        if (view.getId() == R.id.remove_alias_button) {
            showDialog(REMOVE_ALIAS_CONFIRM_DIALOG);
        } else if (view.getId() == R.id.enter_code_button) {
            // Both flags are false here, while resendVerificationCode passes true as the last one
            // after a fresh code has been sent.
            Intent intent = BaseSMSCodeFragment.getIntent(getActivity(),
                    app, alias.alias, false, false);
            pushActivity(intent, ALIASING_REQUEST_CODE);
        } else if (view.getId() == R.id.resend_button) {
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("EMAIL".equals(alias.type) ? "ResendEmail" : "ResendSMS",
                    "Yes");
            // The event name and parameter key test for EMAIL, so any other type is logged under
            // the phone names.
            app.logEvent("EMAIL".equals(alias.type) ? "ContactInfo/AddEmail/PendingVerification" :
                            "ContactInfo/AddPhone/PendingVerification", flurryParams);
            resendVerificationCode();
        } else if (view.getId() == R.id.verified_button) {
            // If the email is already in the saved validated list, the screen closes without a
            // network call; otherwise the aliases are fetched again and the list is checked once
            // more.
            final List<String> emails = app.getUserPrefs()
                    .getValidatedEmails();
            if (emails != null && !emails.isEmpty() &&
                    emails.contains(alias.alias)) {
                popActivity();
            } else {
                // Kept in a local like the validation dialog in onCreate and closed directly in
                // the callback; it is cancelable, but the callback still runs.
                final ProgressDialog progressDialog =
                        ProgressDialog.show(getActivity(),
                                null,
                                getString(R.string.verifying_email), true, true);
                // The callback receives only a Boolean, so the check below reads the validated
                // list from user prefs again after the fetch.
                app.getTextPlusAPI().getAllAliases(new TextPlusAPI.SimpleCallback() {
                    @Override
                    public void callback(Boolean success) {
                        if (isAdded()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }

                            if (success) {
                                List<String> emails = app.getUserPrefs()
                                        .getValidatedEmails();
                                if (emails != null && !emails.isEmpty() &&
                                        emails.contains(alias.alias)) {
                                    popActivity();
                                } else {
                                    // A successful fetch whose list still lacks this email shows
                                    // the same failure alert as a failed fetch.
                                    showAlert(R.string.verify_fail_title, R.string.verify_fail);
                                }
                            } else {
                                showAlert(R.string.verify_fail_title, R.string.verify_fail);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Redraws every view from alias and the user prefs. It runs from onCreateView and again after
     * validation, so it sets each visibility both ways instead of relying on the layout defaults.
     */
    private void setupViews() {
        aliasTitle.setText("PHONE".equals(alias.type) ? R.string.phone_number : R.string.email_address);

        // Phone numbers are formatted with the address-book country code; emails are shown exactly
        // as stored.
        aliasTextView.setText(
                "PHONE".equals(alias.type) ?
                        PhoneUtils.formatPhoneNumber(alias.alias, app.getUserPrefs().getAddressBookCountryCode()) :
                        alias.alias);

        verificationStatus.setText(alias.isVerified ?
                R.string.verified :
                R.string.verification_pending);

        // Verified uses the same green in both themes; only the pending colour depends on whether
        // the theme is light, compared without regard to case.
        if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
            verificationStatus.setTextColor(alias.isVerified ?
                    getResources().getColor(R.color.textplus_green) :
                    getResources().getColor(R.color.call_log_bubble_text_light));
        } else {
            verificationStatus.setTextColor(alias.isVerified ?
                    getResources().getColor(R.color.textplus_green) :
                    getResources().getColor(R.color.tertiary_text_green));
        }

        // Removal is only offered while at least two aliases are validated
        int aliasCount =
                (app.getUserPrefs().getValidatedPhones() != null ?
                        app.getUserPrefs().getValidatedPhones().size() : 0) +
                (app.getUserPrefs().getValidatedEmails() != null ?
                        app.getUserPrefs().getValidatedEmails().size() : 0);

        // The count covers every validated alias, not this alias's own state. One validated phone
        // and no validated emails give 1, and a null list counts as 0, so the button is hidden.
        // With two others validated, a pending alias still shows Remove.
        if (aliasCount < 2) {
            removeAliasButton.setVisibility(View.GONE);
        } else {
            removeAliasButton.setText("PHONE".equals(alias.type) ?
                            R.string.remove_phone_number_title : R.string.remove_email_address_title
            );
            // The listener is attached only in the visible branch, since a hidden button cannot be
            // clicked.
            removeAliasButton.setOnClickListener(this);
            removeAliasButton.setVisibility(View.VISIBLE);
        }

        // Enter code appears only for an unverified phone, the verified button only for an
        // unverified email, and resend for any unverified alias.
        enterCodeButton.setVisibility("PHONE".equals(alias.type) && !alias.isVerified ?
                View.VISIBLE : View.GONE);
        enterCodeButton.setOnClickListener(this);

        // Any type other than EMAIL gets the generic resend label.
        resendVerficiationButton.setText("EMAIL".equals(alias.type) ?
                R.string.resend_email : R.string.resend_verification);
        resendVerficiationButton.setVisibility(alias.isVerified ?
                View.GONE : View.VISIBLE);
        resendVerficiationButton.setOnClickListener(this);

        verifiedOnComputerButton.setVisibility("EMAIL".equals(alias.type) && !alias.isVerified ?
                View.VISIBLE : View.GONE);
        verifiedOnComputerButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When a verification screen opened with this request code returns OK, this screen closes
        // with RESULT_OK too, passing success back to whatever opened it; any other code or result
        // leaves it open.
        if (requestCode == ALIASING_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            popActivity(Activity.RESULT_OK);
        }
    }

    /**
     * Shows the non-cancelable progress dialog and asks the server to delete the alias by value
     * and type. On SUCCESS the screen closes; every other result shows the delete error dialog.
     */
    private void deleteAlias() {
        showDialog(DELETE_ALIAS_PROGRESS_DIALOG);
        app.getTextPlusAPI().deleteAlias(alias.alias, alias.type,
                new TextPlusAPI.DataCallback<TextPlusAPI.DeleteAliasResult>() {
            @Override
            public void callback(TextPlusAPI.DeleteAliasResult data) {
                // Returns before dismissDialog when detached, because dialog and activity calls
                // need an attached fragment.
                if (!isAdded()) {
                    return;
                }
                // The progress dialog is dismissed before the result is handled, so it never stays
                // up after the result arrives.
                dismissDialog(DELETE_ALIAS_PROGRESS_DIALOG);

                // Only the SUCCESS value closes the screen; any other result value falls through
                // to default.
                switch (data) {
                    case SUCCESS: {
                        popActivity();
                        break;
                    }
                    default: {
                        showDialog(UNABLE_TO_DELETE_ALIAS_DIALOG);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Sends a fresh code by SMS or email. On SUCCESS it opens the matching entry screen with
     * ALIASING_REQUEST_CODE, so onActivityResult can close this screen once that screen reports
     * OK.
     */
    private void resendVerificationCode() {
        showDialog(RESEND_PROGRESS_DIALOG);

        app.getTextPlusAPI().sendValidation(alias.alias, alias.type,
                new TextPlusAPI.DataCallback<TextPlusAPI.SendValidationResult>() {
                    @Override
                    public void callback(TextPlusAPI.SendValidationResult data) {
                        // As in deleteAlias, a detached fragment returns before touching dialogs
                        // or starting activities.
                        if (!isAdded()) {
                            return;
                        }
                        dismissDialog(RESEND_PROGRESS_DIALOG);

                        switch (data) {
                            case SUCCESS: {
                                // The same PHONE test as the dialogs picks the SMS-code screen;
                                // every other type goes to the email verification screen.
                                if ("PHONE".equals(alias.type)) {
                                    Intent intent = BaseSMSCodeFragment.getIntent(getActivity(),
                                            app, alias.alias, false, true);
                                    pushActivity(intent, ALIASING_REQUEST_CODE);
                                } else {
                                    Intent intent = BaseVerifyEmailActivity.getIntent(getActivity(),
                                            alias.alias, false);
                                    pushActivity(intent, ALIASING_REQUEST_CODE);
                                }
                                break;
                            }
                            default: {
                                // Any non-SUCCESS result shows a generic message with no title,
                                // whatever the alias type.
                                showDialog(UNABLE_TO_RESEND_VERIFICATION_DIALOG);
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Launches without a token, so onCreate skips immediate validation.
     */
    public static Intent getIntent(Context context, BaseApp app, Alias alias) {
        return getIntent(context, app, alias, null);
    }

    public static Intent getIntent(Context context, BaseApp app, Alias alias, String verificationToken) {
        // The target activity class comes from app, not from this class, and a null token is
        // stored as a null extra.
        Intent intent = new Intent(context, app.getAliasDetailsActivityClass());
        intent.putExtra(ALIAS_EXTRA, alias);
        intent.putExtra(VERIFICATION_TOKEN_EXTRA, verificationToken);
        return intent;
    }

}
