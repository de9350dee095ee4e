package com.lorlavel.textplusgold.view.compose;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the compose fragment in a single pane, set up as a sub-activity.
 */
public class ComposeActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new ComposeFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
