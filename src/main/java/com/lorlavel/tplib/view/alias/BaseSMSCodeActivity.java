/*
 * Hosts the SMS-code fragment and guards the back key during registration. When the hosted
 * BaseSMSCodeFragment reports isRegistration, back shows a confirmation dialog instead of leaving.
 * Confirming logs an event, asks the server to delete all aliases, clears the saved address book
 * country code and opens the number-entry screen. onResume closes the activity once a registering
 * user is already logged in.
 */
package com.lorlavel.tplib.view.alias;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.view.BaseSinglePaneActivity;

public abstract class BaseSMSCodeActivity extends BaseSinglePaneActivity {
    private static final int RESET_REGISTRATION_DIALOG = 100;

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case RESET_REGISTRATION_DIALOG:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.reset_registration_title);
                alert.setMessage(R.string.reset_registration_message);
                alert.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                app.logEvent("Signup/SendPhoneVerification/Back");
                                app.getTextPlusAPI().deleteAllAliases(new TextPlusAPI.SimpleCallback() {
                                    @Override
                                    public void callback(Boolean data) {          
                                        app.getUserPrefs().edit().setAddressBookCountryCode(null).commit();
                                        // The country code is read back right after the commit
                                        // that set it to null.
                                        setActivity(BaseAliasNumberFragment.getIntent(BaseSMSCodeActivity.this, true, app.getUserPrefs().getAddressBookCountryCode()));
                                    }
                                });
                            }
                        });
                // Cancel has no listener, so the user stays on the code screen with aliases
                // untouched.
                alert.setNegativeButton(android.R.string.cancel, null);
                result = alert.create();
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getActivityHelper().setupSubActivity();
    }

    @Override
    public void onBackPressed() {
            Fragment fragment = getFragment();
            // Other fragment types, or a non-registration code screen, get the normal back
            // behaviour.
            if (fragment instanceof BaseSMSCodeFragment && ((BaseSMSCodeFragment) fragment).isRegistration()) {
                showDialog(RESET_REGISTRATION_DIALOG);
            }
            else {
                super.onBackPressed();
            }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Fragment fragment = getFragment();
        if (fragment != null && fragment instanceof BaseSMSCodeFragment) {
            // Logged-in during registration means this step is already finished, so the activity
            // pops itself on return.
            if (((BaseSMSCodeFragment) fragment).isRegistration() && app.getUserPrefs().isLoggedIn()) {
                popActivity();
            }
        }
    }
}
