package com.lorlavel.tplib.view.sms;

import android.os.Bundle;

/**
 * Hosts the SMS compose fragment in a single pane, set up as a sub-activity.
 */
public abstract class BaseSMSComposeActivity extends AbstractSMSActivity {
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
