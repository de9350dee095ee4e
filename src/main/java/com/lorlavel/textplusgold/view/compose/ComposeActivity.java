package com.lorlavel.textplusgold.view.compose;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the compose fragment in a single pane.
 */
public class ComposeActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new ComposeFragment();
    }
}
