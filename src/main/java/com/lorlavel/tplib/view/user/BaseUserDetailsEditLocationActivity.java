/*
 * Lets the user edit the city, postal code and country stored in user prefs. onCreate builds the
 * layout and fills the fields from prefs. The Done button runs checkForUpdate, which pops at once
 * when nothing changed. Otherwise it disables the views, sends the new location through
 * updateLocation, then either toasts and pops with RESULT_OK or shows a network error.
 */
package com.lorlavel.tplib.view.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.view.BaseActivity;

public abstract class BaseUserDetailsEditLocationActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before updateFields and checkForUpdate, because both look up views in the
        // layout it inflates.
        setLayout();

        // Update fields
        UserPrefs userPrefs = app.getUserPrefs();
        updateFields(userPrefs.getCity(), userPrefs.getPostalCode(), userPrefs.getCountryCode(), false);

        // Set click listener on done button
        findViewById(R.id.edit_text_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkForUpdate(true);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    /**
     * Subclass hook; a replacement layout must still provide the city, zip, country and done view
     * ids.
     */
    protected void setLayout() {
        setContentView(R.layout.user_details_edit_location);
    }

    private void checkForUpdate(final boolean popOnSuccess) {
        final EditText cityField = (EditText)findViewById(R.id.user_details_city);
        final EditText zipField = (EditText)findViewById(R.id.user_details_zip);
        final Spinner countryField = ((Spinner)findViewById(R.id.user_details_country));

        String cityFieldText = cityField.getText().toString();
        String zipFieldText = zipField.getText().toString();
        // The spinner position indexes the country_codes array, so the spinner's entries must be
        // in the same order as that array.
        String countryFieldText = getResources().getStringArray(R.array.country_codes)[countryField.getSelectedItemPosition()];

        UserPrefs userPrefs = app.getUserPrefs();
        // An update is sent only if at least one of the three fields differs from the value held
        // in prefs.
        final boolean updateRequired = !Objects.equals(userPrefs.getCity(), cityFieldText)
                || !Objects.equals(userPrefs.getPostalCode(), zipFieldText)
                || !Objects.equals(userPrefs.getCountryCode(), countryFieldText);

        if (!updateRequired) {
            if (popOnSuccess) {
                popActivity();
            }
            return;
        }

        // Views stay disabled while the request runs; the callback re-enables them on success and
        // on failure.
        setViewsEnabled(false);
        app.getTextPlusAPI().updateLocation(cityFieldText, zipFieldText, countryFieldText, new TextPlusAPI.SimpleCallback() {
            @Override
            public void callback(Boolean result) {
                setViewsEnabled(true);
                // A null result counts as failure, the same as false.
                if (result != null && result) {
                    Toast.makeText(BaseUserDetailsEditLocationActivity.this, getString(R.string.location_updated), Toast.LENGTH_SHORT).show();
                    if (popOnSuccess) {
                        popActivity(Activity.RESULT_OK);
                    }
                } else {
                    showNetworkErrorAlert();
                }
            }
        });
    }

    private void updateFields(String city, String zip, String country, boolean animate) {
        EditText cityField = (EditText)findViewById(R.id.user_details_city);
        EditText zipField = (EditText)findViewById(R.id.user_details_zip);
        Spinner countryField = (Spinner) findViewById(R.id.user_details_country);

        // Clearing and then appending replaces the text, and a null value leaves its field empty.
        cityField.getText().clear();
        zipField.getText().clear();

        if (city != null) {
            cityField.append(city);
        }
        if (zip != null) {
            zipField.append(zip);
        }

        // Looks up the stored country code in country_codes. A negative index means no match,
        // which selects the fixed fallback entry below.
        int selection = Objects.indexOf(getResources().getStringArray(R.array.country_codes), country);
        if (selection >= 0) {
            countryField.setSelection(selection, animate);
        } else {
            // Fall back to the default country entry if no match
            countryField.setSelection(232, animate);
        }
    }
}
