package com.lorlavel.textplusgold.view.billing;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the rate details fragment in a single pane.
 */
public class RateDetailsActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new RateDetailsFragment();
    }
}
