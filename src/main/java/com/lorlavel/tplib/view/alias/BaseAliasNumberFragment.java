/*
 * Screen where the user enters a phone number to add as an alias, either during sign-up or later
 * from contact settings. A country picker sets the region used to parse the number. The verify
 * button parses and checks the number, then asks for confirmation. Confirming calls the remote API
 * to create the alias, and each result status is mapped to a dialog or to the SMS-code screen. The
 * parsed number, the region code and the registration flag are held in fields and shared by the
 * click handlers, dialogs and API callbacks, so they must be set before any of those run.
 */
package com.lorlavel.tplib.view.alias;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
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
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.billing.BaseCountryPickerFragment;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Locale;

public class BaseAliasNumberFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument keys; getIntent writes them, and onCreate and onCreateView read the same keys back
     * through getArguments().
     */
    private static final String IS_REGISTRATION_EXTRA = "isRegistration";
    private static final String ADDRESS_BOOK_COUNTRY_CODE_EXTRA = "address_book_country_code_extra";

    /**
     * Matched in onActivityResult to tell the country picker's result apart from other results.
     */
    private static final int COUNTRY_PICKER_REQUEST_CODE = 123;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; each value
     * must stay unique.
     */
    private static final int TRANSFER_PHONE_NUMBER_DIALOG = 0;
    private static final int CANT_ALIAS_TPTN_DIALOG = 1;
    private static final int VERIFY_TEXT_PLUS_NUMBER_ERROR_2_DIALOG = 2;
    private static final int INVALID_PHONE_NUMBER_DIALOG = 3;
    private static final int PENDING_PHONE_NUMBER_DIALOG = 4;
    private static final int INVALID_NUMBER_DIALOG = 5;
    private static final int INVALID_COUNTRY_DIALOG = 6;
    private static final int PHONE_NUMBER_VERIFICATION_DIALOG = 7;
    private static final int PHONE_ALREADY_VERIFIED_DIALOG = 8;

    private Button countryPickerButton;
    private EditText phoneNumberEditText;
    private boolean isForRegistration;
    /**
     * Region codes accepted as an alias country, loaded from a resource array in onCreate;
     * setCountry rejects any code not in this set.
     */
    private Set<String> validCountryCodes;

    private PhoneNumberUtil phoneNumberUtil;
    /**
     * Current region code used to parse, format and check the number; setCountry sets it, even
     * when the code is then rejected.
     */
    private String termination;
    /**
     * Set from the edit text on each verify click; the confirmation, transfer and pending dialogs
     * and the alias API calls all read it.
     */
    private Phonenumber.PhoneNumber phoneNumber;
    /**
     * Dialing code for termination, shown on the country picker button; for example, region "US"
     * gives 1.
     */
    private int countryCode;

    /**
     * Builds an intent for the activity class that the application reports, so the host app
     * chooses which activity holds this screen.
     */
    public static Intent getIntent(Context context, boolean isForRegistration, String addressBookCountryCode) {
        BaseApp app = BaseApp.getBaseApplication();

        Intent intent = new Intent(context, app.getAliasNumberActivityClass());
        intent.putExtra(IS_REGISTRATION_EXTRA, isForRegistration);
        intent.putExtra(ADDRESS_BOOK_COUNTRY_CODE_EXTRA, addressBookCountryCode);

        return intent;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Opens the country picker for a result; the chosen region comes back through
        // onActivityResult.
        if (id == R.id.country_picker) {
            pushActivity(BaseCountryPickerFragment.getIntent(getActivity()), COUNTRY_PICKER_REQUEST_CODE);
        }
        else if (id == R.id.email_button) {
            app.logEvent("Signup/SendPhoneVerification/NoPhone");
            // Skips the phone step and moves to the username alias screen, passing on the current
            // region.
            setActivity(BaseAliasUsernameFragment.getIntent(getActivity(), termination));
        }
        else if (id == R.id.verify_button) {
            // The entered text is parsed against the selected region, so a number typed without a
            // country prefix takes that region's dialing code.
            phoneNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, phoneNumberEditText.getText().toString(), termination);
            if (phoneNumber != null && phoneNumberUtil.isValidNumber(phoneNumber)) {
                if (isForRegistration) {
                    // Logs the send step under a sign-up or a contact-info event name, depending
                    // on the mode, with a country value taken from the region code.
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("Country", PhoneUtils.getCountryNameForRegionCode(getActivity(),
                            PhoneUtils.getCountryNameForRegionCode(getActivity(), termination)));
                    app.logEvent("Signup/SendPhoneVerification", flurryParams);
                }
                else {
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("Country", PhoneUtils.getCountryNameForRegionCode(getActivity(),
                            PhoneUtils.getCountryNameForRegionCode(getActivity(), termination)));
                    app.logEvent("ContactInfo/AddPhoneNumber/SendPhoneVerification", flurryParams);
                }

                // A valid number only opens the confirmation dialog; the alias is created later,
                // when the user presses OK there.
                showDialog(PHONE_NUMBER_VERIFICATION_DIALOG);
            }
            else {
                showDialog(INVALID_NUMBER_DIALOG);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once for each id, the first time showDialog asks for it; text that depends on the
        // current number is refreshed in onPrepareDialog.
        switch (id) {
            case TRANSFER_PHONE_NUMBER_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.phone_number_in_use_title);
                builder.setMessage(getString(R.string.transfer_message, PhoneUtils.formatPhoneNumber(phoneNumberUtil, phoneNumber, termination)));
                builder.setCancelable(true);
                // Logs the choice, then asks the server to move the number to this account.
                builder.setPositiveButton(R.string.transfer_number, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (isForRegistration) {
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("TransferNumber", "Yes");
                            app.logEvent("Signup/PhoneNumberInUse", flurryParams);
                        }
                        else {
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("TransferNumber", "Yes");
                            app.logEvent("ContactInfo/AddPhoneNumber/PhoneNumberInUse", flurryParams);
                        }
                        transferPhoneAlias();
                    }
                });
                // cancel() also fires the cancel listener below, so "No thanks", back and a tap
                // outside all log the same "No" event.
                builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (isForRegistration) {
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("TransferNumber", "No");
                            app.logEvent("Signup/PhoneNumberInUse", flurryParams);
                        }
                        else {
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("TransferNumber", "No");
                            app.logEvent("ContactInfo/AddPhoneNumber/PhoneNumberInUse", flurryParams);
                        }
                    }
                });
                return builder.create();
            case CANT_ALIAS_TPTN_DIALOG:
                AlertDialog.Builder tptnAliasDialog = new AlertDialog.Builder(getActivity());
                tptnAliasDialog.setTitle(R.string.verify_phone_number_title);
                tptnAliasDialog.setMessage(R.string.verify_text_plus_number_error_message);
                tptnAliasDialog.setPositiveButton(android.R.string.ok, null);
                return tptnAliasDialog.create();
            // Offers to send the code SMS again, which moves on to the SMS-code screen.
            case PENDING_PHONE_NUMBER_DIALOG:
                AlertDialog.Builder pendingPhoneDialog = new AlertDialog.Builder(getActivity());
                pendingPhoneDialog.setTitle(R.string.verify_phone_number_title);
                pendingPhoneDialog.setMessage(getString(R.string.verify_phone_number_message, PhoneUtils.formatPhoneNumber(phoneNumberUtil, phoneNumber, termination)));
                pendingPhoneDialog.setPositiveButton(R.string.resend_sms, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendVerificationSMS();
                        dialog.cancel();
                    }
                });
                pendingPhoneDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                return pendingPhoneDialog.create();
            case INVALID_NUMBER_DIALOG:
                AlertDialog.Builder invalidNumDialog = new AlertDialog.Builder(getActivity());
                invalidNumDialog.setTitle(R.string.invalid_number_title);
                invalidNumDialog.setMessage(R.string.invalid_number_message);
                invalidNumDialog.setPositiveButton(android.R.string.ok, null);
                return invalidNumDialog.create();
            case INVALID_COUNTRY_DIALOG:
                // OK calls cancel(), so it goes through the same cancel listener as the back key.
                DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                AlertDialog.Builder invalidCountryDialog = new AlertDialog.Builder(getActivity());
                invalidCountryDialog.setMessage(R.string.invalid_country_alias_message);
                invalidCountryDialog.setPositiveButton(android.R.string.ok, onOkListener);
                // Any way of closing this dialog falls back to the app's country and then leaves
                // the screen.
                invalidCountryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setCountry(app.getCountryCode());
                        popActivity();
                    }
                });
                return invalidCountryDialog.create();
            case PHONE_NUMBER_VERIFICATION_DIALOG:
                // One listener serves both buttons and tells them apart by the which argument.
                DialogInterface.OnClickListener onConfirmPhoneListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (isForRegistration) {
                                Map<String, String> flurryParams = new HashMap<String, String>();
                                flurryParams.put("ConfirmOptions", "Ok");
                                app.logEvent("Signup/SendPhoneVerificationConfirm", flurryParams);
                            }
                            else {
                                Map<String, String> flurryParams = new HashMap<String, String>();
                                flurryParams.put("SendSMS", "Yes");
                                app.logEvent("ContactInfo/AddPhoneNumber/SendPhoneVerificationConfirm", flurryParams);
                            }

                            // Only OK creates the alias; Edit just closes the dialog so the number
                            // can be changed.
                            createAlias();
                            // dismiss() does not fire the cancel listener, so the "Back" event is
                            // logged only when the dialog is cancelled by back or a tap outside.
                            dialog.dismiss();
                        }
                        else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            if (isForRegistration) {
                                Map<String, String> flurryParams = new HashMap<String, String>();
                                flurryParams.put("ConfirmOptions", "Edit");
                                app.logEvent("Signup/SendPhoneVerificationConfirm", flurryParams);
                            }
                            else {
                                Map<String, String> flurryParams = new HashMap<String, String>();
                                flurryParams.put("SendSMS", "No");
                                app.logEvent("ContactInfo/AddPhoneNumber/SendPhoneVerificationConfirm", flurryParams);
                            }
                            dialog.dismiss();
                        }
                    }
                };
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.phone_number_verification)
                        .setMessage(getString(R.string.phone_number_verification_message, PhoneUtils.formatPhoneNumber(phoneNumberUtil, phoneNumber, termination)))
                        .setPositiveButton(android.R.string.ok, onConfirmPhoneListener)
                        .setNegativeButton(R.string.edit, onConfirmPhoneListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (isForRegistration) {
                                    Map<String, String> flurryParams = new HashMap<String, String>();
                                    flurryParams.put("ConfirmOptions", "Back");
                                    app.logEvent("Signup/SendPhoneVerificationConfirm", flurryParams);
                                }
                                else {
                                    Map<String, String> flurryParams = new HashMap<String, String>();
                                    flurryParams.put("ConfirmOptions", "Back");
                                    app.logEvent("ContactInfo/AddPhoneNumber/SendPhoneVerificationConfirm", flurryParams);
                                }
                            }
                        })
                        .create();
                case PHONE_ALREADY_VERIFIED_DIALOG:
                    AlertDialog.Builder verifiedPhone = new AlertDialog.Builder(getActivity());
                    verifiedPhone.setMessage(R.string.already_aliased_number_message);
                    verifiedPhone.setPositiveButton(android.R.string.ok, null);
                    return verifiedPhone.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown, so the message is rebuilt from the current
     * phoneNumber rather than the one present when the dialog was first created.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case TRANSFER_PHONE_NUMBER_DIALOG:
                ((AlertDialog)dialog).setMessage(getString(R.string.transfer_message, PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, termination)));
                break;
            case PHONE_NUMBER_VERIFICATION_DIALOG:
                ((AlertDialog)dialog).setMessage(getString(R.string.phone_number_verification_message, PhoneUtils.formatPhoneNumber(phoneNumberUtil, phoneNumber, termination)));
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates through the activity's menu inflater and then drops the next item, so this
        // screen has no next action in the menu.
        this.getActivity().getMenuInflater().inflate(R.menu.alias_menu_items, menu);
        menu.removeItem(R.id.menu_next);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode defaults to the contact-info flow when the argument is missing.
        isForRegistration = getArguments().getBoolean(IS_REGISTRATION_EXTRA, false);
        setTitle(isForRegistration ? R.string.sign_up : R.string.add_number);
        validCountryCodes = new TreeSet<String>();
        // All entries of the resource array are copied into the set.
        String[] codes = getResources().getStringArray(R.array.validation_country_codes);
        int len = codes.length;
        validCountryCodes.addAll(Arrays.asList(codes).subList(0, len));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup aliasView = (ViewGroup) inflater.inflate(R.layout.alias_number, container, false);
        // Must be set before prepopulatePhoneNumber and setCountry below, because both use it.
        phoneNumberUtil = PhoneNumberUtil.getInstance();

        countryPickerButton = (Button) aliasView.findViewById(R.id.country_picker);
        countryPickerButton.setOnClickListener(this);

        Button sendButton;
        // In sign-up mode the email button leads to the username alias screen; in the other mode
        // it is hidden.
        if (isForRegistration) {
            sendButton = (Button) aliasView.findViewById(R.id.email_button);
            sendButton.setOnClickListener(this);
        }
        else {
            aliasView.findViewById(R.id.email_button).setVisibility(View.GONE);
        }

        sendButton = (Button) aliasView.findViewById(R.id.verify_button);
        sendButton.setOnClickListener(this);

        phoneNumberEditText = (EditText) aliasView.findViewById(R.id.phone_number);

        // Runs after the views and phoneNumberUtil are set, because it may fill the edit text and
        // call setCountry.
        prepopulatePhoneNumber();

        // Runs after prepopulation, so the region from the arguments, or else from user prefs,
        // replaces any SIM region set just above.
        setCountry(getArguments().getString(ADDRESS_BOOK_COUNTRY_CODE_EXTRA) != null ?
                getArguments().getString(ADDRESS_BOOK_COUNTRY_CODE_EXTRA) : app.getUserPrefs().getAddressBookCountryCode());

        return aliasView;
    }

    /**
     * Fills in the device's own line number, when the telephony service reports one, and selects
     * the SIM's region.
     */
    private void prepopulatePhoneNumber() {
        String phone = "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String rawPhoneNumber = tm.getLine1Number();
        String SIMCountry = tm.getSimCountryIso().toUpperCase(Locale.ENGLISH);

        if (!TextUtils.isEmpty(rawPhoneNumber)) {
            String parsedNumber = PhoneUtils.getPhoneNumberString(phoneNumberUtil, rawPhoneNumber, SIMCountry);

            // The number counts as already aliased when it is in the user's validated or
            // non-validated phone lists.
            boolean isNonValidatedPhone = app.getUserPrefs().getNonValidatedPhones().contains(parsedNumber);
            boolean isValidatedPhone = app.getUserPrefs().getValidatedPhones().contains(parsedNumber);
            boolean isAlreadyAliasedNumber = isNonValidatedPhone || isValidatedPhone;

            // Sign-up always prefills the number; the contact-info flow prefills it only when the
            // number is not already on the account.
            if (isForRegistration || !isAlreadyAliasedNumber) {
                try {
                    // Takes the text after the last ": " in the parsed number's string form; if
                    // parsing fails, phone stays empty and an empty field is shown.
                    String parsedStr = phoneUtil.parse(rawPhoneNumber, SIMCountry).toString();
                    String[] arrOfStr = parsedStr.split(": ");
                    int length = arrOfStr.length;
                    phone = arrOfStr[length - 1];
                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }

                phoneNumberEditText.setText(phone);
                // Puts the cursor at the end of the prefilled text.
                phoneNumberEditText.setSelection(phone.length());
                setCountry(SIMCountry);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the picker changes the country; a cancelled pick keeps the
        // current region.
        if (requestCode == COUNTRY_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                setCountry(extras.getString(Intent.EXTRA_TEXT));
            }
        }
    }

    /**
     * Private method that saves the corresponding String representation
     * of a country.
     *
     * @param country region code of the selected country
     */
    private void setCountry(String country) {
        termination = country;
        // An unknown region shows the invalid-country dialog, which resets the country and leaves
        // the screen; the picker text is not updated in that case.
        if (!validCountryCodes.contains(termination)) {
            showDialog(INVALID_COUNTRY_DIALOG);
        }
        else {
            countryCode = phoneNumberUtil.getCountryCodeForRegion(termination);
            // The button shows the dialing code through the prefix_format string, for example 1
            // for "US".
            countryPickerButton.setText(getString(R.string.prefix_format, countryCode));
        }
    }

    /**
     * Private method that creates a phone number alias by calling
     * TextPlusAPI.createAlias then send a verification sms.
     */
    private void createAlias() {
        // phoneNumber is null when the typed text could not be parsed.
        if (phoneNumber == null)
            showDialog(INVALID_PHONE_NUMBER_DIALOG);
        else {
            String alias = PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, termination);

            // The views stay disabled until the callback runs, so the request cannot be sent twice
            // while one is pending.
            setViewsEnabled(false);
            app.getTextPlusAPI().createAlias(alias, "PHONE", true,
                    new TextPlusAPI.DataCallback<TextPlusAPI.CreateAliasResult>() {
                        @Override
                        public void callback(TextPlusAPI.CreateAliasResult status) {
                            // The callback may arrive after the fragment has been detached; it
                            // then returns before any view or dialog is touched.
                            if (!isAdded()) {
                                return;
                            }
                            setViewsEnabled(true);
                            switch (status) {
                                case SUCCESS:
                                    // The region is saved as the address-book country on sign-up,
                                    // or when none has been saved yet; an existing choice is kept
                                    // in the contact-info flow.
                                    if (isForRegistration || !app.getUserPrefs().hasSetAddressBookCountryCode()) {
                                        app.getUserPrefs().edit()
                                                .setAddressBookCountryCode(termination)
                                                .setHasAddressBookCountryCode(true)
                                                .commit();
                                    }
                                    sendVerificationSMS();
                                    break;
                                case MALFORMED_PHONE:
                                    showDialog(INVALID_PHONE_NUMBER_DIALOG);
                                    break;
                                // The number is on another account, so the user is offered a
                                // transfer.
                                case ALIAS_BELONGS_TO_OTHER:
                                    showDialog(TRANSFER_PHONE_NUMBER_DIALOG);
                                    break;
                                case PHONE_IS_TPTN:
                                    showDialog(CANT_ALIAS_TPTN_DIALOG);
                                    break;
                                case DUPLICATE_ALIAS:
                                    showDialog(PHONE_ALREADY_VERIFIED_DIALOG);
                                    break;
                                default:
                                    // Any status not listed above, including a network failure,
                                    // shows the generic network error.
                                    showNetworkErrorAlert();
                            }
                        }
                    });
        }
    }

    /**
     * Moves to the SMS-code screen for the same formatted alias that was sent to the server.
     */
    private void sendVerificationSMS() {
        String alias = PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, termination);
        Intent intent = BaseSMSCodeFragment.getIntent(getActivity(), app, alias, isForRegistration, true);
        setActivity(intent);
    }

    /**
     * Moves the number from another account to this one; on success it continues to the SMS-code
     * screen just as a new alias does.
     */
    private void transferPhoneAlias() {
        String aliasStr = PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, termination);
        app.getTextPlusAPI().transferAlias(aliasStr, "PHONE", true, new TextPlusAPI.DataCallback<TextPlusAPI.TransferAliasResult>() {
            @Override
            public void callback(TextPlusAPI.TransferAliasResult status) {
                if (!isAdded()) {
                    return;
                }
                switch (status) {
                    case SUCCESS:
                        // Unlike createAlias, the region is saved only when no address-book
                        // country has been saved yet, even in sign-up mode.
                        if (!app.getUserPrefs().hasSetAddressBookCountryCode()) {
                            app.getUserPrefs().edit()
                                    .setAddressBookCountryCode(termination)
                                    .setHasAddressBookCountryCode(true)
                                    .commit();
                        }
                        String phoneNumberStr = PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, termination);
                        Intent intent = BaseSMSCodeFragment.getIntent(getActivity(), app, phoneNumberStr, isForRegistration, true);
                        setActivity(intent);
                        break;
                    default:
                        showNetworkErrorAlert();
                }
            }
        });
    }
}
