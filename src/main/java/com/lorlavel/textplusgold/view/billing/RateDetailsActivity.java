package com.lorlavel.textplusgold.view.billing;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the rate details fragment in a single pane, set up as a sub-activity.
 */
public class RateDetailsActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new RateDetailsFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
