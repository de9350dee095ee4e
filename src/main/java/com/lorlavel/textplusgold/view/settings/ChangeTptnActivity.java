package com.lorlavel.textplusgold.view.settings;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the change tptn fragment in a single pane.
 */
public class ChangeTptnActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new ChangeTptnFragment();
    }
}
