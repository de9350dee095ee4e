package com.lorlavel.textplusgold.view.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the change tptn fragment in a single pane, set up as a sub-activity.
 */
public class ChangeTptnActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new ChangeTptnFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
