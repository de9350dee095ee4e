/*
 * Collects a username during signup and checks it before moving on to profile registration. A text
 * watcher enables the continue button once at least four characters are typed. The country picker
 * button sets the region code held in termination. Continue first validates locally with
 * Username.parse and then asks the server through TextPlusAPI. Every outcome logs a
 * "Signup/Username" event carrying the country name and a Yes/No validity flag, and only SUCCESS
 * saves the country code to user prefs and opens profile registration. The starting country comes
 * from the intent extra written by getIntent, else from the saved address book country code, else
 * from the country_code_united_states string.
 */
package com.lorlavel.tplib.view.alias;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.billing.BaseCountryPickerFragment;
import com.lorlavel.tplib.view.settings.BaseProfileRegistrationFragment;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseAliasUsernameFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog below; they only need to
	 * differ from each other within this class.
	 */
	private static final int USERNAME_TAKEN_DIALOG = 0;
	private static final int USERNAME_INVALID_DIALOG = 1;
	
	/**
	 * Matched in onActivityResult to recognise the result coming back from the country picker.
	 */
	private static final int COUNTRY_PICKER_REQUEST_CODE = 123;
	
    private EditText usernameEditText;
    private Button countryPickerButton;
   
    /**
     * Key written by getIntent and read in onCreateView, so both sides must use this same
     * constant.
     */
    private static final String ADDRESS_BOOK_COUNTRY_CODE_EXTRA = "address_book_country_code_extra";
    
    /**
     * Currently selected region code, assigned only through setCountry; it is read for the logged
     * country name and persisted to prefs on SUCCESS.
     */
    private String termination;

    /**
     * Both private ids build an alert with a single OK button whose null listener just dismisses
     * it; any other id is passed to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case USERNAME_TAKEN_DIALOG:
            dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_unavailable_username_title)
                .setMessage(R.string.data_unavailable_username)
                .setPositiveButton(android.R.string.ok, null)
                .create();
            break;
        case USERNAME_INVALID_DIALOG:
            dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_invalid_registration_username_title)
                .setMessage(R.string.data_invalid_registration_username)
                .setPositiveButton(android.R.string.ok, null)
                .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.alias_menu_items, menu);
    	// The shared alias menu is inflated but menu_next is dropped, leaving continue_button as
    	// this screen's way forward.
    	menu.removeItem(R.id.menu_next);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.alias_username, container, false);

        countryPickerButton = (Button)root.findViewById(R.id.country_picker);
        countryPickerButton.setOnClickListener(this);

        final Button verifyButton = (Button)root.findViewById(R.id.continue_button);
        verifyButton.setOnClickListener(this);
        // Starts disabled and is toggled by the watcher below: typing "abc" keeps it off, and
        // "abcd" turns it on.
        verifyButton.setEnabled(false);

        usernameEditText = (EditText)root.findViewById(R.id.username_field);
        usernameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Checks length only; whether the text is an acceptable username is decided later
                // in checkUsernameAvailability.
                verifyButton.setEnabled(editable.length() >= 4);
            }

        });

        // Requires an arguments bundle, and must run after countryPickerButton is assigned because
        // setCountry writes its label. A null extra falls back to the saved prefs value.
        setCountry(getArguments().getString(ADDRESS_BOOK_COUNTRY_CODE_EXTRA) != null ? 
        		getArguments().getString(ADDRESS_BOOK_COUNTRY_CODE_EXTRA) : 
        		app.getUserPrefs().getAddressBookCountryCode());

        return root;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.country_picker) {
        	// The picker's answer comes back through onActivityResult with this request code.
        	pushActivity(BaseCountryPickerFragment.getIntent(getActivity()), COUNTRY_PICKER_REQUEST_CODE);
        } else if (viewId == R.id.continue_button) {
            checkUsernameAvailability(usernameEditText.getText().toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case COUNTRY_PICKER_REQUEST_CODE:
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the chosen region code in EXTRA_TEXT; a missing extras bundle
                // leaves the current country unchanged.
                final Bundle extras = data.getExtras();

                if (null != extras) {
                    setCountry(extras.getString(Intent.EXTRA_TEXT));
                }
            }
            break;
        }
    }
    
    /**
     * A null or empty code becomes country_code_united_states. The field and the button label are
     * updated together, so the logged and displayed country always match.
     */
    private void setCountry(String countryTermination) {
        if (TextUtils.isEmpty(countryTermination)) {
            countryTermination = getString(R.string.country_code_united_states);
        }
        
        termination = countryTermination;
        countryPickerButton.setText(PhoneUtils.getCountryNameForRegionCode(getActivity(), countryTermination));
    }
    
    private void checkUsernameAvailability(final String alias) {
	    // Empty text or text that Username.parse rejects by returning null fails locally with no
	    // server call. Short-circuiting means parse is never called on an empty string.
	    if (alias.length() == 0 || Username.parse(alias) == null) {
	    	Map<String,String> flurryParams = new HashMap<String,String>();
	    	
            flurryParams.put("Country", PhoneUtils.getCountryNameForRegionCode(getActivity(), termination));
            flurryParams.put("ValidUsername", "No");
            app.logEvent("Signup/Username", flurryParams);
	    	
    			showDialog(USERNAME_INVALID_DIALOG);
	    } else {
	        app.getTextPlusAPI().checkUsernameAvailable(
	            alias,
	            new TextPlusAPI.DataCallback<TextPlusAPI.UsernameCheckResult>() {
	                public void callback (TextPlusAPI.UsernameCheckResult data) {
	                    // The server answer can arrive after the fragment is detached, and
	                    // returning early avoids using getActivity or showDialog then.
	                    if (!isAdded()) {
	                        return;
	                    }
	                    switch (data) {
	                    case SUCCESS:	                    	
	                    	Map<String,String> flurryParams = new HashMap<String,String>();
	                    	
	                        flurryParams.put("Country", PhoneUtils.getCountryNameForRegionCode(getActivity(), termination));
	                        flurryParams.put("ValidUsername", "Yes");
	                        app.logEvent("Signup/Username", flurryParams);	                    	

	                        // save country code to user prefs for later use
	                        app.getUserPrefs().edit().setAddressBookCountryCode(termination).setHasAddressBookCountryCode(true).commit();
	                        setActivity(BaseProfileRegistrationFragment.getIntent(getActivity(), app, alias, "USERNAME", null));
	                        break;

	                    // Taken and invalid server answers log the same "No" event but show
	                    // different dialogs.
	                    case USERNAME_NOT_AVAILABLE:
	                    	Map<String,String> flurryParams2 = new HashMap<String,String>();
	                    	
	                        flurryParams2.put("Country", PhoneUtils.getCountryNameForRegionCode(getActivity(), termination));
	                        flurryParams2.put("ValidUsername", "No");
	                        app.logEvent("Signup/Username", flurryParams2);
	                        
	                        showDialog(USERNAME_TAKEN_DIALOG);
	                        break;

	                    case USERNAME_INVALID:
	                    	Map<String,String> flurryParams3 = new HashMap<String,String>();
	                    	
	                        flurryParams3.put("Country", PhoneUtils.getCountryNameForRegionCode(getActivity(), termination));
	                        flurryParams3.put("ValidUsername", "No");
	                        app.logEvent("Signup/Username", flurryParams3);	                    	
	                    	
	                        showDialog(USERNAME_INVALID_DIALOG);
	                        break;
                            
                        // Any other result is treated as a network failure.
                        default:
                        	Map<String,String> flurryParams4 = new HashMap<String,String>();
	                    	
	                        flurryParams4.put("Country", PhoneUtils.getCountryNameForRegionCode(getActivity(), termination));
	                        flurryParams4.put("ValidUsername", "No");
	                        app.logEvent("Signup/Username", flurryParams4);
                               
	                            showNetworkErrorAlert();
	                    }
	                }
	            }
	        );
	    }
    }
    
    /**
     * Targets the activity class the application supplies. A null country code is allowed, because
     * onCreateView falls back to prefs.
     */
    public static Intent getIntent(Context context, String addressBookCountryCode) {
        Intent intent = new Intent(context, 
                (Class<?>)BaseApp.getBaseApplication().getAliasUsernameActivityClass());
        intent.putExtra(ADDRESS_BOOK_COUNTRY_CODE_EXTRA, addressBookCountryCode);
        
        return intent;
    }
}
