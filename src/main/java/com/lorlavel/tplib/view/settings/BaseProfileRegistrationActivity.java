package com.lorlavel.tplib.view.settings;

import android.os.Bundle;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the profile registration fragment in a single pane, set up as a sub-activity.
 */
public abstract class BaseProfileRegistrationActivity extends BaseSinglePaneActivity {
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
