package com.lorlavel.textplusgold.view.billing;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the country picker fragment in a single pane.
 */
public class CountryPickerActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new CountryPickerFragment();
    }
}
