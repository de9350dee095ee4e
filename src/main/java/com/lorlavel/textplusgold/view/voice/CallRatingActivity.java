package com.lorlavel.textplusgold.view.voice;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the call rating fragment in a single pane.
 */
public class CallRatingActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new CallRatingFragment();
    }
}
