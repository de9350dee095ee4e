/*
 * Lets the user choose a destination country and type a number, then checks that a rate exists
 * before opening the screen built by BaseRateDetailsFragment.getIntent. The selected region is
 * kept in termination and its calling code in countryCode; setCountry sets both from the default
 * country, the country picker or a picked contact. A check builds a number from that calling code
 * and the typed digits and asks the API hasRate. When no rate is known, it syncs the rate plan for
 * the region before opening details or showing an error dialog. Dialogs are built by id in
 * onCreateDialog.
 */
package com.lorlavel.tplib.view.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.SMSRecipient;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public abstract class BaseRatesFragment extends BaseFragment implements
        View.OnClickListener
{
    /**
     * Request codes that onActivityResult uses to tell a country-picker result from a
     * contact-picker result.
     */
    private static final int CONTACT_PICKER_REQUEST_CODE = 124;
    private static final int COUNTRY_PICKER_REQUEST_CODE = 123;

    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int NO_RATES_DIALOG = 0;
    private static final int INVALID_NUMBER_DIALOG = 1;
    private static final int INVALID_COUNTRY_DIALOG = 2;
    private static final int COULDNT_LOAD_DIALOG = 3;
    
    private Button countryPickerButton;
    private EditText phoneNumberEditText;
    
    /**
     * Region code of the destination. setCountry sets it, a check replaces it with the region of a
     * valid number, and it is then used for the rate lookup and passed to the details screen.
     */
    private String termination;
    /**
     * Calling code of the selected region; the typed digits are treated as a national number under
     * it.
     */
    private int countryCode;
    private PhoneNumberUtil phoneNumberUtil;

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.check_rate)
        {
            // Separators are removed; a leading "+" means a country code was typed, which is
            // refused because the country comes from the picker.
            String number = PhoneNumberUtils.stripSeparators(phoneNumberEditText.getText().toString());

            if (number.startsWith("+"))
            {
                showDialog(INVALID_COUNTRY_DIALOG);
            }
            else
            {
                try
                {
                    // Built inside the try, so a Long.valueOf failure on non-digit text or on a
                    // value too large for a long falls to the catch and shows the invalid-number
                    // dialog.
                    final Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber().setCountryCode(countryCode);
                    
                    // An empty field leaves the national number at 0, so the check goes ahead for
                    // the country alone.
                    if (!TextUtils.isEmpty(number))
                    {
                        phoneNumber.setNationalNumber(Long.valueOf(number));
                    }
                    
                    boolean valid = phoneNumberUtil.isValidNumber(phoneNumber);
                    
                    if (valid)
                    {
                        // A valid number's own region replaces the picked one; for a calling code
                        // shared by several regions, this can differ from the picker's choice.
                        termination = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
                    }
                    
                    // Only typed digits that do not form a valid number are rejected here; an
                    // empty entry with national number 0 passes.
                    if (phoneNumber.getNationalNumber() > 0 && !valid)
                    {
                        showDialog(INVALID_NUMBER_DIALOG);
                    }
                    else
                    {
                        // Indeterminate, cancelable progress dialog shown while the lookup runs;
                        // each callback dismisses it before acting.
                        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
                        // Looks up a rate with party "O" from getTptnCountryCode() to termination,
                        // the same origination and termination that the details loader filters on.
                        app.getTextPlusAPI().hasRate("O", app.getUserPrefs().getTptnCountryCode(), termination, new TextPlusAPI.SimpleCallback()
                        {
                            @Override
                            public void callback(Boolean hasRate)
                            {
                                // With a known rate, details open at once; the getActivity check
                                // skips this if the fragment was detached before the answer
                                // arrived.
                                if (hasRate)
                                {
                                    if (dialog != null && dialog.isShowing())
                                    {
                                        dialog.cancel();
                                    }
                                    
                                    if (getActivity() != null)
                                    {
                                        pushActivity(BaseRateDetailsFragment.getIntent(getActivity(), PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode()), termination));
                                    }
                                }
                                else
                                {
                                    // No known rate: the plan for the destination is synced first,
                                    // and only a successful sync opens details; a failure shows
                                    // COULDNT_LOAD_DIALOG.
                                    app.getTextPlusAPI().ratePlanSync(termination, new TextPlusAPI.SimpleCallback()
                                    {
                                        @Override
                                        public void callback(Boolean success)
                                        {
                                            if (dialog != null && dialog.isShowing())
                                            {
                                                dialog.cancel();
                                            }
                                            
                                            if (getActivity() == null)
                                            {
                                                return;
                                            }
                                            
                                            if (success)
                                            {
                                                pushActivity(BaseRateDetailsFragment.getIntent(getActivity(), PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode()), termination));
                                            }
                                            else
                                            {
                                                showDialog(COULDNT_LOAD_DIALOG);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    showDialog(INVALID_NUMBER_DIALOG);
                }
            }
        }
        else if (id == R.id.country_picker)
        {
            pushActivity(app.getCountryPickerActivityClass(), COUNTRY_PICKER_REQUEST_CODE);
        }
        else if (id == R.id.select_contact)
        {
            // Picks a contact phone entry; onActivityResult resolves the returned URI.
            pushActivity(new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone_v2"), CONTACT_PICKER_REQUEST_CODE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case NO_RATES_DIALOG:
                // The OK button cancels the dialog, and back cancels it too; the cancel listener
                // then leaves the screen, so dismissing it either way backs out.
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.no_rates_title)
                        .setMessage(R.string.no_rates_message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton)
                                    {
                                        dialog.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                getActivity().onBackPressed();
                            }
                        })
                        .create();
                break;

            case INVALID_NUMBER_DIALOG:
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.invalid_number_title)
                        .setMessage(R.string.invalid_number_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;

            case INVALID_COUNTRY_DIALOG:
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.invalid_country_title)
                        .setMessage(R.string.invalid_country_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;

            case COULDNT_LOAD_DIALOG:
                // Shows the same text as NO_RATES_DIALOG but only closes, so the user stays on
                // this screen to try another number.
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.no_rates_title)
                        .setMessage(R.string.no_rates_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;

            default:
                // Unknown ids are passed on to the base fragment's handler.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        phoneNumberUtil = PhoneNumberUtil.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.rates, container, false);
        
        ImageView imageView = (ImageView) root.findViewById(R.id.select_contact);
        imageView.setOnClickListener(this);
         
        countryPickerButton = (Button) root.findViewById(R.id.country_picker);
        countryPickerButton.setOnClickListener(this);
        
        phoneNumberEditText = (EditText) root.findViewById(R.id.phone_number);
        
        Button button = (Button) root.findViewById(R.id.check_rate);
        button.setOnClickListener(this);
        
        return root;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // Starts with the region from getTptnCountryCode() selected.
        setCountry(app.getUserPrefs().getTptnCountryCode());
        
        // A sync date of 0 or less means no rate plan has been synced yet; a sync for that region
        // starts with no callback, and the no-rates dialog sends the user back.
        if (app.getUserPrefs().getRatePlanSyncDate() <= 0)
        {
            app.getTextPlusAPI().ratePlanSync(app.getUserPrefs().getTptnCountryCode(), null);
            showDialog(NO_RATES_DIALOG);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case COUNTRY_PICKER_REQUEST_CODE:
                    // The country picker returns its region code in EXTRA_TEXT; a result without
                    // extras leaves the country unchanged.
                    Bundle b = data.getExtras();

                    if (b != null)
                    {
                        setCountry(b.getString(Intent.EXTRA_TEXT));
                    }
                    break;

                case CONTACT_PICKER_REQUEST_CODE:
                    // The picked phone URI is resolved to a recipient; a null result changes
                    // nothing.
                    SMSRecipient contact = app.getSMSContacts().getSMSRecipientFromPhoneUri(data.getData());
                    if (contact != null)
                    {
                        setPhone(contact.getPhoneNumber());
                    }
                    break;
            }
        }
    }

    private void setCountry(String countryCode)
    {
        // Empty or null codes are ignored, so the previous selection stays; otherwise the button
        // shows the calling code and the hint shows the region's example number without it.
        if (!TextUtils.isEmpty(countryCode))
        {
            termination = countryCode;
            this.countryCode = phoneNumberUtil.getCountryCodeForRegion(termination);
            countryPickerButton.setText(getString(R.string.prefix_format, this.countryCode));
            phoneNumberEditText.setHint(PhoneUtils.getNoCountryCodeFormat(phoneNumberUtil.getExampleNumber(countryCode), countryCode));
        }
    }
    
    private void setPhone(Phonenumber.PhoneNumber phoneNumber)
    {
        // The contact's region is selected first, so the digits filled in below are read under
        // that calling code on the next check; if the region comes back null or empty, setCountry
        // keeps the earlier country while the field still gets the number.
        String region = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
        setCountry(region);
        phoneNumberEditText.setText(PhoneUtils.getNoCountryCodeFormat(phoneNumber, region));
    }
}
