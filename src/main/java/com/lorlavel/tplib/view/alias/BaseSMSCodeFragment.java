/*
 * Runs the screen where a user confirms a phone number by entering a four-digit SMS code, either
 * during sign-up or when adding a number to an account. onCreate parses the target number. When
 * the device has telephony and its own line matches that number, onCreate also registers a
 * receiver that pulls the code out of the incoming message, and shows a spinner for up to thirty
 * seconds. Codes from the receiver or from the four single-digit fields go to checkSMSCode during
 * registration and to verifySMS otherwise; both show dialogs by integer id, built in
 * onCreateDialog, and finish through the verified dialog's cancel listener. onDestroy releases the
 * receiver, the pending timeout and the spinner.
 */
package com.lorlavel.tplib.view.alias;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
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
import com.lorlavel.tplib.view.settings.BaseProfileRegistrationFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.Locale;

/**
 * Listens for clicks on its own resend and no-code buttons. Fields such as phoneNumber and
 * isForRegistration are set once in onCreate and read by every later callback and dialog, so
 * onCreate must run before any dialog is built.
 */
public class BaseSMSCodeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument keys: getIntent writes them into the intent and onCreate and onCreateView read them
     * back through getArguments.
     */
    private static final String IS_REGISTRATION_EXTRA = "is_registration_extra";
    private static final String SMS_ADDRESS_EXTRA = "sms_address_extra";
    private static final String IS_CREATING_ALIAS_EXTRA = "is_creating_alias_extra";
    public static final String VERIFICATION_CODE_EXTRA = "verification_code_extra";

    /**
     * Ids passed to showDialog and dismissDialog and switched on in onCreateDialog; each must stay
     * distinct.
     */
    private static final int VERIFY_TEXT_PLUS_NUMBER_ERROR_1_DIALOG = 0;
    private static final int VERIFY_TEXT_PLUS_NUMBER_ERROR_2_DIALOG = 1;
    private static final int VERIFY_PROGRESS_DIALOG = 2;
    private static final int BAD_CODE_DIALOG = 3;
    private static final int PHONE_NUMBER_VERIFICATION_DIALOG = 4;
    private static final int RESEND_PROGRESS_DIALOG = 5;
    private static final int PHONE_NUMBER_VERIFIED_DIALOG = 6;
    private static final int UNABLE_TO_RESEND_VERIFICATION_DIALOG = 7;
    private static final int UNABLE_TO_VERIFY_CODE_DIALOG = 8;
    private static final int TOO_MANY_ATTEMPTS_DIALOG = 9;
    private static final int DIDNT_RECEIVE_CODE_DIALOG = 10;
    private static final int SMS_SCRAPE_DIALOG = 11;

    /**
     * Milliseconds the scrape spinner may stay up: 30 * 1000 = 30000, i.e. thirty seconds, after
     * which the runnable dismisses it.
     */
    private static final int WAIT_DURATION = 30 * 1000;


    /**
     * Screen to open once the verified dialog closes. checkSMSCode sets it on success; verifySMS
     * sets it to null so the activity just finishes with RESULT_OK.
     */
    private Intent nextIntent;
    private PhoneNumberUtil phoneNumberUtil;
    private Phonenumber.PhoneNumber phoneNumber;
    private EditText digitEditText1, digitEditText2, digitEditText3, digitEditText4;
    private Button resendButton, noCodeButton;
    private boolean isForRegistration;
    /**
     * Non-null only when onCreate chose to listen for incoming SMS; onDestroy uses that to decide
     * whether to unregister.
     */
    private ValidationSMSReceiver smsReceiver;
    /**
     * Holds the spinner made for SMS_SCRAPE_DIALOG, so the timeout runnable, the receiver and
     * onDestroy can dismiss it directly rather than by id.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only on the same path as smsReceiver, hence the null checks in onDestroy.
     */
    private Handler handler;
    private Runnable runnable;

    /**
     * Last parsed value of each code field. -1 means no valid digit yet, and the fourth field's
     * watcher submits only when all four hold 0 to 9.
     */
    private int digit1 = -1;
    private int digit2 = -1;
    private int digit3 = -1;
    private int digit4 = -1;


    public boolean isRegistration() {
        return isForRegistration;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case VERIFY_PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(getActivity());
                result = progress;
                progress.setMessage(getString(R.string.verifying_phone_number));
                progress.setIndeterminate(true);
                // Not cancelable, so the spinner stays until a verify callback dismisses it by id.
                progress.setCancelable(false);
                break;
            case BAD_CODE_DIALOG: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.bad_sms_code_title);
                builder.setMessage(R.string.bad_sms_code_message);
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Empty listener: cancelling just closes the dialog and leaves the bad character
                // selected in its field.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                result = builder.create();
                break;
            }
            case PHONE_NUMBER_VERIFICATION_DIALOG:
                result = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.phone_number_verification)
                        .setMessage(getString(R.string.phone_number_verification_message_new,
                                PhoneUtils.formatPhoneNumber(phoneNumberUtil, phoneNumber, app.getUserPrefs(). getAddressBookCountryCode())))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Confirming sends a new code to the number in its plain string
                                // form rather than the display form shown in the message.
                                resendSMSCode(PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs(). getAddressBookCountryCode()));
                            }
                        }).create();
                break;
            case RESEND_PROGRESS_DIALOG:
                progress = new ProgressDialog(getActivity());
                result = progress;
                progress.setMessage(getString(R.string.sending_sms));
                progress.setIndeterminate(true);
                // Cancelable, unlike the verify spinner; the resend callback still calls
                // dismissDialog for this id.
                progress.setCancelable(true);
                break;
            case PHONE_NUMBER_VERIFIED_DIALOG:
                result = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.phone_number_verified)
                        .setMessage(getString(R.string.phone_number_verified_message, PhoneUtils.formatPhoneNumber(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode())))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel rather than dismiss, so that OK and the back key both
                                // reach the cancel listener below and take the same exit.
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // nextIntent is non-null only after a registration check
                                // succeeded; otherwise the activity closes with RESULT_OK.
                                if (nextIntent == null) {
                                    popActivity(Activity.RESULT_OK);
                                } else {
                                    setActivity(nextIntent);
                                }
                            }
                        }).create();
                break;
            case UNABLE_TO_RESEND_VERIFICATION_DIALOG:
                result = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.unable_to_resend_verification)
                        .setPositiveButton(android.R.string.ok, null).create();
                break;
            case UNABLE_TO_VERIFY_CODE_DIALOG:
                result = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.unable_to_verify_code)
                        .setPositiveButton(android.R.string.ok, null).create();
                break;
            case TOO_MANY_ATTEMPTS_DIALOG:
                result = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.too_many_code_attempts)
                        .setPositiveButton(android.R.string.ok, null).create();
                break;
            case DIDNT_RECEIVE_CODE_DIALOG:
                result = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.didnt_receive_code)
                        .setMessage(R.string.didnt_receive_code_message)
                        .setPositiveButton(R.string.enter_email, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Switches to the email alias screen and passes along the
                                // registration flag.
                                setActivity(BaseAliasEmailFragment.getIntent(getActivity(), isForRegistration));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create();
                break;
            case SMS_SCRAPE_DIALOG: {
                // ProgressDialog.show already displays this spinner. It is cancelable with no
                // cancel listener, so closing it does not stop the receiver.
                progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.sending_sms), true, true, null);
                result = progressDialog;
                break;
             }
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // During registration the share and settings items are taken out; removeItem does nothing
        // for an id the menu lacks.
        if(isForRegistration){
        	menu.removeItem(R.id.menu_share);
        	menu.removeItem(R.id.menu_settings);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        phoneNumberUtil = PhoneNumberUtil.getInstance();
        isForRegistration = getArguments().getBoolean(IS_REGISTRATION_EXTRA, false);
        // Parsed with the user's address-book country code as the default region, so a number
        // without a country prefix is read as local to that country.
        phoneNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, getArguments().getString(SMS_ADDRESS_EXTRA),app.getUserPrefs().getAddressBookCountryCode());

        setTitle(R.string.verify_phone);
        // Auto-read happens only when the device has telephony, its own line exactly matches the
        // number, and the caller did not pass false for the creating-alias flag (a missing flag
        // counts as true). Short-circuiting means TelephonyManager is queried only when telephony
        // exists.
        if (app.hasTelephony() && isAliasNumberOfDevice(phoneNumber) && getArguments().getBoolean(IS_CREATING_ALIAS_EXTRA, true)) {
            // Starts a timed event that the receiver ends when it reads a code.
            app.logEvent("Signup/SMSVerification/ScrapeTime", true);

            smsReceiver = new ValidationSMSReceiver();
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // Highest priority asks for this receiver to run before lower-priority receivers of
            // the same broadcast.
            filter.setPriority(Integer.MAX_VALUE);
            getActivity().registerReceiver(smsReceiver, filter);

            showDialog(SMS_SCRAPE_DIALOG);

            // The timeout only closes the spinner. The receiver stays registered until onDestroy,
            // so a code that arrives later is still read and submitted.
            handler = new Handler();
            runnable = new Runnable() {

                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            };
            handler.postDelayed(runnable, WAIT_DURATION);
        }
    }


    @Override
    public void onDestroy() {
        // Releases what onCreate set up: the receiver, any pending timeout and a still-visible
        // scrape spinner. Each release is guarded because these objects exist only on the
        // auto-read path.
        super.onDestroy();

        if(smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
        }
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires four single-character fields into one code entry: typing a digit moves focus
        // forward, deleting in an empty field moves back, and the fourth field submits.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.alias_sms_code, container, false);

        digitEditText1 = (EditText) root.findViewById(R.id.digit_1);
        digitEditText1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted. 1 means a character was typed,
                // while deletions (count 0) leave digit1 unchanged.
                if (count == 1) {
                    try {
                        // A non-digit such as a letter makes parseInt throw. The field is then
                        // marked invalid, the bad-code dialog is shown, and the character is
                        // selected so the next keystroke replaces it.
                        digit1 = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        digit1 = -1;
                        showDialog(BAD_CODE_DIALOG);
                        digitEditText1.setSelection(0, 1);
                        return;
                    }
                    // Focus advances only on a valid digit.
                    digitEditText2.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        digitEditText2 = (EditText) root.findViewById(R.id.digit_2);
        digitEditText2.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // delete released on an empty field clears and focuses the previous digit
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP && (((EditText) v).getText() == null || ((EditText) v).getText().length() == 0)) {
                    digitEditText1.setText("");
                    digitEditText1.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // Same handling as the first field, but a valid digit moves focus to the third field.
        digitEditText2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1) {
                    try {
                        digit2 = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        digit2 = -1;
                        showDialog(BAD_CODE_DIALOG);
                        digitEditText2.setSelection(0, 1);
                        return;
                    }
                    digitEditText3.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        digitEditText3 = (EditText) root.findViewById(R.id.digit_3);
        digitEditText3.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // delete released on an empty field clears and focuses the previous digit
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP && (((EditText) v).getText() == null || ((EditText) v).getText().length() == 0)) {
                    digitEditText2.setText("");
                    digitEditText2.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // Same handling again, with focus moving on to the fourth field.
        digitEditText3.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1) {
                    try {
                        digit3 = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        digit3 = -1;
                        showDialog(BAD_CODE_DIALOG);
                        digitEditText3.setSelection(0, 1);
                        return;
                    }
                    digitEditText4.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        digitEditText4 = (EditText) root.findViewById(R.id.digit_4);
        digitEditText4.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // delete released on an empty field clears and focuses the previous digit
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP && (((EditText) v).getText() == null || ((EditText) v).getText().length() == 0)) {
                    digitEditText3.setText("");
                    digitEditText3.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // Parses like the other fields but, instead of moving focus, tries to submit the whole
        // code.
        digitEditText4.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1) {
                    try {
                        digit4 = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        digit4 = -1;
                        showDialog(BAD_CODE_DIALOG);
                        digitEditText4.setSelection(0, 1);
                        return;
                    }
                    // All four fields must hold a digit: for example 1, 2, 3 and 4 give the code
                    // "1234", while a field still at -1 shows the bad-code dialog instead.
                    if (digit1 > -1 && digit2 > -1 && digit3 > -1 && digit4 > -1) {
                        // Built by string concatenation so leading zeros survive: 0, 0, 4 and 2
                        // give "0042", not "42".
                        String code = Integer.toString(digit1) + Integer.toString(digit2) + Integer.toString(digit3) + Integer.toString(digit4);
                        try {
                            Integer.parseInt(code);
                        } catch (NumberFormatException e) {
                            showDialog(BAD_CODE_DIALOG);
                            return;
                        }
                        // During registration the code goes through checkSMSCode; otherwise
                        // verifySMS validates it for the phone alias. Both paths first log the
                        // entry as manual.
                        if(isForRegistration){
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("VerifiedSMS", "Manual");
                            app.logEvent("Signup/SMSVerification", flurryParams);
                            checkSMSCode(code);
                        }
                        else{
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("VerifiedSMS", "Manual");
                            app.logEvent("ContactInfo/AddPhoneNumber/SMSVerificationScrape", flurryParams);
                            verifySMS(code);
                        }
                    } else {
                        showDialog(BAD_CODE_DIALOG);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        resendButton = (Button) root.findViewById(R.id.resend_code_button);
        resendButton.setOnClickListener(this);

        noCodeButton = (Button) root.findViewById(R.id.no_code_button);
        noCodeButton.setOnClickListener(this);

        // When not creating an alias, the resend button gets the plain resend label and the SMS
        // help text is hidden.
        if (!getArguments().getBoolean(IS_CREATING_ALIAS_EXTRA, true)) {
            resendButton.setText(R.string.resend_code);
            root.findViewById(R.id.sms_help).setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        // Resend first asks for confirmation in a dialog whose OK calls resendSMSCode; no-code
        // offers the email route. Each logs under a sign-up or contact-info event name chosen by
        // isForRegistration.
        if (v.getId() == R.id.resend_code_button) {
        	app.logEvent(isForRegistration ? "Signup/PhoneVerificationScreen/ResendCode" : "ContactInfo/PhoneVerificationScreen/ResendCode");
            showDialog(PHONE_NUMBER_VERIFICATION_DIALOG);
        }
        else if(v.getId() == R.id.no_code_button) {
        	app.logEvent(isForRegistration ? "Signup/PhoneVerificationScreen/NoCode" : "ContactInfo/PhoneVerificationScreen/NoCode");
            showDialog(DIDNT_RECEIVE_CODE_DIALOG);
        }
    }

    /**
     * Returns true only when the SIM reports a line number that libphonenumber rates an
     * EXACT_MATCH with aliasNumber. An empty line number, or a weaker match such as NSN_MATCH,
     * gives false.
     */
    private boolean isAliasNumberOfDevice(Phonenumber.PhoneNumber aliasNumber) {
        TelephonyManager mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String scrapedNumber = mTelephonyManager.getLine1Number();
        // Uppercased with a fixed locale because the library's region codes are uppercase ISO
        // codes, and locale-specific casing could change letters.
        String countryCode = mTelephonyManager.getSimCountryIso().toUpperCase(Locale.ENGLISH);
        boolean isMatching = false;

        if (!TextUtils.isEmpty(scrapedNumber)) {
            // The SIM's country serves as the default region for a line number that lacks a
            // country prefix.
            String fullNumber = PhoneUtils.getPhoneNumberString(phoneNumberUtil, scrapedNumber, countryCode);
            isMatching = phoneNumberUtil.isNumberMatch(aliasNumber, fullNumber).equals(PhoneNumberUtil.MatchType.EXACT_MATCH);
        }
        return isMatching;
    }


    /**
     * Shows the verify spinner, then asks the server to check code for the registration number. On
     * success it builds the profile-registration intent for the next step and shows the verified
     * dialog. On any failure it shows an error, clears all four fields and reopens the keyboard on
     * the first field.
     */
    private void checkSMSCode(String code) {
        showDialog(VERIFY_PROGRESS_DIALOG);
        app.getTextPlusAPI().checkSMSCode(PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode()), code, new TextPlusAPI.DataCallback<TextPlusAPI.ValidateResult>() {

            @Override
            public void callback(TextPlusAPI.ValidateResult data) {
                // The answer may arrive after the fragment left its activity; in that case no view
                // or dialog is touched.
                if (!isAdded()) {
                    return;
                }
                dismissDialog(VERIFY_PROGRESS_DIALOG);
                switch (data) {
                    case SUCCESS:
                        setSoftKeyboardVisible(digitEditText4, false);
                        nextIntent = BaseProfileRegistrationFragment.getIntent(getActivity(), app, PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode()), "PHONE", code);
                        // Carries this screen's arguments, including the registration flag, on to
                        // the next screen.
                        nextIntent.putExtras(getArguments());
                        showDialog(PHONE_NUMBER_VERIFIED_DIALOG);
                        break;
                    case TOO_MANY_ATTEMPTS:
                        showDialog(TOO_MANY_ATTEMPTS_DIALOG);
                        digitEditText1.setText("");
                        digitEditText2.setText("");
                        digitEditText3.setText("");
                        digitEditText4.setText("");
                        digitEditText1.requestFocus();
                        setSoftKeyboardVisible(digitEditText1, true);
                        break;
                    // Any result other than SUCCESS or TOO_MANY_ATTEMPTS lands here.
                    default:
                        showDialog(UNABLE_TO_VERIFY_CODE_DIALOG);
                        digitEditText1.setText("");
                        digitEditText2.setText("");
                        digitEditText3.setText("");
                        digitEditText4.setText("");
                        digitEditText1.requestFocus();
                        setSoftKeyboardVisible(digitEditText1, true);
                        break;
                }
            }
        });
    }


    /**
     * Same flow as checkSMSCode, but validates the number as a PHONE alias. On success nextIntent
     * is cleared, so the verified dialog just finishes the activity with RESULT_OK.
     */
    private void verifySMS(String code) {
        showDialog(VERIFY_PROGRESS_DIALOG);
        app.getTextPlusAPI().validateAlias(PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode()), "PHONE", code, new TextPlusAPI.DataCallback<TextPlusAPI.ValidateResult>() {
            @Override
            public void callback(TextPlusAPI.ValidateResult data) {
                if (!isAdded()) {
                    return;
                }
                dismissDialog(VERIFY_PROGRESS_DIALOG);
                switch (data) {
                    case SUCCESS:
                        setSoftKeyboardVisible(digitEditText4, false);
                        nextIntent = null;
                        showDialog(PHONE_NUMBER_VERIFIED_DIALOG);
                        break;
                    case TOO_MANY_ATTEMPTS:
                        showDialog(TOO_MANY_ATTEMPTS_DIALOG);
                        digitEditText1.setText("");
                        digitEditText2.setText("");
                        digitEditText3.setText("");
                        digitEditText4.setText("");
                        digitEditText1.requestFocus();
                        setSoftKeyboardVisible(digitEditText1, true);
                        break;
                    default:
                        showDialog(UNABLE_TO_VERIFY_CODE_DIALOG);
                        digitEditText1.setText("");
                        digitEditText2.setText("");
                        digitEditText3.setText("");
                        digitEditText4.setText("");
                        digitEditText1.requestFocus();
                        setSoftKeyboardVisible(digitEditText1, true);
                        break;
                }
            }
        });
    }

    /**
     * Requests a new code. The button stays disabled until the callback arrives, which blocks
     * overlapping requests, and only a non-success result shows a dialog. The parameter shadows
     * the phoneNumber field.
     */
    private void resendSMSCode(String phoneNumber) {
        showDialog(RESEND_PROGRESS_DIALOG);
        resendButton.setEnabled(false);
        app.getTextPlusAPI().sendValidation(phoneNumber, "PHONE", new TextPlusAPI.DataCallback<TextPlusAPI.SendValidationResult>() {
            @Override
            public void callback(TextPlusAPI.SendValidationResult data) {
                if (!isAdded()) {
                    return;
                }
                resendButton.setEnabled(true);
                dismissDialog(RESEND_PROGRESS_DIALOG);
                switch (data) {
                    case SUCCESS:
                        break;
                    default:
                        showDialog(UNABLE_TO_RESEND_VERIFICATION_DIALOG);
                        break;
                }
            }
        });
    }

    /**
     * Handles SMS_RECEIVED broadcasts while registered and submits the code found in the message
     * body, just as the fourth field does for typed codes.
     */
    private class ValidationSMSReceiver extends BroadcastReceiver {

        private String validationCode;


        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String sms = "";
            if (extras != null) {
                Object[] smspdus = (Object[]) extras.get("pdus");

                // Only the body of the last PDU is kept, so for a message split over several PDUs
                // just its final part is searched.
                for (int i = 0; i < smspdus.length; i++) {
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) smspdus[i]);
                    sms = smsMessage.getMessageBody();
                }
            }

            // the code is the "vt" query parameter of the link in the message
            Matcher tplLinkMatcher = Patterns.WEB_URL.matcher(sms);
            // The result of find is not checked: when the text holds no URL, group throws and the
            // catch below ignores the message.
            tplLinkMatcher.find();

            try {
                // getQueryParameter gives null when the parameter is absent, and the isEmpty check
                // below then skips submission.
                validationCode = Uri.parse(tplLinkMatcher.group()).getQueryParameter("vt");
                // The timed event ends and the keyboard hides even when no code is found.
                app.endTimedEvent("Signup/SMSVerification/ScrapeTime");
                if(isForRegistration) {
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("VerifiedSMS", "Auto");
                    app.logEvent("Signup/SMSVerification", flurryParams);
                }
                else{
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("VerifiedSMS", "Auto");
                    app.logEvent("ContactInfo/AddPhoneNumber/SMSVerificationScrape");
                }

                setSoftKeyboardVisible(digitEditText4, false);
                // The scrape spinner is closed before submitting, because checkSMSCode and
                // verifySMS open their own verify spinner.
                if (!TextUtils.isEmpty(validationCode)) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (isForRegistration) {
                        checkSMSCode(validationCode);
                    } else {
                        verifySMS(validationCode);
                    }

                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Builds the intent for the activity class the app supplies, with the extras that onCreate and
     * onCreateView read. Passing false for isCreateAlias disables auto-read and changes the resend
     * label.
     */
    public static Intent getIntent(Context context, BaseApp app, String smsAddress, boolean isRegistration, boolean isCreateAlias) {
        Intent intent = new Intent(context, app.getAliasSMSCodeActivityClass());
        intent.putExtra(SMS_ADDRESS_EXTRA, smsAddress);
        intent.putExtra(IS_REGISTRATION_EXTRA, isRegistration);
        intent.putExtra(IS_CREATING_ALIAS_EXTRA, isCreateAlias);
        return intent;
    }
    
}
