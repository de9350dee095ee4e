package com.lorlavel.textplusgold.view.voice;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the call rating fragment in a single pane, set up as a sub-activity.
 */
public class CallRatingActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new CallRatingFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
