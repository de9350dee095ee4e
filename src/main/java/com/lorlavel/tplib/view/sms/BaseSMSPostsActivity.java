package com.lorlavel.tplib.view.sms;

import android.os.Bundle;

/**
 * Hosts one SMS thread in a single pane, set up as a sub-activity.
 */
public abstract class BaseSMSPostsActivity extends AbstractSMSActivity {
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
