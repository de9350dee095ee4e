package com.lorlavel.textplusgold.view.billing;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the sponsor pay fragment in a single pane.
 */
public class SponsorPayActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new SponsorPayFragment();
    }
}
