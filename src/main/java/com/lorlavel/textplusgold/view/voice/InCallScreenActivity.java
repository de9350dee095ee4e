package com.lorlavel.textplusgold.view.voice;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the in call screen fragment in a single pane.
 */
public class InCallScreenActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new InCallScreenFragment();
    }
}
