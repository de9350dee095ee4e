package com.lorlavel.tplib.view.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * The help screen: hosts the app's contact support fragment, set up as a sub-activity.
 */
public abstract class BaseHelpActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return Fragment.instantiate(this, app.getContactSupportFragmentClass().getName());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
