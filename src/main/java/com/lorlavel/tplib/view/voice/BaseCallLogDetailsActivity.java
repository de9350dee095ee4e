/*
 * Abstract call-log details activity that only adds sub-activity setup from the activity helper
 * after the base post-create step.
 */
package com.lorlavel.tplib.view.voice;

import android.os.Bundle;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

public abstract class BaseCallLogDetailsActivity extends BaseSinglePaneActivity {
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
